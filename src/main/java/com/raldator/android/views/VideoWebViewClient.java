/*
 * Reports a VideoWebViewer's page-load lifecycle back to that viewer. onPageStarted marks the
 * viewer as loading, and onReceivedError records a failure in a private flag. onPageFinished
 * copies that flag into the viewer, hides the overlay and refreshes the error pane and the host.
 * Every page start and finish also cancels a pending delayed message 1 and dismisses the host.
 * Link navigation is taken over so that parsed URLs are shown by the host instead of being loaded
 * in the view, and resource requests fall through to the default handling.
 */
package com.raldator.android.views;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raldator.android.common.root.TLALogger;

class VideoWebViewClient extends WebViewClient {

    final VideoWebViewer owner;
    /**
     * Error state of the current load. It is kept here so that owner.hasError is updated from it
     * only when a page finishes.
     */
    private boolean hasError;

    VideoWebViewClient(VideoWebViewer owner) {
        this.owner = owner;
    }

    @TargetApi(12)
    @Override
    public void onPageFinished(WebView view, String url) {
        TLALogger.debug("HelperViewWebVideo::mWebViewClient::onPageFinished: [" + owner.instanceId + "] url[" + url + "] er=" + hasError);
        // Clearing loading and removing the pending message 1 make getProgressMessageId return 0
        // from now on.
        owner.loading = false;
        owner.hasError = hasError;
        owner.delayedHandler.removeMessages(1);
        if (owner.overlayView != null) {
            owner.overlayView.setVisibility(View.GONE);
        }
        // The view is made visible only after a load without errors; after a failed load its
        // visibility is left unchanged.
        if (!owner.hasError && (view.getVisibility() != View.VISIBLE)) {
            view.setVisibility(View.VISIBLE);
        }

        owner.videoHost.dismiss();
        owner.updateErrorPane();
        owner.videoHost.onAttrsChanged();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        TLALogger.debug("HelperViewWebVideo::mWebViewClient::onPageStarted: [" + owner.instanceId + "] url[" + url + "]");
        // A new load starts with no error, so errors reported for an earlier page are discarded.
        hasError = false;
        if (!owner.loading) {
            owner.loading = true;
        }
        owner.delayedHandler.removeMessages(1);
        owner.videoHost.dismiss();
        owner.videoHost.onAttrsChanged();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        TLALogger.debug("HelperViewWebVideo::mWebViewClient::onReceivedError: [" + owner.instanceId + "] code=" + errorCode
                + " desc[" + description + "] url[" + failingUrl + "]");
        hasError = true;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        TLALogger.debug("HelperViewWebVideo::mWebViewClient::onReceivedSslError: [" + owner.instanceId + "] ssl.err=" + error);
        super.onReceivedSslError(view, handler, error);
    }

    @TargetApi(11)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse rv = null;
        // On API 21 and later the WebResourceRequest overload handles interception, so this
        // overload consults interceptRequest only on older versions.
        if (Build.VERSION.SDK_INT < 21) {
            rv = interceptRequest(view, url);
        }
        return (rv != null) ? rv : super.shouldInterceptRequest(view, url);
    }

    @TargetApi(21)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse rv = interceptRequest(view, request.getUrl().toString());
        return (rv != null) ? rv : super.shouldInterceptRequest(view, request);
    }

    // No request is served locally; the web view always loads the resource itself.
    @TargetApi(11)
    private WebResourceResponse interceptRequest(WebView view, String urlString) {
        WebResourceResponse rv = null;
        return rv;
    }

    @TargetApi(11)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
        TLALogger.debug("HelperViewWebVideo::mWebViewClient::shouldOverrideUrlLoading: [" + owner.instanceId + "] [" + urlString + "]");
        boolean handled = false;
        // Any URL that parses is consumed and passed to videoHost.showUri, so the web view itself
        // never navigates to it. Empty URLs fall to the default.
        if (!TextUtils.isEmpty(urlString)) {
            Uri uri = null;
            try {
                uri = Uri.parse(urlString);
            } catch (Exception ex) {
                TLALogger.warn("HelperViewWebVideo::mWebViewClient::shouldOverrideUrlLoading: [" + owner.instanceId + "] parse["
                        + urlString + "] failed", ex);
            }
            if (uri != null) {
                handled = true;
                TLALogger.debug("HelperViewWebVideo::mWebViewClient::shouldOverrideUrlLoading: [" + owner.instanceId
                        + "] will show outside [" + urlString + "]");
                owner.videoHost.showUri(urlString);
            }
        }
        // Returning true stops the WebView from loading the URL itself.
        return handled || super.shouldOverrideUrlLoading(view, urlString);
    }

}
