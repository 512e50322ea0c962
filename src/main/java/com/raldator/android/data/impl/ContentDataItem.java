/*
 * Base holder for one piece of local content being processed. It pairs the content with a tag and
 * a callback config that reports errors, gates progress and decides whether a given size may be
 * stored.
 */
package com.raldator.android.data.impl;

import com.raldator.android.data.LocalContent;

public abstract class ContentDataItem {

    public interface ProcessorConfig {

        void onError(String error);

        boolean onProgressCheck(boolean progressOk, boolean finished);

        boolean canStore(LocalContent content, long size);
    }

    public final ProcessorConfig listener;
    public final String tag;
    public final LocalContent content;
    public long progressMax;
    public String mimeType;

    public ContentDataItem(ProcessorConfig listener, String tag, LocalContent content) {
        this.listener = listener;
        this.tag = tag;
        this.content = content;
    }

    /**
     * Subclasses use this to ask the listener whether this item's content, at the given size, may
     * be kept.
     */
    protected final boolean checkSize(long size) {
        return this.listener.canStore(this.content, size);
    }
}
