/*
 * Switches a remote editor to the delete confirmation view, passing its view hierarchy state under
 * viewStateKey, the key the editor's constructor reads back from contentArgs.
 */
package com.raldator.android.views.tagchild;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;

import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.views.ViewSceneComposer;

class RemoteEditorDeleteClickListener implements View.OnClickListener {
	final TagChildVideoTLRemoteEditor editor;

	RemoteEditorDeleteClickListener(TagChildVideoTLRemoteEditor editor) {
		this.editor = editor;
	}

	@Override
	public void onClick(View v) {
		// Without a bubble the click does nothing.
		if (this.editor.hasBubble()) {
			// preserve state
			Bundle savedState = null;
			SparseArray<Parcelable> childState = ViewUtils.saveHierarchyState(this.editor.contentView);
			// With no hierarchy state there is no Bundle, and showView receives null.
			if (null != childState) {
				savedState = new Bundle();
				savedState.putSparseParcelableArray(TagChildVideoTLRemoteEditor.viewStateKey, childState);
			}

			// move to deletion-confirm
			this.editor.showView(ViewSceneComposer.ViewNubbinBubble.ViewType.MENU_DELETE, savedState);
		}
	}
}
