/*
 * Marks the edit text to preserve its text after any change; the before and during callbacks do
 * nothing.
 */
package com.raldator.android.views;

import android.text.Editable;
import android.text.TextWatcher;

class ViewEditTextWatcher implements TextWatcher {
  final ViewEditText editText;

  ViewEditTextWatcher(ViewEditText editText) {
    this.editText = editText;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  @Override
  public void afterTextChanged(Editable s) {
    // Set on every completed edit, whatever the content.
    editText.preserveText = true;
  }
}
