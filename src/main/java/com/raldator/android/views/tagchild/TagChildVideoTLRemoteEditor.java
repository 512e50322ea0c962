package com.raldator.android.views.tagchild;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldator.android.R;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.data.LocalTag;
import com.raldator.android.views.ViewBubble;
import com.raldator.android.views.ViewBubble.ButtonType;
import com.raldator.android.views.ViewEditText;
import com.raldator.android.views.ViewSceneComposer.ViewNubbinBubble;
import com.raldator.android.views.ViewSceneComposer.ViewNubbinBubble.ViewType;
import com.raldator.common.protocol.TLVideo;

/**
 * Editor of a remote video tag.
 * Edit title and apply changes.
 */
public class TagChildVideoTLRemoteEditor extends TagChildVideoTLRemoteBase {

	/**
	 * The key must match the one RemoteEditorDeleteClickListener writes.
	 */
	private static final String keyPrefix = TagChildVideoTLRemoteEditor.class.getName() + "#";
	static final String viewStateKey = keyPrefix + "view_state";


	public TagChildVideoTLRemoteEditor(ViewNubbinBubble nubbinBubble, Bundle savedState) {
		// no rotation for video
		super(nubbinBubble, null, ButtonType.CHECKMARK, false, savedState);

		// inflate!
		this.contentView = View.inflate(this.bubble.getContext(), R.layout.tag_videotlremote_editor, null);
		this.contentView.setLayoutParams(new ViewGroup.LayoutParams(this.bubble.getMaxWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));

		// attach linked image to its ImageView
		this.thumbnailView.attach(getVideoImageView());

		// setup caption
		setEditText(getCaptionView(), getNubbinTag().title);

		// setup on-click listener
		ViewUtils.setClickListenerCompat(getVideoImageView(), new RemoteEditorClickListener(this));

		// setup delete handler
		ViewUtils.setClickListenerCompat(this.contentView.findViewById(R.id.tag_editor_delete), new RemoteEditorDeleteClickListener(this));

		// restore savedState
		// some view elements have hidden state, for example - caption
		if (null != this.contentArgs) {
			// Restored after the caption is bound so the saved caption wins over the tag title.
			SparseArray<Parcelable> childState = this.contentArgs.getSparseParcelableArray(viewStateKey);
			if (null != childState)
				ViewUtils.restoreHierarchyState(this.contentView, childState);
		}

		// launch load
		scheduleDataRequest(false);
	}

	@Override
	protected void refreshThumbnail(boolean mayAnimate) {
		super.refreshThumbnail(mayAnimate);

		// show also video title
		final TLVideo video = getVideo();
		// The remote video title is cleared while no data has arrived.
		getTitleView().setText(video != null ? video.mBrief.mTitle : null);
	}

	private ViewEditText getCaptionView() {
		return (ViewEditText) this.contentView.findViewById(R.id.tag_videotlremote_editor_caption);
	}

	private TextView getTitleView() {
		return (TextView) this.contentView.findViewById(R.id.tag_videotlremote_editor_title);
	}

	/**
	 * Video (raw data) display area to show thumbnail and play clips.
	 * This view is attached to {@link #thumbnailView}
	 */
	private View getVideoImageView() {
		return this.contentView.findViewById(R.id.tag_video_image);
	}

	@Override
	public boolean isCloseable() {
		boolean succeeded = false;

		// prepare
		if (hasBubble()) {
			// we can save

			final LocalTag tag = getNubbinTag();
			final ViewEditText captionView = getCaptionView();
			// When the caption does not preserve its text, the old title is saved.
			final String newTitle = captionView.isPreserveText() ? captionView.getText().toString() : tag.title;

			// now perform
			createTag(LocalTag.DesignType.VIDEO_TL_REMOTE, newTitle, tag.link);

			// bingo
			succeeded = true;
		}

		return succeeded;
	}

	@Override
	public void onButtonClicked(ViewBubble bubbleView, View child, ButtonType type) {
		// click on done button

		// save changes
		if (isCloseable()) {
			// shift back to viewer on success
			showView(ViewType.VIEWER, null);
		}
	}

}
