/*
 * Tapping the placeholder, shown when the scene has no displayable image, ends the view through
 * host.onDone, the same as a background tap.
 */
package com.raldator.android.views;

import android.view.View;

class SpecialClickListener implements View.OnClickListener {
    final HelperViewSceneViewer owner;

    SpecialClickListener(HelperViewSceneViewer owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.host.onDone();
    }
}
