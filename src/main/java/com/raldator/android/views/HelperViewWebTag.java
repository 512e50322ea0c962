/*
 * Drives a WebView that shows a tag's content URI. It tracks whether content is loading, loaded,
 * restored or failed, and carries the WebView's saved state across detach and instance-state
 * saving. The constructor reads any saved bundle. onAttached configures the WebView, covers it
 * with a white placeholder and restores saved web state; activate then loads the URI unless
 * content is already there. onDetached and onSaveInstanceState save state under the same
 * condition, and delayed work on messageHandler is cancelled on pause, hide and detach.
 */
package com.raldator.android.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raldator.android.R;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLApiType;
import com.raldator.common.protocol.TLTagView;
import com.raldator.common.root.CommonUtils;

import java.util.regex.Pattern;

/**
 * Helper that shows a tag's web content in a WebView and saves and restores the web state.
 */
public class HelperViewWebTag extends ViewAttacher
{
	enum WebConsoleMsgType
	{
		RESIZE, WINDOW_OPEN, TAG_CLICK
	}

	final String tagKey;

	public HelperViewWebTag(final WebTagHost host,
							final TLTagView tagView,
							final CustomViewChromeClient listener,
							final Bundle savedState)
	{
		this.host = host;
		// tagId is the hex form of this object's hash code and tags the log lines, the app cache
		// name and tagKey.
		this.tagId = Integer.toHexString(hashCode());
		this.tagView = tagView;
		this.productUrl = TLApiType.CDN.getUrl(TLApiTarget.PRODUCT) + "jse/raldator.js";
		this.sandboxUrl = TLApiType.CDN.getUrl(TLApiTarget.SANDBOX) + "jse/raldator.js";

		this.listener = listener;

		tagKey = "vwt[" + tagId + "]:sz/";
		chromeClient = new WebTagChromeClient(this, listener);

		// Without a saved bundle the web state stays null and the content size stays 0; a bundle
		// that lacks the size keys also gives 0 through getInt.
		if (savedState != null)
		{
			savedWebState = savedState.getBundle(webStateKey);

			contentWidth = savedState.getInt(contentWidthKey);
			contentHeight = savedState.getInt(contentHeightKey);
		}
	}

	/**
	 * contentPending is set when a load starts or state is restored. The placeholder counts only
	 * while attached, since onDetached clears it.
	 */
	public boolean isLoadedOrPending(boolean considerPlaceholder)
	{
		return (contentPending || (considerPlaceholder && placeholderView != null));
	}

	/**
	 * Loads content first, then queues message 2 unless one is already waiting, so repeated
	 * activation does not stack them. The host is notified here as well as inside loadContent.
	 */
	public void activate()
	{
		loadContent();

		if (!messageHandler.hasMessages(2))
			messageHandler.sendEmptyMessage(2);

		host.onContentReady();
	}

