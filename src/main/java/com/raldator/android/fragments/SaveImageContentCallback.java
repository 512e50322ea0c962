/*
 * Completes the saving of image content for a tag. It clears the content task and refreshes the
 * loading state. It then checks that the response is complete, reports success and carries
 * content. On success the content goes into the composer. On any failure a single long toast is
 * shown.
 */
package com.raldator.android.fragments;

import android.widget.Toast;

import com.raldator.android.R;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.DraftManager;
import com.raldator.android.views.ViewSceneComposer;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class SaveImageContentCallback implements Sender {

	final FragmentEditScene scene;
	final FragmentEditScene.TagContent request;

	SaveImageContentCallback(FragmentEditScene scene, FragmentEditScene.TagContent request) {
		this.scene = scene;
		this.request = request;
	}

	@Override
	public void send(TLRequestCompletion code, Response res) {
		// The task is cleared before the loading state is refreshed, so the refresh no longer
		// counts it as running.
		scene.contentTask = null;

		scene.updateLoadingState();

        // Zero means success. All three failure branches set the same get-image message, so the
        // cause is visible only in the log.
        int nErrorRes = 0;
        DraftManager.DataCreateContentImage payload;
		Response<DraftManager.DataCreateContentImage> result = Response.castTo(DraftManager.DataCreateContentImage.class, res);

		if (!Response.isComplete(result)) {
			TLALogger.debug("FragmentEditScene::scheduleSavingTagContent::onData: [image] no data");

			nErrorRes = R.string.error_local_content_create_failed_get_image;

		} else if ((payload = result.payload).code != DraftManager.DataCreateContentImage.Code.SUCCEEDED) {
			TLALogger.debug("FragmentEditScene::scheduleSavingTagContent::onData: [image] failed: " + result.payload);

			nErrorRes = R.string.error_local_content_create_failed_get_image;

		} else if (payload.content == null) {
			TLALogger.debug("FragmentEditScene::scheduleSavingTagContent::onData: [image] no content: " + result.payload);

			nErrorRes = R.string.error_local_content_create_failed_get_image;

		} else {
			ViewSceneComposer composer = scene.getComposer();
			// Content from an external source gets a new tag of its own, with the shared text, once
			// any open bubble is closed; otherwise the content goes to the open bubble.
			if (request.externalContent != null) {
				composer.closeBubble(true, true);
				composer.createTagForContentExternal(request.designType, payload.content, request.externalContent.text, true);
			} else
				composer.addContent(request.designType, payload.content);
		}

		// The toast shows only when a failure branch set a message.
		if (nErrorRes > 0) {
			Toast.makeText(scene.getAppContext(),
					scene.getString(nErrorRes), Toast.LENGTH_LONG).show();
		}
	}
}
