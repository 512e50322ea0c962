package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * SwipeRefreshLayout that tells its listener when a pull starts and ends, and whose progress can be
 * moved down below a bar drawn over its top. It sits in this package to read the pull state.
 */
public class SwipeRefreshLayoutExt extends SwipeRefreshLayout {

    public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
        /** The progress was pulled into view. */
        void onPullStarted();

        /** The pull was let go, whether or not it started a refresh. */
        void onPullEnded();
    }

    /**
     * Field initialisers run after the superclass constructor, so these hold the offsets the
     * superclass set up. setProgressTop adds to these stored values, so calling it again replaces
     * the shift instead of adding to it.
     */
    private final int progressStart = getProgressViewStartOffset();
    private final int progressEnd = getProgressViewEndOffset();
    private boolean pulling;

    public SwipeRefreshLayoutExt(Context context) {
        super(context);
    }

    public SwipeRefreshLayoutExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Moves the progress down by top pixels. */
    public void setProgressTop(int top) {
        // Example: with a start of -40 and an end of 64, a top of 56 gives 16 and 120.
        setProgressViewOffset(false, progressStart + top, progressEnd + top);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The superclass handles the event first, so the checks below see the pull state as this
        // event left it.
        boolean result = super.dispatchTouchEvent(ev);
        int action = ev.getActionMasked();

        // ACTION_CANCEL ends a pull just like a release does.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (pulling) {
                pulling = false;

                // Let go past the trigger: the refresh is reported now, once, not at the end of the settle animation.
                if (isRefreshing() && mNotify && mListener != null) {
                    mNotify = false;
                    mListener.onRefresh();
                }

                if (mListener instanceof OnRefreshListener) {
                    ((OnRefreshListener) mListener).onPullEnded();
                }
            }
        } else if (action == MotionEvent.ACTION_MOVE && !pulling && !isRefreshing() && mCurrentTargetOffsetTop > mOriginalOffsetTop) {
            // A pull starts on the first move that brings the progress below its original offset
            // while no refresh runs. It is reported only once, until the finger is let go.
            pulling = true;

            if (mListener instanceof OnRefreshListener) {
                ((OnRefreshListener) mListener).onPullStarted();
            }
        }

        return result;
    }
}
