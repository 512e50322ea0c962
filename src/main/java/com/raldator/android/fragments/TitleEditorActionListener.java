/*
 * Editor action listener for the title field. It hides the soft keyboard on the Done action, or on
 * an unspecified action whose key event is missing or is a key-up. A key-down with an unspecified
 * action is consumed as well but hides nothing.
 */
package com.raldator.android.fragments;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;

class TitleEditorActionListener implements TextView.OnEditorActionListener {

    final FragmentShareScene shareScene;

    TitleEditorActionListener(FragmentShareScene shareScene) {
        this.shareScene = shareScene;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        TLALogger.debug("FragmentShareScene::mTitleActionListener::onEditorAction: act=" + actionId + " evt: " + event);
        boolean done=false;
        // Masking keeps only the action bits, so option flags combined into actionId do not stop a
        // match on Done or unspecified.
        int action = actionId & EditorInfo.IME_MASK_ACTION;
        if (action == EditorInfo.IME_ACTION_DONE || (action == EditorInfo.IME_ACTION_UNSPECIFIED && (event == null || event.getAction() == KeyEvent.ACTION_UP))) {
            ViewUtils.hideKeyboard(v);
            done = true;
        } else if (action == EditorInfo.IME_ACTION_UNSPECIFIED && event.getAction() == KeyEvent.ACTION_DOWN) {
            // The key-down is taken too, or the text view never hands on the key-up.
            done = true;
        }
        // Returning true stops the text view from handling the action itself. Any other action
        // returns false.
        return done;
    }
}
