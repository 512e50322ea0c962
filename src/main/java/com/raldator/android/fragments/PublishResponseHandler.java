/*
 * Finishes a my-images-to-public task: it clears the menu's running-task slot, hides the progress
 * indicator, and refreshes the connector. When the task returned a positive count, it shows a
 * dialog with the number published.
 */
package com.raldator.android.fragments;

import android.support.v7.app.AlertDialog;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.protocol.TLAAccount;
import com.raldator.android.common.root.TaskResult;

class PublishResponseHandler extends FragmentDebugMenu.MyImagesToPublicTask
{
	final FragmentDebugMenu menu;
	PublishResponseHandler(FragmentDebugMenu fragmentDebugMenu,
		TLAApplication application, String accessToken, TLAAccount account)
	{
		super(application, accessToken, account);
		this.menu = fragmentDebugMenu;
	}
	@Override
	protected void onPostExecute(TaskResult taskResult)
	{
		// The slot is cleared only if it still holds this task, so a newer task started in the
		// meantime is kept.
		if (menu.runningTask == this) menu.runningTask = null;
		menu.hideProgress();
		
		menu.getApp().getConnector().refresh();

		// A null result or null value counts as 0 and skips the dialog.
		int nPublished = taskResult != null && taskResult.value != null ? (Integer)taskResult.value: 0;
		if (nPublished > 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(menu.getActivity());
		
			builder.setTitle("Good");
			builder.setMessage("Published: " + nPublished);
			builder.setPositiveButton(android.R.string.ok, null);
			menu.showDialog(builder.create());
		}
	}
}
