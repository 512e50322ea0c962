/*
 * Clicking plays the editor's YouTube video, and nothing happens when no id could be extracted
 * from the tag link, so a null id never reaches playYouTubeVideo.
 */
package com.raldator.android.views.tagchild;

import android.view.View;

class EditorSaveClickListener implements View.OnClickListener {

    final YouTubeEditor editor;

    EditorSaveClickListener(YouTubeEditor youTubeEditor) {
        this.editor = youTubeEditor;
    }

    @Override
    public void onClick(View view) {
        if (editor.videoId != null) {
            editor.playYouTubeVideo(editor.videoId);
        }
    }
}