	public void cancelPending()
	{
		cancelMessages();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onAttached(View attachedView)
	{
		super.onAttached(attachedView);

		final WebView webView = getWebView();

		// A white view fills the WebView as a child; while it exists, isLoadedOrPending(true)
		// reports true.
		placeholderView = new View(webView.getContext());
		ViewUtils.setBackgroundColorCompat(placeholderView, 0xffffffff);

		webView.addView(placeholderView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(chromeClient);

		WebSettings settings = webView.getSettings();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			settings.setSupportMultipleWindows(true);
		}

		settings.setJavaScriptEnabled(true);

		settings.setUseWideViewPort(false);
		settings.setLoadWithOverviewMode(false);

		final String customAgent = host.getApplication().getWebUserAgent(settings);
		settings.setUserAgentString(customAgent);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		host.getApplication().enableAppCache(settings, "webtag#" + tagId);
		settings.setDomStorageEnabled(true);

		// Both flags are reset on each attach, so a new WebView loads afresh unless the restore
		// succeeds. A successful restore marks content as pending, loaded and restored, which
		// makes loadContent skip the URI load.
		stateRestored = false;
		contentLoaded = false;

		if (savedWebState != null)
		{
			boolean restored = (getWebView().restoreState(savedWebState) != null);
			// The saved state is consumed whether or not the restore worked, so a failed restore
			// is not retried.
			savedWebState = null;

			TLALogger.debug("HelperViewWebTag::attachView: [" +
					tagId +
					"] web state restore " +
					(restored ? "succeeded" : "failed"));

			if (restored)
			{
				contentPending = true;
				stateRestored = true;
				contentLoaded = true;
			}
		}

		// assets is assigned under assetsLock, the same lock onDetached holds when clearing it.
		synchronized (assetsLock) {
			assets = host.getApplication().getAssets();
		}
	}

	@Override
	protected void onDetached(View detachedView)
	{
		// Messages are cancelled both before and after teardown. The clients are removed before
		// about:blank is loaded, so that load's callbacks do not go to this helper's clients.
		cancelMessages();

		synchronized (assetsLock)
		{
			assets = null;
		}

		listener.reset();

		WebView webView = findWebView(detachedView);
		webView.setWebViewClient(null);
		webView.setWebChromeClient(null);
		webView.clearFocus();

		savedWebState = null;

		// State is saved only for loaded content that was either restored or has finished loading
		// without a load error; this rule matches onSaveInstanceState.
		if (contentLoaded && (stateRestored || (!contentPending && !loadFailed)))
		{
			Bundle wsb = new Bundle();
			boolean saved = (webView.saveState(wsb) != null);

			TLALogger.debug("HelperViewWebTag::onDestroyView: [" +
					tagId +
					"] saving web state " +
					(saved ? "succeeded" : "failed"));

			if (saved)
				savedWebState = wsb;
		}

		webView.loadUrl("about:blank");
		placeholderView = null;
		cancelMessages();

		super.onDetached(detachedView);
	}

	public void cancelMessages()
	{
		messageHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Closing an open custom view takes priority. Only the hardware back key navigates the
	 * WebView's history. Returns false when neither applies or no view is attached.
	 */
	public boolean handleBack(FragmentNavigator.GoBackSource source)
	{
		boolean handled = false;

		if (hasView())
		{
			if (listener.closeCustomView())
			{
				handled = true;
			}
			else if (source == FragmentNavigator.GoBackSource.KEY_BACK &&
					getWebView().canGoBack())
			{
				TLALogger.debug("HelperViewWebTag::handleUserGoBack: [" +
						tagId +
						"] will back in terms of web");

				// Going back in web history clears loadFailed before the WebView navigates.
				loadFailed = false;
				getWebView().goBack();
				handled = true;
			}
		}

		return handled;
	}

	public void onHide()
	{
		listener.closeCustomView();
		cancelMessages();
	}

	public void onSaveInstanceState(Bundle outState)
	{
		// While attached, fresh state is saved under the same rule as onDetached; when detached,
		// any state onDetached saved is written instead. A failed save leaves the earlier
		// savedWebState in place.
		if (view != null && contentLoaded && (stateRestored || (!contentPending && !loadFailed)))
		{
			Bundle wsb = new Bundle();
			boolean saved = (getWebView().saveState(wsb) != null);

			TLALogger.debug("HelperViewWebTag::onSaveInstanceState: [" +
					tagId +
					"] saving web state " +
					(saved ? "succeeded" : "failed"));

			if (saved)
				savedWebState = wsb;
		}
		if (savedWebState != null)
			outState.putBundle(webStateKey, savedWebState);

		// The content size is always written, so the constructor can read it back even when no web
		// state exists.
		outState.putInt(contentWidthKey, contentWidth);
		outState.putInt(contentHeightKey, contentHeight);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void resumeWeb()
	{
		// WebView.onResume and onPause exist only from Honeycomb, so older releases skip these
		// calls.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			getWebView().onResume();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void pauseWeb()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			getWebView().onPause();
		}

		cancelMessages();
	}

	private static WebViewCustom findWebView(View thisLayout)
	{
		return (WebViewCustom) thisLayout.findViewById(R.id.webview);
	}

	public WebViewCustom getWebView()
	{
		return findWebView(view);
	}

	/**
	 * 0 means no loading message; the placeholder alone counts as loading.
	 */
	public int getLoadingMessageId()
	{
		boolean loading = isLoadedOrPending(true);

		return (loading ? R.string.progress_loading_webpage : 0);
	}

	/**
	 * Loads the content URI only when the host is activated, nothing has been loaded or restored
	 * yet and the URI is not empty. A started load sets contentPending and contentLoaded, so later
	 * calls return early until the next attach resets contentLoaded.
	 */
	private void loadContent()
	{
		TLALogger.debug("HelperViewWebTag::loadContent: [" + tagId + "] ");

		if (!host.isActivated())
		{
			TLALogger.debug("HelperViewWebTag::loadContent: [" + tagId + "] not activated");
		}
		else if (contentLoaded)
		{
			TLALogger.debug("HelperViewWebTag::loadContent: [" + tagId + "] already loaded");
		}
		else if (CommonUtils.isEmpty(tagView.mUriContent))
		{
			TLALogger.debug("HelperViewWebTag::loadContent: [" + tagId + "] no content URI");
		}
		else
		{
			TLALogger.debug("HelperViewWebTag::loadContent: [" +
					tagId +
					"] load uri[" +
					tagView.mUriContent +
					"]");

			getWebView().loadUrl(tagView.mUriContent);

			contentPending = true;
			contentLoaded = true;
		}

		// The host is notified whether or not anything was loaded
		host.onContentReady();
	}

	public int getContentWidth()
	{
		return contentWidth;
	}

	public int getContentHeight()
	{
		return contentHeight;
	}

	/**
	 * Callbacks into the owner: isActivated gates loading, onContentReady follows every load
	 * attempt, and getApplication supplies the user agent, app cache setup and assets.
	 */
	public interface WebTagHost
	{
		TLAApplication getApplication();

		void showUri(String uri);

		boolean isActivated();

		void onContentReady();

		void onBackPressed();

		void onResumeHost();

		void onPageLoaded();
	}

	final WebTagHost host;
	final String tagId;
	final TLTagView tagView;
	final String productUrl;
	final String sandboxUrl;
	View placeholderView;
	/**
	 * contentPending marks a started or restored load. loadFailed blocks state saving and is
	 * cleared when going back in web history.
	 */
	boolean contentPending;
	boolean loadFailed;
	AssetManager assets;
	int contentWidth;
	int contentHeight;

	Pattern uriPattern;

	final Object assetsLock = new Object();

	/**
	 * Handler bound to this helper; cancelMessages removes all of its callbacks and messages.
	 */
	final Handler messageHandler = new HelperViewWebTagHandler(this);

	/**
	 * Keys are prefixed with the class name so they stay apart from other entries in the shared
	 * outState bundle.
	 */
	private static final String stateKeyPrefix = HelperViewWebTag.class.getName() + '#';
	private static final String webStateKey = stateKeyPrefix + "web";
	private static final String contentWidthKey = stateKeyPrefix + "web_content_w";
	private static final String contentHeightKey = stateKeyPrefix + "web_content_h";

	private final WebViewClient webViewClient = new HelperViewWebTagClient(this);

	private final CustomViewChromeClient listener;
	private final ChromeClientDelegate chromeClient;

	/**
	 * contentLoaded and stateRestored are reset on each attach; savedWebState holds web state from
	 * a detach or save until the next attach.
	 */
	private boolean contentLoaded;
	private boolean stateRestored;
	private Bundle savedWebState;

}
