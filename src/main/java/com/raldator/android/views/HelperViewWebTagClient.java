/*
 * Connects a tag's WebView to its HelperViewWebTag. Load callbacks set contentPending and
 * loadFailed, notify the host, and post messages to tag.messageHandler (HelperViewWebTagHandler).
 * Message 2 starts polling the page size, and message 1 removes the placeholder view 1000 ms after
 * the last intercepted request or page finish, so a burst of requests pushes the removal back.
 * Requests starting with tag.productUrl or tag.sandboxUrl are served from the local
 * "raldator.android.js" asset, and the two fixed jQuery CDN URLs from "jquery.min.js". Every
 * parseable link is handled outside this WebView.
 */
package com.raldator.android.views;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.CommonUtils;

/**
 * Интерфейсная часть представления тега
 */
class HelperViewWebTagClient extends WebViewClient {

    /**
     * Tag whose fields, host and message handler all callbacks use; set once at construction.
     */
    final HelperViewWebTag tag;

    HelperViewWebTagClient(HelperViewWebTag tag) {
        this.tag = tag;
    }

    /**
     * Set by onReceivedError, cleared by onPageStarted, copied into tag.loadFailed on finish.
     */
    private boolean hadError;

    @TargetApi(12)
    @Override
    public void onPageFinished(final WebView view, final String url) {
        TLALogger.debug("HelperViewWebTag::mWebViewClient::onPageFinished: [" + tag.tagId + "] url[" + url + "] er=" + hadError);
        tag.contentPending = false;
        tag.loadFailed = hadError;
        tag.host.onContentReady();
        // Message 2 reposts itself every 500 ms in the handler, so it is sent only when none is
        // queued, to avoid a second polling chain.
        if (!tag.messageHandler.hasMessages(2)) tag.messageHandler.sendEmptyMessage(2);
        // While a placeholder is shown, onPageLoaded is delayed until message 1 removes it 1000 ms
        // later. Without a placeholder, onPageLoaded is called at once.
        if (tag.placeholderView != null) {
            tag.messageHandler.removeMessages(1);
            tag.messageHandler.sendEmptyMessageDelayed(1, 1000);
        } else {
            tag.host.onPageLoaded();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        TLALogger.debug("HelperViewWebTag::mWebViewClient::onPageStarted: [" + tag.tagId + "] url[" + url + "]");

        hadError = false;

        // Marks content pending; the handler skips its page-size script while this is set.
        if (!tag.contentPending) tag.contentPending = true;
        tag.host.onContentReady();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        TLALogger.debug("HelperViewWebTag::mWebViewClient::onReceivedError: [" + tag.tagId + "] code=" + errorCode + " desc[" + description + "] url[" + failingUrl + "]");
        hadError = true;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        TLALogger.debug("HelperViewWebTag::mWebViewClient::onReceivedSslError: [" + tag.tagId + "] ssl.err=" + error);
        // Defers to the default WebViewClient handling, which cancels the request.
        super.onReceivedSslError(view, handler, error);
    }

    @TargetApi(11)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse r = null;
        // On API 21 and above the request-based override already called loadTagResource, so this
        // overload only does so on older releases.
        if (Build.VERSION.SDK_INT < 21) r = loadTagResource(view, url);
        if (r == null) r = super.shouldInterceptRequest(view, url);
        return r;
    }

