/*
 * Builds a ViewHintTextAndArrow for the activity when HintViewProvider uses its arrow creator.
 * create reads only its activity argument.
 */
package com.raldator.android.hints;

import android.app.Activity;

import com.raldator.android.views.ViewHintGeneric;
import com.raldator.android.views.ViewHintTextAndArrow;

class HintTextAndArrowCreator implements HintHelper.HintViewCreator {
    final HintViewProvider factory;

    HintTextAndArrowCreator(HintViewProvider factory) {
        this.factory = factory;
    }

    @Override
    public ViewHintGeneric create(Activity activity) {
        return new ViewHintTextAndArrow(activity);
    }
}
