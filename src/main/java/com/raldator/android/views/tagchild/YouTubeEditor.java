/*
 * Edits a YouTube tag inside a composer bubble. The caption is editable, while the title, duration
 * and view count come from the loaded video data. The constructor builds the view, wires the
 * thumbnail and delete clicks, restores view state saved by EditorDeleteClickListener2 and starts
 * loading. Confirming through any bubble button writes the tag through isCloseable and returns to
 * the viewer.
 */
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
import com.raldator.android.views.ViewEditText;
import com.raldator.android.views.ViewSceneComposer;
import com.raldator.common.protocol.TLSuggestVideo;

public class YouTubeEditor extends YouTubeBase {

    /**
     * Prefixing with the class name keeps the key distinct from keys named by other classes.
     */
    private static final String keyPrefix = YouTubeEditor.class.getName() + "#";
    static final String viewStateKey = keyPrefix + "view_state";

    public YouTubeEditor(ViewSceneComposer.ViewNubbinBubble context, Bundle state) {
        super(context, null, ViewBubble.ButtonType.CHECKMARK, false, state);

        contentView = View.inflate(bubble.getContext(), R.layout.tag_youtube_editor, null);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(bubble.getMaxWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));

        imagePanel.attach(getThumbnailView());

        // caption etc.
        LocalTag localTag = getNubbinTag();

        setEditText(getCaptionEditor(), localTag.title);

        // thumbnail
        ViewUtils.setClickListenerCompat(getThumbnailView(), new EditorSaveClickListener(this));

        // delete
        ViewUtils.setClickListenerCompat(contentView.findViewById(R.id.tag_editor_delete), new EditorDeleteClickListener2(this));

        // state
        if (contentArgs != null) {
            // Restoring happens after setEditText, so saved view state is applied last.
            SparseArray<Parcelable> viewStates = contentArgs.getSparseParcelableArray(viewStateKey);

            if (viewStates != null) {
                ViewUtils.restoreHierarchyState(contentView, viewStates);
            }
        }

        // Runs last, so updateView finds every child view already inflated.
        loadVideoData(false);
    }

    /**
     * Fills the text fields from the current data. With no data, a duration of -1 yields null text
     * and the title and count are cleared. A view count of 0 also clears its field, and the count
     * is narrowed to int only to pick the plural form.
     */
    @Override
    protected void updateView(boolean refresh) {
        super.updateView(refresh);

        TLSuggestVideo videoData = getVideoData();

        getTitleView().setText(videoData != null ? videoData.mTitle : null);

        String duration = formatDuration(videoData != null ? videoData.mDuration : -1, true, null);

        getDurationView().setText(duration);

        getViewCountView().setText(videoData != null && videoData.mViewCount > 0
            ? com.support.res.text.Plurals.getQuantityString(contentView.getContext().getResources()
                , R.plurals.youtube_search_item_content_viewcount_fmt_n
                , (int) videoData.mViewCount
                , videoData.mViewCount)
            : null);
    }

    private ViewEditText getCaptionEditor() {
        return (ViewEditText) contentView.findViewById(R.id.tag_youtube_editor_caption);
    }

    private TextView getTitleView() {
        return (TextView) contentView.findViewById(R.id.tag_youtube_editor_title);
    }

    private TextView getDurationView() {
        return (TextView) contentView.findViewById(R.id.tag_youtube_editor_duration);
    }

    private TextView getViewCountView() {
        return (TextView) contentView.findViewById(R.id.tag_youtube_editor_viewcount);
    }

    private View getThumbnailView() {
        return contentView.findViewById(R.id.tag_youtube_image);
    }

    /**
     * Has a side effect: when attached to a bubble, it creates the YouTube tag with the current
     * link and a caption. The caption comes from the editor when isPreserveText is set and from
     * the tag's stored title otherwise. Returns true only in that case.
     */
    @Override
    public boolean isCloseable() {
        boolean result = false;

        if (hasBubble()) {
            LocalTag tag = getNubbinTag();
            ViewEditText captionEditor = getCaptionEditor();

            String caption = captionEditor.isPreserveText()
                    ? captionEditor.getText().toString()
                    : tag.title;

            createTag(LocalTag.DesignType.YOUTUBE, caption, getNubbinTag().link);

            result = true;
        }

        return result;
    }

    /**
     * Every button is treated as confirm, and the viewer is shown only after the tag was written.
     */
    @Override
    public void onButtonClicked(ViewBubble bubble, View sender, ViewBubble.ButtonType buttonType) {
        if (isCloseable()) {
            showView(ViewSceneComposer.ViewNubbinBubble.ViewType.VIEWER, null);
        }
    }
}
