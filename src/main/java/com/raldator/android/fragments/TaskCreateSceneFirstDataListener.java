/*
 * Receives the remote image for a scene-creation task. A call with a non-null completion code
 * clears the active task and hands the data to handleRemoteImage, and the task then finishes only
 * if a completion is already recorded on it.
 */
package com.raldator.android.fragments;

import com.raldator.android.fragments.FragmentEditScene.TaskCreateScene;
import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class TaskCreateSceneFirstDataListener implements Sender
{
	TaskCreateSceneFirstDataListener(TaskCreateScene task)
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
			task.handleRemoteImage(req, rsp);
			if (task.completion != null)
				task.finish();
		}
	}
}
