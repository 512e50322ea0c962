/*
 * Plays the remote editor's video outside the bubble when it is tapped; the shown flag from
 * showVideoStandalone is ignored.
 */
package com.raldator.android.views.tagchild;

import android.view.View;

class RemoteEditorClickListener implements View.OnClickListener {
	final TagChildVideoTLRemoteEditor editor;

	RemoteEditorClickListener(TagChildVideoTLRemoteEditor editor) {
		this.editor = editor;
	}

	@Override
	public void onClick(View v) {
		this.editor.showVideoStandalone();
	}
}
