/*
 * Shows at most one hint at a time on behalf of a HintOwner, using a delayed-message handler to
 * throttle attempts. requestShow or scheduleShow posts MSG_SHOW_HINT; the handler calls
 * tryShowHint, which passes the view provider to owner.showHint once the owner agrees and no hint
 * is current. The provider's prepareEnd sets mCurrentHint and mLastShownAt. When the view reports
 * it is hidden, onHintCompleted records the show, tells the owner and requests the next hint.
 * mCurrentHint and mLastShownAt are shared with HintViewProvider and HintViewListener.
 */
package com.raldator.android.hints;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.views.ViewHintGeneric;
import com.raldator.android.views.ViewHintTextAndArrow;
import com.raldator.android.views.ViewHintTextAndArrowAction;
import com.raldator.android.views.ViewHintTextAndIcon;
import com.raldator.android.views.ViewHintUpgradeNews;

public class HintHelper {
    /**
     * The host decides which hint to show inside showHint, supplies the container and activity for
     * views, and provides the HintManager that records completed shows.
     */
    public static interface HintOwner {
        public Activity getActivity();
        public View getContainerView();
        public boolean canShowHint();
        public void showHint(HintViewProvider_Interface provider);
        public boolean showDialog(Dialog dialog);
        public void onHintFinished(Hint h, boolean shownAndCompleted);
        public HintManager getHintManager();
    }

    /**
     * The owner builds a view with one create method, then either commits it with prepareEnd or
     * drops it with prepareCancel.
     */
    public static interface HintViewProvider_Interface {
        public ViewHintTextAndArrow createTextAndArrow();
        public ViewHintTextAndArrowAction createTextAndArrowAction();
        public ViewHintTextAndIcon createTextAndIcon();
        public ViewHintUpgradeNews createUpgradeNews(boolean forDialog);

        public boolean prepareEnd(ViewHintGeneric v, Hint h);
        public void prepareCancel(ViewHintGeneric v);
        public RectF getHintRect(View anchor);
    }

    static interface HintViewCreator {
        ViewHintGeneric create(Activity activity);
    }

    /**********************************************************************************************/

    final HintOwner owner;

    public HintHelper(HintOwner owner) {
        this.owner = owner;
    }

    /**
     * Attached by the provider to every hint view it creates, so resize and hide events come back
     * to this helper.
     */
    final ViewHintGeneric.Listener mListenerView = new HintViewListener(this);

    final static int MSG_SHOW_HINT = 1;
    /**
     * Milliseconds, because now() returns elapsedRealtime; the gap is enforced only when
     * scheduleShow is called with onlyIfNothingSheduled set.
     */
    final static long SPAM_INTERVAL = 300;
    /**
     * Time of the last show start, stop or completion in now() units; 0 means none yet, and the
     * spam check then does not apply.
     */
    long mLastShownAt;
    /**
     * Non-null exactly while a committed hint is on screen; set only by the provider's prepareEnd
     * and cleared by stop, onHintCompleted and a resize.
     */
    Hint mCurrentHint;

    /**
     * Created without an explicit Looper, so the helper must be constructed on a thread that has
     * one, normally the UI thread.
     */
    private final Handler mHandlerDelayed = new HintHandler(this);

    /**********************************************************************************************/

    public Hint getCurrentHint() {
        return mCurrentHint;
    }

    /**
     * Drops pending show messages even when no hint is visible; returns true only if a hint was
     * current. Setting mLastShownAt makes the spam interval count from the stop.
     */
    public boolean stop() {
        boolean stopped = false;
        mHandlerDelayed.removeCallbacksAndMessages(null);

        if (mCurrentHint != null) {
            Hint currhint = mCurrentHint;
            mCurrentHint = null;
            mLastShownAt = now();
            TLALogger.debug("HintHelper::stop: h=" + currhint);
            // The visible hint is cancelled through the container view rather than through a
            // stored view reference.
            ViewHintGeneric.cancelHint(owner.getContainerView());
            stopped = true;
        }

        return stopped;
    }

    public void requestShow() {
        scheduleShow(false);
    }

    /**
     * A false argument posts an immediate attempt and replaces any pending one. A true argument
     * respects the spam interval: with mLastShownAt 1000 and now 1100 the remaining 200 ms is used
     * as a delay; at now 1400 it posts immediately unless a message is already queued.
     */
    final void scheduleShow(boolean onlyIfNothingSheduled) {
        if (mCurrentHint != null) {
            return;
        }

        boolean requestShowHint;

        // check spam
        if (!onlyIfNothingSheduled) {
            // Any delayed attempt is removed so the explicit request replaces it rather than
            // adding a second one.
            mHandlerDelayed.removeMessages(MSG_SHOW_HINT);
            requestShowHint = true;
        } else {
            final long now = now();
            long overTimeSpam = 0;
            // remaining part of the spam interval since the last hint was shown
            if (mLastShownAt > 0 && mLastShownAt < now && mLastShownAt + SPAM_INTERVAL > now) {
                overTimeSpam = mLastShownAt + SPAM_INTERVAL - now;
            }
            if (overTimeSpam <= 0) {
                requestShowHint = !mHandlerDelayed.hasMessages(MSG_SHOW_HINT);
            } else {
                mHandlerDelayed.removeMessages(MSG_SHOW_HINT);
                mHandlerDelayed.sendEmptyMessageDelayed(MSG_SHOW_HINT, overTimeSpam);
                requestShowHint = false;
            }
        }

        if (requestShowHint) {
            mHandlerDelayed.sendEmptyMessage(MSG_SHOW_HINT);
        }
    }

    /**
     * Clears queued duplicates first, so a delayed message cannot trigger a second attempt after
     * this one.
     */
    final void tryShowHint() {
        mHandlerDelayed.removeMessages(MSG_SHOW_HINT);

        final boolean canShow = owner.canShowHint();
        if (!canShow) {
            TLALogger.debug("HintHelper::doTryShowHint: not this time");
            return;
        }
        if (mCurrentHint != null) {
            TLALogger.debug("HintHelper::doTryShowHint: another hint is there");
            return;
        }

        // If the owner never commits a view through prepareEnd, mCurrentHint stays null and
        // nothing is rescheduled until the next request.
        owner.showHint(mViewProvider);
    }

    /**
     * Clearing mCurrentHint before the callbacks matters because the final requestShow would
     * return early while a hint is still current.
     */
    final void onHintCompleted(boolean shownAndCompleted) {
        TLALogger.debug("HintHelper::onHintCompleted: h=" + mCurrentHint + " ct=" + shownAndCompleted);

        final Hint curr = mCurrentHint;
        mCurrentHint = null;
        mLastShownAt = now();

        if (curr == null) {
            TLALogger.debug("HintHelper::onHintCompleted: with no hint");
        } else {
            // Increments the persisted count, so a hint with a limit of 1 is not offered again
            // after this.
            owner.getHintManager().markShown(curr);
            owner.onHintFinished(curr, shownAndCompleted);
        }
        // Asks for the next hint at once; this path does not wait for the spam interval.
        requestShow();
    }

    /**
     * Monotonic milliseconds since boot, so changes to the wall clock do not affect the spam
     * check.
     */
    static long now() { return SystemClock.elapsedRealtime(); }

    /**********************************************************************************************/

    final private HintViewProvider_Interface mViewProvider = new HintViewProvider(this);
}
