/*
 * Animator listener that, when an animation ends, clears the image viewer controller's
 * enter-animation flag and then asks it to show the final image.
 */
package com.raldator.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class AnimatorEndListener extends AnimatorListenerAdapter {

    final DialogViewerImage.ImageViewerController host;

   AnimatorEndListener(DialogViewerImage.ImageViewerController host) {
        this.host = host;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        host.animatingEnter =false;
        host.showFinalImage();
    }

}
