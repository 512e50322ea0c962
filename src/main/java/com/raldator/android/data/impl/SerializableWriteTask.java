package com.raldator.android.data.impl;

import com.raldator.android.common.root.BackgroundTask;
import com.raldator.android.data.files.FileCache;
import com.raldator.common.root.Response;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.TLRequestCompletion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Background task which writes some serializable object to the latest cache
 * file and registers that file under the payload's URI.
 */
public class SerializableWriteTask extends BackgroundTask
{
	private final FileCache cache;
	private final Response payload;
	private final boolean skipWrite;

	@Override
	protected Object doInBackground(Object[] params) throws IOException
	{
		return writeSerializable((Void[]) params);
	}

	/**
	 * Builds a write task.
	 *
	 * @param cache         The cache to write to.
	 * @param payload       The payload.
	 * @param writesDenied  Flag indicating whether writing the file is skipped.
	 */
	public SerializableWriteTask(FileCache cache, Response payload, boolean writesDenied)
	{
		this.cache = cache;
		this.payload = payload;
		this.skipWrite = writesDenied;
	}

	/**
	 * When writes are denied, the file is left untouched, but the entry is still registered and
	 * SUCCESS is returned.
	 */
	protected TLRequestCompletion writeSerializable(final Void... params) throws IOException
	{
		TLRequestCompletion returnCode = TLRequestCompletion.ERROR_INTERNAL;

		final Response cacheValue = cache.getLatest();

		if (!skipWrite) {
			final File f = (File) cacheValue.payload;
			FileOutputStream fos = null;
			ObjectOutputStream oos = null;
			try {
				// Opening the stream truncates whatever the latest cache file held. A write
				// failure propagates, and then the entry is not registered.
				fos = new FileOutputStream(f);
				oos = new ObjectOutputStream(fos);
				// The payload must be Serializable, as must everything it references, or
				// writeObject throws.
				oos.writeObject(payload.payload);
			}
			finally {
				// The object stream is closed first so its buffered data is flushed into the file
				// stream.
				if (oos != null) {
					try {
						oos.close();
					}
					catch (Exception ignored) {
					}
				}
				if (fos != null) {
					try {
						fos.close();
					}
					catch (Exception ignored) {
					}
				}
			}

		}

		// The meta copy keeps the payload's metadata but points at the cache file, keyed by the
		// payload's original URI.
		final ResourceMeta cacheHit = new ResourceMeta(payload.meta);
		cacheHit.uri = cacheValue.meta.uri;
		cache.putNamed(cacheHit, payload.meta.uri);

		returnCode = TLRequestCompletion.SUCCESS;

		return returnCode;
	}
}
