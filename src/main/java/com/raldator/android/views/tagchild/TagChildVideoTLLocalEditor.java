/*
 * Edits a tag that holds a local video, covering its caption and its trim range. The constructor
 * inflates the layout and attaches the thumbnail. It then shows the trim bounds stored in the
 * content extras, wires the trim and delete clicks, and restores saved view state before the
 * thumbnail loads. Trim results come back through onVideoTrim, which writes changed bounds into
 * the tag content and redraws. The checkmark saves through isCloseable and then returns to the
 * viewer.
 */
package com.raldator.android.views.tagchild;

import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldator.android.R;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.data.LocalContent;
import com.raldator.android.data.LocalTag;
import com.raldator.android.views.TrimViewDrawable;
import com.raldator.android.views.ViewBubble;
import com.raldator.android.views.ViewBubble.ButtonType;
import com.raldator.android.views.ViewEditText;
import com.raldator.android.views.ViewSceneComposer.ViewNubbinBubble;
import com.raldator.android.views.ViewSceneComposer.ViewNubbinBubble.ViewType;
import com.raldator.common.root.CommonUtils;

public class TagChildVideoTLLocalEditor extends TagVideoViewer {

	/**
	 * The class-name prefix keeps this Bundle key apart from other classes' keys; viewStateKey is
	 * package-visible so EditorDeleteClickListener can store state under it.
	 */
	private static final String keyPrefix = TagChildVideoTLLocalEditor.class.getName() + "#";
	static final String viewStateKey = keyPrefix + "view_state";

	/**
	 * Built lazily, the first time the trim text view reports a width, and used only to measure
	 * text.
	 */
	private TextPaint trimTextPaint;
	/**
	 * Trim image drawable; updateTrimText keeps its duration and range in step with the content
	 * extras.
	 */
	private TrimViewDrawable thumbnailDrawable;

