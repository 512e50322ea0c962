/*
 * Animation interpolator that passes each progress fraction to EasingFunctions.easeInOutCubic and
 * returns that value as the eased fraction.
 */
package com.raldator.android.views;

import android.view.animation.Interpolator;

class BubbleInterpolator2 implements Interpolator {
    final ViewSceneComposer.ViewNubbinBubble bubble;

    BubbleInterpolator2(ViewSceneComposer.ViewNubbinBubble bubble) {
        this.bubble = bubble;
    }

    @Override
    public float getInterpolation(float input) {
        return EasingFunctions.easeInOutCubic(input);
    }
}
