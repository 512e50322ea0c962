/*
 * Input filter that keeps newlines out of the title. Any inserted text containing a newline is
 * dropped whole, and a lone newline also hides the keyboard.
 */
package com.raldator.android.fragments;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;

class TitleFilter implements InputFilter {

    final FragmentShareScene shareScene;

    TitleFilter(FragmentShareScene shareScene) {
        this.shareScene = shareScene;
    }

    @Override
    public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd, Spanned dest, int destStart, int destEnd) {

        boolean noNewline = true;

        if (!TextUtils.isEmpty(source)) {
            int length = source.length();
            int donePos = 0;
            for (; donePos < length; donePos++) {
                if (source.charAt(donePos) == '\n') {
                    break;
                }
            }

            // True only when the scan reached the end of the source without finding a newline.
            noNewline = donePos >= length;

            if (length == 1 && source.charAt(0) == '\n') {
                TLALogger.debug("FragmentShareScene::mTitleFilter::filter: enter inserted - hide ime - ugly hack");
                ViewUtils.hideKeyboard(shareScene.getTitleField());
            }
        }

        // Returning null accepts the source unchanged, while an empty string rejects all of it.
        // Example: pasting "ab\ncd" inserts nothing, and empty input is always accepted.
        return noNewline?null:"";
    }
}
