/*
 * Shows one web page in a WebView. The page is described by Params (uri, title, optional inline
 * html) and usually arrives through onActivate. setParams checks the params, loads either the
 * inline html with uri as its base or the uri itself, and refreshes the title and menu. Params
 * survive through the saved Bundle. The WebView's history is captured into webState in
 * onSaveInstanceState and onDestroyView, and replayed once in the next onViewCreated. The menu
 * offers refresh, back, forward and opening the page in an external browser. The back key first
 * closes a custom view, then walks web history, and only then defers to the base fragment.
 */
package com.raldator.android.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raldator.android.LoginExemptFragment;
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
import com.raldator.common.root.Logger;
import com.raldator.common.root.LevelFilter;

public class FragmentWebView extends BaseFragment implements LoginExemptFragment
{
	/**
	 * Load outcome of the page; this file resets it to null whenever a new navigation starts
	 * (setParams, back).
	 */
	enum State
	{
		PROGRESS,
		SUCCEEDED,
		FAILED
	}


	/**
	 * Parcelable so it can be stored in the saved Bundle; as a LevelFilter it accepts only a
	 * non-empty uri.
	 */
	public static class Params implements Parcelable, LevelFilter
	{
		public String uri, title, html;
		public boolean canShare;

		public Params() {}


		public Params(String uri, String title)
		{
			this(uri, title, null);
		}

		public Params(String uri, String title, String html)
		{
			super();

			this.uri = uri;
			this.title = title;
			this.html = html;
		}


		@Override public String toString()
		{
			return "{uri[" + uri + "], t[" + title + "], can.sh:" + canShare + "}";
		}


		/**
		 * All four fields take part, with TextUtils.equals treating two nulls as equal. setParams
		 * relies on this to skip reloading the same page.
		 */
		@Override public boolean equals(Object obj)
		{
			boolean isEqual;

			isEqual = (this == obj);
			if (!isEqual) {
				isEqual = (obj instanceof Params);
				if (isEqual) {
					final Params that;

					that = (Params)obj;
					isEqual = TextUtils.equals(this.uri, that.uri);
					if (isEqual) isEqual = TextUtils.equals(this.title, that.title);
					if (isEqual) isEqual = (this.canShare == that.canShare);
					if (isEqual) isEqual = TextUtils.equals(this.html, that.html);
				}
			}

			return isEqual;
		}


		@Override public boolean accepts(Logger logger)
		{
			return acceptsAtLevel(logger, 0);
		}


		/**
		 * The level argument is ignored; validity depends only on a non-empty uri, and a rejection
		 * is logged when a logger is given.
		 */
		@Override public boolean acceptsAtLevel(Logger logger, int level)
		{
			boolean isValid;

			isValid = !TextUtils.isEmpty(this.uri);
			if (!isValid) {
				if (logger != null) logger.debug("FragmentWebView::Params::isValidWithOptions: no uri: " + this);
			}

			return isValid;
		}


		/**
		 * Reads fields in exactly the order writeToParcel writes them (uri, title, canShare as an
		 * int, html); changing one side needs the same change in the other.
		 */
		Params(Parcel in)
		{
			super();

			uri = in.readString();
			title = in.readString();
			canShare = (in.readInt() != 0);
			html = in.readString();
		}


		@Override
		public int describeContents()
		{
			return 0;
		}


		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeString(uri);
			dest.writeString(title);
			dest.writeInt(canShare ? 1 : 0);
			dest.writeString(html);
		}


