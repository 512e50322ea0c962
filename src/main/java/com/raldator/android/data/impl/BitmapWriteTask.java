package com.raldator.android.data.impl;

import android.graphics.Bitmap;

import com.raldator.android.common.root.AppConstants;
import com.raldator.android.common.root.BackgroundTask;
import com.raldator.android.data.files.FileCache;
import com.raldator.common.root.Response;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.TLRequestCompletion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Background task which writes a raw bitmap to the latest cache file and
 * registers that file under the payload's URI.
 */
public abstract class BitmapWriteTask extends BackgroundTask
{
	private final FileCache cache;
	private final Response payload;

	@Override
	protected Object doInBackground(Object[] params) throws FileNotFoundException
	{
		return writeBitmap((Void[]) params);
	}

	/**
	 * Builds a task to write a raw bitmap response.
	 *
	 * @param cache   The cache.
	 * @param payload The payload.
	 */
	public BitmapWriteTask(FileCache cache, Response payload)
	{
		this.cache = cache;
		this.payload = payload;
	}

	/**
	 * Reports SUCCESS even when the EMPTY_BITMAP sentinel skips the write. The entry is still
	 * registered, pointing at the latest cache file.
	 */
	protected TLRequestCompletion writeBitmap(Void... params) throws FileNotFoundException
	{
		TLRequestCompletion returnCode = TLRequestCompletion.ERROR_INTERNAL;

		// The latest cache entry supplies both the target file and the URI that the new entry
		// points to.
		final Response cacheValue = cache.getLatest();

		// This is a reference comparison with the sentinel. Any other payload must be a Bitmap or
		// the cast throws.
		if (payload.payload != AppConstants.EMPTY_BITMAP) {
			final File f = (File) cacheValue.payload;
			FileOutputStream fos = null;
			try {
				// PNG ignores the quality argument of 100. An exception from opening the stream
				// propagates, and the entry is then not registered.
				fos = new FileOutputStream(f);
				if (!((Bitmap) payload.payload).compress(Bitmap.CompressFormat.PNG, 100, fos)) {
					return returnCode;
				}
			}
			finally {
				if (fos != null) {
					try {
						fos.close();
					}
					catch (Exception ignored) {
					}
				}
			}
		}

		// The copy keeps the payload's meta but swaps in the cache file's URI. It is then stored
		// under the original URI, so later lookups by that URI resolve to the file.
		final ResourceMeta cacheHit = new ResourceMeta(payload.meta);
		cacheHit.uri = cacheValue.meta.uri;
		cache.putNamed(cacheHit, payload.meta.uri);

		returnCode = TLRequestCompletion.SUCCESS;

		return returnCode;
	}
}
