/*
 * Shows a tag's image with an optional HTML caption inside a nubbin bubble, and the pencil button
 * switches to the editor. The constructor inflates the layout, fills the caption and image from
 * the tag, and starts fetchDetails on the tag content's source URI. A response that is already
 * available is applied at once, and the returned Action is kept so onHidden can run it to cancel.
 * A later response arrives through ImageViewerRequestCallback, which clears that Action before
 * calling setImage. Tapping the image re-applies the URL through ImageViewerClickListener.
 */
package com.raldator.android.views.tagchild;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldator.android.R;
import com.raldator.android.common.root.AppConstants;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.views.ViewUtils;
import com.raldator.android.data.LocalTag;
import com.raldator.android.views.ViewBubble;
import com.raldator.android.views.ViewContentImage;
import com.raldator.android.views.ViewSceneComposer;
import com.raldator.common.root.Action;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.Response;

/** Tag child image viewer. */
public class TagChildImageViewer extends ViewSceneComposer.BubbleChildListener {
	String imageUrl;
	/**
	 * Cancel action for the in-flight image fetch; it is null once the response has arrived or the
	 * viewer has been hidden.
	 */
	Action request;

	public TagChildImageViewer(ViewSceneComposer.ViewNubbinBubble owner, Bundle state) {
		super(owner, null, ViewBubble.ButtonType.PENCIL, state);
		contentView = View.inflate(bubble.getContext(), R.layout.tag_image_viewer, null);
		contentView.setLayoutParams(new ViewGroup.LayoutParams(bubble.getMaxWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
		LocalTag tag = getNubbinTag();
		// Without content the URL stays null, and it is still passed to fetchDetails below.
		if (tag.content != null) {
			imageUrl = tag.content.sourceUri;
		}
		TextView captionView = getFieldView();
		if (! TextUtils.isEmpty(tag.title)) {
			captionView.setText(ViewUtils.fromHtmlSafe(tag.title));
			captionView.setVisibility(View.VISIBLE);
		} else {
			captionView.setVisibility(View.GONE);
		}
		ViewContentImage imageView = getImageView();
		imageView.setContent(tag.content);
		ViewUtils.setClickListenerCompat(imageView, new ImageViewerClickListener(this));
		LoadResult result = fetchDetails(imageUrl, new ImageViewerRequestCallback(this));
		// The immediate result may already hold the image; its request is stored afterwards so the
		// callback or onHidden can cancel it.
		setImage(result.response);
		request = result.request;
	}

	public TextView getFieldView() {
		return (TextView) contentView.findViewById(R.id.tag_image_viewer_field);
	}

	public ViewContentImage getImageView() {
		return (ViewContentImage) contentView.findViewById(R.id.tag_image_viewer_image);
	}

	void setImage(Response imageResponse) {
		Response imageResponse2 = Response.castTo(Bitmap.class, imageResponse);
		// Only a complete response whose payload is not the AppConstants.EMPTY_BITMAP instance
		// (compared by reference) replaces the image; anything else leaves the content set in the
		// constructor.
		if (Response.isComplete(imageResponse2) && imageResponse2.payload != AppConstants.EMPTY_BITMAP) {
			TLALogger.debug("ViewSceneComposer::ChildImageViewer::setImage: got image");
			getImageView().setImage((Bitmap) imageResponse2.payload);
		}
	}

	// cancel a pending image request
	@Override public void onHidden() {
		// Clearing after running means a repeated onHidden won't run the action twice.
		if (request != null) {
			request.run();
			request = null;
		}
		super.onHidden();
	}

	@Override public void onButtonClicked(ViewBubble bubble, View view, ViewBubble.ButtonType buttonType) {
		if (buttonType == ViewBubble.ButtonType.PENCIL) {
			showView(ViewSceneComposer.ViewNubbinBubble.ViewType.EDITOR, null);
		} else {
			super.onButtonClicked(bubble, view, buttonType);
		}
	}
}
