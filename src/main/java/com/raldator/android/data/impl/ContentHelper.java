/*
 * Imports an image from a content URI as a local content record, running as a background task.
 * doInBackground chains three static steps: fetchContentUri reads the raw bytes,
 * prepareContentImage measures them, and saveContentData writes the bytes into a file cache draft.
 * prepareContentImage re-encodes the image as a downscaled, upright JPEG when its longer side
 * exceeds 1280 pixels or when EXIF reports a rotation. The steps pass data to each other through
 * the LocalContent extras map, under the keys tmp.content.data and tmp.content.image, and those
 * extras are dropped before the content is returned. Each step polls the task's cancel flag and
 * reports cancellation or unusable input by returning null.
 */
package com.raldator.android.data.impl;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.raldator.android.common.root.BackgroundTask;
import com.raldator.android.common.root.TLABitmapUtils;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.ContentSourceType;
import com.raldator.android.data.DraftManager;
import com.raldator.android.data.LocalContent;
import com.raldator.android.data.files.FileCache;
import com.raldator.android.exif.ExifParser;
import com.raldator.android.math.RoundType;
import com.raldator.common.http.ResponseBuffer;
import com.raldator.common.http.ResponseData;
import com.raldator.common.root.Response;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.ResponseStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Its result is the stored LocalContent, or null when the import stopped early; step shows which
 * phase was reached.
 */
public class ContentHelper extends BackgroundTask<Void, Void, LocalContent> {

	protected final DbLocalDataImpl contentStore;
	private final Context context;
	/**
	 * Receives a Response pairing the stored file's meta with the decoded bitmap, at the end of a
	 * successful run that produced a bitmap.
	 */
	private final ResponseStore imageSink;
	private final FileCache fileStore;

	/**
	 * Last phase entered by doInBackground. On an early return it stays at the phase that stopped,
	 * so GET_IMAGE covers both reading and preparing the image, and only a full run ends at
	 * SUCCEEDED.
	 */
	protected DraftManager.DataCreateContentImage.Code step;
	
	private String contentUri;
	private ContentSourceType sourceType;

	/**
	 * Takes its stores from the provider at construction; the URI and source type are only read
	 * later, in doInBackground.
	 */
	public ContentHelper(DataProviderImpl dataProvider, String contentUri, ContentSourceType sourceType) {
		this.context = dataProvider.app;
		this.imageSink = dataProvider.getSyncState();
		this.fileStore = dataProvider.getFileStore();
		this.contentStore = dataProvider.getLocalDb();
		this.contentUri = contentUri;
		this.sourceType = sourceType;
	}