    @TargetApi(21)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The only interception path on API 21 and above; null falls back to the default loading.
        WebResourceResponse r = loadTagResource(view, request.getUrl().toString());
        if (r == null) r = super.shouldInterceptRequest(view, request);
        return r;
    }

    @TargetApi(11)
    private WebResourceResponse loadTagResource(WebView view, String s) {
        WebResourceResponse r = null;

        TLALogger.debug("HelperViewWebTag::mWebViewClient::shouldInterceptRequestCompat: [" + tag.tagId + "] url[" + s + "]");

        if (!CommonUtils.isEmpty(s)) {
            String local = null;
            // Any URL under the product or sandbox prefix, whatever its path, gets the same local
            // "raldator.android.js" asset.
            if (s.startsWith(tag.productUrl) || s.startsWith(tag.sandboxUrl)) {
                local = "raldator.android.js";
            } else if (s.equals("http://ajax.googleapis.com/ajax/libs/jquery/1.7.2/jquery.min.js")
                    || s.equals("https://ajax.googleapis.com/ajax/libs/jquery/1.7.2/jquery.min.js")) {
                local = "jquery.min.js";
            }

            if (local != null) {
                TLALogger.debug("HelperViewWebTag::mWebViewClient::shouldInterceptRequestCompat: [" + tag.tagId + "] has local[" + local + "] for url[" + s + "]");

                AssetManager a;
                synchronized (tag.assetsLock) {
                    a = tag.assets;
                }
                if (a == null) {
                    TLALogger.debug("HelperViewWebTag::mWebViewClient::shouldInterceptRequestCompat: [" + tag.tagId + "] local - no asset mgr");
                } else {
                    // A null result from loadLocalResource also leads callers to the default
                    // loading.
                    r = HelperViewWebScene.loadLocalResource(local, a, s, "HelperViewWebTag::mWebViewClient::shouldInterceptRequestCompat");
                }
            } else if (Build.VERSION.SDK_INT < 21
                    && tag.tagView != null
                    && CommonUtils.matchesUrl(tag.tagView.mUri, s)) {
                TLALogger.debug("HelperViewWebTag::mWebViewClient::shouldInterceptRequestCompat: [" + tag.tagId + "] tag link detected[" + s + "]");

                tag.messageHandler.sendEmptyMessage(7);
            }
        }

        // While the placeholder is shown, each request pushes its removal back to 1000 ms from
        // now.
        if (tag.placeholderView != null) {
            tag.messageHandler.removeMessages(1);
            tag.messageHandler.sendEmptyMessageDelayed(1, 1000);
        }
        return r;
    }

    @TargetApi(11)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        TLALogger.debug("HelperViewWebTag::mWebViewClient::shouldOverrideUrlLoading: [" + tag.tagId + "] [" + url + "]");
        // Stays false only for empty or unparsable URLs, which then go to super.
        boolean overriden = false;

        if (!TextUtils.isEmpty(url)) {
            Uri u = null;
            try {
                u = Uri.parse(url);
            } catch (Exception ex) {
                TLALogger.warn("HelperViewWebTag::mWebViewClient::shouldOverrideUrlLoading: " +
                        "[" + tag.tagId + "] parse[" + url + "] failed", ex);
            }

            if (u != null) {
                // mailto opens an external activity. FLAG_ACTIVITY_NEW_TASK is needed because the
                // start uses the application context. The link counts as handled even if the start
                // fails.
                if ("mailto".equals(u.getScheme())) {
                    TLALogger.debug("HelperViewWebTag::mWebViewClient::shouldOverrideUrlLoading: " +
                            "[" + tag.tagId + "] mailto: url[" + url + "]");
                    Intent i = new Intent(Intent.ACTION_VIEW, u);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        tag.host.getApplication().startActivity(i);
                    } catch (Throwable th) {
                        TLALogger.warn("HelperViewWebTag::mWebViewClient::shouldOverrideUrlLoading: " +
                                "[" + tag.tagId + "] mailto: startActivity[" + url + "] failed", th);
                    }
                    overriden = true;
                } else {
                    // Every other parseable link is shown outside through the host, so this
                    // WebView never navigates away through a link click.
                    TLALogger.debug("HelperViewWebTag::mWebViewClient::shouldOverrideUrlLoading: " +
                            "[" + tag.tagId + "] will show outside [" + url + "]");

                    tag.host.showUri(url);
                    overriden = true;
                }
            }
        }
        return overriden ? true : super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        // Only logs the scale change; the default handling follows.
        TLALogger.debug("HelperViewWebTag::mWebViewClient::onScaleChanged: [" + tag.tagId + "] new="+newScale+" old="+oldScale);
        super.onScaleChanged(view, oldScale, newScale);
    }
}
