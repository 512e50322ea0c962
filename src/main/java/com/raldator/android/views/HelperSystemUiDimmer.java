package com.raldator.android.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.raldator.android.common.root.TLALogger;

/**
 * Provides a convenient class that unifies UI decoration screen visibility
 * management across platforms.
 */
@TargetApi(14)
public class HelperSystemUiDimmer {
	/**
	 * Below API 14 visibility is kept in a field instead of system UI flags.
	 */
	public static final boolean HAS_SYSTEM_UI_API = Build.VERSION.SDK_INT >= 14;

	/**
	 * Method callback listener interface to for general UI elements visiblility
	 */
	public interface DimmerHost {
		/**
		 * Applies that the system UI decoration visibility has changed
		 *
		 * @param isVisible Indicates whether system UI decoration is currently visible
		 * @param isSystem  Indicates whether notification comes from the UI callback
		 */
		void applyVisibility(boolean isVisible, boolean isSystem);
		/**
		 * Queries whether dimmable component is currently visible
		 *
		 * @return  Boolean flag indicating if the associated ui element is visible
		 */
		boolean isVisible();
	}

	/**
	 * Manages the system UI visibility of a view
	 */
	public static class MgrView {
		/**
		 * Listener notified about visibility and system UI flag changes
		 */
		public interface MgrViewListener {
			void onVisibilityChanged(boolean isVisible, boolean isSystem);
			void onFlagsChanged(int flags);
		}

		/**
		 * System UI flags applied while the UI is visible
		 */
		@SuppressLint("InlinedApi")
		public static final int VISIBLE_FLAGS = Build.VERSION.SDK_INT >= 16 ?
			View.SYSTEM_UI_FLAG_LAYOUT_STABLE : 0;
		/**
		 * Hidden state is the visible flags plus low profile; the low profile bit alone decides
		 * isVisible.
		 */
		@SuppressLint({ "InlinedApi" })
		public static final int HIDDEN_FLAGS = VISIBLE_FLAGS | View.SYSTEM_UI_FLAG_LOW_PROFILE;

		public final View view;
		protected MgrViewListener listener;
		private boolean visible = true;

		public MgrView(View view) {
			this.view = view;
			// Starts in the visible state so the flags and isVisible agree from the outset.
			if (HAS_SYSTEM_UI_API)
				this.view.setSystemUiVisibility(VISIBLE_FLAGS);
		}

		public void setListener(MgrViewListener value) {
			listener = value;
		}

		public boolean isVisible() {
			return HAS_SYSTEM_UI_API ?
				(view.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0 :
				visible;
		}

		public void setVisible(boolean isVisible) {
			if (HAS_SYSTEM_UI_API)
				view.setSystemUiVisibility(isVisible ? VISIBLE_FLAGS : HIDDEN_FLAGS);
			else
				visible = isVisible;

			// Listener calls from here always report a non-system change.
			if (listener != null)
				listener.onVisibilityChanged(isVisible, false);
		}
	}

	/**
	 * An implementation of MgrView that tracks system UI visibility changes
	 */
	public static class VisibilityTrackingMgrView extends MgrView {
		private final View.OnSystemUiVisibilityChangeListener systemUiListener;
		int systemUiFlags;

		/**
		 * Instantiates MgrView overlay with visibility tracking ability
		 *
		 * @param view  View whose visibility is to be managed
		 */
		public VisibilityTrackingMgrView(View view) {
			super(view);
			if (HAS_SYSTEM_UI_API) {
				systemUiListener = new SystemUiVisibilityListener(this);
				// Flag changes from the system are routed through SystemUiVisibilityListener,
				// which reports only low profile toggles.
				super.view.setOnSystemUiVisibilityChangeListener(systemUiListener);
			}
			else
				systemUiListener = null;
		}

		/**
		 * Forwards system UI decoration flags to the listener
		 *
		 * @param flags  System manager-provided flags
		 */
		public void onSystemUiFlags(int flags) {
			if (HAS_SYSTEM_UI_API && listener != null)
				listener.onFlagsChanged(flags);
		}
	}

	MgrView mgrView; // Accessed by the listener
	/**
	 * A single listener instance is reused so setMgrView can detach and reattach it.
	 */
	private final MgrView.MgrViewListener uiListener = new DimmerMgrListener(this);
	final HideHandler hideHandler = new HideHandler();

	/**
	 * A handler to handling UI visibility auto-hide
	 */
	class HideHandler extends Handler {
		private HideHandler() {
		}

		/**
		 * Hides the UI when the auto-hide message arrives
		 */
		@Override
		public void handleMessage(Message msg) {
			// Message 1 is the auto-hide; it only hides when the host still reports itself
			// visible.
			TLALogger.debug("HelperSystemUiDimmer::HandlerActions::handleMessage: msg=" + msg.what);
			boolean handled = true;
			switch(msg.what) {
			case 1:
				if (host.isVisible())
					applyVisibility(false, false);
				break;
			default:
				handled = false;
			}
			
			if (!handled)
				super.handleMessage(msg);
		}

		/**
		 * Schedules UI scene elements hiding after a prefixed amount of time
		 */
		public void scheduleHide() {
			// Removing first restarts the 2000 ms timer instead of queuing a second hide.
			removeMessages(1);
			sendEmptyMessageDelayed(1, 2000);
		}

		/**
		 * Cancels auto-hide for the current hiding sequence
		 */
		public void cancelHide() {
			removeMessages(1);
		}
	};

	final DimmerHost host;

	public HelperSystemUiDimmer(DimmerHost host) {
		this.host = host;
	}

	/**
	 * Sets the object handling UI decoration visibility
	 *
	 * @param value  Object handling UI decoration visibility
	 */
	public void setMgrView(MgrView value) {
		// Swapping views drops the old listener and cancels any pending hide that targeted the old
		// view.
		if (mgrView != value) {
			if (mgrView != null)
				mgrView.setListener(null);
			mgrView = value;
			if (mgrView != null)
				mgrView.setListener(uiListener);
			hideHandler.cancelHide();
		}
	}

	public boolean isVisible() {
		// Without a managed view, the UI counts as visible.
		return mgrView == null ? true : mgrView.isVisible();
	}

	public void applyVisibility(boolean isVisible, boolean isSystem) {
		if (mgrView != null) {
			// Setting the visibility also notifies the listener directly
			mgrView.setVisible(isVisible);

			// Auto-hide is scheduled only for a transient show while the host is visible;
			// persistent shows and hides cancel it.
			if (isVisible && isSystem && host.isVisible())
				hideHandler.scheduleHide();
			else
				hideHandler.cancelHide();
		}
	}

	public void show() {
		applyVisibility(true, true);
	}

	public void showPersistent() {
		applyVisibility(true, false);
	}

}
