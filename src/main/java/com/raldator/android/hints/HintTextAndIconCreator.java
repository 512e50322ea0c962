/*
 * Builds a ViewHintTextAndIcon for the activity when HintViewProvider uses its icon creator.
 * create reads only its activity argument.
 */
package com.raldator.android.hints;

import android.app.Activity;

import com.raldator.android.views.ViewHintGeneric;
import com.raldator.android.views.ViewHintTextAndIcon;

class HintTextAndIconCreator implements HintHelper.HintViewCreator {
    final HintViewProvider factory;

    HintTextAndIconCreator(HintViewProvider factory) {
        this.factory = factory;
    }

    @Override
    public ViewHintGeneric create(Activity activity) {
        return new ViewHintTextAndIcon(activity);
    }
}
