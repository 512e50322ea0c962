/*
 * Handles the link editor's delete button. When both the link and the caption are empty, the tag
 * is deleted at once. Otherwise the editor switches to the delete-menu view and passes along its
 * current view hierarchy state.
 */
package com.raldator.android.views.tagchild;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.data.LocalTag;
import com.raldator.android.views.ViewEditText;
import com.raldator.android.views.ViewSceneComposer;

class DeleteClickListener implements View.OnClickListener {

    final TagChildLinkEditor editor;

    DeleteClickListener(TagChildLinkEditor editor) {
        this.editor = editor;
    }

    @Override
    public void onClick(View v) {
        // Does nothing while no bubble is attached.
        if (editor.hasBubble()) {
            LocalTag tag = editor.getNubbinTag();
            String link = editor.getLinkInput().getText().toString().trim();
            String caption;

            ViewEditText captionInput = editor.getCaptionInput();

            // Picks the caption the same way as isCloseable in the editor: the typed text if the
            // input preserves it, else the tag's stored title, else an empty string.
            if (captionInput.isPreserveText()) {
                caption = captionInput.getText().toString();
            } else if (tag != null) {
                caption = tag.title;
            } else {
                caption = "";
            }

            if (TextUtils.isEmpty(link) && TextUtils.isEmpty(caption)) {
                editor.deleteNubbinTag();
            } else {
                // The bundle stays null when no hierarchy state was captured, so the menu view
                // then gets no state. The key is the same one the editor constructor reads to
                // restore its fields.
                Bundle pl = null;
                SparseArray<Parcelable> hstate = ViewUtils.saveHierarchyState(editor.contentView);
                if (hstate != null) {
                    pl = new Bundle();
                    pl.putSparseParcelableArray(TagChildLinkEditor.STATE_VIEW_STATE, hstate);
                }
                editor.showView(ViewSceneComposer.ViewNubbinBubble.ViewType.MENU_DELETE, pl);
            }
        }
    }
}
