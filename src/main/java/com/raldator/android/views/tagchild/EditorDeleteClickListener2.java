/*
 * On click, and only while the editor is attached to a bubble, snapshots the hierarchy state of
 * the editor's content view and switches the bubble to the delete menu. The snapshot is passed
 * under viewStateKey, the same key the YouTubeEditor constructor reads from its contentArgs.
 */
package com.raldator.android.views.tagchild;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;

import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.views.ViewSceneComposer;

class EditorDeleteClickListener2 implements View.OnClickListener {

    final YouTubeEditor editor;

    EditorDeleteClickListener2(YouTubeEditor youTubeEditor) {
        this.editor = youTubeEditor;
    }

    @Override
    public void onClick(View sender) {
        if (editor.hasBubble()) {
            Bundle args = null;

            // When saveHierarchyState returns null, args stays null and the delete menu is shown
            // without arguments.
            SparseArray<Parcelable> viewStates = ViewUtils.saveHierarchyState(editor.contentView);

            if (viewStates != null) {
                args = new Bundle();
                args.putSparseParcelableArray(YouTubeEditor.viewStateKey, viewStates);
            }

            editor.showView(ViewSceneComposer.ViewNubbinBubble.ViewType.MENU_DELETE, args);
        }
    }
}
