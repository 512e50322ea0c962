/*
 * Forwards the end of a nubbin's animation to an element listener and passes the nubbin as the
 * element that finished.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class NubbinAnimEndListener extends AnimatorListenerAdapter {
    final NubbinElement nubbin;
    final ViewElement.ViewElementListener listener;

    NubbinAnimEndListener(NubbinElement nubbin, ViewElement.ViewElementListener listener) {
        this.nubbin = nubbin;
        this.listener = listener;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Also reached when NubbinElement.cancelAnimation ends the set early, because
        // Animator.end() dispatches onAnimationEnd.
        listener.onElementAnimationEnd(nubbin);
    }
}
