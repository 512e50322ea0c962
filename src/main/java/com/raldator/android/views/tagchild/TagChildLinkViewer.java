/*
 * Shows a saved link tag read-only: caption, underlined host, Open Graph title and an image
 * preview, with the layout chosen by link type. For IMAGE links the preview is sized from the
 * width and height stored in the tag's extras. When a bitmap arrives, handleSetImage writes its
 * real size back to the tag and, if the size changed after construction, shows the viewer again.
 * Tapping the content opens the link, and the pencil button switches to the editor.
 */
package com.raldator.android.views.tagchild;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldator.android.R;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.data.LocalContent;
import com.raldator.android.data.LocalTag;
import com.raldator.android.views.ViewBubble;
import com.raldator.android.views.ViewContentImage;
import com.raldator.android.views.ViewSceneComposer;
import com.raldator.common.protocol.TLOpenGraphInfo;

public class TagChildLinkViewer extends TagChildLinkBase {

    /**
     * Fixed at construction; it decides the layout, the image sizing and the tap behaviour.
     */
    final TLOpenGraphInfo.Type type;
    /**
     * Created only for IMAGE links and null otherwise; handleSetImage reads it only for IMAGE.
     */
    private LocalContent imageContent;
    
    /**
     * True until the constructor's own loadOpenGraph returns, so a bitmap handled before then is
     * stored without showing the viewer again.
     */
    private boolean initialLoad = true;

    public TagChildLinkViewer(ViewSceneComposer.ViewNubbinBubble viewContext, Bundle savedState) {
        super(viewContext, null, ViewBubble.ButtonType.PENCIL, savedState);

        final LocalTag tag = getNubbinTag();
        type = getLinkType();

        int layoutId = R.layout.tag_link_viewer;
        int width = this.bubble.getMaxWidth();

        // Only IMAGE switches the layout and uses the bubble's default width; other types keep the
        // link layout at the maximum width.
        switch (type) {
            case IMAGE: {
                layoutId = R.layout.tag_link_viewer_image;
                width = this.bubble.getDefaultWidth();
                imageContent = new LocalContent();
                // These are the extras that handleSetImage writes after a bitmap loads.
                imageContent.width = (int) tag.getLongExtra("image.remote.w");
                imageContent.height = (int) tag.getLongExtra("image.remote.h");
                break;
            }
        }

        contentView = View.inflate(this.bubble.getContext(), layoutId, null);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        imageHolder.attach(getImageView());
        imageHolder.getImageView().setContent(imageContent);

        TextView caption = getCaptionView();
        TextView link = getLinkTextView();

        caption.setText(ViewUtils.fromHtmlSafe(tag.title));

        // The null checks let a layout leave out the link or divider view.
        if (link != null) {
            link.setText(ViewUtils.underlineHtml(getDisplayHost(tag.link)));
        }

        if (TextUtils.isEmpty(tag.title)) {
            caption.setVisibility(View.GONE);
            View v = getDividerView();
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }

        final ViewerClickListener2 el = new ViewerClickListener2(this);
        ViewUtils.setClickListenerCompat(contentView, el);

        loadOpenGraph(false);

        initialLoad = false;

        // In PREVIEW mode the image area keeps its space when an image is already set or a
        // positive stored size exists. For example, a stored 640x480 reserves space before any
        // bitmap arrives.
        if (imageHolder.getImageView().getScaleMode() == ViewContentImage.ScaleMode.PREVIEW) {
            if (imageHolder.getImageView().getImage() != null ||
                    (imageContent != null && imageContent.width > 0 && imageContent.height > 0)) {
                imageHolder.setKeepSpace(true);
            }
        }
    }

    @Override
    protected void updateImageView(boolean fetchNew) {
        super.updateImageView(fetchNew);
        TextView title = getTitleView();
        if (title != null) {
            title.setText(getOpenGraphTitle());
        }
    }

    @Override
    protected String getUrl() {
        // Uses the tag's saved link, not live input as the editor does.
        return getNubbinTag().link;
    }

    @Override
    protected boolean handleSetImage(Bitmap bm) {
        // Store the loaded image size in the tag; re-show the viewer if it changed after the initial load
        boolean show = false;
        boolean saveTag = false;
        int w = 0;
        int h = 0;

        // Other types never save or show again, so w and h stay 0 and are not used.
        if (type == TLOpenGraphInfo.Type.IMAGE) {
            w = bm.getWidth();
            h = bm.getHeight();
            if (initialLoad) {
                saveTag = true;
                show = false;
            } else {
                // Example: with 640x480 stored and an 800x600 bitmap loaded later, the extras
                // become 800x600, the composer refreshes and the viewer is shown again. A matching
                // size changes nothing.
                final boolean update = (w != imageContent.width) || (h != imageContent.height);
                if (update) {
                    saveTag = true;
                    show = true;
                }
            }
        }

        if (saveTag) {
            imageContent.width = w;
            imageContent.height = h;
        }

        if (saveTag) {
            LocalTag tag = getNubbinTag();
            tag.putLongExtra("image.remote.w", w);
            tag.putLongExtra("image.remote.h", h);
            refreshComposer();
        }

        if (show) {
            showView(ViewSceneComposer.ViewNubbinBubble.ViewType.VIEWER, null);
        }

        return false;
    }

    private TextView getLinkTextView() {
        return (TextView) contentView.findViewById(R.id.tag_link_viewer_link);
    }

    private TextView getCaptionView() {
        return (TextView) contentView.findViewById(R.id.tag_link_viewer_caption);
    }

    private TextView getTitleView() {
        return (TextView) contentView.findViewById(R.id.tag_link_viewer_title);
    }

    private View getImageView() {
        return contentView.findViewById(R.id.tag_link_image);
    }

    private View getDividerView() {
        return contentView.findViewById(R.id.tag_link_viewer_divider);
    }


    @Override
    public void onButtonClicked(ViewBubble bubble, View button, ViewBubble.ButtonType type) {
        // The pencil opens the editor; other buttons get the base handling.
        if (type == ViewBubble.ButtonType.PENCIL) {
            showView(ViewSceneComposer.ViewNubbinBubble.ViewType.EDITOR, null);
        } else {
            super.onButtonClicked(bubble, button, type);
        }
    }

}
