/*
 * Runs the tag's UI actions for message codes 1 to 7, posted by HelperViewWebTagClient and others.
 * Each case first removes queued copies of its own code, so a burst of posts collapses into one
 * run. Most actions go to the host only while host.isActivated(). Code 2 keeps itself alive by
 * reposting every 500 ms while activated. Codes outside 1 to 7 go to the default Handler.
 */
package com.raldator.android.views;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.CommonUtils;

import java.util.Locale;

/**
 * Интерфейсная часть представления тега
 */
class HelperViewWebTagHandler extends Handler {

    final HelperViewWebTag tag;

    HelperViewWebTagHandler(HelperViewWebTag tag) {
        this.tag = tag;
    }

    /**
     * The page-size script, built on first use from tag.tagKey and then reused, so tagKey is read
     * only once.
     */
    private String lastConsoleScript;


    @Override
    public void handleMessage(Message msg) {
        boolean done = true;

        switch (msg.what) {
            case 1: { // transform placeholderView to visible webView
                removeMessages(1);
                // placeholderView is nulled before removal, so the removal and onPageLoaded happen
                // at most once per placeholder; later code-1 messages only call onContentReady.
                if (tag.placeholderView != null) {
                    final View v = tag.placeholderView;
                    tag.placeholderView = null;
                    if (tag.hasView()) tag.getWebView().removeView(v);
                    if (tag.host.isActivated()) tag.host.onPageLoaded();
                }
                if (tag.host.isActivated()) tag.host.onContentReady();
            }
            break;

            case 2: { // request page size
                removeMessages(2);
                // When the host is not activated, nothing runs and nothing is reposted, which
                // stops the polling chain until code 2 is sent again.
                if (!tag.host.isActivated()) ;
                else {
                    if (!tag.contentPending) {
                        // The script logs tagKey followed by "width/height" of document.body to
                        // the JavaScript console. For a 320 by 480 body the message ends in
                        // "320/480".
                        if (lastConsoleScript == null)
                            lastConsoleScript = String.format(Locale.US, "javascript:console.log(\"%s\" + document.body.getBoundingClientRect().width + \"/\" + document.body.getBoundingClientRect().height)", tag.tagKey);
                        tag.getWebView().loadUrl(lastConsoleScript);
                    }
                    // Repost happens even while content is pending, so polling resumes by itself
                    // once the page finishes.
                    sendEmptyMessageDelayed(2, 500);
                }
            }
            break;

            case 3: {
                removeMessages(3);
                if (tag.host.isActivated()) tag.host.onResumeHost();
            }
            break;

            case 4: {
                removeMessages(4);
                // The URL is shown only if obj is a String and the host is activated; otherwise
                // the message is dropped.
                if (tag.host.isActivated() && msg.obj instanceof String)
                    tag.host.showUri((String) msg.obj);
            }
            break;

            case 5: {
                removeMessages(5);
                if (tag.host.isActivated()) tag.host.onBackPressed();
            }
            break;

            case 6: {
                removeMessages(6);
                final Bundle data = msg.getData();
                String turi;

                // The early returns leave handleMessage without reaching super, which is harmless
                // because the code was handled.
                if (data == null) {
                    TLALogger.debug("HelperViewWebTag::mHandlerDelayed::handleMessage: " +
                            "[" + tag.tagId + "] link info - no data");
                    return;
                }
                else {
                    TLALogger.debug("HelperViewWebTag::mHandlerDelayed::handleMessage: " +
                            "[" + tag.tagId + "] link info - data: " + data);

                    // The link target comes from the "url" key of the message bundle.
                    turi = data.getString("url");
                }

                if (CommonUtils.isEmpty(turi)) {
                    TLALogger.debug("HelperViewWebTag::mHandlerDelayed::handleMessage: " +
                            "[" + tag.tagId + "] link info - no URI");
                    return;
                }
                else {
                    TLALogger.debug("HelperViewWebTag::mHandlerDelayed::handleMessage: " +
                            "[" + tag.tagId + "] link info - das uri: " + turi);
                    if (tag.host.isActivated()) tag.host.showUri(turi);
                }
            }
            break;

            case 7: {
                removeMessages(7);
                // Opens the tag view's own URI, as posted by loadTagResource when a request
                // matches it.
                if (tag.host.isActivated() && tag.tagView != null) {
                    tag.host.showUri(tag.tagView.mUri);
                }
            }
            break;

            default:
                done = false;
                break;
        }
        // Codes not handled by the switch go to the default Handler.
        if (!done) super.handleMessage(msg);
    }
}
