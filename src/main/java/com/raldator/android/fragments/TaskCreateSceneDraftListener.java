/*
 * Receives the draft manager's result of creating a scene and finishes the task on every call. It
 * records the completion code, the created scene and a failure code mapped one-to-one from the
 * draft result code.
 */
package com.raldator.android.fragments;

import com.raldator.android.data.DraftManager;
import com.raldator.android.fragments.FragmentEditScene.TaskCreateScene;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class TaskCreateSceneDraftListener implements Sender
{
	TaskCreateSceneDraftListener(TaskCreateScene task)
	{
		this.task = task;
	}
	final TaskCreateScene task;

	@Override
	public void send(TLRequestCompletion req, Response rsp)
	{
		// Every call is treated as final: the task is cleared and finished even when the code is
		// null.
		task.activeTask = null;
		task.completion = req;
		Response data = Response.castTo(DraftManager.DataCreateScene.class, rsp);
		// An incomplete response leaves the scene and failureCode as they were, and finish still
		// runs.
		if (Response.isComplete(data))
		{
			task.scene = ((DraftManager.DataCreateScene)data.payload).scene;
			// A null code, or a code outside the five listed, leaves failureCode unchanged.
			if (((DraftManager.DataCreateScene)data.payload).code != null)
				switch (((DraftManager.DataCreateScene)data.payload).code)
				{
					case SUCCEEDED: task.failureCode = TaskCreateScene.Code.SUCCEEDED;     break;
					case FAILED:    task.failureCode = TaskCreateScene.Code.FAILED;        break;
					case GET_IMAGE: task.failureCode = TaskCreateScene.Code.GET_IMAGE;     break;
					case SAVE_IMAGE:task.failureCode = TaskCreateScene.Code.SAVE_IMAGE;    break;
					case SAVE_SCENE:task.failureCode = TaskCreateScene.Code.SAVE_SCENE;    break;
				}
		}
		task.finish();
	}
}