	public TagChildVideoTLLocalEditor(ViewNubbinBubble nubbinBubble, Bundle savedState) {
		super(nubbinBubble, null, ButtonType.CHECKMARK, savedState);
		this.contentView = View.inflate(this.bubble.getContext(), R.layout.tag_videotllocal_editor, null);
		this.contentView.setLayoutParams(new ViewGroup.LayoutParams(this.bubble.getMaxWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
		// Must follow the inflate, because the video image view only exists after it.
		this.thumbnailView.attach(getVideoImageView());

		final LocalTag tag = getNubbinTag();

		// setup caption
		setEditText(getCaptionView(), tag.title);

		// setup trim image and text
		final ImageView trimImageView = getTrimImageView();
		this.thumbnailDrawable = new TrimViewDrawable(this.contentView.getContext());
		trimImageView.setImageDrawable(this.thumbnailDrawable);
		// The view has not been laid out yet, so the text width is 0 here and the short format is
		// kept; onFrameUpdated formats again later.
		updateTrimText();

		// setup trim handler
		ViewUtils.setClickListenerCompat(this.contentView.findViewById(R.id.tag_videotllocal_editor_upper), new EditorUpperClickListener(this));

		// setup delete handler
		ViewUtils.setClickListenerCompat(this.contentView.findViewById(R.id.tag_editor_delete), new EditorDeleteClickListener(this));

		// restore savedState
		if (null != this.contentArgs) {
			// Restoring after the caption is filled lets saved edits replace the tag title.
			SparseArray<Parcelable> childState = this.contentArgs.getSparseParcelableArray(viewStateKey);
			if (null != childState)
				ViewUtils.restoreHierarchyState(this.contentView, childState);
		}

		// launch load
		loadThumbnail();
	}

	/**
	 * Formats start, end and duration with the short format, and falls back to the long format
	 * when the measured text is wider than the view.
	 */
	private void updateTrimText() {
		final LocalContent content = getNubbinTag().content;
		long trimStart = content.getLongExtra("video.trim.start");
		long trimEnd = content.getLongExtra("video.trim.end");

		this.thumbnailDrawable.setRange(content.duration, trimStart, trimEnd);

		final TextView txt = getTrimTextView();
		final Resources rsrc = this.contentView.getResources();
		String text = rsrc.getString(R.string.tag_videotllocal_editor_trim_text_fmt,
				YouTubeBase.formatDuration(trimStart, false, "00:00"),
				YouTubeBase.formatDuration(trimEnd, false, "00:00"),
				YouTubeBase.formatDuration(content.duration, false, "00:00"));
		// Until layout the width is 0, so nothing is measured and the short text stays.
		final int txtWidth = txt.getWidth();
		if (txtWidth > 0) {
			// We know width of our area

			if (this.trimTextPaint == null) {
				// Typeface and size are copied from the view once; the paint is reused after that.
				this.trimTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
				this.trimTextPaint.setTypeface(txt.getTypeface());
				this.trimTextPaint.setTextSize(txt.getTextSize());
			}

			// switch to the alternative format when the text does not fit
			if (this.trimTextPaint.measureText(text) > txtWidth) {
				// Example: a short text measuring 250 px in a 200 px view is replaced by the long
				// format, with true passed to formatDuration; the long text is not measured again.
				text = rsrc.getString(R.string.tag_videotllocal_editor_trim_text_fmt_long,
						YouTubeBase.formatDuration(trimStart, true, "00:00"),
						YouTubeBase.formatDuration(trimEnd, true, "00:00"),
						YouTubeBase.formatDuration(content.duration, true, "00:00"));
			}
		}
		txt.setText(text);
	}

	private ViewEditText getCaptionView() {
		return (ViewEditText) this.contentView.findViewById(R.id.tag_videotllocal_editor_caption);
	}

	private TextView getTrimTextView() {
		return (TextView) this.contentView.findViewById(R.id.tag_videotllocal_editor_trim_text);
	}

	private ImageView getTrimImageView() {
		return (ImageView) this.contentView.findViewById(R.id.tag_videotllocal_editor_trim_image);
	}

	private View getVideoImageView() {
		return this.contentView.findViewById(R.id.tag_video_image);
	}

	/**
	 * Ignores an empty uri or any uri other than the content's source uri; on a match, changed
	 * values are written into the tag content in place.
	 */
	@Override
	protected void onVideoTrim(String sourceUri, long trimStart, long trimEnd, long duration) {
		if (CommonUtils.isEmpty(sourceUri)) {
			// no uri to trim
			TLALogger.debug("TagChildVideoTLLocalEditor::onGotVideoTrim: no uri");
		} else {
			final LocalContent content = getNubbinTag().content;
			// we know uri. Is that trim for our video?
			if (!CommonUtils.equalsNullSafe(content.sourceUri, sourceUri)) {
				// not ours
				TLALogger.debug("TagChildVideoTLLocalEditor::onGotVideoTrim: alien uri[" + sourceUri + "]");
			} else {
				// apply changes
				boolean hasChanges = false;
				if (content.getLongExtra("video.trim.start") != trimStart) {
					content.putLongExtra("video.trim.start", trimStart);
					hasChanges = true;
				}
				if (content.getLongExtra("video.trim.end") != trimEnd) {
					content.putLongExtra("video.trim.end", trimEnd);
					hasChanges = true;
				}
				// A duration of 0 or less never overwrites the stored one.
				if (duration > 0 && content.duration != duration) {
					content.duration = duration;
					hasChanges = true;
				}
				// With no change nothing is refreshed, so repeating an identical result has no
				// effect.
				if (hasChanges) {
					updateTrimText();
					refreshComposer();
				}
			}
		}
	}

	/**
	 * Saving is a side effect. With a bubble, the tag is recreated as VIDEO_TL_LOCAL with the same
	 * link, using the caption text, or the old title when the caption view does not preserve text.
	 * Without a bubble it returns false and saves nothing.
	 */
	@Override
	public boolean isCloseable() {
		boolean succeeded = false;

		// prepare
		if (hasBubble()) {
			// we can save

			final LocalTag tag = getNubbinTag();
			final ViewEditText captionView = getCaptionView();
			final String newTitle = captionView.isPreserveText() ? captionView.getText().toString() : tag.title;

			// now perform
			createTag(LocalTag.DesignType.VIDEO_TL_LOCAL, newTitle, getNubbinTag().link);

			// bingo
			succeeded = true;
		}

		return succeeded;
	}

	/**
	 * Running updateTrimText again here applies the width check once the text view has a width.
	 */
	@Override
	public void onFrameUpdated() {
		super.onFrameUpdated();

		// refresh trim on frame updates
		updateTrimText();
	}

	/**
	 * Every button type counts as done; the view returns to the viewer only after isCloseable has
	 * saved.
	 */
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
