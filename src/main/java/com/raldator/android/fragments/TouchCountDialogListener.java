/*
 * Applies the number typed into the touch-count dialog as the fragment's touchCountOffset and
 * redraws the footer count. This happens only while the fragment still reports an open dialog.
 * Text that does not parse falls back to 0, so "abc" or an empty field gives 0, while " 7 " gives
 * 7.
 */
package com.raldator.android.fragments;

import android.content.DialogInterface;
import android.widget.EditText;

class TouchCountDialogListener implements DialogInterface.OnClickListener {
    final FragmentWebScene sceneFragment;
    final EditText countInput;

    TouchCountDialogListener(FragmentWebScene fragment, EditText input) {
        sceneFragment = fragment;
        countInput = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (sceneFragment.hasDialog()) {
            int value = 0;
            try {
                value = Integer.parseInt(countInput.getText().toString().trim());
            } catch (NumberFormatException e) {
                // best-effort
            }

            sceneFragment.touchCountOffset = value;
            sceneFragment.updateFooterTouchCount();
        }
    }
}
