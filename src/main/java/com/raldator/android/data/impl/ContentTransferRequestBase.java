/*
 * Base for content items that transcode a time range of a source file into a target file at a
 * given quality, exposing the resulting width, height and rotation as public fields.
 */
package com.raldator.android.data.impl;

import android.content.res.AssetFileDescriptor;

import com.raldator.android.data.LocalContent;
import com.raldator.common.protocol.TLVideoQuality;

import java.io.File;
import java.io.IOException;

public abstract class ContentTransferRequestBase extends ContentDataItem {
    public int width;
    public int height;
    /**
     * Stays -1 until a value is assigned.
     */
    public int rotation = -1;

    public ContentTransferRequestBase(ContentDataItem.ProcessorConfig listener, String name, LocalContent item) {
        super(listener, name, item);
    }

    public abstract boolean transcode(File target, AssetFileDescriptor fileSource, long startUs, long endUs, TLVideoQuality quality) throws IOException, InterruptedException;
}
