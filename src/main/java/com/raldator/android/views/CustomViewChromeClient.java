/*
 * Hosts a WebView's full-screen custom view, and logs page console messages and JavaScript alerts
 * before passing them to the default WebChromeClient handling. onShowCustomView wraps the page's
 * view in a black, full-size FrameLayout, adds it to the subclass's root view and hides the main
 * view. onHideCustomView and closeCustomView take that container away again, while reset only
 * drops the references. The fields customView, customViewCallback and customViewContainer are set
 * together and cleared together, and hasCustomView reads only customView. Subclasses supply the
 * root view, the main view and whether the view is activated.
 */
package com.raldator.android.views;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.raldator.android.R;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;

public abstract class CustomViewChromeClient extends WebChromeClient {
	@Override
	public boolean onConsoleMessage(ConsoleMessage cm) {
		TLALogger.debug("CustomWebViewChromeClient::onConsoleMessage: msg[" + cm.message() + "] level=" + cm.messageLevel() + " linenum=" + cm.lineNumber());
		return super.onConsoleMessage(cm);
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		TLALogger.debug("CustomWebViewChromeClient::onJsAlert: msg[" + message + "] url[" + url + "]");
		return super.onJsAlert(view, url, message, result);
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		TLALogger.debug("CustomWebViewChromeClient::onShowCustomView: ");
		// The do/while(false) block is a chain of early exits. Each break leaves ok false, and the
		// refused view is then handed straight back through callback.onCustomViewHidden below.
		boolean ok = false;
		do{
			if (view == null) {
				TLALogger.debug("CustomWebViewChromeClient::onShowCustomView: no view specified");
				break;
			}
			if (callback == null) {
				TLALogger.debug("CustomWebViewChromeClient::onShowCustomView: no callback specified");
				break;
			}
			// Only one custom view is shown at a time, so a second request made while one is shown
			// is refused.
			if (hasCustomView()) {
				TLALogger.debug("CustomWebViewChromeClient::onShowCustomView: already have custom view");
				break;
			}
			if (!isViewActivated()) {
				TLALogger.debug("CustomWebViewChromeClient::onShowCustomView: view not activated");
				break;
			}
			final ViewGroup root = getRootView();
			if (root == null) {
				TLALogger.debug("CustomWebViewChromeClient::onShowCustomView: no root view");
				break;
			}
			final View main = getMainView();
			if (main == null) {
				TLALogger.debug("CustomWebViewChromeClient::onShowCustomView: no main view");
				break;
			}

			// The container is added while hidden and is made visible only after the main view is
			// hidden, so the two never show together. -1 is MATCH_PARENT for both width and
			// height.
			final FrameLayout container = new FrameLayout(root.getContext());
			ViewUtils.setBackgroundColorCompat(container, Color.BLACK);
			container.setVisibility(View.GONE);
			root.addView(container, new ViewGroup.LayoutParams(-1, -1));

			container.addView(view, new ViewGroup.LayoutParams(-1, -1));

			// The three fields are set only after every check has passed, so hasCustomView is true
			// only for a view that is fully attached.
			customView = view;
			customViewCallback = callback;
			customViewContainer = container;

			main.setVisibility(View.GONE);
			customViewContainer.setVisibility(View.VISIBLE);
			view.setVisibility(View.VISIBLE);

			ok = true;
		}while(false);

		if (!ok) {
			if (callback != null)
				callback.onCustomViewHidden();
		}
	}

	@Override
	public void onHideCustomView() {
		TLALogger.debug("CustomWebViewChromeClient::onHideCustomView: ");

		// The fields are copied and cleared before any view work. Any call made during the hiding,
		// including one from the callback, already sees hasCustomView as false.
		final View customView = this.customView;
		final CustomViewCallback customViewCallback = this.customViewCallback;
		final ViewGroup customViewContainer = this.customViewContainer;
		this.customView = null;
		this.customViewCallback = null;
		this.customViewContainer = null;

		do {
			if (customView == null) {
				TLALogger.debug("CustomWebViewChromeClient::onHideCustomView: no custom view");
				break;
			}

			customView.setVisibility(View.GONE);

			// The view is detached first, then the container is taken from the current root. If
			// getRootView now returns null, the hidden container stays in its old parent.
			if (customViewContainer != null) {
				customViewContainer.removeView(customView);
				customViewContainer.setVisibility(View.GONE);

				final ViewGroup root = getRootView();
				if (root != null) {
					root.removeView(customViewContainer);
				}
				else {
					TLALogger.debug("CustomWebViewChromeClient::onHideCustomView: no root view");
				}
			}

			if (customViewCallback != null)
				customViewCallback.onCustomViewHidden();

			// The main view is shown again only after the callback has been told that the custom
			// view is hidden.
			final View main = getMainView();
			if (main != null) {
				main.setVisibility(View.VISIBLE);
			}
		}while(false);
	}

	@Override
	public View getVideoLoadingProgressView() {
		// Lookup order: the platform's default view, then the cached view, then a new inflation of
		// R.layout.webview_video_progress that is cached for later calls. With no root view the
		// result is null.
		View v = super.getVideoLoadingProgressView();
		if (v == null) {
			v = videoProgressView;
			if (v == null) {
				final ViewGroup root = getRootView();
				if (root == null) {
					TLALogger.debug("CustomWebViewChromeClient::getVideoLoadingProgressView: no root view");
				}
				else {
					v = View.inflate(root.getContext(), R.layout.webview_video_progress, null);
					videoProgressView = v;
				}
			}
		}
		return v;
	}

	protected abstract View getMainView();
	
	protected abstract ViewGroup getRootView();

	protected abstract boolean isViewActivated();

	private View customView ;
	private CustomViewCallback customViewCallback ;
	private ViewGroup customViewContainer ;
	private View videoProgressView ;

	/**
	 * Drops every reference, including the cached progress view. It removes no views and does not
	 * call the callback, so a custom view that is showing stays attached to its root.
	 */
	public void reset() {
		customView = null ;
		customViewCallback = null ;
		customViewContainer = null ;
		videoProgressView = null ;
	}

	public final boolean hasCustomView() {
		return customView != null;
	}
	
	/**
	 * Returns true only when a custom view was open and has now been hidden through
	 * onHideCustomView.
	 */
	public final boolean closeCustomView() {
		TLALogger.debug("CustomWebViewChromeClient::closeCustomView: ");

		if (hasCustomView()) {
			onHideCustomView();
			return true;
		}

		return false;
	}
}
