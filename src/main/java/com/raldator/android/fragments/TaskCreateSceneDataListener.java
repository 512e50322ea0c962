/*
 * Receives the remote scene data for a scene-creation task. Only a call with a non-null completion
 * code clears the active task and passes the result to handleRemoteScene, and the task then
 * finishes only if a completion is already recorded on it.
 */
package com.raldator.android.fragments;

import com.raldator.android.fragments.FragmentEditScene.TaskCreateScene;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class TaskCreateSceneDataListener implements Sender
{
	TaskCreateSceneDataListener(TaskCreateScene task)
	{
		this.task = task;
	}
	final TaskCreateScene task;

	@Override
	public void send(TLRequestCompletion req, Response rsp)
	{
		if (req != null)
		{
			task.activeTask = null;
			task.handleRemoteScene(req, rsp);
			if (task.completion != null)
				task.finish();
		}
	}
}
