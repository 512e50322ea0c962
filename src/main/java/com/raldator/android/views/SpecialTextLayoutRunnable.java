/*
 * Deferred layout pass for a special item view. It clears the scheduled flag, sizes the text view
 * from getViewMissing to the content size in pixels with padding proportional to that size, then
 * lays out the labels again.
 */
package com.raldator.android.views;

import android.util.TypedValue;
import android.widget.TextView;

class SpecialTextLayoutRunnable implements Runnable {
    final ViewSceneItem.ViewSpecial special;

    SpecialTextLayoutRunnable(ViewSceneItem.ViewSpecial special) {
        this.special = special;
    }

    @Override
    public void run() {
        // Reset before the work, so the flag is already false while resizeLabels runs.
        special.layoutScheduled = false;

        // Update the text view size and padding.
        TextView text = special.getViewMissing();
        if (text != null) {
            // COMPLEX_UNIT_PX makes contentSize a raw pixel size, with no density scaling.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, special.contentSize);

            int leftPadding = 0;
            int topPadding = 0;
            // Padding scales with the content size. For example, 50px gives right padding 10 and
            // bottom padding 20.
            int rightPadding = Math.round(0.2f * special.contentSize);
            int bottomPadding = Math.round(0.4f * special.contentSize);
            text.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
        }

        // Layout the view again.
        special.resizeLabels();
    }
}