		public static final Parcelable.Creator CREATOR = new ParamsCreator8();
	}


	private Params params;
	State state;

	/**
	 * Attached to the layout's error pane in onViewCreated and detached in onDestroyView.
	 */
	private final ErrorPaneView errorPane;

	private final CustomViewChromeClient chromeHandler;
	private final WebViewClient webViewClient;

	/**
	 * WebView history captured while no view exists; it is consumed and cleared by the next
	 * onViewCreated.
	 */
	private Bundle webState;

	/**
	 * Keys carry the class name so they don't collide with other entries in the same saved Bundle.
	 */
	private static final String statePrefix = FragmentWebView.class.getName() + '#';

	private static final String keyParams = statePrefix + "params";
	private static final String keyWeb = statePrefix + "web";


	public FragmentWebView()
	{
		super(false);

		this.errorPane = new ErrorPaneView();


		chromeHandler = new FragmentOverlayHost(this);
		webViewClient = new WebVideoViewClient(this);

		setSideMenuItemId(SideMenu.ItemIdSpecial.NONE);
	}


	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// Web history is restored only when params were restored too, so there is never history
		// without a page description.
		if (savedInstanceState != null) {
			this.params = savedInstanceState.getParcelable(keyParams);
			if (this.params != null) {
				webState = savedInstanceState.getBundle(keyWeb);
			}
		}

		// Sets the action bar title from params, or null when there are none.
		applyTitle();

		TLALogger.debug("FragmentWebView::onCreate: params: " + params + " has.web.st=" + (webState != null));
	}


	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return registerView(inflater.inflate(R.layout.fragment_webview, container, false));
	}


	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(21)
	@Override public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		this.errorPane.attach(view.findViewById(R.id.pane_error));
		this.errorPane.getRetryButton().setVisibility(View.GONE);
		ViewUtils.setClickListenerCompat(this.errorPane.getRetryButton(), new ErrorReloadClickListener(this));

		final boolean shouldDoHardwareAccelerationWorkarounds;

		final WebView wv;

		wv = getWebView();
		// When the activity lacks flag 4, the WebView gets a black background.
		shouldDoHardwareAccelerationWorkarounds = !(((TLActivityBase)(getAppActivity())).hasFlag(4));

		if (shouldDoHardwareAccelerationWorkarounds) {
			ViewUtils.setBackgroundColorCompat(wv, Color.BLACK);
		}

		wv.setWebViewClient(webViewClient);
		wv.setWebChromeClient(chromeHandler);

		final WebSettings webSettings;

		webSettings = wv.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setUserAgentString(getApp().getWebUserAgent(webSettings));

		// Mixed-content mode exists only from API 21, hence the version check.
		if (Build.VERSION.SDK_INT >= 21) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		// The state is replayed once and then dropped, so a later view recreation cannot reapply
		// stale history.
		if (webState != null) {
			boolean restoredOk;

			restoredOk = (wv.restoreState(webState) != null);
			webState = null;

			TLALogger.debug("FragmentWebView::onViewCreated: web state restore " + (restoredOk ? "succeeded" : "failed"));
		}
	}


	/**
	 * Data of type Params replaces the current page. The error pane is hidden on every activation,
	 * with or without new params.
	 */
	@Override public void onActivate(Class fromFragment, Object data)
	{
		super.onActivate(fromFragment, data);

		if (data instanceof Params) {
			setParams((Params)data);
		}

		hideErrorPane();
	}


	@Override public void onResume()
	{
		super.onResume();

		if (Build.VERSION.SDK_INT >= 11) getWebView().onResume();
	}


	@Override public void onStop()
	{
		// WebView.onPause and onResume need API 11; the WebView is paused before the base class
		// stops.
		if (Build.VERSION.SDK_INT >= 11) getWebView().onPause();

		super.onStop();
	}


	/**
	 * Params are always saved. With a live view, fresh WebView state replaces webState; without
	 * one, whatever onDestroyView captured is saved, which may be null.
	 */
	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putParcelable(keyParams, this.params);
		if (getView() != null) {
			boolean isOk;
			final Bundle ws;

			ws = new Bundle();

			isOk = (getWebView().saveState(ws) != null);
			TLALogger.debug("FragmentWebView::onSaveInstanceState: saving web state " + (isOk ? "succeeded" : "failed"));

			if (isOk) {
				webState = ws;
			}
		}

		outState.putBundle(keyWeb, webState);
	}


	/**
	 * A custom view is closed before the fragment pauses.
	 */
	@Override public void onPause()
	{
		chromeHandler.closeCustomView();
		super.onPause();
	}


	/**
	 * The clients are detached first so the WebView stops calling back into this fragment while it
	 * is torn down.
	 */
	@Override public void onDestroyView()
	{
		chromeHandler.reset();

		final WebView wv;

		wv = getWebView();
		wv.setWebViewClient(null);
		wv.setWebChromeClient(null);
		wv.clearFocus();

		webState = null;

		// History is kept only when the fragment is not being removed, since only then can a new
		// view restore it.
		if (!isRemoving()) {
			boolean isOk;
			final Bundle ws;

			ws = new Bundle();
			isOk = (wv.saveState(ws) != null);

			TLALogger.debug("FragmentWebView::onDestroyView: saving web state " + (isOk ? "succeeded" : "failed"));

			if (isOk) {
				this.webState = ws;
			}
		}

		// The page is blanked after the state is saved, so the blank page is not part of the saved
		// history.
		wv.loadUrl("about:blank");

		this.errorPane.detach();

		super.onDestroyView();
	}


	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.menu_fragment_webview, menu);
	}


	/**
	 * Back and forward reflect the WebView history only while a view exists; viewing in a browser
	 * needs params.
	 */
	@Override public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		final boolean isEnabled;

		isEnabled = (params != null);

		if (getView() != null) {
			final WebView wv;
			MenuItem item;

			wv = getWebView();

			item = menu.findItem(R.id.menu_back);
			if (item != null) item.setEnabled(wv.canGoBack());
			item = menu.findItem(R.id.menu_forward);
			if (item != null) item.setEnabled(wv.canGoForward());
		}

		MenuItem item;

		item = menu.findItem(R.id.menu_view_in_browser);
		if (item != null) item.setEnabled(isEnabled);
	}


	/**
	 * Items are handled here only while the fragment is activated and has params; anything else,
	 * including unknown ids, falls through to the base class.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean isHandled;

		isHandled = false;

		if (!isActivated()) {
			TLALogger.debug("FragmentWebView::onOptionsItemSelected:: not activated");
		}
		else if (this.params == null) {
			TLALogger.debug("FragmentWebView::onOptionsItemSelected:: no params");
		}
		else {
			switch (item.getItemId()) {
				case R.id.menu_refresh:
					TLALogger.debug("FragmentWebView::onOptionsItemSelected:: refresh");
					getWebView().reload();
					// The options menu is invalidated so back and forward get their enabled states
					// recomputed after navigation.
					getAppActivity().supportInvalidateOptionsMenu();

					isHandled = true;
					break;

				case R.id.menu_back:
					TLALogger.debug("FragmentWebView::onOptionsItemSelected:: back");
					final WebView wv;

					wv = getWebView();
					if (wv.canGoBack()) {
						// The load state is cleared because a different page is about to load.
						state = null;
						wv.goBack();
						getAppActivity().supportInvalidateOptionsMenu();
					}

					isHandled = true;
					break;

				case R.id.menu_forward:
					TLALogger.debug("FragmentWebView::onOptionsItemSelected:: forward");
					final WebView wv2;

					wv2 = getWebView();

					TLALogger.debug("FragmentWebView::onOptionsItemSelected: forward - can.go=" + wv2.canGoForward());

					if (wv2.canGoForward()) {
						final WebBackForwardList bfl;
						int idx;

						bfl = wv2.copyBackForwardList();
						idx = bfl.getCurrentIndex();

						TLALogger.debug("FragmentWebView::onOptionsItemSelected: forward - sz=" + bfl.getSize() + " cur.idx=" + idx);

						// Only logs each history entry; this loop does not affect navigation.
						for (int i = 0; i < bfl.getSize(); i++) {
							final WebHistoryItem item2;

							item2 = bfl.getItemAtIndex(i);

							TLALogger.debug("FragmentWebView::onOptionsItemSelected: forward - [" + i + "]: org["+ item2.getOriginalUrl() +"] url["+ item2.getUrl() +"] title["+ item2.getTitle() +"]");
						}

						// Moves forward in the web history; canGoForward
						// above ensures that entry exists.
						wv2.goForward();
						getAppActivity().supportInvalidateOptionsMenu();
					}

					isHandled = true;
					break;

				case R.id.menu_view_in_browser: {
					TLALogger.debug("FragmentWebView::onOptionsItemSelected:: view in browser");

					final String curUri;
					Uri uri;

					curUri = getWebView().getUrl();
					uri = null;

					// The URL currently shown is preferred, since it may differ from params.uri
					// after in-page navigation.
					if (!CommonUtils.isEmpty(curUri)) {
						try {
							uri = Uri.parse(curUri);
						}
						catch (Throwable e) {
							TLALogger.error("FragmentWebView::onOptionsItemSelected:: view in browser - Uri.parse["+ curUri +"] failed", e);
							uri = null;
						}
					}

					isHandled = true;

					// Fall back to the uri the page was opened with
					if (uri == null) {
						try {
							uri = Uri.parse(params.uri);
						}
						catch (Throwable e) {
							TLALogger.error("FragmentWebView::onOptionsItemSelected:: view in browser - Uri.parse["+ params.uri +"] failed", e);
							// Leaves the switch with isHandled already true, so nothing is
							// launched and super is not consulted.
							break;
						}
					}

					if (uri != null) {
						final Intent i;

						i = new Intent(Intent.ACTION_VIEW);
						i.setData(uri);
						// NEW_TASK lets the browser open in its own task.
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						try {
							// Failures such as no app handling the uri are logged instead of
							// crashing.
							startActivity(i);
						}
						catch (Throwable e) {
							TLALogger.error("FragmentWebView::onOptionsItemSelected:: view in browser - startActivity["+ i +"] failed", e);
						}
					}
					else {
						TLALogger.debug("FragmentWebView::onOptionsItemSelected:: view in browser - no parsed");
					}

					break;
				}
			}
		}

		if (!isHandled) isHandled = super.onOptionsItemSelected(item);

		return isHandled;
	}


	private void applyTitle()
	{
		final String title;

		title = (this.params != null ? this.params.title : null);

		actionBar.setTitle(title);
	}


	/**
	 * Order matters: an open custom view closes first, then a back-key press walks web history,
	 * and only then is the base class asked.
	 */
	@Override protected boolean handleGoBack(FragmentNavigator.GoBackSource src) {
		boolean isHandled;

		isHandled = chromeHandler.closeCustomView();
		if (!isHandled) {
			// Only the hardware back key walks web history; other back sources go straight to the
			// base class.
			if ((src == FragmentNavigator.GoBackSource.KEY_BACK) && getWebView().canGoBack()) {
				TLALogger.debug("FragmentWebView::handleUserGoBack:: will back in terms of web");

				state = null;
				getWebView().goBack();
				getAppActivity().supportInvalidateOptionsMenu();

				isHandled = true;
			}
		}

		if (!isHandled) isHandled = super.handleGoBack(src);

		return isHandled;
	}


	final RelativeLayoutWithTinyProgress getRootLayout()
	{
		return (RelativeLayoutWithTinyProgress)findChildView(R.id.fragment_root);
	}


	final WebView getWebView()
	{
		return (WebView)findChildView(R.id.webview);
	}


	/**
	 * Always hides the error pane.
	 */
	final void hideErrorPane()
	{
		boolean isOk;

		isOk = false;

		if (isOk || canRunTasks(true)) { }
		else {
			isOk = getRootLayout().getProgress().isRunning();
		}

		if (isOk || (state == State.FAILED)) { }
		else {
			isOk = false;
		}

		this.errorPane.getErrorPane().setVisibility(View.GONE);
	}


	/**
	 * Invalid params clear the field without touching the WebView. Equal params change nothing.
	 * New params reset the load state and history and load the page.
	 */
	private void setParams(Params value)
	{
		if (!CommonUtils.acceptsAtLevel(value, TLALogger.getLogger(), 0)) {
			TLALogger.debug("FragmentWebView::setParams: invalid value");

			params = null;
		}
		else if (CommonUtils.equalsNullSafe(this.params, value)) {
			TLALogger.debug("FragmentWebView::setParams: no change");
		}
		else {
			boolean isValidParams;
			final WebView wv;

			TLALogger.debug("FragmentWebView::setParams: new[" + value + "]");

			this.params = value;
			this.state = null;

			// Dropping webState keeps the old page's history from being restored over the new
			// page.
			this.webState = null;

			wv = getWebView();

			isValidParams = (this.params != null && !CommonUtils.isEmpty(params.uri));

			if (isValidParams) {
				if (!CommonUtils.isEmpty(params.html)) {
					// The uri serves as both base URL and history URL, so relative links resolve
					// against it and history shows it instead of the raw data.
					wv.loadDataWithBaseURL(params.uri, params.html, "text/html", null, params.uri);
				}
				else {
					wv.loadUrl(this.params.uri);
				}
			}

			if (!isValidParams) {
				wv.loadUrl("about:blank");
			}

			applyTitle();
			// The menu is rebuilt because the enabled state of view in browser depends on params.
			getAppActivity().supportInvalidateOptionsMenu();
		}
	}
}
