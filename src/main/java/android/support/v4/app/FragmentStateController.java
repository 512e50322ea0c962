/*
 * Wraps one activity's support fragment manager and reads its package-private state, which is why
 * it sits in this package. It answers whether transactions are pending, can be committed, or which
 * fragments are added or active, and it checks a fragment's flags against the manager's lists. It
 * can also move a fragment's view into another container. Work is queued on the activity's
 * handler; a queued transition sets the transitioning flag until onTransitionPerformed() clears it
 * and sets rootReady. restoreState and saveState carry rootReady across activity re-creation,
 * while transitioning is never saved.
 */
package android.support.v4.app;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's fragment state controller, one per activity. It lives in this package to read the
 * package-private state of the support fragment manager and its fragments.
 */
public class FragmentStateController {

    /**
     * The class name is prefixed so the key cannot collide with other entries in the activity's
     * saved Bundle.
     */
    private static final String KEY_ROOT_READY = FragmentStateController.class.getName() + "#root_ready";

    private final FragmentActivity activity;

    // set while a transition's follow-up is queued
    private boolean transitioning;

    // set once a transition has been performed; kept with the activity state
    private boolean rootReady;

    public FragmentStateController(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Restores the controller state saved by saveState.
     */
    public void restoreState(Bundle savedState) {
        // A null Bundle leaves rootReady as it is, which is false on a fresh controller.
        if (savedState != null) rootReady = savedState.getBoolean(KEY_ROOT_READY);
    }

    /**
     * Saves the controller state.
     */
    public void saveState(Bundle outState) {
        outState.putBoolean(KEY_ROOT_READY, rootReady);
    }

    /**
     * Whether the support fragment manager logs its operations.
     */
    public static boolean isDebugLogging() {
        return FragmentManagerImpl.DEBUG;
    }

    /**
     * Checks that the fragment's flags agree with its manager's lists.
     */
    public static boolean checkFragmentState(Fragment fragment) {
        // With no manager, the state is consistent only when the fragment is not flagged as added.
        final FragmentManagerImpl fm = fragment.mFragmentManager;
        if (fm == null) return !fragment.mAdded;
        final boolean inAdded;
        // mAdded is read under its own lock, the same lock getAddedFragments takes.
        synchronized (fm.mAdded) {
            inAdded = fm.mAdded.contains(fragment);
        }
        // Active means the index is valid and the manager's slot at that index holds this very
        // fragment.
        final boolean inActive = fm.mActive != null && fragment.mIndex >= 0 && fm.mActive.get(fragment.mIndex) == fragment;
        // Two rules are checked: the fragment is in mAdded exactly when it is flagged added and
        // not detached, and anything in mAdded must also be active. For example, mAdded=true and
        // mDetached=true while still listed gives false.
        return inAdded == (fragment.mAdded && !fragment.mDetached) && (!inAdded || inActive);
    }

    public void startIntentSenderFromFragment(Fragment fragment, IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        // The trailing null is passed for the options Bundle.
        activity.startIntentSenderFromFragment(fragment, intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, null);
    }

    /**
     * A transition is in progress.
     */
    public boolean isTransitioning() {
        return transitioning;
    }

    /**
     * Fragment transactions are pending or being executed.
     */
    public boolean hasPendingActions() {
        final FragmentManagerImpl fm = manager();
        // The queue is read under the manager's lock; mExecutingActions still reports a batch that
        // is being run.
        synchronized (fm) {
            if (fm.mPendingActions != null && !fm.mPendingActions.isEmpty()) return true;
        }
        return fm.mExecutingActions;
    }

    /**
     * The added fragments, in the order they were added.
     */
    public List getAddedFragments() {
        final FragmentManagerImpl fm = manager();
        synchronized (fm.mAdded) {
            // The result is a copy, so callers may iterate it while the manager changes its own
            // list.
            return new ArrayList(fm.mAdded);
        }
    }

    /**
     * The active fragments, detached ones included.
     */
    public List getActiveFragments() {
        final List res = manager().getActiveFragments();
        // A manager with no active list yields an empty list rather than null.
        return res != null ? res : new ArrayList();
    }

    /**
     * Transactions can be committed now.
     */
    public boolean canCommit(boolean log) {
        final FragmentManagerImpl fm = manager();
        // Commits are refused once the manager is destroyed or its state has been saved.
        final boolean res = !fm.mDestroyed && !fm.isStateSaved();
        if (!res && log && isDebugLogging())
            android.util.Log.d(FragmentManagerImpl.TAG, "FragmentStateController: cannot operate: destroyed=" + fm.mDestroyed + " stateSaved=" + fm.mStateSaved);
        return res;
    }

    /**
     * Places the fragment in another container: the container used the next time its view is
     * created, and the one holding its view now, if it has one.
     */
    public void setContainerId(Fragment fragment, int containerId) {
        fragment.mContainerId = containerId;
        // The view is moved only when it sits in a container with another id. Otherwise only
        // mContainerId changes and takes effect when the view is next created.
        if (fragment.mView != null && fragment.mContainer != null && fragment.mContainer.getId() != containerId) {
            final ViewGroup container = (ViewGroup) activity.findViewById(containerId);
            // If the activity has no view with that id, the fragment keeps its current container.
            if (container != null) {
                final ViewParent parent = fragment.mView.getParent();
                // A view can have only one parent, so it must leave the old one before addView.
                if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(fragment.mView);
                container.addView(fragment.mView);
                fragment.mContainer = container;
            }
        }
    }

    /**
     * Queues work to run after the pending transactions; as a transition it marks the controller
     * transitioning until onTransitionPerformed().
     */
    public void post(Runnable runnable, boolean transition) {
        // The flag is set before posting, so isTransitioning() is already true while the runnable
        // waits in the queue.
        if (transition) transitioning = true;
        activity.mHandler.post(runnable);
    }

    public void onTransitionPerformed() {
        // rootReady is only ever set here and is never reset, so once true it stays true for the
        // activity and its saved state.
        transitioning = false;
        rootReady = true;
    }

    public void post(Runnable runnable) {
        activity.mHandler.post(runnable);
    }

    public void removeCallbacks(Runnable runnable) {
        // Removing a queued transition does not clear transitioning; that flag is cleared only by
        // onTransitionPerformed().
        activity.mHandler.removeCallbacks(runnable);
    }

    /**
     * The root fragment has been shown.
     */
    public boolean isRootReady() {
        return rootReady;
    }

    private FragmentManagerImpl manager() {
        // The cast relies on the activity's support manager being a FragmentManagerImpl.
        return (FragmentManagerImpl) activity.getSupportFragmentManager();
    }
}
