package com.raldator.android.views;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.AssetManager;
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
import com.raldator.common.http.ResponseBuffer;
import com.raldator.common.http.ResponseData;
import com.raldator.common.root.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Интерфейсная часть веб-сцены
 */
class HelperViewWebSceneClient extends WebViewClient {

    /**
     * Scene whose fields and handler every callback reads and writes; set once at construction.
     */
    final HelperViewWebScene scene;

    HelperViewWebSceneClient(HelperViewWebScene scene) {
        this.scene = scene;
    }

    /**
     * Whether onReceivedError fired since the last onPageStarted; copied into scene.loadFailed
     * when the page finishes.
     */
    private boolean hadError;

    @TargetApi(12)
    @Override
    public void onPageFinished(final WebView view,final String url) {
        TLALogger.debug("HelperViewWebScene::mWebViewClient::onPageFinished: [" + scene.instanceId + "] url[" + url + "] er=" + hadError);
        scene.loading = false;
        // loadFailed is what decides whether the view is made visible below; updateErrorView is
        // also called further down after this is set.
        scene.loadFailed = hadError;
        scene.handler.removeMessages(1);
        if (!scene.restored) scene.handler.sendEmptyMessageDelayed(1, 3000);
        // In slideshow mode the WebView is only revealed after a load without errors; a failed
        // load leaves its visibility unchanged.
        if (scene.slideshow && ! scene.loadFailed && view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
        // The host updates its progress before the error view is updated, and its attributes
        // (back and forward in the menu) after.
        scene.host.dismiss();
        scene.updateErrorView();
        scene.host.onAttrsChanged();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        TLALogger.debug("HelperViewWebScene::mWebViewClient::onPageStarted: [" + scene.instanceId + "] url[" + url + "]");

        // Each new page starts error-free, so an error from a previous page cannot mark this one
        // failed.
        hadError = false;

        // Only the transition from idle to loading clears restored; another onPageStarted during
        // the same load keeps it.
        if (! scene.loading) {
            scene.loading = true;
            scene.restored = false;
        }

        // Pending message 1 from a previous finish is cancelled while a new page loads.
        scene.handler.removeMessages(1);

        scene.host.dismiss();
        scene.host.onAttrsChanged();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        TLALogger.debug("HelperViewWebScene::mWebViewClient::onReceivedError: [" + scene.instanceId + "] code=" + errorCode + " desc[" + description + "] url[" + failingUrl + "]");
        // Only records the error; the scene state is updated in onPageFinished.
        hadError = true;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        TLALogger.debug("HelperViewWebScene::mWebViewClient::onReceivedSslError: [" + scene.instanceId + "] ssl.err=" + error);
        // Defers to the default WebViewClient handling, which cancels the request.
        super.onReceivedSslError(view, handler, error);
    }

    @TargetApi(11)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse r = null;
        // From API 21 the default request-based overload calls this one, and the request-based
        // override below already tried loadSceneResource. The API check keeps the same resource
        // from being looked up twice.
        if (Build.VERSION.SDK_INT < 21) r = loadSceneResource(view, url);
        // Null means the URL is not a scene resource and the default (no interception) applies.
        if (r == null) r = super.shouldInterceptRequest(view, url);
        return r;
    }

