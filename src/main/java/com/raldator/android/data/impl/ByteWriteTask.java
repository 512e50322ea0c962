package com.raldator.android.data.impl;

import com.raldator.android.common.root.BackgroundTask;
import com.raldator.android.data.files.FileCache;
import com.raldator.common.http.ResponseData;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Background task which writes some raw bytes to the latest cache file and
 * registers that file under the request's URI.
 */
public class ByteWriteTask extends BackgroundTask
{
	private final FileCache cache;
	private final ResourceMeta request;
	private final ResponseData response;

	@Override
	protected Object doInBackground(Object[] params) throws IOException
	{
		return writeBytes((Void[]) params);
	}

	/**
	 * Builds a cache entry task.
	 *
	 * @param cache    The cache.
	 * @param bytes    Metadata describing the raw bytes.
	 * @param response The raw bytes.
	 */
	public ByteWriteTask(FileCache cache, ResourceMeta bytes, ResponseData response)
	{
		this.cache = cache;
		this.request = bytes;
		this.response = response;
	}

	/**
	 * Reports SUCCESS even when nothing was written. A null or empty response still registers the
	 * latest cache file under the request URI.
	 */
	protected TLRequestCompletion writeBytes(Void... params) throws IOException
	{
		TLRequestCompletion returnCode = TLRequestCompletion.ERROR_INTERNAL;

		final Response cacheValue = cache.getLatest();

		// Only the first response.length bytes are written, so a buffer larger than the data is
		// fine.
		if (this.response != null && this.response.length > 0) {
			final File f = (File) cacheValue.payload;
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(f);
				fos.write(response.data, 0, response.length);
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

		// The copy carries the cache file's URI and is registered under the request's own URI,
		// which maps the request to the stored file.
		final ResourceMeta cacheHit = new ResourceMeta(request);
		cacheHit.uri = cacheValue.meta.uri;
		cache.putNamed(cacheHit, request.uri);

		returnCode = TLRequestCompletion.SUCCESS;

		return returnCode;
	}
}
