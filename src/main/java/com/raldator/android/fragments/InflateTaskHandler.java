/*
 * Finishes a my-images-to-channel task: it clears the menu's running-task slot, hides the progress
 * indicator, and refreshes the connector. When the task returned a positive count, it shows a
 * dialog with that count.
 */
package com.raldator.android.fragments;

import android.support.v7.app.AlertDialog;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.protocol.TLAAccount;
import com.raldator.android.common.root.TaskResult;

class InflateTaskHandler extends FragmentDebugMenu.MyImagesToChannelTask
{
	final FragmentDebugMenu menu;
	InflateTaskHandler(FragmentDebugMenu fragmentDebugMenu,
		TLAApplication application, String accessToken,
		String channelId, TLAAccount account)
	{
		super(application, accessToken, channelId, account);
		this.menu = fragmentDebugMenu;
	}
	@Override
	protected void onPostExecute(TaskResult taskResult)
	{
		// The slot is cleared only if it still holds this task, so a newer task started in the
		// meantime stays tracked.
		if (menu.runningTask == this) menu.runningTask = null;
		menu.hideProgress();
		
		menu.getApp().getConnector().refresh();
		
		// A null result or null value counts as 0, which skips the dialog; a non-null value must
		// be an Integer.
		int nInflated = taskResult != null && taskResult.value != null ? (Integer)taskResult.value: 0;
		if (nInflated > 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(menu.getActivity());
		
			builder.setTitle("Good");
			builder.setMessage("Inflated: " + nInflated);
			builder.setPositiveButton(android.R.string.ok, null);
			menu.showDialog(builder.create());
		}
	}
}
