/*
 * Forwards hint view events to HintHelper. Hiding completes the hint; resizing discards it and
 * schedules a throttled retry so the hint is rebuilt for the new size.
 */
package com.raldator.android.hints;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.views.ViewHintGeneric;

class HintViewListener implements ViewHintGeneric.Listener {
    final HintHelper helper;

    HintViewListener(HintHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onHintResized(ViewHintGeneric v) {
        TLALogger.debug("HintHelper::mListenerView::onSizeChanged: ");
        // Must be cleared first, because scheduleShow returns without doing anything while a hint
        // is current.
        helper.mCurrentHint = null;
        ViewHintGeneric.cancelHint(v);
        // The throttled path is used, so a resize within 300 ms of the show delays the retry until
        // that interval has passed.
        helper.scheduleShow(true);
    }

    @Override
    public void onHintHidden(boolean shownAndCompleted) {
        helper.onHintCompleted(shownAndCompleted);
    }
}
