/*
 * Trims a video read from a content URI into a file between start and end at low quality, then
 * reports the outcome in a dialog on the debug fragment. doInBackground delegates to processVideo
 * on the background thread. onPostExecute clears the fragment's running-task slot, hides its
 * progress and shows Succeeded or Failed.
 */
package com.raldator.android.fragments;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import com.raldator.android.common.root.BackgroundTask;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.impl.VideoTrimmer;
import com.raldator.common.protocol.TLVideoQuality;

import java.io.File;
import java.io.IOException;

class ProcessVideoTask
extends BackgroundTask
{
	// ***************************************************************************
	// Declaration
	
	final FragmentDebugMenu fragment;
	
	final Uri uri;
	final File file;
	final long start;
	final long end;
	
	// ***************************************************************************
	// Constructor
	
	ProcessVideoTask(FragmentDebugMenu fragment, Uri uri, File file, long start, long end)
	{
		this.fragment = fragment;
		this.uri = uri;
		this.file = file;
		this.start = start;
		this.end = end;
	}
	
	// ***************************************************************************
	// Implementation
	
	@Override
	protected Object doInBackground(Object[] args)
	throws IOException
	{
		return processVideo((Void[])args);
	}
	
	protected Boolean processVideo(Void... args)
	throws IOException
	{
		boolean result;
		
		// The descriptor is opened read-only and closed in finally even when trimming throws.
		AssetFileDescriptor afd = null;
		try
		{
			afd = fragment.getAppContext().getContentResolver()
					.openAssetFileDescriptor(uri, "r");
			
			if (!VideoTrimmer.doProcessVideo(file, afd, start, end, TLVideoQuality.LOW, this))
			{
				TLALogger.debug("FragmentDebugMenu::onActivityResult::Task: doProcessVideo failed");
				result = false;
			} else
			{
				TLALogger.debug("FragmentDebugMenu::onActivityResult::Task: doProcessVideo succeeded");
				result = true;
			}
		} finally
		{
			// Errors from close are swallowed so they cannot replace the trim result or the
			// IOException already propagating.
			if (afd != null)
				try
				{ afd.close(); }
				catch (Exception excp)
				{}
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(TaskResult result)
	{
		// The slot is cleared only if it still holds this task, so a newer task registered since
		// is not lost.
		if (fragment.runningTask == this)
			fragment.runningTask = null;
		
		fragment.hideProgress();
		
		// A missing result or a null value counts as failure, just like a false value.
		boolean success = result != null && result.value != null
				&& (Boolean)result.value;
		
		TLALogger.debug("FragmentDebugMenu::onActivityResult::Task: doProcessVideo "
				+ (success ? "succeeded" : "failed")
				+ " file[" + file.getAbsolutePath() + "]");
		
		android.support.v7.app.AlertDialog.Builder builder
				= new android.support.v7.app.AlertDialog.Builder(fragment.getActivity());
		builder.setTitle("Video");
		builder.setMessage(success ? "Succeeded" : "Failed");
		builder.setPositiveButton(android.R.string.ok, null);
		fragment.showDialog(builder.create());
	}
	
}
