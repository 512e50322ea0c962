/*
 * WebViewClient for FragmentWebView that drives the fragment's progress indicator and page state,
 * and hands mailto links to an outside activity. onPageStarted clears the pageError flag and
 * starts the progress indicator, and onReceivedError sets the flag. onPageFinished stops the
 * progress, turns the flag into FAILED or SUCCEEDED unless a final state is already set, and hides
 * the error pane. Request interception goes through a hook that returns null, so requests fall
 * back to the default WebViewClient behaviour.
 */
package com.raldator.android.fragments;

import android.annotation.TargetApi;
import android.content.Intent;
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

class WebVideoViewClient extends WebViewClient {

    final FragmentWebView webView;
    /**
     * Cleared at each page start, set by any load error, and read once when the page finishes.
     */
    private boolean pageError;

    WebVideoViewClient(final FragmentWebView webView) {
        this.webView = webView;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
        WebResourceResponse resp = null;
        // On Lollipop and later, the request overload runs the hook, and its super call falls
        // through to this overload. The version check keeps the hook from running twice there.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            resp = interceptRequestCompat(view, url);
        }
        if(resp == null) {
            resp = super.shouldInterceptRequest(view, url);
        }
        return resp;
    }
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse resp = interceptRequestCompat(view, request.getUrl().toString());
        if(resp == null) {
            resp = super.shouldInterceptRequest(view, request);
        }
        return resp;
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private WebResourceResponse interceptRequestCompat(final WebView view, final String url) {
        TLALogger.debug("FragmentWebView::mWebViewClient::shouldInterceptRequestCompat: url["+url+"]");
        // Returning null supplies no substitute response, so the WebView loads the URL itself.
        return null;
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        TLALogger.debug("FragmentWebView::mWebViewClient::onPageFinished: url["+url+"]");
        webView.getRootLayout().getProgress().stop();
        // A state already at SUCCEEDED or FAILED is kept. ErrorReloadClickListener sets state to
        // null before reloading so that a fresh result can be recorded.
        if(webView.state != FragmentWebView.State.SUCCEEDED && webView.state != FragmentWebView.State.FAILED) {
            webView.state = pageError ? FragmentWebView.State.FAILED : FragmentWebView.State.SUCCEEDED;
        }
        webView.hideErrorPane();
        webView.getAppActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        TLALogger.debug("FragmentWebView::mWebViewClient::onPageStarted: url["+url+"]");
        pageError = false;
        webView.getRootLayout().getProgress().start();
        webView.getAppActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        TLALogger.debug("FragmentWebView::mWebViewClient::shouldOverrideUrlLoading: url["+url+"]");
        boolean result = false;
        // Null or empty URLs skip parsing and go straight to the default handling at the end.
        if(!TextUtils.isEmpty(url)) {
            final Uri uri;
            try {
                uri = Uri.parse(url);
            } catch (final Exception ex) {
                TLALogger.error("FragmentWebView::mWebViewClient::shouldOverrideUrlLoading: parse[" + url + "] failed", ex);
                // A parse failure falls back to the default handling.
                if(!result) {
                    result = super.shouldOverrideUrlLoading(view, url);
                }
                return result;
            }
            // Only mailto links are taken over. They open in an outside activity in a new task
            // instead of in the WebView.
            if ("mailto".equals(uri.getScheme())) {
                TLALogger.debug("FragmentWebView::mWebViewClient::shouldOverrideUrlLoading: mailto: url["+url+"]");
                final Intent intent = new Intent("android.intent.action.VIEW", uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    webView.startActivity(intent);
                    result = true;
                } catch(final Exception ex) {
                    TLALogger.error("FragmentWebView::mWebViewClient::shouldOverrideUrlLoading: mailto: startActivity["+url+"] failed", ex);
                    // The result stays true even when no activity can be started, so the WebView
                    // never tries to load the mailto URL itself.
                    result = true;
                }
            }
        }
        if(!result) {
            // Any other URL defers to the default WebViewClient, which returns false and lets the
            // WebView load it.
            result = super.shouldOverrideUrlLoading(view, url);
        }
        return result;
    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        TLALogger.debug("FragmentWebView::mWebViewClient::onReceivedError: code="+errorCode+" desc["+description+"] url["+failingUrl+"]");
        // This only flags the failure. The final state is decided in onPageFinished.
        pageError = true;
        webView.getAppActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
        TLALogger.debug("FragmentWebView::mWebViewClient::onReceivedSslError: ssl.err="+error);
        // The default handling cancels the load, so a page with a certificate error is not shown.
        super.onReceivedSslError(view, handler, error);
    }
}
