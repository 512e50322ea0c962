package com.raldator.android.data.impl;

import com.raldator.android.common.root.AppConstants;
import com.raldator.android.common.root.BackgroundTask;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.files.FileCache;
import com.raldator.common.root.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Background task which tries to read a serializable object from the given
 * file cache.
 */
public class FileCacheReadTask extends BackgroundTask
{
	private final FileCache cache;
	private final String key;
	private final Serializable defaultValue;

	@Override
	protected Object doInBackground(Object[] params)
			throws IOException, ClassNotFoundException
	{
		return loadSerializable((Void[]) params);
	}

	/**
	 * Builds a task to read from the given file cache.
	 *
	 * @param cache    The cache.
	 * @param key      The cache key.
	 * @param fallback The fallback value. A response containing this object
	 *                 will be returned should no object be read from the
	 *                 cached file.
	 */
	public FileCacheReadTask(FileCache cache,
			String key,
			Serializable fallback)
	{
		this.cache = cache;
		this.key = key;
		this.defaultValue = fallback;
	}

	/**
	 * Returns null when the cache entry is not complete. With a fallback set, a complete entry
	 * always yields a response, even when the file is absent or cannot be read.
	 */
	protected Response loadSerializable(final Void... params)
			throws IOException, ClassNotFoundException
	{
		Response response = null;
		final Response cacheValue = cache.get(key);
		// Only a complete entry is read. An incomplete entry falls through and returns null, even
		// when a fallback was given.
		if (Response.isComplete(cacheValue)) {
			// The fallback response is built before the file is checked, so a missing file still
			// returns the fallback with the entry's meta.
			if (null != defaultValue) {
				response = new Response(cacheValue.meta, defaultValue);
			}

			// This is a reference comparison against the sentinel, so only that exact object marks
			// "no file".
			if (cacheValue.payload == AppConstants.NO_FILE) {
				TLALogger.debug(
						"TaskFileCacheGetSerializable::doInBackgroundOrFail: [" + key
								+ "] set no file");
			}
			else if (!((File) cacheValue.payload).exists()
					|| !((File) cacheValue.payload).isFile()) {
				TLALogger.debug(
						"TaskFileCacheGetSerializable::doInBackgroundOrFail: [" + key
								+ "] not a file");
			}
			else {
				Serializable temp = null;
				FileInputStream fis = null;
				ObjectInputStream ois = null;
				// Any IOException or ClassNotFoundException propagates out of the task after the
				// streams are closed. It does not fall back to the default value.
				try {
					fis = new FileInputStream((File) cacheValue.payload);
					ois = new ObjectInputStream(fis);
					temp = (Serializable) ois.readObject();
				}
				finally {
					// The object stream is closed before the file stream it wraps. Close errors
					// are swallowed so they cannot mask an exception thrown while reading.
					if (ois != null) {
						try {
							ois.close();
						}
						catch (Exception ignored) {
						}
					}
					if (fis != null) {
						try {
							fis.close();
						}
						catch (Exception ignored) {
						}
					}
				}
				// A null read leaves the fallback, if any, in place.
				if (temp != null) {
					if (response == null) {
						response = new Response(cacheValue.meta, temp);
					}
					else {
						response.payload = temp;
					}
				}
			}
		}
		return response;
	}
}
