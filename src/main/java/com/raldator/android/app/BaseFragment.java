/*
 * Base fragment with its own activation cycle on top of the Android lifecycle. performActivate and
 * performDeactivate guard against repeated calls and only act while the fragment is resumed, then
 * call onActivate and onDeactivate. onActivate records the time and posts a runnable that calls
 * onActivated 500 ms later if the fragment is still active. The fragment shares its state with
 * helper callbacks: a TitleDrawer progress pane, a ProgressModalView task controller, and at most
 * one tracked dialog with its params and callback. The previous fragment class and the side-menu
 * id survive state save and restore, and every lifecycle exit and each deactivation stops running
 * tasks.
 */
package com.raldator.android.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;

import com.raldator.android.R;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.hints.Hint;
import com.raldator.android.hints.HintHelper;
import com.raldator.android.hints.HintManager;
import com.raldator.android.views.ProgressModalView;
import com.raldator.android.views.SwipeRefreshHelper;
import com.raldator.android.views.TitleDrawer;
import com.raldator.common.root.Action;

import java.io.Serializable;

/**
 * ValidFragment is suppressed because of the extra boolean constructor; the no-argument
 * constructor still exists for framework re-creation and defaults retainState to true.
 */
@SuppressLint("ValidFragment")
public class BaseFragment extends Fragment {
	/**
	 * retainState is only stored and exposed through getRetainState; its effect is decided by
	 * whoever reads it.
	 */
	public BaseFragment(boolean retainState) {
		this.retainState = retainState;
	}

