package com.raldator.android.fragments;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.raldator.android.common.root.TLALogger;

/**
 * A {@link TextView.OnEditorActionListener} implementation to listen to softkey action events.
 *
 * It calls {@link YouTubeSearchFragment#scheduleGettingItems()}
 * on the IME search action and on the Enter key release.
 *
 * @see android.widget.TextView.OnEditorActionListener
 * @see YouTubeSearchFragment#onCreateView
 */
class YouTubeSearchEditorActionListener implements TextView.OnEditorActionListener {
    final YouTubeSearchFragment owner;

    YouTubeSearchEditorActionListener(YouTubeSearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        TLALogger.debug("FragmentYouTubeSearch::onCreateView::onEditorAction: id=" + Integer.toHexString(actionId) + " evt:" + event);

        boolean res = false;

        // The mask drops IME option flags so only the action id is compared.
        switch (actionId & EditorInfo.IME_MASK_ACTION) {
            case EditorInfo.IME_ACTION_SEARCH:
                res = true;
                break;

            // Enter key arrives as IME_NULL with a key event; acting only on the release (or when
            // no event is given) keeps one key press from scheduling two searches.
            case EditorInfo.IME_NULL:
                if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                    res = true;
                } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    return true;
                }
                break;
        }

        if (res) {
            owner.scheduleGettingItems();
        }

        // Returning true consumes the action, so the default IME handling is skipped for search
        // and Enter.
        return res;
    }
}
