/*
 * Builds the editable link bubble: a link field, a caption field, an Open Graph title and an image
 * preview. The constructor fills the inputs from the nubbin tag, wires the text watcher and the
 * image-tap and delete listeners, restores saved view state and starts a first Open Graph load.
 * Typing in the link field schedules later loads through the handler. Saving goes through
 * isCloseable, which either creates the tag with a design type chosen from the inputs or deletes
 * it.
 */
package com.raldator.android.views.tagchild;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.raldator.android.R;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.data.LocalTag;
import com.raldator.android.views.ViewBubble;
import com.raldator.android.views.ViewEditText;
import com.raldator.android.views.ViewSceneComposer;
import com.raldator.common.root.CommonUtils;

public class TagChildLinkEditor extends TagChildLinkBase {

    /**
     * Keys are prefixed with the class name so they don't clash with other entries in the same
     * Bundle.
     */
    private static final String stateKeyPrefix = TagChildLinkEditor.class.getName() + "#";
    static final String STATE_VIEW_STATE = stateKeyPrefix + "view_state";

    private final TextWatcher textWatcher = new LinkTextWatcher(this);
    final Handler handler = new EditorHandler(this);

    /**
     * Set when the tag has no link yet; the next frame update consumes it and opens the keyboard
     * on the link field.
     */
    public boolean focusOnShow;

    public TagChildLinkEditor(ViewSceneComposer.ViewNubbinBubble viewContext, Bundle savedState) {
        super(viewContext, null, ViewBubble.ButtonType.CHECKMARK, savedState);

        // Must run before any input getter, since each one looks up its view inside contentView.
        contentView = View.inflate(this.bubble.getContext(), R.layout.tag_link_editor, null);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(this.bubble.getMaxWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        imageHolder.attach(getImageView());

        final LocalTag tag = getNubbinTag();

        setEditText(getCaptionInput(), tag.title);

        EditText input = getLinkInput();

        // Text and selection are set before the watcher is added, so the initial fill neither
        // clears Open Graph data nor queues a fetch.
        input.setText(tag.link);
        input.setSelection(input.length());
        input.addTextChangedListener(textWatcher);

        if (TextUtils.isEmpty(tag.link)) {
            focusOnShow = true;
        }

        ViewUtils.setClickListenerCompat(getImageView(), new FetchClickListener(this));
        ViewUtils.setClickListenerCompat(contentView.findViewById(R.id.tag_editor_delete), new DeleteClickListener(this));

        // Restores field contents saved under STATE_VIEW_STATE, the key DeleteClickListener
        // writes.
        if (savedState != null) {
            SparseArray<Parcelable> hstate = savedState.getSparseParcelableArray(STATE_VIEW_STATE);

            if (hstate != null) {
                ViewUtils.restoreHierarchyState(contentView, hstate);
            }
        }

        loadOpenGraph(false);
    }

    @Override
    protected void cancelRequest() {
        // Dropping queued handler messages first keeps a pending delayed load from starting a new
        // request after cancellation.
        handler.removeCallbacksAndMessages(null);
        super.cancelRequest();
    }

    @Override
    protected void updateImageView(boolean fetchNew) {
        super.updateImageView(fetchNew);
        // The title is reset after every image update so it follows the current Open Graph data.
        getTitleView().setText(getOpenGraphTitle());
    }

    @Override
    protected String getUrl() {
        // Returns the raw untrimmed text; the fetch listener normalizes it.
        return getLinkInput().getText().toString();
    }

    final ViewEditText getLinkInput() {
        return (ViewEditText)contentView.findViewById(R.id.tag_link_editor_link);
    }

    final ViewEditText getCaptionInput() {
        return (ViewEditText) contentView.findViewById(R.id.tag_link_editor_caption);
    }

    private TextView getTitleView() {
        return (TextView) contentView.findViewById(R.id.tag_link_editor_title);
    }

    private View getImageView() {
        return contentView.findViewById(R.id.tag_link_image);
    }

    @Override
    public boolean isCloseable() {
        // Returns true only when the tag was created. It returns false with no bubble, and also
        // when the link and caption are both empty, in which case the tag is deleted.
        boolean ret = false;
        if (hasBubble()) {
            final LocalTag tag = getNubbinTag();
            String link = getLinkInput().getText().toString().trim();

            String caption;

            ViewEditText captionInput = getCaptionInput();

            if (captionInput.isPreserveText()) {
                caption = captionInput.getText().toString();
            } else if (tag != null) {
                caption = tag.title;
            } else {
                caption = "";
            }

            boolean hasLink = !TextUtils.isEmpty(link);

            if (hasLink || !TextUtils.isEmpty(caption)) {
                // The type is TEXT with no link. It is YOUTUBE when the link differs from the
                // stored one and a video id can be extracted, and LINK otherwise. For example, an
                // unchanged video link stays LINK.
                LocalTag.DesignType dt = LocalTag.DesignType.LINK;
                if (!hasLink) {
                    dt = LocalTag.DesignType.TEXT;
                } else if (hasLink && !CommonUtils.equalsNullSafe(link, tag.link) && YouTubeBase.extractVideoId(link, true) != null) {
                    dt = LocalTag.DesignType.YOUTUBE;
                }

                // FLAG_TYPE is set for any non-LINK type, and FLAG_NUBBIN is added when the tag is
                // new or still has the LINK nubbin. A new TEXT tag therefore gets both flags.
                int f = 0;

                if (dt != LocalTag.DesignType.LINK) {
                    f |= FLAG_TYPE;

                    if (tag.state == LocalTag.StateEditor.NEW || TextUtils.equals(LocalTag.DesignType.LINK.mNubbin, tag.nubbin)) {
                        f |= FLAG_NUBBIN;
                    }
                }

                createTag(dt, caption, link, f);
                ret = true;
            } else {
                deleteNubbinTag();
            }
        }
        return ret;
    }

    @Override
    public void onButtonClicked(ViewBubble bubble, View button, ViewBubble.ButtonType type) {
        // save
        if (isCloseable()) {
            // go to viewer
            showView(ViewSceneComposer.ViewNubbinBubble.ViewType.VIEWER, null);
        }
    }

    @Override
    public void onHidden() {
        // Detaching the watcher stops a hidden editor from queuing Open Graph loads.
        getLinkInput().removeTextChangedListener(textWatcher);
        super.onHidden();
    }

    @Override
    public void onFrameUpdated() {
        super.onFrameUpdated();
        if (focusOnShow) {
            // Cleared before showing the keyboard, so the keyboard opens on one frame update only.
            focusOnShow = false;
            ViewUtils.showKeyboard(getLinkInput());
        }
    }
}
