/*
 * Text watcher for the title field that shows how many of 60 characters remain. It switches the
 * counter to the error colour once the count goes negative, and refreshes the options menu
 * whenever an edit crosses the limit.
 */
package com.raldator.android.fragments;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.raldator.android.R;

class CounterTextWatcher implements TextWatcher {

    final FragmentShareScene shareScene;

    CounterTextWatcher(FragmentShareScene shareScene) {
        this.shareScene = shareScene;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        int len=s!=null?s.length():0;
        int remain=60-len;

        TextView counter=shareScene.getTitleCounter();
        counter.setText(Integer.toString(remain));
        counter.setTextColor(shareScene.getResources().getColor(remain >= 0 ? R.color.screen_share_scene_counter_normal : R.color.screen_share_scene_counter_error));

        boolean functional = remain>=0;
        // Recovers the count from before the edit: the old length was len - count + before, so the
        // old remain is remain + count - before. Example: at 60 characters, typing one gives len
        // 61, remain -1, count 1, before 0, so the old remain is 0 and the menu is redone.
        boolean functionalOld=remain+count-before >=0;

        if (functional != functionalOld) {
            shareScene.getAppActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void afterTextChanged(Editable s) { }
}
