/*
 * Intercepts JavaScript console messages from a HelperViewWebTag's page and treats certain
 * prefixes as resize, window-open or tag-click commands. Each command becomes a message on
 * webTag.messageHandler: 3 for a size change, 4 carrying the body for window-open and 5 for
 * tag-click. None of these is sent while a message with the same code is already queued. While the
 * host is not activated, every console message is swallowed. onCreateWindow asks the view for the
 * focused link through message 6 and creates no new window.
 */
package com.raldator.android.views;

import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.CommonUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class WebTagChromeClient extends ChromeClientDelegate {

    final HelperViewWebTag webTag;

    WebTagChromeClient(HelperViewWebTag webTag, WebChromeClient chain) {
        super(chain);
        this.webTag = webTag;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        boolean handled = false;
        if (!webTag.host.isActivated()) {
            handled = true;
        } else {
            String msg = message.message();
            if (!CommonUtils.isEmpty(msg)) {
                HelperViewWebTag.WebConsoleMsgType msgType = null;
                String msgPrefix = null;
                // The tag's own key is checked first and also means resize; the fixed prefixes are
                // tried only if it does not match.
                if (msg.startsWith(webTag.tagKey)) {
                    msgType = HelperViewWebTag.WebConsoleMsgType.RESIZE;
                    msgPrefix = webTag.tagKey;
                } else if (msg.startsWith("thinglinkpostmessage:/resize/")) {
                    msgType = HelperViewWebTag.WebConsoleMsgType.RESIZE;
                    msgPrefix = "thinglinkpostmessage:/resize/";
                } else if (msg.startsWith("thinglinkpostmessage:/windowopen/")) {
                    msgType = HelperViewWebTag.WebConsoleMsgType.WINDOW_OPEN;
                    msgPrefix = "thinglinkpostmessage:/windowopen/";
                } else if (msg.startsWith("thinglinkpostmessage:/tagClick/")) {
                    msgType = HelperViewWebTag.WebConsoleMsgType.TAG_CLICK;
                    msgPrefix = "thinglinkpostmessage:/tagClick/";
                }
                // A command needs a non-empty body after its prefix, so a bare prefix is not
                // consumed here and falls through to the base handling.
                if ((msgType != null) && (msgPrefix != null) && (msg.length() > msgPrefix.length())) {
                    String msgBody = msg.substring(msgPrefix.length());
                    if (msgType == HelperViewWebTag.WebConsoleMsgType.TAG_CLICK) {
                        TLALogger.debug("HelperViewWebTag::HelperViewWebTag::onConsoleMessage: [" + webTag.tagId + "] tag.click["
                                + msgBody + "]");
                        if (!webTag.messageHandler.hasMessages(5)) {
                            webTag.messageHandler.sendEmptyMessage(5);
                        }
                        handled = true;
                    } else if (msgType == HelperViewWebTag.WebConsoleMsgType.WINDOW_OPEN) {
                        TLALogger.debug("HelperViewWebTag::HelperViewWebTag::onConsoleMessage: [" + webTag.tagId + "] window.open["
                                + msgBody + "]");
                        if (!webTag.messageHandler.hasMessages(4)) {
                            webTag.messageHandler.sendMessage(webTag.messageHandler.obtainMessage(4, msgBody));
                        }
                        handled = true;
                    } else {
                        // The pattern is compiled once and cached on webTag; it matches only
                        // digits, a slash and digits, for example 320/240.
                        if (webTag.uriPattern == null) {
                            webTag.uriPattern = Pattern.compile("(\\d+)/(\\d+)");
                        }
                        Matcher m = webTag.uriPattern.matcher(msgBody);
                        if (m.matches()) {
                            int w = 0;
                            int h = 0;
                            boolean parsed = true;
                            // Matching guarantees digits, but a very long number still overflows
                            // int, and that error is caught here.
                            try {
                                w = Integer.parseInt(m.group(1));
                                h = Integer.parseInt(m.group(2));
                            } catch (Exception ex) {
                                parsed = false;
                                TLALogger.warn("HelperViewWebTag::HelperViewWebTag::onConsoleMessage: [" + webTag.tagId
                                        + "] parseInt failed[" + msgBody + "]", ex);
                            }
                            // A zero size in either dimension is ignored.
                            if (parsed && (w > 0) && (h > 0)) {
                                DisplayMetrics dm = webTag.host.getApplication().getResources().getDisplayMetrics();
                                // Sizes arrive in dp and are converted to pixels; for example,
                                // 320/240 at density 2.0 gives 640 by 480.
                                int szw = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w, dm));
                                int szh = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h, dm));
                                if ((webTag.contentWidth != szw) || (webTag.contentHeight != szh)) {
                                    // The content size only grows, because each side keeps the
                                    // larger of the stored and the new value. For example, a
                                    // stored 640x600 and a new 500x700 become 640x700, while a
                                    // report that is smaller on both sides changes nothing.
                                    int nw = Math.max(webTag.contentWidth, szw);
                                    int nh = Math.max(webTag.contentHeight, szh);
                                    TLALogger.debug("HelperViewWebTag::HelperViewWebTag::onConsoleMessage: [" + webTag.tagId
                                            + "]  web.sz: out(" + nw + ", " + nh + ") new(" + szw + ", "
                                            + szh + ") newDp(" + w + ", " + h + ") was(" + webTag.contentWidth
                                            + ", " + webTag.contentHeight + ") web.cl.h=" + webTag.getWebView().getContentHeight());
                                    // Message 3 is sent only when the grown size actually differs
                                    // and none is already queued.
                                    if ((webTag.contentWidth != nw) || (webTag.contentHeight != nh)) {
                                        webTag.contentWidth = nw;
                                        webTag.contentHeight = nh;
                                        if (!webTag.messageHandler.hasMessages(3))
                                            webTag.messageHandler.sendEmptyMessage(3);
                                    }
                                }
                            }
                        }
                        // Resize messages are always consumed, even when malformed.
                        handled = true;
                    }
                }
            }
        }
        // Anything not consumed above, including ordinary console output, goes to
        // ChromeClientDelegate's handling.
        if (!handled) {
            handled = super.onConsoleMessage(message);
        }
        return handled;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        TLALogger.debug("HelperViewWebTag::HelperViewWebTag::onCreateWindow: [" + webTag.tagId + "] d=" + isDialog + " ug="
                + isUserGesture);
        // requestFocusNodeHref fills message 6 with the focused node's link and sends it to
        // messageHandler; returning false means no new window is created.
        Message msg = webTag.messageHandler.obtainMessage(6);
        view.requestFocusNodeHref(msg);
        return false;
    }
}
