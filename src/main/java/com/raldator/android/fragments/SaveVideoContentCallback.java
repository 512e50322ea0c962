/*
 * Completes the saving of video content for a tag. It clears the content task and refreshes the
 * loading state, then checks the response in three steps: complete, reported success, content
 * present. Success adds the content to the composer. Unlike the image callback, there is no
 * separate path for external content. Each failure shows a toast whose message depends on whether
 * the source was the camera.
 */
package com.raldator.android.fragments;

import android.widget.Toast;

import com.raldator.android.R;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.ContentSourceType;
import com.raldator.android.data.DraftManager;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class SaveVideoContentCallback implements Sender {

	final FragmentEditScene scene;
	final FragmentEditScene.TagContent request;

	SaveVideoContentCallback(FragmentEditScene scene, FragmentEditScene.TagContent request) {
		this.scene = scene;
		this.request = request;
	}

	@Override
	public void send(TLRequestCompletion code, Response res) {

		scene.contentTask = null;
		scene.updateLoadingState();

		// Starts as the camera message and is set to zero only on success. Every failure branch
		// overwrites it with the message for its source.
		int nErrorRes = R.string.error_tag_content_create_failed_get_video_from_camera;
        DraftManager.DataCreateContentVideo payload;
		Response<DraftManager.DataCreateContentVideo> result = Response.castTo(DraftManager.DataCreateContentVideo.class, res);

		if (!Response.isComplete(result)) {
			TLALogger.debug("FragmentEditScene::scheduleSavingTagContent::onData: [video] no data");

			// Only CAMERA selects the camera message; any other source type, null included, gets
			// the gallery message.
			if (request.sourceType == ContentSourceType.CAMERA) {
				nErrorRes = R.string.error_tag_content_create_failed_get_video_from_camera;
			} else {
				nErrorRes = R.string.error_tag_content_create_failed_get_video_from_gallery;
			}

		} else if ((payload = result.payload).code != DraftManager.DataCreateContentVideo.Code.SUCCEEDED) {
			TLALogger.debug("FragmentEditScene::scheduleSavingTagContent::onData: [video] failed: " + result.payload);

			if (request.sourceType == ContentSourceType.CAMERA) {
				nErrorRes = R.string.error_tag_content_create_failed_get_video_from_camera;
			} else {
				nErrorRes = R.string.error_tag_content_create_failed_get_video_from_gallery;
			}

		} else if (payload.content == null) {
			TLALogger.debug("FragmentEditScene::scheduleSavingTagContent::onData: [video] no content: " + result.payload);

			if (request.sourceType == ContentSourceType.CAMERA) {
				nErrorRes = R.string.error_tag_content_create_failed_get_video_from_camera;
			} else {
				nErrorRes = R.string.error_tag_content_create_failed_get_video_from_gallery;
			}
		} else {
			nErrorRes = 0;

            // The content is added with the request's design type.
            scene.getComposer().addContent(request.designType, payload.content);
		}

		if (nErrorRes > 0) {
			Toast.makeText(scene.getAppContext(),
					scene.getString(nErrorRes), Toast.LENGTH_LONG).show();
		}
	}
}
