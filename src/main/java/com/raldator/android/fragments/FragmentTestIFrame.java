/*
 * Test screen that fetches a tag view for the chosen Mode URI and shows it in a WebViewCustom,
 * sized to fit a frame. setMode resets the screen, and start resets it and asks the data provider
 * for the tag view. While that request is pending, pendingLoad blocks showing.
 * scheduleShowingWebTag then wraps a new web view in HelperViewWebTag and adds it to the web
 * frame. The fields mode, tagView, webTagState, pendingLoad and webTag are shared by every step,
 * and each step does nothing unless the fragment is activated. Lifecycle, back and save-state
 * calls are forwarded to the web tag when one exists.
 */
package com.raldator.android.fragments;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.raldator.android.R;
import com.raldator.android.SideMenu;
import com.raldator.android.app.BaseFragment;
import com.raldator.android.app.FragmentNavigator;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.views.FragmentOverlayHost;
import com.raldator.android.views.HelperViewWebTag;
import com.raldator.android.views.RelativeLayoutWithTinyProgress;
import com.raldator.android.views.WebViewCustom;
import com.raldator.common.protocol.TLTagView;
import com.raldator.common.root.Action;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Response;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class FragmentTestIFrame extends BaseFragment {
    /**
     * The class-name prefix keeps these keys from colliding with other fragments' keys in the same
     * bundle.
     */
    private static final String stateKeyPrefix = FragmentTestIFrame.class.getName() + "#";
	private static final String modeKey = stateKeyPrefix + "mode";
	private static final String tagViewKey = stateKeyPrefix + "tag_view";
	private static final String tagStateKey = stateKeyPrefix + "tag_state";

	/**
	 * Null means no mode has been picked. It is persisted as ordinal + 1, with 0 for unassigned.
	 */
	private Mode mode;

	private TLTagView tagView;
	/**
	 * Web tag state captured in onSaveInstanceState or onDestroyView, then handed to the next
	 * HelperViewWebTag built in scheduleShowingWebTag.
	 */
	private Bundle webTagState;

    public FragmentTestIFrame() {
		super(false);
    	setSideMenuItemId(SideMenu.ItemIdSpecial.NONE);
    	actionBar.setTitle("Test iframe");
	}

    private RelativeLayoutWithTinyProgress getRootLayout() {
    	return (RelativeLayoutWithTinyProgress) findChildView(R.id.fragment_root);
    }

    private TextView getModeView() {
    	return (TextView) findChildView(R.id.mode);
    }

    private Button getStartButton() {
		return (Button) findChildView(R.id.btn_start);
	}

	private FrameLayout getWebFrame() {
        return (FrameLayout) findChildView(R.id.webframe);
    }

	/**
	 * Created once per fragment and passed to every HelperViewWebTag this screen builds.
	 */
	private final FragmentOverlayHost webTagCallbacks = new FragmentOverlayHost(this);
    private final HelperViewWebTag.WebTagHost webTagListener = new TestIFrameWebTagHost(this);
    private HelperViewWebTag webTag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (null != savedInstanceState) {
        	// getInt returns 0 when the key is missing, which also means no mode. For example, a
        	// saved 2 restores values()[1], which is TWITTER.
        	int m = savedInstanceState.getInt(modeKey);
        	if (m > 0) {
        		mode = Mode.values()[m - 1];
        	}

        	// The tag view is restored only when a mode was, and the web tag state only when a tag
        	// view exists, because a web tag cannot be shown without both.
        	if (null != mode) {
            	tagView = (TLTagView) savedInstanceState.getSerializable(tagViewKey);
            	if (null != tagView)
            		webTagState = savedInstanceState.getBundle(tagStateKey);
        	}
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.fragment_test_iframe, container, false);

        return registerView(view);
    }

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        // Shows the mode name, or clears the text when no mode is set.
        getModeView().setText(mode != null ? mode.name() : null);

        ViewUtils.setClickListenerCompat(getModeView(), new TestIFrameClickListener(this));
        ViewUtils.setClickListenerCompat(getStartButton(), new TestIFrameRefreshListener(this));
	}

    @Override
    public void onResume() {
    	 super.onResume();

         if (null != webTag)
         	webTag.resumeWeb();
     }

    @Override
    public void onActivate(Class fromScreen, Object data) {
        super.onActivate(fromScreen, data);

        // An existing web tag is reactivated. scheduleShowingWebTag then returns early if one is
        // already shown, and otherwise tries to build one.
        if (null != webTag)
        	webTag.activate();

         scheduleShowingWebTag();
    }

     @Override
    public void onDeactivate(Class toScreen) {
        // Pending web tag work is cancelled before the base class deactivates.
        if (null != webTag)
        	webTag.cancelPending();

        super.onDeactivate(toScreen);
    }

    @Override
    public void onStop() {
        if (null != webTag)
        	webTag.pauseWeb();

        super.onStop();
    }

     @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(modeKey, null != mode ? mode.ordinal() + 1 : 0); // we want to keep 0 as "unassigned" value
		outState.putSerializable(tagViewKey, tagView);

        // A fresh bundle is filled from the live web tag each time, so webTagState always holds
        // the latest captured state.
        if (null != webTag) {
        	webTagState = new Bundle();
        	webTag.onSaveInstanceState(webTagState);

        	outState.putBundle(tagStateKey, webTagState);
        }
	}

    @Override
	public void onPause() {
		if (null != webTag)
			webTag.onHide();

		super.onPause();
	}

	@Override
    public void onDestroyView() {
    	// The web tag is detached and its state captured before the reference is dropped. tagView
    	// is kept, so a later scheduleShowingWebTag can rebuild the web view with the saved state.
    	if (null != webTag) {
    		webTag.detach();
    		webTagState = new Bundle();
        	webTag.onSaveInstanceState(webTagState);
    		webTag = null;
    	}

		super.onDestroyView();
	}

	@Override
     public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

         inflater.inflate(R.menu.menu_fragment_test_iframe, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    }

     @Override
    public boolean onOptionsItemSelected(MenuItem item) {
         boolean processed = false;

         // Without a mode, no item is handled here. The refresh item only logs and marks itself
         // processed, so it never reaches the base class.
         if (null == mode)
         	TLALogger.debug("FragmentTestIFrame::onOptionsItemSelected: no mode");

         else
         switch (item.getItemId()) {
         case R.id.menu_refresh:
          	TLALogger.debug("FragmentTestIFrame::onOptionsItemSelected:: refresh");
         	processed = true;
            break;
         }

         if (!processed)
             processed = super.onOptionsItemSelected(item);

         return processed;
     }

     @Override
     protected void stopAllTasks() {
    	 // Pending web tag messages and the tag view load are cancelled before the base class
    	 // stops its own tasks.
    	 if (null != webTag)
    		 webTag.cancelMessages();

    	 cancelPendingLoad();

    	 super.stopAllTasks();
     }

     @Override
     protected boolean handleGoBack(FragmentNavigator.GoBackSource source) {
    	 boolean handled = false;

    	 // The web tag gets the first chance to handle back, and only unhandled events fall
    	 // through to the base class.
    	 if (null != webTag)
    		 handled = webTag.handleBack(source);

    	 if (!handled)
    		 handled = super.handleGoBack(source);

    	 return handled;
     }

     /**
      * The request Action returned by getTagView. It is non-null while a tag view load is
      * outstanding, and cancelPendingLoad runs it and clears it.
      */
     Action pendingLoad;

     /**
      * Drives two indicators. The full progress message is set only while pendingLoad is non-null.
      * The tiny progress in the root layout spins while the web tag reports a positive loading
      * message id. Because of the else-if, a pending load keeps the tiny progress stopped even if
      * a web tag exists.
      */
     final void refreshLoadingState() {
    	 boolean isRefreshing = false; // when the web tag is loading its content
    	 boolean isLoading = false; // when tag view data is being loaded

    	 if (null != pendingLoad)
    		 isLoading = true;

    	 else if (null != webTag) {
    		 int messageId = webTag.getLoadingMessageId();
    		 if (0 < messageId)
    			 isRefreshing = true;
    	 }

    	 // While no tag view data is loading, the progress is hidden; only while pendingLoad is
    	 // set is the loading-data message set instead.
    	 if (!isLoading)
    		 hideProgress();

    	 else
    		 setProgressMessage(getString(R.string.progress_loading_data), false);

    	 if (isRefreshing)
    		 getRootLayout().getProgress().start();

    	 else
    		 getRootLayout().getProgress().stop();

     }

    /**
     * Ignored unless the fragment is activated and the mode actually changes. A change discards
     * the tag view and web tag through resetMode but does not start a new load; start does that.
     */
    void setMode(Mode newMode) {
    	TLALogger.debug("FragmentTestIFrame::setMode: new=" + newMode + " was=" + mode);

    	if (!isActivated())
    		TLALogger.debug("FragmentTestIFrame::setMode: not activated");

    	else if (mode == newMode)
    		TLALogger.debug("FragmentTestIFrame::setMode: no change");

    	else {
    		mode = newMode;

    		getModeView().setText(null != mode ? mode.name() : null);

    		resetMode();
    	}
    }

    final void showModePicker() {
		TLALogger.debug("FragmentTestIFrame::doSelectMode: ");

		if (!isActivated()) {
    		TLALogger.debug("FragmentTestIFrame::doSelectMode: not activated");
    		return;
		}

		// The popup is anchored to the mode view, and its item clicks go to the mode menu
		// listener.
		PopupMenu menu = new PopupMenu(getActivity(), getModeView());

		menu.inflate(R.menu.menu_fragment_test_iframe_mode);
		menu.setOnMenuItemClickListener(new TestIFrameModeMenuListener(this));

		menu.show();
	}

    /**
     * Tears down in order: cancel the load, forget the tag view and saved web state, then cancel,
     * pause, hide and detach the web tag before clearing the frame's views.
     */
    private void resetMode() {
    	if (!isActivated())
    		TLALogger.debug("FragmentTestIFrame::resetMode: not activated");

    	else {
    		cancelPendingLoad();

    		tagView = null;
    		webTagState = null;

    		if (null != webTag) {
    			webTag.cancelPending();
    			webTag.pauseWeb();
    			webTag.onHide();
    			webTag.detach();
    			webTag = null;
    		}

    		getWebFrame().removeAllViews();
    	}
    }

    final void start() {
    	TLALogger.debug("FragmentTestIFrame::doStart: mode=" + mode);

    	if (!isActivated())
    		TLALogger.debug("FragmentTestIFrame::doStart: not activated");

    	else if (null == mode)
    		TLALogger.debug("FragmentTestIFrame::doStart: no mode set");

    	else {
    		// resetMode clears tagView, which scheduleGettingTagView would otherwise treat as
    		// already loaded, so start always requests a fresh tag view.
    		resetMode();

    		scheduleGettingTagView();
    	}
	}

    private void cancelPendingLoad() {
    	if (null != pendingLoad) {
			pendingLoad.run();
			pendingLoad = null;
		}
    }

    private void scheduleGettingTagView() {
    	TLALogger.debug("FragmentTestIFrame::scheduleGettingTagView: mode=" + mode);

    	if (!isActivated())
    		TLALogger.debug("FragmentTestIFrame::scheduleGettingTagView: not activated");

    	else if (null == mode)
    		TLALogger.debug("FragmentTestIFrame::scheduleGettingTagView: no mode set");

    	else if (null != pendingLoad)
    		TLALogger.debug("FragmentTestIFrame::scheduleGettingTagView: in progress");

    	else if (null != tagView) {
    		TLALogger.debug("FragmentTestIFrame::scheduleGettingTagView: already has tag view");

    	} else {
    		// The call returns at once with a response, which may already be complete, and a
    		// request. The response is applied before the request is stored as pendingLoad.
    		LoadResult result = getApp().getDataProvider().getTagView(mode.mUri, new TestIFrameDataCallback(this));

    		setTagViewData(result.response);
    		pendingLoad = result.request;
    	}

    	// The loading indicator is refreshed and showing is attempted on every path.
    	// scheduleShowingWebTag returns early while pendingLoad is set.
    	refreshLoadingState();

    	scheduleShowingWebTag();
    }

    /**
     * Only complete responses are used. An EMPTY payload leaves any existing tag view untouched,
     * and incomplete responses are ignored.
     */
    void setTagViewData(Response response) {
		Response tagViewData = Response.castTo(TLTagView.class, response);

    	if (Response.isComplete(tagViewData)) {
    		if (tagViewData.payload == TLTagView.EMPTY)
    			TLALogger.debug("FragmentTestIFrame::setTagViewData: no tag view");

    		else {
        		boolean changed = !CommonUtils.equalsNullSafe(tagView, tagViewData.payload);

				tagView = (TLTagView) tagViewData.payload;

        		if (changed)
        			TLALogger.debug("FragmentTestIFrame::setTagViewData: new data: " + tagView);
    		}
    	}

	}

    final void scheduleShowingWebTag() {
    	TLALogger.debug("FragmentTestIFrame::scheduleShowingWebTag: mode=" + mode);

    	if (!isActivated())
    		TLALogger.debug("FragmentTestIFrame::scheduleShowingWebTag: not activated");

    	else if (null == mode)
    		TLALogger.debug("FragmentTestIFrame::scheduleShowingWebTag: no mode set");

    	else if (null != pendingLoad)
    		TLALogger.debug("FragmentTestIFrame::scheduleShowingWebTag: tag view being loaded");

    	else if (tagView == null)
    		TLALogger.debug("FragmentTestIFrame::scheduleShowingWebTag: no tag view");

    	else if (null != webTag)
    		TLALogger.debug("FragmentTestIFrame::scheduleShowingWebTag: already showing web tag");

    	else if (null == calcWebTagSize(false))
    		TLALogger.debug("FragmentTestIFrame::scheduleShowingWebTag: calcWebTagSize failed");

    	else {
			WebViewCustom v = new WebViewCustom(getAppActivity());

			v.setId(R.id.webview);

			// The saved webTagState is passed in so a rebuilt web tag can pick up where the
			// previous one left off.
			webTag = new HelperViewWebTag(webTagListener, tagView, webTagCallbacks, webTagState);

			// The size is recalculated now that webTag is set, so the web tag's content size is
			// taken into account and the result is logged. If this fails, the new web tag is
			// dropped.
			Point size = calcWebTagSize(true);
			if (null == size) {
	    		TLALogger.debug("FragmentTestIFrame::scheduleShowingWebTag: calcWebTagSize failed indeed!!!!!");
				webTag = null;

			} else {
				getWebFrame().addView(v, new FrameLayout.LayoutParams(size.x, size.y, android.view.Gravity.CENTER));

				// The view is attached and added to the frame before the web tag is resumed and
				// activated.
				webTag.attach(v);

				webTag.resumeWeb();
				webTag.activate();
			}
    	}

    	refreshLoadingState();
	}

    /**
     * Returns null unless activated, a tag view exists and the frame has a positive size. Example:
     * frame 1080x1500, density 3, tag 300x250 dp gives 900x750. A tag width of 0 takes the full
     * 1080. A height of 0 becomes WRAP_CONTENT (-2). Web content of 1000x800 then raises the size
     * to 1000x800, and any positive content height replaces WRAP_CONTENT because it is greater
     * than -2.
     */
    private Point calcWebTagSize(boolean logSize) {
    	Point size = null;

		if (!isActivated())
    		TLALogger.debug("FragmentTestIFrame::calcWebTagSize: not activated");

		else if (null == tagView)
    		TLALogger.debug("FragmentTestIFrame::calcWebTagSize: no tag view");

		else {
			 DisplayMetrics metrics = getResources().getDisplayMetrics();

			 FrameLayout root = getWebFrame();

			 int maxFrameWidth = root.getWidth();
			 int maxFrameHeight = root.getHeight();

			 if (maxFrameWidth <= 0 || maxFrameHeight <= 0)
	    		TLALogger.debug("FragmentTestIFrame::calcWebTagSize: invalid frame size: (" + maxFrameWidth + ", " + maxFrameHeight + ")");

			 else {
				 int maxWebWidth = 0;
				 int maxWebHeight = 0;

				 // Content size counts only when a web tag exists and both dimensions are
				 // positive, capped by the frame.
				 if (null != webTag) {
					 maxWebWidth = Math.min(maxFrameWidth, webTag.getContentWidth());
					 maxWebHeight = Math.min(maxFrameHeight, webTag.getContentHeight());
				 }

				 size = new Point();

				 int tagWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tagView.mWidth, metrics));
				 int tagHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tagView.mHeight, metrics));

				 // limit tag size by size of the frame
				 size.x = Math.min(maxFrameWidth, tagWidth);
				 size.y = Math.min(maxFrameHeight, tagHeight);

				 if (size.x <= 0)
					 size.x = maxFrameWidth; // take entire width if the tag gives no width

				 if (size.y <= 0)
					 size.y = ViewGroup.LayoutParams.WRAP_CONTENT; // if there is no explicit height on the tag, let the content define the size dynamically

				 if (maxWebWidth > 0 && maxWebHeight > 0) {
					 if (maxWebWidth > size.x)
						 size.x = Math.min(maxFrameWidth, maxWebWidth);

					 if (maxWebHeight > size.y)
						 size.y = Math.min(maxFrameHeight, maxWebHeight);
				 }

				 if (logSize)
					 TLALogger.debug("FragmentTestIFrame::calcWebTagSize: out.sz: (" + size.x + ", " + size.y + ") " +
						 "web.sz: (" + maxWebWidth + ", " + maxWebHeight + ") " +
						 "tag.sz: (" + tagWidth + ", " + tagHeight + ") " +
						 "frame.sz: (" + maxFrameWidth + ", " + maxFrameHeight + ")");
			 }
		}

		return size;
    }

    /**
     * Recomputes the size for the attached web view and calls requestLayout only when the width or
     * height differs. The view's layout params are FrameLayout.LayoutParams, as set in
     * scheduleShowingWebTag.
     */
    final void updateWebTagSize() {
    	if (!isActivated())
    		TLALogger.debug("FragmentTestIFrame::updateWebTagSize: not activated");

    	else if (null == tagView)
    		TLALogger.debug("FragmentTestIFrame::updateWebTagSize: no tag view");

    	else if (null == webTag)
    		TLALogger.debug("FragmentTestIFrame::updateWebTagSize: no web tag");

    	else if (!webTag.hasView())
    		TLALogger.debug("FragmentTestIFrame::updateWebTagSize: web tag not attached");

    	else {
    		Point size = calcWebTagSize(false);

    		if (null == size)
    			TLALogger.debug("FragmentTestIFrame::updateWebTagSize: calcWebTagSize failed");

    		else {
    			View webContainer = webTag.getView();

			    FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) webContainer.getLayoutParams();

			    if (containerParams.width != size.x || containerParams.height != size.y) {
			    	TLALogger.debug("FragmentTestIFrame::updateWebTagSize: new(" + size.x + ", " + size.y + ") " +
		    			"was(" + containerParams.width + ", " + containerParams.height + ")");

			    	containerParams.width = size.x;
			    	containerParams.height = size.y;
			    	webContainer.requestLayout();
			    }
    		}
    	}
    }

	/**
	 * Each mode supplies the URI requested as a tag view and the id of its picker menu item. The
	 * ordinal is persisted as ordinal + 1, so reordering or inserting constants changes which mode
	 * a saved state restores.
	 */
	enum Mode {
	    	FACEBOOK("https://www.facebook.com/exampleuser", R.id.menu_test_iframe_fb),
	    	TWITTER("https://twitter.com/ExampleUser", R.id.menu_test_iframe_twitter);

		public final String mUri;
		public final int mMenuItemId;

    	Mode(String uri, int menuItemId) {
			mUri = uri;
			mMenuItemId = menuItemId;
    	}
   }

}
