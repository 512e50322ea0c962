/*
 * Text watcher for the YouTubeSearchFragment query field that shows the hint view only while the
 * field is empty. The fragment adds it in onViewCreated and removes it in onDestroyView.
 */
package com.raldator.android.fragments;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

class SearchTextWatcher implements TextWatcher {

    final YouTubeSearchFragment fragment;

    /*package*/ SearchTextWatcher(final YouTubeSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // TextUtils.isEmpty treats null and zero-length text alike, so clearing the field brings
        // the hint back.
        fragment.getHintView().setVisibility(TextUtils.isEmpty(s) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void afterTextChanged(final Editable s) {
    }

}
