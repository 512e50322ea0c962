/*
 * At the end of an image fade, drops the item's image animator reference if it still points at
 * this animator. It then empties the image view and removes it from layout.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.ImageView;

class ImageFadeOutListener extends AnimatorListenerAdapter {
    final ViewSceneItem item;
    final Animator animator;
    final ImageView image;

    ImageFadeOutListener(ViewSceneItem item, Animator animator, ImageView image) {
        this.item = item;
        this.animator = animator;
        this.image = image;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (item.imageAnimator == animator) {
            item.imageAnimator = null;
        }

        // Runs even when a newer image animator has replaced this one, so the view is cleared
        // either way.
        image.setImageBitmap(null);
        image.setVisibility(View.GONE);
    }
}
