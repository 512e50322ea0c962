/*
 * Runs delayed work for a scene-creation task on this handler's thread. Message 1 starts the task
 * through doStart, and any other message goes to the base Handler; each message is logged first.
 */
package com.raldator.android.fragments;

import android.os.Handler;
import android.os.Message;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.fragments.FragmentEditScene.TaskCreateScene;

class TaskCreateSceneHandler extends Handler
{
	TaskCreateSceneHandler(TaskCreateScene task)
	{
		this.task = task;
	}
	final TaskCreateScene task;
	@Override
	public void handleMessage(Message msg)
	{
		TLALogger.debug("FragmentEditScene::TaskCreateScene::mHandlerDelayed::handleMessage: msg=" + msg.what);
		boolean done = true;
		switch (msg.what)
		{
			case 1:
			{
				task.doStart();
				break;
			}
			default:
				done = false;
		}
		if (done)
			;
		else
			super.handleMessage(msg);
	}
}
