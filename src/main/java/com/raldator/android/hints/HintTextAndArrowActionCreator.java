/*
 * Builds a ViewHintTextAndArrowAction for the activity when HintViewProvider uses its arrow-action
 * creator. create reads only its activity argument.
 */
package com.raldator.android.hints;

import android.app.Activity;

import com.raldator.android.views.ViewHintGeneric;
import com.raldator.android.views.ViewHintTextAndArrowAction;

class HintTextAndArrowActionCreator implements HintHelper.HintViewCreator {
    final HintViewProvider factory;

    HintTextAndArrowActionCreator(HintViewProvider factory) {
        this.factory = factory;
    }

    @Override
    public ViewHintGeneric create(Activity activity) {
        return new ViewHintTextAndArrowAction(activity);
    }
}
