/*
 * Shows a web page described by a Params payload in a WebView, with the action-bar title taken
 * from the params. onActivate hands the payload to setParams, which validates it, can clear
 * cookies, and loads either the url or the referrer's HTML with the url as base. The WebViewClient
 * tracks each load to settle the State field and refresh the options menu, and it posts a
 * navigator goBack when a request URL contains a fixed path. The chrome client forwards file
 * choosers to an activity and gets results back through onActivityResult. Params and the WebView's
 * state survive recreation through saved instance state and, between onDestroyView and
 * onViewCreated, through the in-memory webState.
 */
package com.raldator.android.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raldator.android.R;
import com.raldator.android.SideMenu;
import com.raldator.android.TLActivityBase;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.views.CustomViewChromeClient;
import com.raldator.android.views.ErrorPaneView;
import com.raldator.android.views.FragmentOverlayHost;
import com.raldator.android.views.RelativeLayoutWithTinyProgress;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;

/**
 * A fragment that displays a web page in an in-app WebView.
 */
@SuppressWarnings("deprecation")
public class FragmentWebEditor extends BaseFragment {

	/**
	 * paramsKey holds the Params and webStateKey holds the Bundle filled by WebView.saveState.
	 */
	private static final String keyPrefix = FragmentWebEditor.class.getName() + '#';
	private static final String paramsKey = keyPrefix + "params";
	private static final String webStateKey = keyPrefix + "web";

    /**
     * Only url is required. canShare and referrer have no constructor parameter and are set
     * directly on the fields, and toString leaves out referrer and clearCookies.
     */
    public static class Params implements Parcelable, LevelFilter {

        public String url;
        public String title;
        public boolean canShare;
        public String referrer;
        public boolean clearCookies;

        public Params() {}

        public Params(String url, String title, boolean clearCookies) {
            this.url = url;
            this.title = title;
            this.clearCookies = clearCookies;
        }

        @Override
        public String toString() {
            return "{uri[" + this.url + "]" +
                    ", t[" + this.title + "]" +
                    ", can.sh:" + this.canShare +
                    '}';
        }

        /**
         * Compares all five fields; setParams uses this to avoid reloading the page for an
         * identical payload.
         */
        @Override
        public boolean equals(Object o) {
            boolean ret = true;

            if (this != o) {
                if (o instanceof Params) {
                    Params that = (Params) o;
                    if (!TextUtils.equals(this.url, that.url) ||
                            !TextUtils.equals(this.title, that.title) ||
                            this.canShare != that.canShare ||
                            !TextUtils.equals(this.referrer, that.referrer) ||
                            this.clearCookies != that.clearCookies) {
                        ret = false;
                    }
                } else {
                    ret = false;
                }
            }

            return ret;
        }

        @Override
        public boolean accepts(Logger rc) {
            return acceptsAtLevel(rc, 0);
        }

        /**
         * Checks only url, and flags is not read. Example: url "" logs the message with this
         * object's toString and returns false, while a null title is accepted.
         */
        @Override
        public boolean acceptsAtLevel(Logger rc, int flags) {
            boolean ret = true;

            if (TextUtils.isEmpty(url)) {
                ret = false;
                if (rc != null) {
                    rc.error("FragmentWebEditor::Params::isValidWithOptions: no uri: " + this, null);
                }
            }

            return ret;
        }

        // Parcelable implementation

        private Params(Parcel in) {

            // Must match the write order in writeToParcel. canShare travels as an int 1 or 0.
            // clearCookies travels as the string "true" or "false" and is parsed with
            // Boolean.valueOf, which yields true only for "true" in any case.
            this.url = in.readString();
            this.title = in.readString();
            this.canShare = in.readInt() != 0;
            this.referrer = in.readString();
            this.clearCookies = Boolean.valueOf(in.readString());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.url);
            dest.writeString(this.title);
            dest.writeInt(this.canShare ? 1 : 0);
            dest.writeString(this.referrer);
            dest.writeString(Boolean.toString(this.clearCookies));
        }