	@Override
	protected LocalContent doInBackground(Void... params) throws IOException {
		// Checked before any I/O, so a task canceled while queued does no work.
		if (isCanceled()) {
			TLALogger
					.debug("TaskLocalContentCreateImage::doInBackgroundOrFail: canceled before work");
			return null;
		}

		final String TAG = "image";

		step = DraftManager.DataCreateContentImage.Code.GET_IMAGE;

		ResponseData imageData = null;
		imageData = fetchContentUri(this, context, contentUri, TAG);
		if (isCanceled()) {
			TLALogger
					.debug("TaskLocalContentCreateImage::doInBackgroundOrFail: canceled while getting image data");
			return null;
		}
		if (imageData == null) {
			TLALogger
					.debug("TaskLocalContentCreateImage::doInBackgroundOrFail: fecthContentUri failed");
			return null;
		}

		LocalContent imageContent = null;
		// 1280 caps the longer side in pixels; true asks for any decoded bitmap to be kept in the
		// extras so it can be handed to imageSink.
		imageContent = prepareContentImage(this, 
											imageData, 
											1280,
											true, 
											TAG);
		if (isCanceled()) {
			TLALogger
					.debug("TaskLocalContentCreateImage::doInBackgroundOrFail: canceled while preparing content");
			return null;
		}
		if (imageContent == null) {
			TLALogger
					.debug("TaskLocalContentCreateImage::doInBackgroundOrFail: prepareContentImage failed");
			return null;
		}

		imageContent.sourceType = sourceType;
		
		// prepareContentImage may have replaced the fetched bytes with a re-encoded JPEG, so the
		// bytes to store are taken from the extras rather than from the local imageData.
		imageData = (ResponseData) imageContent.extras
				.get("tmp.content.data");
		if (imageData == null) {
			TLALogger
					.debug("TaskLocalContentCreateImage::doInBackgroundOrFail: prepareContentImage responded with no image data");
			return null;
		}

		Response imageResponse = null;
		step = DraftManager.DataCreateContentImage.Code.SAVE_IMAGE;
		// Also sets imageContent.sourceUri to the cache entry's uri, which has to happen before
		// addContent below stores the record.
		imageResponse = saveContentData(this, 
										imageContent, 
										imageData, 
										fileStore,
										TAG);
		if (isCanceled()) {
			TLALogger
					.debug("TaskLocalContentCreateImage::doInBackgroundOrFail: canceled while saving image");
			return null;
		}
		if (imageResponse == null) {
			TLALogger
					.debug("TaskLocalContentCreateImage::doInBackgroundOrFail: saveContentData failed");
			return null;
		}

		step = DraftManager.DataCreateContentImage.Code.SAVE_CONTENT;
		// The record is stored before the next cancel check, so a cancel noticed there returns
		// null with the record already added.
		contentStore.addContent(imageContent);
		if (isCanceled()) {
			TLALogger
					.debug("TaskLocalContentCreateImage::doInBackgroundOrFail: canceled while saving content");
			return null;
		}

		// The meta timestamps are set only after the record is stored, and are then written back
		// through fileStore.put.
		imageResponse.meta.timestamp = ResourceMeta.currentTime();
		imageResponse.meta.expiresAt = 0L;
		imageResponse.meta.updatedAt = 0L;

		fileStore.put(imageResponse.meta);
		Bitmap imageBitmap = (Bitmap) imageContent.extras
				.get("tmp.content.image");
		// The bitmap is null when the source needed no re-encoding, and in that case nothing goes
		// to imageSink.
		if (imageBitmap != null) {
			imageSink.put(new Response(imageResponse.meta, imageBitmap));
		}

		step = DraftManager.DataCreateContentImage.Code.SUCCEEDED;
		// The temporary extras are no longer needed once both have been read above.
		imageContent.removeTempExtras();

		return imageContent;
	}
	
	
	
	/**
	 * Reads the whole stream behind a content URI into memory. The bytes are returned only if the
	 * read reached end of stream; an empty URI, a cancel, or a failed read or buffer write yields
	 * null, while opening the descriptor can throw.
	 */
	public static ResponseData fetchContentUri(
			BackgroundTask task, 
			Context context,
			String contentUri, 
			String tag) 
					throws IOException {

		ResponseData imageData = null;
		
		AssetFileDescriptor imageAssetFd = null;
		InputStream in = null;
		ResponseBuffer imageReading = null;
		boolean readDone = false;

		try {
			// do/while(false) lets each failure break to the single return with imageData still
			// null.
			do {
				if (TextUtils.isEmpty(contentUri)) {
					TLALogger
							.debug("TaskLocalContentCreateImage::fecthContentUri: ["
									+ tag + "] no uri");
					break;
				}

				Uri imageUri = Uri.parse(contentUri);

				imageAssetFd = context.getContentResolver()
						.openAssetFileDescriptor(imageUri, "r");
				in = imageAssetFd.createInputStream();

				imageReading = new ResponseBuffer(0);

				// Reads in 16384-byte chunks and checks cancel before and after each blocking
				// read.
				byte[] readBuf = new byte[16384];
				int count = 0;

				while (true) {
					if (task != null && task.isCanceled()) {
						TLALogger
								.debug("TaskLocalContentCreateImage::fecthContentUri: ["
										+ tag + "] canceled");
						break;
					}

					try {
						count = in.read(readBuf);
						// A count of 0 or -1 ends the loop as a success. For example, with full
						// reads, 40000 bytes arrive as 16384, 16384 and 7232 bytes before the -1.
						if (count <= 0) {
							readDone = true;
							break;
						}
					} catch (Exception ex) {
						TLALogger
								.error("TaskLocalContentCreateImage::fecthContentUri: ["
										+ tag + "] in.read failed [" + ex + "]",
										ex);
						break;
					}

					if (task != null && task.isCanceled()) {
						TLALogger
								.debug("TaskLocalContentCreateImage::fecthContentUri: ["
										+ tag + "] canceled");
						break;
					}

					try {
						imageReading.write(readBuf, 0, count);
					} catch (Exception ex) {
						TLALogger
								.error("TaskLocalContentCreateImage::fecthContentUri: ["
										+ tag
										+ "] imageReading.write failed", ex);
						break;
					}
				}

				// readDone is set only at end of stream, so after a cancel or an error the partial
				// bytes are discarded.
				if (readDone) {
					imageData = imageReading.toResponseData();
				}
			} while (false);

		} finally {
			// Closed in reverse order of opening; each close swallows its IOException so the later
			// closes still run.
			if (imageReading != null) {
				try {
					imageReading.close();
				} catch (IOException ex) {
				}
				imageReading = null;
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
				}
				in = null;
			}
			if (imageAssetFd != null) {
				try {
					imageAssetFd.close();
				} catch (IOException ex) {
				}
				imageAssetFd = null;
			}
		}

