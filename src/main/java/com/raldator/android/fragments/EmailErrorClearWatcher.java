/*
 * Clears the inline error on the reset-password dialog's email field as soon as its text changes,
 * but only while the fragment still reports an open dialog.
 */
package com.raldator.android.fragments;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

class EmailErrorClearWatcher implements TextWatcher {
    final LoginPasswordFragment fragment;
    final EditText editText;

    EmailErrorClearWatcher(LoginPasswordFragment fragment, EditText editText) {
        this.fragment = fragment;
        this.editText = editText;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // With no open dialog the field's error is left as it is; the before and after change
        // callbacks do nothing.
        if (fragment.hasDialog()) {
            editText.setError(null);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* nothing */ }

    @Override
    public void afterTextChanged(Editable s) { /* nothing */ }
}
