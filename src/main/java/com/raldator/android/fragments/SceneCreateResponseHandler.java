/*
 * Handles the result of creating a scene for the editor. It clears the running task and starts
 * from FAILED, then either copies the task's failure code or, on success, installs the new scene.
 * On success it also switches the editor parameters to edit mode for that scene's uuid and reports
 * analytics events. The editor's main image is refreshed on every path, including a missing or
 * incomplete response.
 */
package com.raldator.android.fragments;

import com.raldator.android.app.EngineReportAnalytics;
import com.raldator.android.common.root.TLABitmapUtils;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.fragments.FragmentEditScene.Params;
import com.raldator.android.fragments.FragmentEditScene.TaskCreateScene;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class SceneCreateResponseHandler implements Sender
{
	SceneCreateResponseHandler(FragmentEditScene scene)
	{
		this.scene = scene;
	}
	final FragmentEditScene scene;
	@Override
	public void send(TLRequestCompletion req, Response rsp)
	{
		TLALogger.debug("FragmentEditScene::scheduleGettingScene::onData: create - req.code=" + req);
		// The task reference is dropped first, whatever the outcome.
		scene.sceneTask = null;
		// FAILED is the default; it stays when the response is incomplete or reports success
		// without a scene.
		scene.createCode = TaskCreateScene.Code.FAILED;
		// castTo views the response as carrying a TaskResult; isComplete then decides whether its
		// payload may be read.
		Response payload = Response.castTo(TaskCreateScene.TaskResult.class, rsp);
		if (!Response.isComplete(payload))
		{
			TLALogger.debug("FragmentEditScene::scheduleGettingScene::onData: create - no data");
		}
		else
		{
			TLALogger.debug("FragmentEditScene::scheduleGettingScene::onData: create - code=" + ((TaskCreateScene.TaskResult)payload.payload).code);
			if (((TaskCreateScene.TaskResult)payload.payload).code != TaskCreateScene.Code.SUCCEEDED)
			{
				TLALogger.debug("FragmentEditScene::scheduleGettingScene::onData: create - failed " + ((TaskCreateScene.TaskResult)payload.payload).code);
				scene.createCode = ((TaskCreateScene.TaskResult)payload.payload).code;
				// SCENE_NOT_FOUND also marks the scene as deleted; any other failure code clears
				// that flag.
				scene.sceneDeleted = scene.createCode == TaskCreateScene.Code.SCENE_NOT_FOUND;
			}
			else
			{
				if (((TaskCreateScene.TaskResult)payload.payload).scene == null)
				{
					TLALogger.debug("FragmentEditScene::scheduleGettingScene::onData: create - no scene");
				}
				else
				{
					// scene created -- update set of scene params
					scene.setScene2(((TaskCreateScene.TaskResult)payload.payload).scene);
					scene.createCode = TaskCreateScene.Code.SUCCEEDED;
					// The old parameters are kept to carry the external content forward and to
					// choose the analytics events, because the field is replaced next.
					Params params0 = scene.params;
					// After creation the editor continues in edit mode for the new scene's uuid.
					scene.params = Params.ofEdit(scene.scene.uuid);
					scene.params.externalContent = params0.externalContent;
					// A scene with a main image needs a composer refresh; one without has nothing
					// to show.
					scene.pendingComposerRefresh = scene.scene.mainContent != null;
					// Analytics are skipped when the app has no reporter.
					EngineReportAnalytics anal = scene.getApp().getEngineReportAnalytics();
					if (anal != null)
					{
						// A remote scene copy first sends a remix-started event with the scene
						// source, then the edit-started event below.
						if ((params0.mode == Params.Mode.CREATE_WITH_REMOTE_SCENE_COPY))
						{
							EngineReportAnalytics.EventRecord r = new EngineReportAnalytics.EventRecord();
							r.event = EngineReportAnalytics.Event.SCENE_REMIX_STARTED;
							r.params.put("source", params0.sceneSource);
							anal.reportRecord(r);
						}
						EngineReportAnalytics.EventRecord record;
						record = new EngineReportAnalytics.EventRecord();
						// Example: mode CREATE_WITH_REMOTE_IMAGE with main content 1080 wide and
						// 1920 high sends SCENE_EDIT_NEW_STARTED with that content's source type
						// and orientation NORMAL, since width <= height; 1920 by 1080 gives
						// ROTATE_90 instead.
						switch (params0.mode)
						{
							case CREATE_WITH_IMAGE:
							case CREATE_WITH_REMOTE_IMAGE:
							{
								record.event = EngineReportAnalytics.Event.SCENE_EDIT_NEW_STARTED;
								// With no main content, the source comes from the old parameters
								// and no orientation is sent.
								if (scene.scene.mainContent != null)
								{
									record.params.put("source", scene.scene.mainContent.sourceType);
									record.params.put("orientation",
												scene.scene.mainContent.width <= scene.scene.mainContent.height ? TLABitmapUtils.Orientation.NORMAL : TLABitmapUtils.Orientation.ROTATE_90);
								}
								else
									record.params.put("source", params0.sourceType);
								break;
							}
							case CREATE_WITH_REMOTE_SCENE:
							{
								record.event = EngineReportAnalytics.Event.SCENE_EDIT_EXISTING_STARTED;
								break;
							}
							case CREATE_WITH_REMOTE_SCENE_COPY:
							{
								record.event = EngineReportAnalytics.Event.SCENE_EDIT_NEW_STARTED;
								record.params.put("source", EngineReportAnalytics.RemixSourceType.MANUAL);
								break;
							}
						}
						anal.reportRecord(record);
					}
				}
			}
		}
		// Runs on every path, so the editor's image reflects success and failure alike.
		scene.refreshSceneImageMain();
	}
}
