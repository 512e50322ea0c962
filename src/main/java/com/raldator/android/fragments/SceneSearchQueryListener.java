/*
 * Search box listener for FragmentUserScenes: it rejects submitted queries shorter than 3
 * characters after trimming and shows a toast. It never consumes text changes.
 */
package com.raldator.android.fragments;

import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.widget.Toast;

import com.raldator.android.R;

class SceneSearchQueryListener implements SearchView.OnQueryTextListener {
    final FragmentUserScenes scenes;

    SceneSearchQueryListener(FragmentUserScenes scenes) {
        this.scenes = scenes;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        boolean handled = false;
        // Returning true consumes a null or too-short submit. For example, "  ab " trims to length
        // 2 and is rejected. Longer queries return false, so the SearchView goes on with its
        // default handling.
        if (s == null || TextUtils.getTrimmedLength(s) < 3) {
            Toast.makeText(scenes.getAppContext(), scenes.getString(R.string.error_search_query_too_short, 3), Toast.LENGTH_SHORT).show();
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }
}
