/*
 * Builds a ViewHintUpgradeNews for the activity when HintViewProvider uses its news creator.
 * create reads only its activity argument.
 */
package com.raldator.android.hints;

import android.app.Activity;

import com.raldator.android.views.ViewHintGeneric;
import com.raldator.android.views.ViewHintUpgradeNews;

class HintUpgradeNewsCreator implements HintHelper.HintViewCreator {
    final HintViewProvider factory;

    HintUpgradeNewsCreator(HintViewProvider factory) {
        this.factory = factory;
    }

    @Override
    public ViewHintGeneric create(Activity activity) {
        return new ViewHintUpgradeNews(activity);
    }
}
