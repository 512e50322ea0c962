/*
 * Watches the editor's link field so that typing invalidates the current preview. Each change
 * clears the stored Open Graph data and refreshes the image view before a delayed reload is
 * queued; only onTextChanged does any work.
 */
package com.raldator.android.views.tagchild;

import android.text.Editable;
import android.text.TextWatcher;

class LinkTextWatcher implements TextWatcher {

    final TagChildLinkEditor editor;

    LinkTextWatcher(TagChildLinkEditor editor) {
        this.editor = editor;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        editor.clearOpenGraph();
        editor.updateImageView(true);
        // message 1 triggers a delayed Open Graph fetch in EditorHandler
        editor.handler.sendEmptyMessageDelayed(1, 500);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
