package com.raldator.android.data.impl;

import com.raldator.android.common.root.BackgroundTask;
import com.raldator.android.data.files.FileCache;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.TLRequestCompletion;

/**
 * Background task which writes a cache entry in a background thread.
 */
public abstract class CacheEntryTask extends BackgroundTask
{
	private final FileCache cache;
	private final ResourceMeta entry;

	@Override
	protected Object doInBackground(Object[] params)
	{
		return commitEntry((Void[]) params);
	}

	/**
	 * Builds a cache entry task.
	 *
	 * @param cache The cache.
	 * @param entry The entry.
	 */
	public CacheEntryTask(FileCache cache, ResourceMeta entry)
	{
		this.cache = cache;
		this.entry = entry;
	}

	/**
	 * The result is always SUCCESS. An exception from put propagates instead of yielding
	 * ERROR_INTERNAL.
	 */
	protected TLRequestCompletion commitEntry(Void... params)
	{
		TLRequestCompletion returnCode = TLRequestCompletion.ERROR_INTERNAL;

		cache.put(entry);
		returnCode = TLRequestCompletion.SUCCESS;

		return returnCode;
	}
}