        /**
         * Lets getParcelable in onCreate rebuild Params from the saved Bundle.
         */
        public static final Creator<Params> CREATOR = new Creator<Params>() {

            @Override
            public Params createFromParcel(Parcel in) {
                return new Params(in);
            }

            @Override
            public Params[] newArray(int size) {
                return new Params[size];
            }
        };
    }

    /**
     * The state field is cleared to null whenever a new load begins and is set to FAILED or
     * SUCCEEDED by onPageFinished.
     */
    private enum State {PROGRESS, SUCCEEDED, FAILED}

    /**
     * Attached to the view in onViewCreated and detached in onDestroyView.
     */
    private final ErrorPaneView errorPane = new ErrorPaneView();
    /**
     * Saves the WebView's callback and launches the chooser intent; the result comes back through
     * onActivityResult under FILE_CHOOSER_RESULT_CODE. Returning true tells the WebView the
     * callback will be answered. A second chooser overwrites any callback still pending.
     */
    private final CustomViewChromeClient chromeClient = new FragmentOverlayHost(this) {

        @SuppressLint("NewApi")
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
            TLALogger.debug("FragmentWebEditor::mWebViewChromeClient::onShowFileChooser: title[" + fileChooserParams.getTitle() + "]");
            filePathCallback = callback;
            Intent intent = fileChooserParams.createIntent();
            startActivityForResult(intent, FILE_CHOOSER_RESULT_CODE);
            return true;
        }
    };
    private final WebViewClient webClient = new WebViewClient() {
        // Reset in onPageStarted, set by onReceivedError and read in onPageFinished, so it
        // reflects errors seen since the last page start.
        private boolean receivedError;

        @Override
        public void onPageFinished(WebView view, String url) {
            TLALogger.debug("FragmentWebEditor::mWebViewClient::onPageFinished: url[" + url + "]");
            getRootLayout().getProgress().stop();
            // A load settles only once: after SUCCEEDED or FAILED, later onPageFinished calls
            // leave the state alone until retry, web back or new params reset it to null. Example:
            // a failed load gives FAILED, and a later clean finish still leaves FAILED.
            if (state != State.SUCCEEDED && state != State.FAILED) {
                state = receivedError ? State.FAILED : State.SUCCEEDED;
            }
            updateProgressState();
            getAppActivity().supportInvalidateOptionsMenu();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            TLALogger.debug("FragmentWebEditor::mWebViewClient::onPageStarted: url[" + url + "]");
            receivedError = false;
            getRootLayout().getProgress().start();
            getAppActivity().supportInvalidateOptionsMenu();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            TLALogger.debug("FragmentWebEditor::mWebViewClient::onReceivedError: code=" + errorCode + " desc[" + description + "] url[" + failingUrl + "]");
            receivedError = true;
            getAppActivity().supportInvalidateOptionsMenu();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            TLALogger.debug("FragmentWebEditor::mWebViewClient::onReceivedSslError: ssl.err=" + error);
            // The WebViewClient default cancels the load, so SSL errors only add a log line here.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse interceptResponse = null;
            // The compat hook runs on this path only below LOLLIPOP; from LOLLIPOP on, the
            // WebResourceRequest overload calls it instead.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                interceptResponse = shouldInterceptRequestCompat(view, url);
            // Any request for a URL containing this path sends the navigator back instead of
            // letting the page handle it. The super response is skipped in that case. Requests
            // arrive on a WebView thread, so going back is posted to the UI thread and runs once,
            // while this screen is still active.
            if (url.contains("raldator.com/mediacard/")) {
                view.post(() -> {
                    if (isActivated()) getAppActivity().getNavigator().goBack(null, null, null);
                });
            } else if (interceptResponse == null) {
                interceptResponse = super.shouldInterceptRequest(view, url);
            }
            return interceptResponse;
        }

        @Override
        @SuppressLint("NewApi")
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Does the same path check on the full request URL. The compat hook runs first, but a
            // path match still wins and skips super.
            WebResourceResponse interceptResponse = shouldInterceptRequestCompat(view, request.getUrl().toString());
        	if (request.getUrl().toString().contains("raldator.com/mediacard/")) {
        		view.post(() -> {
        		    if (isActivated()) getAppActivity().getNavigator().goBack(null, null, null);
        		});
            } else if (interceptResponse == null) {
            	interceptResponse = super.shouldInterceptRequest(view, request);
            }
            return interceptResponse;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private WebResourceResponse shouldInterceptRequestCompat(WebView view, String url) {
            TLALogger.debug("FragmentWebEditor::mWebViewClient::shouldInterceptRequestCompat: url[" + url + "]");
            return null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            TLALogger.debug("FragmentWebEditor::mWebViewClient::shouldOverrideUrlLoading: url[" + url + "]");

            // The parsed Uri is discarded and only a parse failure is logged; the loading decision
            // always comes from super.
            if (!TextUtils.isEmpty(url))
                try {
                    Uri.parse(url);
                } catch (Exception e) {
                    TLALogger.warn("FragmentWebEditor::mWebViewClient::shouldOverrideUrlLoading: parse[" + url + "] failed", e);
                }
            return super.shouldOverrideUrlLoading(view, url);
        }
    };

    /**
     * params stays null until a valid payload arrives or is restored. webState holds saved WebView
     * state from a save until the next onViewCreated. filePathCallback is the pending file-chooser
     * answer.
     */
    private Params params;
    private State state;
	private Bundle webState;
    private ValueCallback<Uri[]> filePathCallback;

    public FragmentWebEditor() {
        super(false);
        setSideMenuItemId(SideMenu.ItemIdSpecial.NONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Recover saved state.
        if (savedInstanceState != null) {
            this.params = savedInstanceState.getParcelable(paramsKey);
            if (this.params != null) {
                // Web state is recovered only when params was also recovered.
                this.webState = savedInstanceState.getBundle(webStateKey);
            }
        }

        // Sets the title from restored params, or to null when there are none.
        updateTitle();

        TLALogger.debug("FragmentWebEditor::onCreate: params: "
                + this.params
                + " has.web.st=" + (this.webState != null));
    }

	@Override
	public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return registerView(inflater.inflate(
                R.layout.fragment_webview,
                container,
                false));
	}

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onViewCreated(
            View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

        // Prepare the pane-error.
        errorPane.attach(view.findViewById(R.id.pane_error));
        // The retry button is hidden, though its listener below stays wired.
        errorPane.getRetryButton().setVisibility(View.GONE);
        ViewUtils.setClickListenerCompat(errorPane.getRetryButton(), new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                TLALogger.debug("FragmentWebEditor::onViewCreated::PaneErrorBtn::onClick:");
                // Reload and update.
                state = null;
                getWebView().reload();
                getAppActivity().supportInvalidateOptionsMenu();
            }
        });

        // Prepare the WebView.
        WebView webView = getWebView();

        if (!((TLActivityBase) getAppActivity()).hasFlag(4)) {
            ViewUtils.setBackgroundColorCompat(webView, Color.BLACK);
        }

        // Hook-up the client callbacks.
        webView.setWebViewClient(this.webClient);
        webView.setWebChromeClient(this.chromeClient);

        // Enable JavaScript.
		WebSettings webSettings = webView.getSettings();
		// JavaScript, DOM storage and wide viewport are enabled, and the user agent string comes
		// from the app.
		webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
		webSettings.setDomStorageEnabled(true);
        webSettings.setUserAgentString(getApp().getWebUserAgent(webSettings));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setMixedContentMode exists only from LOLLIPOP on, hence the version check.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Restore WebView's state.

        if (this.webState != null) {
            // restoreState returns null on failure. webState is cleared afterwards so a saved
            // state is applied only once.
            boolean success = getWebView().restoreState(this.webState) != null;
            TLALogger.debug("FragmentWebEditor::onViewCreated: web state restore " + (success ? "succeeded" : "failed"));
            this.webState = null;
        }
	}

    @Override
    public void onActivate(
            Class sourceFragmentClass, Object payload) {

        super.onActivate(sourceFragmentClass, payload);

        if (payload instanceof Params) {
            setParams((Params) payload);
        }

        // Runs on every activation, even when the payload is not Params.
        updateProgressState();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // WebView.onResume and onPause exist from HONEYCOMB; they follow the fragment's resume
            // and pause.
            getWebView().onResume();
        }
    }

    @Override
    public void onPause() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWebView().onPause();
        }

        super.onPause();
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        outState.putParcelable(paramsKey, this.params);

        // When a view exists, fresh WebView state replaces webState. Without a view, the copy kept
        // by onDestroyView is written instead, so history survives even after the view was torn
        // down first. A null webState is stored as is.
        if (getView() != null) {
            Bundle bundleForWeb = new Bundle();
            boolean result = getWebView().saveState(bundleForWeb) != null;
            TLALogger.debug("FragmentWebEditor::onSaveInstanceState: saving web state " + (result ? "succeeded" : "failed"));
            if (result) {
                this.webState = bundleForWeb;
            }
        }
        outState.putBundle(webStateKey, this.webState);
	}

    @Override
    public void onDestroy() {
        // Closes any custom view the chrome client is showing before the fragment goes away.
        chromeClient.closeCustomView();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Clients are detached first so no callback touches the fragment while the view is torn
        // down.
        chromeClient.reset();

        WebView webView = getWebView();
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        webView.clearFocus();
        // Cleared first so a failed save or a removal leaves no stale state behind.
        this.webState = null;

		// Save the web's state in-memory.
        if (!isRemoving()) {
            Bundle bundleForWeb = new Bundle();
            boolean result = webView.saveState(bundleForWeb) != null;
            TLALogger.debug("FragmentWebEditor::onDestroyView: saving web state " + (result ? "succeeded" : "failed"));
            if (result) {
                this.webState = bundleForWeb;
            }
		}

        webView.loadUrl("about:blank");

        // Release.
        errorPane.detach();

        super.onDestroyView();
    }

    @Override
    protected boolean handleGoBack(FragmentNavigator.GoBackSource goBackSource) {

        // Let Chrome handle it first.
        boolean result = chromeClient.closeCustomView();

        if (!result) {

            // Let Web handle it next.
            if (goBackSource == FragmentNavigator.GoBackSource.KEY_BACK && getWebView().canGoBack()) {
                TLALogger.debug("FragmentWebView::handleUserGoBack:: will back in terms of web");
                // Clearing state lets the page reached by going back settle it again.
                this.state = null;
                getWebView().goBack();
                getAppActivity().supportInvalidateOptionsMenu();
                result = true;
            }
        }

        // Let parent handle it finally.
        if (!result) {
            result = super.handleGoBack(goBackSource);
        }

        return result;
    }

    private RelativeLayoutWithTinyProgress getRootLayout() {
        // Both helpers look the view up on each call instead of caching it.
        return (RelativeLayoutWithTinyProgress) findChildView(R.id.fragment_root);
    }

    private WebView getWebView() {
        return (WebView) findChildView(R.id.webview);
    }

    private void updateProgressState() {

        if (!isActivated() || getRootLayout().getProgress().isRunning()) {
            /* NOP */
        } else if (this.state == null || this.state == State.PROGRESS) {
            /* NOP */
        } else if (this.state == State.FAILED) {
        } else {
        }

        errorPane.getErrorPane().setVisibility(View.GONE);
    }

    private void setParams(Params params) {

        // An invalid payload clears params but leaves the current page and title in place; an
        // equal payload causes no reload.
        if (!CommonUtils.acceptsAtLevel(
                params,
                TLALogger.getLogger(),
                0)) {

            TLALogger.debug("FragmentWebView::setParams: invalid value");
            this.params = null;

        } else if (CommonUtils.equalsNullSafe(this.params, params)) {
            TLALogger.debug("FragmentWebView::setParams: no change");

        } else {

            TLALogger.debug("FragmentWebView::setParams: new[" + params + "]");
            this.params = params;
            // New params discard the previous load state and any pending web state, so an older
            // saved history is not restored over the new page.
            this.state = null;
            this.webState = null;

            boolean canLoadUrl = false;
            WebView webView = getWebView();

            if (this.params != null) {

                if (this.params.clearCookies) {
                    // Removes every cookie held by the WebView cookie store before the new page
                    // loads.
                    CookieManager.getInstance().removeAllCookie();
                }

                if (!CommonUtils.isEmpty(this.params.url)) {
                    // Start or restore load.
                    if (!CommonUtils.isEmpty(this.params.referrer)) {
                        // When referrer is set, its text is loaded as HTML with url as both base
                        // and history URL, so relative links resolve against url.
                        webView.loadDataWithBaseURL(
                                this.params.url,
                                this.params.referrer,
                                "text/html",
                                null,
                                this.params.url);
                    } else {
                        webView.loadUrl(this.params.url);
                    }
                    canLoadUrl = true;
                }
            }

            if (!canLoadUrl) {
               // Without a URL to load, the WebView is blanked so the previous page does not stay
               // visible.
               webView.loadUrl("about:blank");
            }

            updateTitle();
            getAppActivity().supportInvalidateOptionsMenu();
        }
    }

    private void updateTitle() {

        // With no params the title is set to null.
        String title = null;

        if (this.params != null) {
            title = this.params.title;
        }

        actionBar.setTitle(title);
    }

    /**
     * Request code passed with the file-chooser intent and matched in onActivityResult.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 1325;

    @SuppressWarnings("UnusedDeclaration")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            TLALogger.debug("FragmentWebView::onActivityResult: requestCode == FILE_CHOOSER_RESULT_CODE");
            Uri[] results;
            // parseResult turns the result code and intent into a Uri array, or null when nothing
            // was picked. The callback is answered once, even with null, and then cleared so a
            // later result cannot reach an old request.
            results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            }
        }
    }
}