    @TargetApi(21)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The only interception path on API 21 and above.
        WebResourceResponse r = loadSceneResource(view, request.getUrl().toString());
        if (r == null) r = super.shouldInterceptRequest(view, request);
        return r;
    }

    /**
     * Returns a response for scene-owned URLs and null for all others. Null lets the callers fall
     * back to super, so the WebView loads the URL normally.
     */
    @TargetApi(11)
    private WebResourceResponse loadSceneResource(WebView view, String s) {
        WebResourceResponse r = null;

        InputStream data;

        if (! CommonUtils.isEmpty(s)
                && s.startsWith("scene:///image/"))
        {
            ResponseData d = null;
            Bitmap b;
            synchronized (scene.lock) {
                // While an image fetch is pending, this WebView thread waits on scene.lock until
                // ImageDataCallback clears imageRequest and calls notifyAll. On interruption it
                // logs and continues with whatever image is present.
                if (scene.imageRequest != null) {
                    try {
                        scene.lock.wait();
                    } catch (InterruptedException ins) {
                        TLALogger.warn("HelperViewWebScene::mWebViewClient::shouldInterceptRequestCompat: [" + scene.instanceId + "] wait failed", ins);
                    }
                }
                // The bitmap reference is taken under the lock; compression below runs outside it.
                b = scene.image;
                if (b == null) {
                    if (scene.imageCanceled) {
                        TLALogger.debug("HelperViewWebScene::mWebViewClient::shouldInterceptRequestCompat: [" + scene.instanceId + "] no image, task was canceled");
                    } else {
                        TLALogger.debug("HelperViewWebScene::mWebViewClient::shouldInterceptRequestCompat: [" + scene.instanceId + "] no image at all");
                    }
                }
            }

            if (b != null) {
                ResponseBuffer buff;
                try {
                    // The bitmap is written into the buffer as JPEG at quality 90, then closed and
                    // turned into ResponseData. Any failure or exception nulls buff, so d stays
                    // null.
                    buff = new ResponseBuffer(0);
                    if(! b.compress(Bitmap.CompressFormat.JPEG, 90, buff)) {
                        TLALogger.debug("HelperViewWebScene::mWebViewClient::shouldInterceptRequestCompat: [" + scene.instanceId + "] compressing failed");
                        buff = null;
                    } else {
                        buff.close();
                        d = buff.toResponseData();
                    }
                }
                catch(Throwable th) {
                    TLALogger.warn("HelperViewWebScene::mWebViewClient::shouldInterceptRequestCompat: [" + scene.instanceId + "] compressing failed", th);
                    buff = null;
                }

                // Compression succeeded but toResponseData produced nothing.
                if (buff != null && d == null)
                    TLALogger.debug("HelperViewWebScene::mWebViewClient::shouldInterceptRequestCompat: [" + scene.instanceId + "] no image data");
            }

            if (d != null) {
                // Only the first d.length bytes of d.data are exposed to the WebView.
                data = new ByteArrayInputStream(d.data, 0, d.length);
                r = new WebResourceResponse("image/jpeg", null, data);
            }
            else r = new WebResourceResponse(null, null, null);

            // Every image request restarts the 3000 ms countdown of message 1.
            scene.handler.removeMessages(1);
            scene.handler.sendEmptyMessageDelayed(1, 3000);
        }
        else {
            String turi;
            // mainUri and assets are read under scene.lock because other threads update them.
            synchronized (scene.lock) {
                turi = scene.mainUri;
            }

            if (!CommonUtils.isEmpty(turi)
                    && s.startsWith(turi)) {
                TLALogger.debug("HelperViewWebScene::mWebViewClient::shouldInterceptRequestCompat: [" + scene.instanceId + "] got fake url[" + s + "]");

                AssetManager a;
                synchronized (scene.lock) {
                    a = scene.assets;
                }
                if(a == null) {
                    TLALogger.debug("HelperViewWebScene::mWebViewClient::shouldInterceptRequestCompat: [" + scene.instanceId + "] no asset mgr");
                }
                else {
                    String fn = s.substring(turi.length());
                    final int qptr = fn.indexOf('?');
                    if(qptr >= 0) {
                        fn = fn.substring(0, qptr);
                    }

                    // A URL equal to mainUri, or followed only by a query, names no file, so r
                    // stays null and the default loading applies.
                    if(CommonUtils.isEmpty(fn)) {
                        TLALogger.debug("HelperViewWebScene::mWebViewClient::shouldInterceptRequestCompat: [" + scene.instanceId + "] no filename in fake url[" + s + "]");
                    }
                    else if("androidvars.js".equals(fn)) {
                        // "androidvars.js" is not an asset: its body is the scene's current
                        // globalScript, with null served as an empty script.
                        String gss;
                        synchronized (scene.lock) {
                            gss = scene.globalScript;
                        }
                        try {
                            // If the UTF-8 encoding throws, r stays null and the request falls
                            // through to super.
                            data = new ByteArrayInputStream(CommonUtils.emptyIfNull(gss).getBytes("UTF-8"));
                            r = new WebResourceResponse(HelperViewWebScene.mimeTypeOf(fn), "UTF-8", data);
                        }
                        catch(UnsupportedEncodingException ueex) {
                            // should not happen
                        }
                    }
                    else {
                        // Any other file name is looked up among the assets; a null result also
                        // falls back to super.
                        r = HelperViewWebScene.loadLocalResource(fn, a, s, "mWebViewClient::shouldInterceptRequestCompat");
                    }
                }
            }
        }
        return r;
    }

    @TargetApi(11)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        TLALogger.debug("HelperViewWebScene::mWebViewClient::shouldOverrideUrlLoading: [" + scene.instanceId + "] [" + url + "]");
        // Stays false for empty URLs, unparsable URLs and the "else" branch that only posts
        // message 2. Those cases end in super, and the WebView loads the URL itself.
        boolean overriden = false;

        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("native://")) {
                TLALogger.debug("HelperViewWebScene::mWebViewClient::shouldOverrideUrlLoading: " +
                        "[" + scene.instanceId + "] command: url[" + url + "]");

                // The tag-fetch-complete status sets restored only once. If the page has already
                // finished loading, it also cancels message 1 and dismisses the host at once.
                if (url.equals("native://status/tagfetchcomplete")) {
                    if (!scene.restored) {
                        scene.restored = true;
                        if (!scene.loading) {
                            scene.handler.removeMessages(1);
                            scene.host.dismiss();
                        }
                    }
                }

                // clear
                if (scene.overlayView != null) scene.overlayView.setVisibility(View.GONE);
                // Every native command hides the overlay and image views and drops the image
                // drawable before the host handles it.
                if (scene.imageView != null) {
                    scene.imageView.setVisibility(View.GONE);
                    scene.imageView.setImageDrawable(null);
                }

                // The toggle command calls host.onDone first, and is then passed to openUri like
                // every other command.
                if ("native://nav/toggle".equals(url)) {
                    scene.host.onDone();
                }

                scene.host.openUri(url);

                return true;
            }

            // Links inside the scene's own mainUri load in this WebView through the default
            // handling.
            if (!CommonUtils.isEmpty(scene.mainUri)
                    && url.startsWith(scene.mainUri)) {
                TLALogger.debug("HelperViewWebScene::mWebViewClient::shouldOverrideUrlLoading: " +
                        "[" + scene.instanceId + "] scene being loaded: url[" + url + "]");
                return super.shouldOverrideUrlLoading(view, url);
            }

            Uri u = null;
            try {
                // A parse failure leaves u null, and the URL goes to super.
                u = Uri.parse(url);
            } catch (Exception ex) {
                TLALogger.warn("HelperViewWebScene::mWebViewClient::shouldOverrideUrlLoading: " +
                        "[" + scene.instanceId + "] parse[" + url + "] failed", ex);
            }

            if (u != null) {
                // mailto links open an external activity. Because it is started from the
                // application context and not from an activity, FLAG_ACTIVITY_NEW_TASK is
                // required. The link counts as handled even if the start fails.
                if ("mailto".equals(u.getScheme())) {
                    TLALogger.debug("HelperViewWebScene::mWebViewClient::shouldOverrideUrlLoading: " +
                            "[" + scene.instanceId + "] mailto: url[" + url + "]");
                    Intent i = new Intent(Intent.ACTION_VIEW, u);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        scene.host.getApplication().startActivity(i);
                    } catch (Throwable th) {
                        TLALogger.warn("HelperViewWebScene::mWebViewClient::shouldOverrideUrlLoading: " +
                                "[" + scene.instanceId + "] mailto: startActivity[" + url + "] failed", th);
                    }
                    overriden = true;
                } else {
                    // Slideshow and standalone scenes open outside links through the host. Other
                    // scenes post message 2 and still let the WebView load the URL.
                    if (scene.slideshow || scene.standalone) {
                        TLALogger.debug("HelperViewWebScene::mWebViewClient::shouldOverrideUrlLoading: " +
                                "[" + scene.instanceId + "] slideshow - will show outside [" + url + "]");
                        scene.host.showUri(url);
                        overriden = true;
                    }
                    else {
                        scene.handler.sendEmptyMessage(2);
                    }
                }
            }
        }
        // Consumed links return true; everything else uses the default decision.
        return overriden ? true : super.shouldOverrideUrlLoading(view, url);
    }
}
