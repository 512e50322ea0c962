/*
 * Keeps the rename dialog's positive button enabled only while the input field holds text; only
 * onTextChanged does any work.
 */
package com.raldator.android.fragments;

import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

class RenameTextWatcher
    implements TextWatcher
{

    final FragmentUserScenes scenes;
    final AlertDialog dialog;

    RenameTextWatcher(FragmentUserScenes fragment, AlertDialog alertDialog)
    {
        scenes = fragment;
        dialog = alertDialog;
    }

    @Override
    public void afterTextChanged(Editable editable)
    {
    }

    @Override
    public void beforeTextChanged(CharSequence text, int i, int j, int k)
    {
    }

    @Override
    public void onTextChanged(CharSequence text, int i, int j, int k)
    {
        // -1 is DialogInterface.BUTTON_POSITIVE, and getButton can return null before the dialog
        // is shown, hence the null check. Whitespace-only text counts as non-empty here, while
        // RenameClickListener rejects it after trimming.
        View button = dialog.getButton(-1);
        if(button != null)
            button.setEnabled(!TextUtils.isEmpty(text));
    }


}
