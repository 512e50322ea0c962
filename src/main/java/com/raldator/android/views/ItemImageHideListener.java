/*
 * Finishes an item's alpha animation set. It releases the item's alpha animator reference if that
 * reference still points at this set. It then sets to GONE the back upload indicator of the image
 * type opposite the item's current back image type.
 */
package com.raldator.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.view.View;

/**
 * On hide end, clear visibility the back image.
 */
class ItemImageHideListener extends AnimatorListenerAdapter {
    final ViewSceneItem item;
    final AnimatorSet animatorSet;

    ItemImageHideListener(ViewSceneItem item, AnimatorSet animatorSet) {
        this.item = item;
        this.animatorSet = animatorSet;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Reference comparison: a set started later on the same item keeps its reference.
        if (item.alphaAnimator == animatorSet) {
            item.alphaAnimator = null;
        }

        // Set the visibility.
        item.getUploadIndicatorBack(ViewSceneItem.ImageViewType.opposite(item.backImageType)).setVisibility(View.GONE);
    }
}
