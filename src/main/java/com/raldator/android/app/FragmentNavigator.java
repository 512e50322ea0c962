package com.raldator.android.app;

import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.raldator.android.R;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FragmentNavigator {

	/**
	 * The class name prefix keeps these keys apart from other entries in the shared state bundle.
	 */
	private static final String KEY_PREFIX = FragmentNavigator.class
			.getName() + "#";

	private static final String KEY_HISTORY = KEY_PREFIX + "history";

	private static final String KEY_TAG_SEED = KEY_PREFIX + "tag_seed";

	public static interface NavigationListener {

		boolean canActivate(
				BaseFragment fragment,
				Object argument,
				Class currentFragmentClass);

		void onActivationComplete(
				BaseFragment activated,
				Object argument,
				Class previousFragmentClass);

		void onActivated(
				BaseFragment activated,
				Object argument,
				Class previousFragmentClass);

		void onNavigatorIdle();

	}

	public static enum GoBackSource {
		KEY_BACK,
		BTN_HOME,
	}

	public static enum TransitionAnimation {

		NONE,
		FADE_IN_FADE_OUT,
		DRAWER_LEFT_FADE_OUT,
		FADE_IN_DRAWER_RIGHT,
		DRAWER_LEFT_SLIDE_OUT_LEFT_30,
		SLIDE_IN_RIGHT_30_DRAWER_RIGHT,
		GROW_CENTER,;

		public boolean isDrawerSlideOut() {
			return this == DRAWER_LEFT_SLIDE_OUT_LEFT_30;
		}

		@TargetApi(VERSION_CODES.HONEYCOMB_MR1)
		public int getEnterAnimation() {
			switch (this) {

				case NONE: {
					return R.anim.fragment_fade_in_very_fast;
				}

				case FADE_IN_FADE_OUT: {
					return android.R.anim.fade_in;
				}

				case FADE_IN_DRAWER_RIGHT: {
					return android.R.anim.fade_in;
				}

				case DRAWER_LEFT_FADE_OUT: {
					return R.anim.fragment_slide_in_left;
				}

				case DRAWER_LEFT_SLIDE_OUT_LEFT_30: {
					return R.anim.fragment_slide_in_left;
				}

				case SLIDE_IN_RIGHT_30_DRAWER_RIGHT: {
					return R.anim.fragment_slide_in_right_30;
				}

				case GROW_CENTER: {
					return R.anim.fragment_grow_center;
				}

			}

			// Every constant returns above. This value is reached only if a constant is added
			// without a case.
			return 0;
		}

		@TargetApi(VERSION_CODES.HONEYCOMB_MR1)
		public int getExitAnimation() {
			switch (this) {

				case NONE: {
					return R.anim.fragment_fade_out_very_fast;
				}

				case FADE_IN_FADE_OUT: {
					return android.R.anim.fade_out;
				}

				case FADE_IN_DRAWER_RIGHT: {
					return R.anim.fragment_slide_out_right;
				}

				case DRAWER_LEFT_FADE_OUT: {
					return android.R.anim.fade_out;
				}

				case DRAWER_LEFT_SLIDE_OUT_LEFT_30: {
					return R.anim.fragment_slide_out_left_30;
				}

				case SLIDE_IN_RIGHT_30_DRAWER_RIGHT: {
					return R.anim.fragment_slide_out_right;
				}

				case GROW_CENTER: {
					return R.anim.fragment_fast_fade_out;
				}

			}

			return 0;
		}

	};

	public static class HistoryItem implements Parcelable, LevelFilter {

		public static final Parcelable.Creator CREATOR =
				new HistoryItemCreator();

		public Class fragmentClass;

		public String tag;

		public HistoryItem() {
		}

		public HistoryItem(
				BaseFragment fragment) {
			super();

			this.fragmentClass = fragment.getClass();
			this.tag = fragment.getTag();
		}

		@Override
		public String toString() {
			return "{c:" + fragmentClass + ", tag[" + tag + "]}";
		}

		@Override
		public boolean accepts(
				Logger logger) {

			return acceptsAtLevel(logger, 0);
		}

		@Override
		public boolean acceptsAtLevel(
				Logger logger,
				int level) {

			// An item is valid only with both a class and a non-empty tag. Both are needed to find
			// or recreate the fragment on going back.
			if (null == fragmentClass) {
				if (null != logger) {
					logger.debug("FragmentNavigator::HistoryItem::isValidWithOptions: no class: " + this);
				}
				return false;
			}

			if (CommonUtils.isEmpty(tag)) {
				if (null != logger) {
					logger.debug("FragmentNavigator::HistoryItem::isValidWithOptions: no tag: " + this);
				}
				return false;
			}

			return true;
		}

		HistoryItem(
				Parcel src) {

			// The read order must match writeToParcel: the class name first, then the tag.
			final String className = src.readString();
			if (!CommonUtils.isEmpty(className)) {
				try {
					// If the class cannot be loaded, fragmentClass stays null, and acceptsAtLevel
					// rejects the item.
					this.fragmentClass = Class.forName(className);
				} catch (Exception ignore) {
					TLALogger.debug("FragmentNavigator::HistoryItem::HistoryItem: Class.forName["
							+ className + "] - failed");
				}
			}

			this.tag = src.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(
				Parcel dest,
				int flags) {

			// A null class is written as a null string, which the reading constructor treats as
			// empty.
			dest.writeString(
					null != fragmentClass ? fragmentClass.getName() : null);
			dest.writeString(tag);
		}

	}

	/**
	 * The activity using this object.
	 */
	final ActivityBase activity;

	/**
	 * The activity's fragment manager.
	 */
	final android.support.v4.app.FragmentManager fragmentManager;

	/**
	 * The state controller for fragment transactions.
	 */
	final android.support.v4.app.FragmentStateController stateController;

	/**
	 * Listener to receive notifications when fragments change.
	 */
	private NavigationListener listener;

	/**
	 * Our simple history mechanism.
	 */
	private ArrayList history;

	private int tagSeed;

	public FragmentNavigator(
			ActivityBase hostingActivity,
			Bundle fromState) {
		super();

		this.activity = hostingActivity;
		this.fragmentManager = activity.getSupportFragmentManager();
		this.stateController = activity.stateController;

		this.history = new ArrayList();

		// restore state
		if (null != fromState) {
			// A missing key yields 0, so tags start again from "1".
			this.tagSeed = fromState.getInt(KEY_TAG_SEED);

			final ArrayList parcels = fromState.getParcelableArrayList(KEY_HISTORY);
			if (!CommonUtils.isEmpty(parcels)) {
				this.history.ensureCapacity(parcels.size());

				// Items with no class, including classes that failed to load, or with an empty tag
				// are dropped when restored.
				for (HistoryItem item : (ArrayList<HistoryItem>) parcels) {
					if (CommonUtils.acceptsAtLevel(item,
							TLALogger.getLogger(),
							0)) {
						this.history.add(item);
					}
				}
			}
		}
	}

	public void setListener(
			NavigationListener listener) {
		this.listener = listener;
	}

	/**
	 * Call onActivate on the current fragment.
	 */
	void resumeCurrent() {
		refreshOrientation();

		// While a transition is running, activation is left to the transition's own follow-up.
		if (isTransitioning()) {
			return;
		}

		final BaseFragment topFragment = getCurrentFragment();
		if (null == topFragment) {
			return;
		}

		activateFragment(topFragment, null, null);
	}

	/**
	 * Called from hosting activity's onPause.
	 */
	void onPause() {

		if (null != pendingActivation) {
			TLALogger.debug("FragmentNavigator::onPause: execute activate action synchronously");

			// we have to activate current fragment now or never
			final PendingActivation pending = pendingActivation;
			// The field is cleared before running so that clearPendingActivation below finds
			// nothing to remove, and the activation runs only once instead of also firing later
			// from the queue.
			this.pendingActivation = null;

			// The runnable is first taken off the controller's queue so that the queued copy
			// cannot run again after this synchronous call.
			activity.stateController.removeCallbacks(pending);
			pending.run();
		}

		clearPendingActivation();

		if (isTransitioning()) {
			return;
		}

		final BaseFragment topFragment = getCurrentFragment();
		if (null == topFragment) {
			return;
		}

		topFragment.performDeactivate(null);
	}

	/**
	 * Drops any pending activation and deactivates the current fragment.
	 */
	void onSaveInstanceState() {

		clearPendingActivation();

		if (isTransitioning()) {
			return;
		}

		final BaseFragment topFragment = getCurrentFragment();
		if (null == topFragment) {
			return;
		}

		topFragment.performDeactivate(null);
	}

	/**
	 * Saves the navigator state.
	 *
	 * @param saveTo an outgoing bundle.
	 */
	void saveState(Bundle saveTo) {

		saveTo.putInt(KEY_TAG_SEED, tagSeed);

		saveTo.putParcelableArrayList(
				KEY_HISTORY,
				this.history);
	}

	public boolean isTransitioning() {
		return stateController.isTransitioning();
	}

	public boolean isBusyOrQueued() {

		return stateController.hasPendingActions()
				|| stateController.isTransitioning();
	}

	public boolean go(
			Class targetFragmentClass,
			int flags,
			Object argument,
			TransitionAnimation animation) {

		if (targetFragmentClass == null) {
			TLALogger.warn("FragmentNavigator::go: no target fragment class");
			return false;
		}

		TransitionBuilder builder = new TransitionBuilder("go");
		builder.targetClass = targetFragmentClass;
		builder.flags = flags;
		builder.argument = argument;
		builder.animation = animation;
		// A null animation defaults to a fade. NONE still gets the very fast fade pair, but no
		// transit.
		if (builder.animation == null) {
			builder.animation = TransitionAnimation.FADE_IN_FADE_OUT;
		}
		// isAllowed fills in currentFragment and addedFragments, which perform relies on, so it
		// must run first.
		return builder.isAllowed() && builder.perform();
	}

	public boolean goBack(
			GoBackSource source,
			Object argument,
			TransitionAnimation animation) {

		TransitionBuilder builder = new TransitionBuilder("goback");
		builder.reverse = true;
		// Flag 0x01 removes the current fragment and keeps it out of history.
		builder.flags = 0x01;
		builder.argument = argument;
		builder.animation = animation;
		if (builder.animation == null) {
			builder.animation = TransitionAnimation.FADE_IN_FADE_OUT;
		}
		if (!builder.isAllowed()) {
			return false;
		}

		boolean goSafe = false;
		// if source is unknown
		if (source == null) {
			goSafe = true;
		}
		// if there is no current fragment
		else if (builder.currentFragment == null) {
			goSafe = true;
		}
		// if current fragment does not handle go-back
		else if (!builder.currentFragment.handleGoBack(source)) {
			goSafe = true;
		}
		// otherwise, consumed by active fragment
		else {
			TLALogger.debug("FragmentNavigator::goBack: consumed by current fragment"
					+ "[src="
					+ source
					+ "]");
		}
		// When the current fragment consumed the event, history is left untouched.
		if (!goSafe) {
			// active fragment has performed something else
			return false;
		}

		// With nothing to return to, going back closes the activity, and the call still counts as
		// handled.
		if (this.history.isEmpty()) {
			TLALogger.debug("FragmentNavigator::goBack: no history - will quit");

			activity.finish();
			return true;
		}

		// compute where to go back
		final int lastItem = history.size() - 1;
		final HistoryItem item = (HistoryItem) history.get(lastItem);
		builder.targetClass = item.fragmentClass;
		builder.tag = item.tag;

		TLALogger.debug("FragmentNavigator::goBack: will go back to ["
				+ builder.targetClass
				+ "]");

		// truncate history
		for (int i = history.size() - 1; i >= lastItem; --i) {
			// The loop starts at the last index and stops at lastItem, so exactly one entry, the
			// one being returned to, is dropped. For example, with 3 items only index 2 is
			// removed.
			history.remove(i);
		}

		return builder.perform();
	}

	public boolean hasHistory() {
		return !history.isEmpty();
	}

	/**
	 * Return the current bottom fragment.
	 */
	private static BaseFragment getBottomFragment(
			List addedArray) {

		if (null == addedArray) {
			return null;
		}

		if (addedArray.isEmpty()) {
			return null;
		}

		// Only index 0 is considered. Dialog fragments may follow it in the list.
		final Fragment anyFragment = (Fragment) addedArray.get(0);
		if (!(anyFragment instanceof BaseFragment)) {
			TLALogger.debug("FragmentNavigator::getCurrentFragment: invalid fragment in added[0]: ["
					+ anyFragment
					+ "]");
			return null;
		}

		return (BaseFragment) anyFragment;
	}

	public BaseFragment getCurrentFragment() {

		return getBottomFragment(stateController.getAddedFragments());
	}

	private static boolean validateFragments(
			List activeFragments,
			boolean allowDialogs,
			boolean complain) {

		if (null == activeFragments) {
			return true;
		}

		final int count = activeFragments.size();
		if (count <= 0) {
			return true;
		}

		// the first fragment is the top non-dialog fragment
		if (!(activeFragments.get(0) instanceof BaseFragment)) {
			if (complain
					|| android.support.v4.app.FragmentStateController.isDebugLogging()) {
				TLALogger.debug("FragmentNavigator::showFragment: invalid bottom fragment["
						+ activeFragments.get(0)
						+ "]");
			}
			return false;
		}

		// that should be enough for minimal requirements
		if (count == 1) {
			return true;
		}

		// and the others - check them if we are supposed to accept dialogs
		if (allowDialogs) {
			// Every entry after index 0 must be a dialog fragment.
			for (int i = 1; i < count; ++i) {
				if (!(activeFragments.get(i) instanceof BaseDialogFragment)) {
					if (complain
							|| android.support.v4.app.FragmentStateController.isDebugLogging()) {
						TLALogger.debug("FragmentNavigator::showFragment: invalid dialog fragment"
								+ "("
								+ i
								+ "["
								+ activeFragments.get(i)
								+ "]");
					}
					return false;
				}
			}

			// ok
			return true;
		}

		// if there should be no dialogs at the moment - that's bad
		if (complain
				|| android.support.v4.app.FragmentStateController.isDebugLogging()) {
			TLALogger.debug("FragmentNavigator::showFragment: dialogs not allowed(cnt="
					+ count
					+ ")");
		}
		return false;
	}

	private static BaseFragment findFragment(
			List fragments,
			Class targetClass,
			String targetTag) {

		if (null == fragments) {
			return null;
		}

		// currently, we must have a specified target Class
		if (null == targetClass) {
			return null;
		}

		for (Fragment fragment : (List<Fragment>) fragments) {

			if (null == fragment) {
				continue;
			}

			if (!targetClass.equals(fragment.getClass())) {
				continue;
			}

			// A null tag matches any instance of the class. An empty tag is compared like any
			// other value.
			if (targetTag != null) {
				if (!CommonUtils.equalsNullSafe(targetTag, fragment.getTag())) {
					// same class, different tag
					continue;
				}
			}

			return (BaseFragment) fragment;
		}

		return null;
	}

	public void dump(
			String prefix,
			FileDescriptor fd,
			PrintWriter writer,
			String[] args) {

		writer.print(prefix);
		writer.print("FragmentNavigator ");
		writer.print(Integer.toHexString(System.identityHashCode(this)));
		writer.println(" state:");

		final String mainPrefix = prefix + "  ";

		writer.print(mainPrefix);
		writer.println("mHistory[");

		final String listPrefix = mainPrefix + "  ";
		for (HistoryItem item : (ArrayList<HistoryItem>) this.history) {
			writer.print(listPrefix);
			writer.println(item.toString());
		}

		writer.print(mainPrefix);
		writer.println("]");
	}

	/**
	 * The activation currently scheduled on the state controller's queue.
	 * A new activation removes the previous one from the queue;
	 * on pause, it is executed immediately.
	 */
	private PendingActivation pendingActivation;

	private static class PendingActivation implements Runnable {

		public FragmentNavigator navigator;

		public BaseFragment fragment;

		public Object extra;

		public Class fragmentClass;

		public PendingActivation(
				FragmentNavigator navigator,
				BaseFragment fragment,
				Object extra,
				Class fragmentClass) {
			super();

			this.navigator = navigator;
			this.fragment = fragment;
			this.extra = extra;
			this.fragmentClass = fragmentClass;
		}

		@Override
		public void run() {
			if (null == navigator) {
				return;
			}

			// Clear the field only if it still refers to this runnable, so that a newer scheduled
			// activation is not forgotten.
			if (navigator.pendingActivation == this) {
				navigator.pendingActivation = null;
			}

			// activateFragment then checks that the target is still current, so a stale activation
			// does nothing.
			navigator.activateFragment(this.fragment, this.extra, this.fragmentClass);
		}
	}

	private void clearPendingActivation() {
		if (pendingActivation != null) {
			activity.stateController.removeCallbacks(pendingActivation);
			pendingActivation = null;
		}
	}

	private void scheduleActivation(
			BaseFragment targetFragment,
			Object argument,
			Class fragmentClass) {

		// At most one activation is queued. Any earlier one is removed from the queue before the
		// new one is added.
		clearPendingActivation();

		// save it so we can cancel an activation scheduled on the queue,
		// in case of an activity pause
		this.pendingActivation =
				new PendingActivation(this, targetFragment, argument, fragmentClass);

		activity.stateController.post(this.pendingActivation);
	}

	/**
	 * Activate the specified fragment and deliver activation notifications.
	 *
	 */
	void activateFragment(
			BaseFragment fragment,
			Object argument,
			Class fragmentClass) {

		// The fragment may have been replaced between scheduling and running. Only the current
		// bottom fragment is activated.
		if (fragment != getCurrentFragment()) {
			TLALogger.debug("FragmentNavigator::activateFragment: lost target fragment");
			return;
		}

		if (null != listener) {
			// The listener may veto the activation. In that case performActivate and
			// onActivationComplete are both skipped.
			if (!listener.canActivate(fragment,
					argument,
					fragmentClass)) {
				TLALogger.debug("FragmentNavigator::activateFragment: activation canceled");
				return;
			}
		}

		fragment.performActivate(fragmentClass, argument);

		if (null != listener) {
			listener.onActivationComplete(fragment,
					argument,
					fragmentClass);
		}
	}

	/**
	 * Refreshes the screen orientation.
	 */
	void onPostResume() {

		refreshOrientation();
	}

	private void refreshOrientation() {
		if (isTransitioning()) {
			return;
		}

		final BaseFragment topFragment = getCurrentFragment();
		if (null != topFragment) {

			// we don't want to mess with this until transition completes
			if (topFragment.isAnimating()) {
				return;
			}
		}

		applyOrientation(topFragment);
	}

	private void applyOrientation(
			BaseFragment currentFragment) {

		if (null == currentFragment || !currentFragment.getRetainState()) {
		}

		// the requested orientation is always full-sensor
		if (activity.getRequestedOrientation()
				!= ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) {
			TLALogger.debug("FragmentNavigator::updateScreenOrientation: locked="
					+ false);

			activity.setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}
	}

	private String nextTag() {

		// The seed increments before use and is saved with the state, so tags stay unique across
		// restores. For example, seed 9 gives "a" and seed 16 gives "10".
		tagSeed += 1;

		return Integer.toHexString(tagSeed);
	}

	class TransitionBuilder {

		final FragmentNavigator navigator = FragmentNavigator.this;

		public Class targetClass;

		public String tag;

		public int flags;

		public boolean reverse;

		public Object argument;

		public TransitionAnimation animation;

		public String operation;

		public BaseFragment currentFragment;

		public BaseFragment targetFragment;

		public BaseFragment existingFragment;

		public BaseFragment createdFragment;

		public List addedFragments;

		public List activeFragments;

		public boolean clearedHistory;

		public TransitionBuilder(
				String operation) {
			super();

			this.operation = operation;
		}

		final String describe() {
			return operation
					+ ((null != targetClass)
					? "[" + targetClass + "] t[" + tag + "]"
					: "");
		}

		public boolean isAllowed() {

			if (activity.isFinishing()) {
				TLALogger.debug("FragmentNavigator::TransitionBuilder::isAllowed: "
						+ describe()
						+ " - finishing");
				return false;
			}

			if (!stateController.canCommit(true)) {
				TLALogger.debug("FragmentNavigator::TransitionBuilder::isAllowed: "
						+ describe()
						+ " - cannot operate");
				return false;
			}

			// A transition in progress blocks a new one, so transitions never overlap.
			if (isTransitioning()) {
				TLALogger.debug("FragmentNavigator::TransitionBuilder::isAllowed: "
						+ describe()
						+ " - something queued");
				return false;
			}

			// the added-array contains all fragments that are visible on screen
			addedFragments = stateController.getAddedFragments();
			// Dialogs are not allowed here, so a visible dialog blocks navigation.
			if (!validateFragments(addedFragments, false, true)) {
				return false;
			}

			// normally, the first fragment is the top non-dialog fragment
			currentFragment = getBottomFragment(addedFragments);

			return true;
		}

		public boolean perform() {

			final boolean isAlreadyOnTop = isAlreadyOnTop();

			// if already on top, handle it differently
			if (isAlreadyOnTop) {

				// if we are not allowed to update in-place, we do nothing
				if ((flags & 0x10) == 0) {
					TLALogger.debug("FragmentNavigator::TransitionBuilder::perform: "
							+ describe()
							+ " - already on top, nothing to do");
					return true;
				}

				// otherwise, we update the top fragment in-place
				// since it's already on top!
				TLALogger.debug("FragmentNavigator::TransitionBuilder::perform: "
						+ describe()
						+ " - already on top - will update it");

				if (!currentFragment.isResumed()) {
					// oops! should not end up here
					TLALogger.debug("FragmentNavigator::TransitionBuilder::perform: "
							+ describe()
							+ " - oops, not in resumed state");
					return false;
				}

				targetFragment = currentFragment;
			}
			//
			// collect the active fragments
			// we use this for a variety of checks...
			// some trivial, like does the target fragment already exist?
			// others more subtle, like when we are clearing the activity...
			//

			// hide keyboard, if displayed
			final View focusedView = activity.getCurrentFocus();
			if (null != focusedView) {
				ViewUtils.hideKeyboard(focusedView);
			}

			// dismiss any active action-bar popups
			activity.dismissActionBarPopups();

			if (isAlreadyOnTop) {

				clearPendingActivation();

				// the target fragment is the current fragment
				currentFragment.performDeactivate(currentFragment.getClass());
			}
			else {
				activeFragments = stateController.getActiveFragments();

				// check for similarly active fragments,
				// unless a new instance is forced (0x20)

					if ((flags & 0x20) == 0) {
						// do we have any active fragments?
						// if we do, we first have to detect the fragment class we will show
						existingFragment = findFragment(activeFragments, targetClass, tag);
					}

				if (existingFragment != null) {
					TLALogger.debug("FragmentNavigator::TransitionBuilder::perform: "
							+ describe()
							+ " - found in active");

					this.targetFragment = existingFragment;
				}
				// if we're not configured to instantiate a fragment (0x08)
				else if ((flags & 0x08) != 0) {
					TLALogger.debug("FragmentNavigator::TransitionBuilder::perform: "
							+ describe()
							+ " - shouldn't instantiate new");
					return false;
				}
				else {
					TLALogger.debug("FragmentNavigator::TransitionBuilder::perform: "
							+ describe()
							+ " will instantiate");

					try {
						// This requires a public no-argument constructor. Any failure, including a
						// class that is not a BaseFragment, aborts the navigation before history
						// or fragments are touched.
						createdFragment = (BaseFragment) targetClass.newInstance();
					}
					catch (Exception whut) {
						TLALogger.error("FragmentNavigator::TransitionBuilder::perform: "
								+ describe()
								+ " - newInstance failed",
								whut);
						return false;
					}

					this.targetFragment = createdFragment;
				}

				// clear the history when requested (0x04)
				if (0 != (flags & 0x04)) {
					// clearedHistory is set only if entries actually existed, so the extra cleanup
					// below runs only then.
					if (!history.isEmpty()) {
						history.clear();
						clearedHistory = true;
					}
				}

				// if we are not going back
				if (null != currentFragment) {
					// History is recorded only when none of 0x01, 0x02 or 0x04 is set. A go-back
					// uses 0x01, so returning never pushes the fragment being left.
					if (0 == (flags & 0x07)) {
						// if the current fragment is consumed, we put it in the stack
						// the next time back will be invoked upon
						history.add(new HistoryItem(currentFragment));
					}
				}

				final FragmentTransaction transaction =
						fragmentManager.beginTransaction();

				// if there is no current fragment
				// there is nothing to animate from
				if (null == currentFragment) {
					// The first fragment has nothing to animate from, so no animation or transit
					// is applied.
					animation = null;
				}

				// if the animation should not be empty
				if (null != animation
						&& animation != TransitionAnimation.NONE) {
					transaction.setCustomAnimations(
							animation.getEnterAnimation(),
							animation.getExitAnimation());
				}

				// if there is a current fragment
				if (null != currentFragment) {

					// if the current fragment is sticky
					// or if we're not required to finish it
					if (currentFragment.getSticky()
							|| (flags & 0x05) == 0) {

						transaction.detach(currentFragment);
					}
					else {
						// we are removing this fragment
						// from our active fragment cache
						transaction.remove(currentFragment);
					}
				}

				// this iteration removes all visibly added fragments
				// but the current fragment - even sticky ones
				if (addedFragments != null) {
					// When a current fragment exists, index 0 is skipped, since it is handled
					// above. For example, with 3 added fragments only indices 2 and 1 are removed
					// here; without a current fragment, all 3 are.
					for (int top = addedFragments.size() - 1,
							skipTop = (null != currentFragment)
									? 1
									: 0; top >= skipTop; --top) {

						transaction.remove(
								(Fragment) addedFragments.get(top));
					}
				}

				// if our history got cleared
				// we may have hanging fragments
				if (clearedHistory) {
					if (null != activeFragments) {
						for (int top = activeFragments.size() - 1; top >= 0; --top) {
							final Object activeFragment = activeFragments.get(top);
							if (!(activeFragment instanceof BaseFragment)) {
								continue;
							}

							// it's the same fragment we are showing
							final BaseFragment activeBaseFragment = (BaseFragment) activeFragment;
							// The fragment found for reuse must survive the clearing.
							if (activeBaseFragment == existingFragment) {
								continue;
							}

							// we have already considered this fragment
							if (null != addedFragments
									&& addedFragments.contains(activeBaseFragment)) {
								continue;
							}

							// never remove sticky fragments when clearing history!
							if (activeBaseFragment.getSticky()) {
								continue;
							}

							// if this class could come back from history,
							// don't remove it now
							if (history.contains(activeBaseFragment.getClass())) {
								continue;
							}

							// remove it because we won't get another chance about it
							transaction.remove(activeBaseFragment);
						}
					}
				}

				// this transaction only brings in the target fragment
				if (null != createdFragment) {
					transaction.add(
							R.id.main_fragment_content,
							createdFragment,
							nextTag());
				}
				else {
					// this is an existing fragment - we need to put it back
					// into the content container
					stateController.setContainerId(
							existingFragment,
							R.id.main_fragment_content);

					transaction.attach(existingFragment);
				}

				if (null != animation
						&& animation != TransitionAnimation.NONE) {
					transaction.setTransition(
							!reverse
							? FragmentTransaction.TRANSIT_FRAGMENT_OPEN
							: FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
				}

				transaction.commit();

				// remove any pending activation
				clearPendingActivation();

				// we need to notify the exiting fragment that we are leaving
				if (null != currentFragment) {
					// The target class is passed so that the leaving fragment knows where
					// navigation is heading.
					currentFragment.performDeactivate(targetFragment.getClass());

					final View rendered = currentFragment.getView();
					if (null != rendered) {
						rendered.clearAnimation();
					}

					// if the exit animation should persist the fragment
					if (null != animation
							&& animation.isDrawerSlideOut()) {
						// For the drawer slide-out, the leaving fragment is given the back
						// container so that it can stay visible while the new one slides over it.
						stateController.setContainerId(
								currentFragment,
								R.id.main_fragment_content_back);
					}
				}

				// update the screen orientation
				if (null == currentFragment
						|| !currentFragment.getRetainState()) {
					applyOrientation(targetFragment);
				}
			}

			// queue the follow-up work on the state controller
			stateController.post(
					new TransitionPerformRunnable(this),
					true);

			// send activation notice
			if (null != listener) {
				// This is sent right away. Activation of the fragment itself happens later,
				// through canActivate and onActivationComplete.
				listener.onActivated(
						targetFragment,
						argument,
						(null != currentFragment)
								? currentFragment.getClass()
								: null);
			}

			return true;
		}

		public boolean isAlreadyOnTop() {
			// A new instance forced by 0x20 is never "on top". An empty tag matches the current
			// fragment whatever its tag; a non-empty tag must equal the current fragment's tag.
			return 0 == (flags & 0x20)
					&& null != currentFragment
					&& currentFragment.getClass().equals(targetClass)
					&& (CommonUtils.isEmpty(tag)
							|| CommonUtils.equalsNullSafe(tag, currentFragment.getTag()));
		}

	}

	/**
	 * Notifies the listener that the given fragment is the current one
	 * and the navigator is idle.
	 *
	 * @param fragment the affected fragment
	 */
	void notifyFragmentShown(
			BaseFragment fragment) {

		if (null == fragment) {
			return;
		}

		// Only the current fragment signals idle. Notifications from fragments already replaced
		// are ignored.
		if (fragment == getCurrentFragment()
				&& null != listener) {
			listener.onNavigatorIdle();
		}
	}

}