		return imageData;
	}

	
	
	
	/**
	 * Measures the image and re-encodes it when needed. The result carries size, dimensions, mime
	 * type and EXIF creation time, with the bytes to store in tmp.content.data and, when a bitmap
	 * was made and createBitmap is true, that bitmap in tmp.content.image. It returns null on
	 * missing or undecodable data, on failure or on cancel.
	 */
	public static LocalContent prepareContentImage(
			BackgroundTask task,
			ResponseData imageData, 
			int maxDimms, 
			boolean createBitmap,
			String tag) 
					throws IOException {

		LocalContent content = null;

		BitmapFactory.Options options = null;
		Bitmap originalBitmap = null;
		Bitmap fixedBitmap = null;
		Bitmap resizedBitmap = null;
		ResponseBuffer imageStore = null;
		Bitmap storeBitmap = null;

		try {
			do {
				if (imageData == null) {
					TLALogger
							.debug("TaskLocalContentCreateImage::prepareContentImage: ["
									+ tag + "] no image data");
					break;
				}

				content = new LocalContent();

				options = new BitmapFactory.Options();
				// A bounds-only decode reads the dimensions and mime type without allocating
				// pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(imageData.data, 0, imageData.length,
						options);

				if (options.outWidth <= 0 || options.outHeight <= 0) {
					TLALogger
							.debug("TaskLocalContentCreateImage::prepareContentImage: ["
									+ tag
									+ "] invalid source ("
									+ options.outWidth
									+ "," + options.outHeight + ")");
					content = null;
					break;
				}

				content.width = options.outWidth;
				content.height = options.outHeight;
				// A missing or non-image mime type is only logged; the image/jpeg default below
				// applies in either case.
				if (TextUtils.isEmpty(options.outMimeType)) {
					TLALogger
							.debug("TaskLocalContentCreateImage::prepareContentImage: ["
									+ tag + "] no mime type in resource");
				} else if (!options.outMimeType.startsWith("image/")) {
					TLALogger
							.debug("TaskLocalContentCreateImage::prepareContentImage: ["
									+ tag
									+ "] invalid resource mime type["
									+ options.outMimeType + "]");
				} else {
					content.mimeType = options.outMimeType;
				}
				if (TextUtils.isEmpty(content.mimeType)) {
					content.mimeType = "image/jpeg";
				}

				if (task != null && task.isCanceled()) {
					TLALogger
							.debug("TaskLocalContentCreateImage::prepareContentImage: ["
									+ tag + "] canceled after examining image");
					content = null;
					break;
				}

				ExifParser.ExifData exif;
				// EXIF is parsed only for JPEG; other types get a default ExifData, and their
				// orientation and time come from that class.
				if ("image/jpeg".equals(content.mimeType)) {
					exif = ExifParser.parse(imageData.data, imageData.length);
				} else {
					exif = new ExifParser.ExifData();
				}

				content.putLongExtra("meta.time_create", exif.timeMillis);

				boolean orientationFix = false;
				// Any orientation other than UNDEFINED or NORMAL needs fixImageOrientation applied
				// to the pixels, which forces a full decode even for a small image.
				if (exif.orientation != TLABitmapUtils.Orientation.UNDEFINED
						&& exif.orientation != TLABitmapUtils.Orientation.NORMAL) {
					orientationFix = true;
				}

				int maxDimm = Math.max(content.width, content.height);
				// Images within the size limit and without rotation keep their source data
				if (maxDimm > maxDimms || orientationFix) {
					BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
					// Subsampling at decode time keeps the decoded bitmap small; the scale step
					// below then brings the longer side exactly to maxDimms.
					sampleOptions.inSampleSize = TLABitmapUtils.calculateSampleSize(maxDimm, maxDimms, false);
					originalBitmap = BitmapFactory.decodeByteArray(imageData.data,
							0, imageData.length, sampleOptions);

					if (task != null && task.isCanceled()) {
						TLALogger
								.debug("TaskLocalContentCreateImage::prepareContentImage: ["
										+ tag
										+ "] canceled while sampling image");
						content = null;
						break;
					}
					if (originalBitmap == null) {
						TLALogger
								.debug("TaskLocalContentCreateImage::prepareContentImage: ["
										+ tag + "] failed to sample");
						content = null;
						break;
					}
					fixedBitmap = originalBitmap;

					// The dimensions are re-read from the bitmap because sampling changes them.
					content.width = fixedBitmap.getWidth();
					content.height = fixedBitmap.getHeight();
					if (content.width <= 0
							|| content.height <= 0) {
						TLALogger
								.debug("TaskLocalContentCreateImage::prepareContentImage: ["
										+ tag
										+ "] failed to sample ("
										+ content.width
										+ ","
										+ content.height + ")");
						content = null;
						break;
					}

					if (orientationFix) {
						fixedBitmap = TLABitmapUtils.fixImageOrientation(fixedBitmap,
								exif.orientation);
						if (fixedBitmap == null) {
							TLALogger
									.debug("TaskLocalContentCreateImage::prepareContentImage: ["
											+ tag
											+ "] fixImageOrientation failed");
							content = null;
							break;
						}

						// When a new bitmap comes back, the sampled one is recycled and
						// originalBitmap is pointed at the new one, so the finally block sees a
						// single object and never recycles it twice.
						if (fixedBitmap != originalBitmap) {
							originalBitmap.recycle();
							originalBitmap = fixedBitmap;
						}

						content.width = fixedBitmap.getWidth();
						content.height = fixedBitmap.getHeight();
						if (content.width <= 0
								|| content.height <= 0) {
							TLALogger
									.debug("TaskLocalContentCreateImage::prepareContentImage: ["
											+ tag
											+ "] failed after fixing orientation");
							content = null;
							break;
						}
					}

					resizedBitmap = fixedBitmap;

					// Scales the longer side to exactly maxDimms, keeping the aspect ratio and
					// rounding up. For example, 1500x1000 with maxDimms 1280 becomes 1280x854,
					// since ceil(1000*1280/1500) = ceil(853.3) = 854.
					maxDimm = Math.max(content.width, content.height);
					if (maxDimm > maxDimms) {
						resizedBitmap = Bitmap.createScaledBitmap(
								resizedBitmap,
								RoundType.CEIL.apply(
										(float) content.width * maxDimms / maxDimm),
								RoundType.CEIL.apply(
										(float) content.height * maxDimms / maxDimm),
								true);
						if (task != null && task.isCanceled()) {
							TLALogger
									.debug("TaskLocalContentCreateImage::prepareContentImage: ["
											+ tag
											+ "] canceled while scaling image");
							content = null;
							break;
						}
						if (resizedBitmap == null) {
							TLALogger
									.debug("TaskLocalContentCreateImage::prepareContentImage: ["
											+ tag + "] failed to scale");
							content = null;
							break;
						}

						content.width = resizedBitmap.getWidth();
						content.height = resizedBitmap.getHeight();
						if (content.width <= 0
								|| content.height <= 0) {
							TLALogger
									.debug("TaskLocalContentCreateImage::prepareContentImage: ["
											+ tag
											+ "] failed to scale ("
											+ content.width
											+ ","
											+ content.height + ")");
							content = null;
							break;
						}

						content.mimeType = "image/jpeg";
					}

					imageStore = new ResponseBuffer(0);
					boolean compressed = false;
					// Any decoded bitmap is re-encoded as JPEG at quality 90, even one that was
					// only rotated, which is why mimeType is set to image/jpeg below.
					compressed = resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90,
							imageStore);
					if (!compressed) {
						TLALogger
								.debug("TaskLocalContentCreateImage::prepareContentImage: ["
										+ tag + "] compress to store failed");
						content = null;
						break;
					}

					// Closed before toResponseData, then nulled so the finally block does not
					// close it again.
					imageStore.close();
					ResponseData storeImageData = imageStore.toResponseData();
					imageStore = null;
					if (task != null && task.isCanceled()) {
						TLALogger
								.debug("TaskLocalContentCreateImage::prepareContentImage: ["
										+ tag
										+ "] canceled while compressing image");
						content = null;
						break;
					}
					imageData = storeImageData;
					content.mimeType = "image/jpeg";

					storeBitmap = resizedBitmap;
					if (!createBitmap) {
						storeBitmap = null;
					}
				}

				// Without the decode branch, imageData still holds the caller's original bytes and
				// storeBitmap stays null.
				content.size = imageData.length;
				content.extras.put("tmp.content.data", imageData);
				content.extras.put("tmp.content.image", storeBitmap);

			} while (false);
		} finally {
			// Recycles each bitmap that is not being handed out as storeBitmap and skips aliases.
			// When nothing was scaled, resizedBitmap, fixedBitmap and originalBitmap are one
			// object, so it is recycled at most once, by the last check.
			if (resizedBitmap != storeBitmap && resizedBitmap != fixedBitmap
					&& resizedBitmap != originalBitmap) {
				if (resizedBitmap != null) {
					resizedBitmap.recycle();
				}
				resizedBitmap = null;
			}
			if (fixedBitmap != storeBitmap && fixedBitmap != originalBitmap) {
				if (fixedBitmap != null) {
					fixedBitmap.recycle();
				}
				fixedBitmap = null;
			}
			if (originalBitmap != storeBitmap) {
				if (originalBitmap != null) {
					originalBitmap.recycle();
				}
				originalBitmap = null;
			}
			options = null;

			if (imageStore != null) {
				try {
					imageStore.close();
				} catch (IOException ex) {
				}
				imageStore = null;
			}
		}

		return content;
	}
	
	
	
	
	/**
	 * Writes the bytes into a new cache draft, commits it and sets content.sourceUri. Returns the
	 * draft, or null on missing input, a failed draft or cancel. A write failure throws
	 * IOException.
	 */
	public static Response saveContentData(
			BackgroundTask task, 
			LocalContent content, 
			ResponseData imageData,
			FileCache fileCache, 
			String tag) 
					throws IOException {

		Response imageDraft = null;
		OutputStream out = null;
		try {
			do {
				if (content == null) {
					TLALogger
							.debug("TaskLocalSceneCreate::saveContentData: ["
									+ tag + "] no content");
					break;
				}

				if (imageData == null) {
					TLALogger
							.debug("TaskLocalSceneCreate::saveContentData: ["
									+ tag + "] no image data");
					break;
				}

				// getLatest supplies the draft entry. It is used only if Response.isComplete
				// accepts it, and its payload is the File written below.
				imageDraft = fileCache.getLatest();
				if (task != null && task.isCanceled()) {
					TLALogger
							.debug("TaskLocalSceneCreate::saveContentData: ["
									+ tag + "] canceled while creating draft");
					imageDraft = null;
					break;
				}
				if (!Response.isComplete(imageDraft)) {
					TLALogger
							.debug("TaskLocalSceneCreate::saveContentData: ["
									+ tag + "] createDraft failed");
					imageDraft = null;
					break;
				}

				out = new FileOutputStream((File) imageDraft.payload);
				out.write(imageData.data, 0, imageData.length);
				try {
					// Closed explicitly so the file is complete before the cancel check and the
					// commit; out is then nulled so the finally block skips it.
					out.close();
				} catch (IOException ex) {
				}
				out = null;
				if (task != null && task.isCanceled()) {
					TLALogger
							.debug("TaskLocalSceneCreate::saveContentData: ["
									+ tag + "] canceled while saving data");
					imageDraft = null;
					break;
				}

				// Reached only after all bytes are written and no cancel was seen; a canceled save
				// returns before putNamed is called.
				fileCache.putNamed(imageDraft.meta, null);

				content.sourceUri = imageDraft.meta.uri;

			} while (false);

		} finally {
			// out is non-null here only when the write threw, so the stream is still closed before
			// the IOException propagates.
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
				}
				out = null;
			}
		}
		return imageDraft;
	}

}
