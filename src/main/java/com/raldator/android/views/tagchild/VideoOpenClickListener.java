/*
 * On tap, loads the tag content's source uri into the owner's image view through setImageContent,
 * with false and null as the remaining arguments.
 */
package com.raldator.android.views.tagchild;

import android.view.View;

import com.raldator.android.data.LocalContent;

class VideoOpenClickListener implements View.OnClickListener {
	final TagImageEditor owner;

	VideoOpenClickListener(TagImageEditor owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		final LocalContent content = this.owner.getNubbinTag().content;
		this.owner.setImageContent(content.sourceUri, false, null, this.owner.getImageView());
	}
}
