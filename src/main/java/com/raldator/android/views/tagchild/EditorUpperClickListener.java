package com.raldator.android.views.tagchild;

import android.view.View;

import com.raldator.android.data.LocalContent;

/**
 * Opens the trimmer with the current source uri and trim bounds; the result comes back through
 * onVideoTrim.
 */
class EditorUpperClickListener implements View.OnClickListener {
	final TagChildVideoTLLocalEditor editor;

	EditorUpperClickListener(TagChildVideoTLLocalEditor editor) {
		this.editor = editor;
	}

	@Override
	public void onClick(View v) {
		final LocalContent content = this.editor.getNubbinTag().content;
		this.editor.notifyVideoTrim(
				content.sourceUri, content.getLongExtra("video.trim.start"),
				content.getLongExtra("video.trim.end"));
	}
}
