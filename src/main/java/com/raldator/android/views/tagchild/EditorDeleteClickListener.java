package com.raldator.android.views.tagchild;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;

import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.views.ViewSceneComposer;

/**
 * Asks for delete confirmation, handing the editor view state along so it can be restored when the
 * user returns.
 */
class EditorDeleteClickListener implements View.OnClickListener {
	final TagChildVideoTLLocalEditor editor;

	EditorDeleteClickListener(TagChildVideoTLLocalEditor editor) {
		this.editor = editor;
	}

	@Override
	public void onClick(View v) {
		if (this.editor.hasBubble()) {
			// preserve state
			Bundle savedState = null;
			// A Bundle is only made when there is state; otherwise null is passed to showView.
			SparseArray<Parcelable> childState = ViewUtils.saveHierarchyState(this.editor.contentView);
			if (null != childState) {
				savedState = new Bundle();
				// The key must match the one the constructor reads, or the state is lost on
				// return.
				savedState.putSparseParcelableArray(TagChildVideoTLLocalEditor.viewStateKey, childState);
			}

			// move to deletion-confirm
			this.editor.showView(ViewSceneComposer.ViewNubbinBubble.ViewType.MENU_DELETE, savedState);
		}
	}
}
