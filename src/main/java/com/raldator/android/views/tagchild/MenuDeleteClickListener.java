/*
 * Opens the delete menu for a TagImageEditor, but only while it has a bubble. Before switching, it
 * saves the view hierarchy state of the editor's content view into a Bundle under
 * TagImageEditor.viewStateKey so the next view can pick it up. When no state was saved, null is
 * passed instead of a bundle.
 */
package com.raldator.android.views.tagchild;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;

import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.views.ViewSceneComposer;

class MenuDeleteClickListener implements View.OnClickListener {
	final TagImageEditor owner;

	MenuDeleteClickListener(TagImageEditor owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		if (owner.hasBubble()) {
			SparseArray<Parcelable> state = ViewUtils.saveHierarchyState(owner.contentView);
			Bundle bundle = null;
			if (state != null) {
				bundle = new Bundle();
				bundle.putSparseParcelableArray(TagImageEditor.viewStateKey, state);
			}
			owner.showView(ViewSceneComposer.ViewNubbinBubble.ViewType.MENU_DELETE, bundle);
		}
	}
}