	public BaseFragment() {
		this(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the previous fragment class by name and the side-menu id saved in onSaveInstanceState(Bundle); an
		// unknown class name is logged and left null.
		if (savedInstanceState != null) {
			String prevClassName = savedInstanceState.getString(prevFragmentClassKey);
			if (!TextUtils.isEmpty(prevClassName)) {
				try {
					this.prevFragmentClass = Class.forName(prevClassName);
				} catch (Exception e) {
					TLALogger.debug("FragmentBase::onCreate: Class.forName[" + prevClassName + "] - failed");
				}
			}

			this.sideMenuItemId = savedInstanceState.getSerializable(sideMenuItemIdKey);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The progress pane is attached only when the layout contains a titledrawer view; the
		// shadow view may be absent and then is null.
		final View titledView = view.findViewById(R.id.titledrawer);
		if (titledView != null) {
			this.progress.attach(titledView);
			this.progress.setSecondaryView(view.findViewById(R.id.titledrawer_contentshadow));
		}

		// The task controller receives null if the layout has no fragment_progress_view.
		this.taskController.attach(findChildView(R.id.fragment_progress_view));

		view.setBackgroundResource(getAppActivity().getWindowBackgroundDrawableResId());

		// animating stays true while an enter animation runs; FragmentTaskCallbacks hides the
		// spinner meanwhile, and ViewAnimationListener clears the flag at the animation's end.
		final Animation anim = view.getAnimation();
		this.animating = anim != null;
		if (anim != null) {
			anim.setAnimationListener(new ViewAnimationListener(this));
		}
	}

	@Override
	public void onPause() {
		// Tasks are stopped before super so that progress is hidden and pending work is cancelled
		// on every exit from the foreground.
		stopAllTasks();
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);

		// A null class writes null, which onCreate treats as empty and skips on restore.
		out.putString(prevFragmentClassKey,
						this.prevFragmentClass != null
										? this.prevFragmentClass.getName()
										: null);

		out.putSerializable(sideMenuItemIdKey, this.sideMenuItemId);
	}

	@Override
	public void onStop() {
		stopAllTasks();
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		stopAllTasks();

		// State tied to the view is dropped here: the animation flag, the content view, the task
		// controller and the progress pane with its secondary view.
		this.animating = false;
		if (this.contentView != null) this.contentView.detach();

		this.taskController.detach();
		this.progress.setSecondaryView(null);
		this.progress.detach();

		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		stopAllTasks();
		super.onDestroy();
	}

	/**
	 * activatedAt is set only here, so a subclass that overrides this without calling super never
	 * gets onActivated and its getActivatedElapsed stays 0. getView() must be non-null when this
	 * runs.
	 */
	public void onActivate(Class prevFragmentClass, Object arg) {
		this.activatedAt = SystemClock.elapsedRealtime();
		getView().postDelayed(deferredActivate, 500);
	}

	void performActivate(Class prevFragmentClass, Object arg) {
		// Ignored when the fragment is not resumed or is already active, so onActivate runs once per
		// activation.
		if (!this.isResumed() || this.activated) return;

		if (android.support.v4.app.FragmentStateController.isDebugLogging())
			TLALogger.debug("FragmentBase::[" + getClass().getName() + "]::performActivate: prev[" + prevFragmentClass + "] params[" + arg + "]");

		this.activated = true;
		// A null previous class keeps the value restored from saved state instead of clearing it.
		if (prevFragmentClass != null) this.prevFragmentClass = prevFragmentClass;
		onActivate(prevFragmentClass, arg);
	}

	/**
	 * The pending deferred runnable is removed first so onActivated cannot fire after
	 * deactivation; then tasks stop, any dialog is dismissed with its callback run, and the
	 * progress pane view is hidden.
	 */
	public void onDeactivate(Class nextFragmentClass) {
		getView().removeCallbacks(this.deferredActivate);
		stopAllTasks();
		dismissDialog();
		progress.showView(null, false);
	}

	void performDeactivate(Class nextFragmentClass) {
		// Only an active, resumed fragment is deactivated, keeping activate and deactivate paired.
		if (!this.activated || !this.isResumed()) return;

		if (android.support.v4.app.FragmentStateController.isDebugLogging())
			TLALogger.debug("FragmentBase::[" + getClass().getName() + "]::performDeactivate: next[" + nextFragmentClass + "]");

		this.activated = false;
		onDeactivate(nextFragmentClass);
	}

	/**
	 * One shown dialog with its params and a callback that runs once when the dialog goes away,
	 * through dismissDialog or through the dialog's own dismiss.
	 */
	private static class ShownDialog {
		public Dialog dialog;
		public Object params;
		public Action callback;

		public ShownDialog(Dialog dialog, Object params, Action callback) {
			this.dialog = dialog;
			this.params = params;
			this.callback = callback;
		}
	}

	/**
	 * True between performActivate and performDeactivate; it gates dialogs, action-bar actions,
	 * title notifications and the deferred onActivated.
	 */
	public final boolean isActivated() {
		return this.activated;
	}

	public final boolean checkFragmentState() {
		return android.support.v4.app.FragmentStateController.checkFragmentState(this);
	}

	final boolean isAnimating() {
		return this.animating;
	}

	/**
	 * The cast throws ClassCastException if the host activity is not an ActivityBase.
	 */
	public final ActivityBase getAppActivity() {
		return (ActivityBase)getActivity();
	}

	public final ActionBarSpec getActionBar() {
		return this.actionBar;
	}

	public final Serializable getSideMenuItemId() {
		return this.sideMenuItemId;
	}

	public final void setSideMenuItemId(Serializable sideMenuItemId) {
		this.sideMenuItemId = sideMenuItemId;
	}

	protected final View findChildView(int id) {
		final View v = getView();
		return v != null ? v.findViewById(id) : null;
	}

	public Context getAppContext() {
		return getActivity().getApplicationContext();
	}

	public final boolean getSticky() {
		return this.sticky;
	}

	public final void setSticky(boolean sticky) {
		this.sticky = sticky;
	}

	public final boolean getRetainState() {
		return this.retainState;
	}

	public final TLAApplication getApp() {
		return getAppActivity().getTLAApplication();
	}

	public final View registerView(View v) {
		getApp().applyAppFonts(v);
		return v;
	}

	protected static final View findTitledContent(View v) {
		return v.findViewById(R.id.fragment_titled_content);
	}

	protected final View getTitledContent() {
		return findTitledContent(getView());
	}

	public final boolean canRunTasks(boolean showAlternativeView) {
		return this.taskController.isProgressShowing(showAlternativeView);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public final void hideProgress() {
		setProgressVisible(false);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected final void setProgressVisible(boolean visible) {
		if (visible) this.taskController.showProgress(null, true);
		else this.taskController.dismissProgress();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected final void setProgressMessage(String message, boolean animate) {
		this.taskController.showProgress(message, animate);
	}

	protected boolean handleGoBack(FragmentNavigator.GoBackSource source) {
		return false;
	}

	/**
	 * Runs from onPause, onStop, onDestroyView, onDestroy and onDeactivate, so it can run several
	 * times in a row and must be repeatable.
	 */
	protected void stopAllTasks() {
		TLALogger.debug("FragmentBase::[" + getClass().getName() + "]::stopAllTasks:");
		setProgressVisible(false);
		this.taskController.cancelPending();
	}

	/**
	 * Delegates to the host activity's state controller, passing this fragment along with the
	 * request code and flags.
	 */
	public final void startIntentSender(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
		getAppActivity().stateController.startIntentSenderFromFragment(this, intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
	}

	public final void dismissDialog() {
		if (this.shownDialog != null) {
			final ShownDialog dialog = this.shownDialog;
			// The field is cleared before dismiss(), so when the dismiss listener reaches
			// onDialogDismissed it finds nothing tracked and the callback does not run a second
			// time.
			this.shownDialog = null;
			dialog.dialog.dismiss();
			if (dialog.callback != null) dialog.callback.run();
		}
	}

	public final void onDialogDismissed(DialogInterface dlg) {
		// Only the dialog currently tracked triggers the callback; a dismiss from an older,
		// replaced dialog is ignored.
		if (this.shownDialog != null && this.shownDialog.dialog == dlg) {
			final ShownDialog dialog = this.shownDialog;
			this.shownDialog = null;
			if (dialog.callback != null) dialog.callback.run();
		}
	}

	public final boolean hasDialog() {
		return this.shownDialog != null;
	}

	protected final Object getDialogParams() {
		return this.shownDialog != null ? this.shownDialog.params : null;
	}

	public final boolean showDialog(Dialog dialog) {
		return showDialog(dialog, null, null);
	}

	public final boolean showDialog(Dialog dialog, Object params, Action callback) {
		// Any previous dialog is dismissed, with its callback run, even when the new dialog is
		// null or the fragment is inactive, so a false result still leaves no dialog shown.
		dismissDialog();

		if (dialog == null) {
			TLALogger.debug("FragmentBase::showDialog: no dialog");
			return false;
		}

		if (!isActivated()) {
			TLALogger.debug("FragmentBase::showDialog: not activated");
			return false;
		}

		dialog.setOnDismissListener(new DialogDismissListener(this));
		dialog.show();
		// The dialog is recorded after show(); the dismiss listener later matches it by identity.
		this.shownDialog = new ShownDialog(dialog, params, callback);
		return true;
	}

	/**
	 * Returns 0 when the fragment was never activated; for example activatedAt 10000 with a
	 * current time of 10750 gives 750.
	 */
	protected final long getActivatedElapsed() {
		return (activatedAt > 0
						? SystemClock.elapsedRealtime() - activatedAt
						: 0);
	}

	/**
	 * A minimum of 0 or less accepts any activated fragment; with 750 ms elapsed, a minimum of 500
	 * gives true and 1000 gives false.
	 */
	public final boolean isActivatedFor(long minActivatedElapsed) {
		return isActivated() && (minActivatedElapsed <= 0 || getActivatedElapsed() >= minActivatedElapsed);
	}

	// Called 500 ms after activation if the fragment is still active.
	protected void onActivated() {
	}

	/**
	 * Swipe-refresh helper whose host, ContentViewFactory, inflates with the themed action-bar
	 * context and uses this fragment's progress pane.
	 */
	public static class FragmentContent extends SwipeRefreshHelper {
		public FragmentContent(BaseFragment fragment) {
			super(new ContentViewFactory(fragment));
		}
	}

	private final boolean retainState;
	private Class prevFragmentClass;
	private Serializable sideMenuItemId;

	private ShownDialog shownDialog;
	private boolean sticky;
	private boolean activated;
	private long activatedAt;
	/**
	 * Package-private because ViewAnimationListener writes it and FragmentTaskCallbacks reads it.
	 */
	boolean animating;
	/**
	 * A single instance, so removeCallbacks in onDeactivate cancels exactly the runnable that
	 * onActivate posted.
	 */
	private final Runnable deferredActivate = new DeferredActivateRunnable(this);
	/**
	 * Keys carry the class name as a prefix so they don't collide with other entries in the same
	 * saved-state Bundle.
	 */
	private static final String keyPrefix = BaseFragment.class.getName() + "#";
	private static final String prevFragmentClassKey = keyPrefix + "prev_frag_class";
	private static final String sideMenuItemIdKey = keyPrefix + "side_menu_item_id";
	protected final ActionBarController actionBar = new ActionBarController(this);
	ProgressModalView taskController = new ProgressModalView(new FragmentTaskCallbacks(this));
	/**
	 * Assigned from outside; onDestroyView detaches it only if it was set.
	 */
	public FragmentContent contentView;
	public final TitleDrawer progress = new TitleDrawer(new FragmentProgressCallbacks(this));

	/**
	 * Binds a hint helper to this fragment: its activity, the app's hint manager, its view as the
	 * container, and dialogs routed through the fragment's single-dialog tracking.
	 */
	public abstract class FragmentHintHost implements HintHelper.HintOwner {
		protected FragmentHintHost() {
		}

		@Override
		public Activity getActivity() {
			return BaseFragment.this.getActivity();
		}

		@Override
		public HintManager getHintManager() {
			return getApp().getHintsManager();
		}

		@Override
		public View getContainerView() {
			return getView();
		}

		@Override
		public boolean canShowHint() {
			// A hint needs the fragment to be activated for at least 500 ms, canRunTasks(true) to
			// be false, and no suppression; suppressed starts false, so hints are allowed until
			// setHintPending(false) is called.
			return isActivated() && !canRunTasks(true) && isActivatedFor(500) && !suppressed;
		}

		@Override
		public void onHintFinished(Hint hint, boolean dismissedByUser) {
		}

		@Override
		public boolean showDialog(Dialog d) {
			// A null dialog returns false without calling showDialog, so an already shown dialog
			// is not dismissed.
			return d != null && BaseFragment.this.showDialog(d);
		}

		public final void setHintPending(boolean pending) {
			// The flag is inverted: pending false suppresses hints and pending true allows them
			// again.
			this.suppressed = !pending;
		}

		private boolean suppressed;
	}
}
