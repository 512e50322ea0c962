/*
 * Turns a video uri into a LocalContent record with mime type, size, duration, a stored thumbnail
 * and trim extras, then adds it to the local database. The uri's scheme decides how
 * MediaMetadataRetriever opens it, and the metadata is then checked. The thumbnail comes from the
 * embedded picture through prepareContentImage, or else from a frame that is scaled to at most
 * 1280 pixels on its larger side and compressed to JPEG. Its bytes go to the file store, its
 * bitmap to the response store, and its uri and size into the video's extras. A failure either
 * sets a specific result code or leaves the stage that was running, and a finally block releases
 * the retriever and recycles bitmaps not kept in the cache.
 */
package com.raldator.android.data.impl;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import com.raldator.android.common.root.BackgroundTask;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.ContentSourceType;
import com.raldator.android.data.DraftManager;
import com.raldator.android.data.LocalContent;
import com.raldator.android.data.files.FileCache;
import com.raldator.android.math.RoundType;
import com.raldator.common.http.ResponseBuffer;
import com.raldator.common.http.ResponseData;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Response;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.ResponseStore;

import java.io.IOException;

public class VideoCreateTask extends BackgroundTask {
    /**
     * Largest allowed thumbnail side in pixels; it is a float so the scale division keeps
     * fractions.
     */
    private final static float OUTPUT_MAX_DIMENSION = 1280f;

    protected final DbLocalDataImpl _localData;
    private final Context _context;
    private final FileCache _contentStore;
    private final ResponseStore _imageCache;
    /**
     * Requested trim end; it is clamped to the video's duration when stored.
     */
    private final long _trimEnd;
    private final ContentSourceType _sourceType;

    /**
     * Stage marker read after the task ends; it stays unset if canceled before any stage begins.
     */
    protected DraftManager.DataCreateContentVideo.Code _resultCode;
    private String _uriString;

    public VideoCreateTask(DataProviderImpl p, String uri, ContentSourceType sourceType, long trimEnd) {
        _context = p.app;
        _imageCache = p.getSyncState();
        _contentStore = p.getFileStore();
        _localData = p.getLocalDb();
        _uriString = uri;
        _sourceType = sourceType;
        _trimEnd = trimEnd;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected Object doInBackground(Object[] params) throws IOException {
        // Forwards to createVideo; params must really be a Void array or the cast throws
        // ClassCastException.
        return createVideo((Void[]) params);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected LocalContent createVideo(Void... params) throws IOException {
        // These locals are declared before the try so the finally block can release or recycle
        // whatever was created before an early return.
        MediaMetadataRetriever mmr = null;
        Bitmap bmFrame = null;
        Bitmap bmScaled = null;
        Bitmap bmThumbnail = null;
        ResponseBuffer buffTmp = null;

        try {
            if(isCanceled()) {
                TLALogger.debug("TaskLocalContentCreateVideo::doInBackgroundOrFail: canceled before work");
                return null;
            }

            LocalContent local;
            LocalContent thumbnail;

            if(CommonUtils.isEmpty(_uriString)) {
                TLALogger.debug("TaskLocalContentCreateVideo::doInBackgroundOrFail: no uri");
                _resultCode = DraftManager.DataCreateContentVideo.Code.FAILED;
                return null;
            }

            Uri uri = Uri.parse(_uriString);

            mmr = new MediaMetadataRetriever();

            String scheme = uri.getScheme();

            // Local schemes open through the Context-based setDataSource; an
            // IllegalArgumentException maps to INVALID_URI and a SecurityException to
            // ACCESS_DENIED.
            if(CommonUtils.equalsNullSafe("content", scheme) ||
                CommonUtils.equalsNullSafe("android.resource", scheme) ||
                CommonUtils.equalsNullSafe("file", scheme)) {
                try {
                    mmr.setDataSource(_context, uri);
                } catch(IllegalArgumentException x) {
                    TLALogger.error("TaskLocalContentCreateVideo::doInBackgroundOrFail: setDataSource["+ _uriString + "] failed", x);
                    _resultCode = DraftManager.DataCreateContentVideo.Code.INVALID_URI;
                    return null;
                } catch(SecurityException x) {
                    TLALogger.error("TaskLocalContentCreateVideo::doInBackgroundOrFail: setDataSource["+ _uriString + "] failed", x);
                    _resultCode = DraftManager.DataCreateContentVideo.Code.ACCESS_DENIED;
                    return null;
                }
            } else if(CommonUtils.equalsNullSafe("http", scheme) || CommonUtils.equalsNullSafe("https", scheme)) {
                // The two-argument setDataSource(String, Map) used for http and https exists only
                // from API 14, so older devices report INVALID_URI.
                if(Build.VERSION.SDK_INT < 14) {
                    TLALogger.debug("TaskLocalContentCreateVideo::doInBackgroundOrFail: unsupported uri[" + _uriString + "]");
                    _resultCode = DraftManager.DataCreateContentVideo.Code.INVALID_URI;
                    return null;
                }

                try {
                    // No request headers are sent.
                    mmr.setDataSource(_uriString, null);
                } catch(IllegalArgumentException x) {
                    TLALogger.error("TaskLocalContentCreateVideo::doInBackgroundOrFail: setDataSource["+ _uriString + "] failed", x);
                    _resultCode = DraftManager.DataCreateContentVideo.Code.INVALID_URI;
                    return null;
                }
            } else {
                // Any other scheme, or a uri with none, is rejected.
                TLALogger.debug("TaskLocalContentCreateVideo::doInBackgroundOrFail: unsupported uri["+ _uriString + "]");
                _resultCode = DraftManager.DataCreateContentVideo.Code.INVALID_URI;
                return null;
            }

            if(isCanceled()) {
                TLALogger.debug("TaskLocalContentCreateVideo::doInBackgroundOrFail: canceled after setting data source");
                return null;
            }

            local = new LocalContent();

            local.timestamp = ResourceMeta.currentTime();

            local.sourceUri = _uriString;
            local.sourceType = _sourceType;

            ///// MIME TYPE
            local.mimeType = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);

            if(CommonUtils.isEmpty(local.mimeType)) {
                TLALogger.debug("TaskLocalContentCreateVideo::doInBackgroundOrFail: no mime type");
                _resultCode = DraftManager.DataCreateContentVideo.Code.INVALID_METADATA;
                return null;
            }

            // Only video/ mime types are accepted; an audio or image uri fails here with
            // INVALID_METADATA.
            if(!local.mimeType.startsWith("video/")) {
                TLALogger.debug("TaskLocalContentCreateVideo::doInBackgroundOrFail: not a video mime type[" + local.mimeType + "]");
                _resultCode = DraftManager.DataCreateContentVideo.Code.INVALID_METADATA;
                return null;
            }

            ///// DIMENSIONS
            // an unreadable width or height is only logged
            widthCheck:
            if(Build.VERSION.SDK_INT >= 14) {
                // extractMetadata returns null for a missing key, and Integer.parseInt(null)
                // throws NumberFormatException, so a missing value breaks out of the labeled block
                // with width unset; a zero or negative width is kept and only logged.
                String strWidth = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);

                try {
                    local.width = Integer.parseInt(strWidth);
                } catch(NumberFormatException e) {
                    TLALogger.error("TaskLocalContentCreateVideo::doInBackgroundOrFail: invalid meta string width[" + strWidth + "]", e);
                    break widthCheck;
                }

                if(local.width <= 0) {
                    TLALogger.debug("TaskLocalContentCreateVideo::doInBackgroundOrFail: invalid meta width:" + local.width);
                }
            }

            heightCheck:
            if(Build.VERSION.SDK_INT >= 14) {
                // Same handling as width: a missing or non-numeric height leaves local.height
                // unset, and a non-positive one is kept.
                String strHeight = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                try {
                    local.height = Integer.parseInt(strHeight);
                } catch(NumberFormatException e) {
                    TLALogger.error("TaskLocalContentCreateVideo::doInBackgroundOrFail: invalid meta string height[" + strHeight + "]", e);
                    break heightCheck;
                }

                if(local.height <= 0) {
                    TLALogger.debug("TaskLocalContentCreateVideo::doInBackgroundOrFail: invalid meta height:" + local.height);
                }
            }

            ///// DURATION
            String strDuration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            try {
                // Unlike width and height, duration in milliseconds is required: a missing,
                // non-numeric, zero or negative value fails with INVALID_METADATA.
                local.duration = Long.parseLong(strDuration);
            } catch(NumberFormatException e) {
                TLALogger.error("TaskLocalContentCreateVideo::doInBackgroundOrFail: invalid meta string duration[" + strDuration + "]", e);
                _resultCode = DraftManager.DataCreateContentVideo.Code.INVALID_METADATA;
                return null;
            }

            if(local.duration <= 0) {
                TLALogger.debug("TaskLocalContentCreateVideo::doInBackgroundOrFail: invalid meta duration:" + local.duration);
                _resultCode = DraftManager.DataCreateContentVideo.Code.INVALID_METADATA;
                return null;
            }

            if(isCanceled()) {
                TLALogger.debug("TaskLocalContentCreateVideo::doInBackgroundOrFail: canceled before getting thumbnail");
                return null;
            }

            _resultCode = DraftManager.DataCreateContentVideo.Code.GET_THUMBNAIL;

            // An embedded picture, when present, is used instead of decoding a frame.
            byte[] poster = mmr.getEmbeddedPicture();

            if(poster != null && poster.length > 0) {
                // Scaled to at most 1280 pixels; the shared code after this branch needs the
                // encoded bytes in the thumbnail's extras under tmp.content.data.
                thumbnail = ContentHelper.prepareContentImage(this, new ResponseData(poster, poster.length), (int)OUTPUT_MAX_DIMENSION, true, "TaskLocalContentCreateVideo");

                if(thumbnail == null) {
                    // A null thumbnail returns null either way; the cancel check only skips the
                    // log line.
                    if(isCanceled()) {
                        return null;
                    }

                    TLALogger.debug("TaskLocalContentCreateVideo::doInBackgroundOrFail: prepareContentImage failed");
                    return null;
                }
            } else {
                // A null frame means there is no thumbnail source, and the task fails.
                bmFrame = mmr.getFrameAtTime();

                if(bmFrame != null) {
                    thumbnail = new LocalContent();

                    thumbnail.width = bmFrame.getWidth();
                    thumbnail.height = bmFrame.getHeight();

                    if (thumbnail.width <= 0 || thumbnail.height <= 0) {
                        TLALogger.debug("TaskLocalContentCreateVideo::doInBackgroundOrFail: invalid frame size(" + thumbnail.width + ", " + thumbnail.height + ")");
                        return null;
                    }

                    // For a 1920x1080 frame max is 1920, which is above 1280, so the scaled size
                    // is 1920*1280/1920 = 1280 by 1080*1280/1920 = 720; a frame whose larger side
                    // is 1280 or less is used as is.
                    int max = Math.max(thumbnail.width, thumbnail.height);

                    Bitmap bm;

                    if (max > OUTPUT_MAX_DIMENSION) {
                        bmScaled = Bitmap.createScaledBitmap(bmFrame, RoundType.CEIL.apply(thumbnail.width * OUTPUT_MAX_DIMENSION / max), RoundType.CEIL.apply(thumbnail.height * OUTPUT_MAX_DIMENSION / max), true);

                        if (isCanceled()) {
                            TLALogger.debug("TaskLocalContentCreateVideo::doInBackgroundOrFail: canceled while scaling thumbnail");
                            return null;
                        }

                        if (bmScaled == null) {
                            TLALogger.debug("TaskLocalContentCreateVideo::doInBackgroundOrFail: failed to scale");
                            return null;
                        }

                        // The stored size is taken from the bitmap actually produced, not from the
                        // computed target.
                        thumbnail.width = bmScaled.getWidth();
                        thumbnail.height = bmScaled.getHeight();

                        if (thumbnail.width <= 0 || thumbnail.height <= 0) {
                            TLALogger.debug("TaskLocalContentCreateVideo::doInBackgroundOrFail: failed to scale (" + thumbnail.width + "," + thumbnail.height + ")");
                            return null;
                        }

                        bm = bmScaled;
                    } else {
                        bm = bmFrame;
                    }

                    buffTmp = new ResponseBuffer(0);

                    // compress returns false when encoding fails; quality is 90.
                    if (!bm.compress(Bitmap.CompressFormat.JPEG, 90, buffTmp)) {
                        TLALogger.debug("TaskLocalContentCreateVideo::doInBackgroundOrFail: compress to store failed");
                        return null;
                    }

                    buffTmp.close();

                    ResponseData dataTmp = buffTmp.toResponseData();

                    // already closed, nothing left for the cleanup below
                    buffTmp = null;

                    if (isCanceled()) {
                        TLALogger.debug("TaskLocalContentCreateVideo::doInBackgroundOrFail: canceled while compressing image");
                        return null;
                    }

                    // Same keys the poster path reads, so both branches meet the shared save code
                    // below.
                    thumbnail.extras.put("tmp.content.data", dataTmp);
                    thumbnail.extras.put("tmp.content.image", bm);
                } else {
                    TLALogger.debug("TaskLocalContentCreateVideo::doInBackgroundOrFail: neither poster nor frame");
                    return null;
                }
            }

            ResponseData dataTmp = (ResponseData)thumbnail.extras.get("tmp.content.data");

            if(dataTmp == null) {
                TLALogger.debug("TaskLocalContentCreateVideo::doInBackgroundOrFail: prepareContentImage responded with no image data");
                return null;
            }

            // save it
            _resultCode = DraftManager.DataCreateContentVideo.Code.SAVE_THUMBNAIL;
            // The thumbnail is saved as its own content; only its uri and size are later attached
            // to the video.
            Response response = ContentHelper.saveContentData(this, thumbnail, dataTmp, _contentStore, "TaskLocalContentCreateVideo");

            if(isCanceled()) {
                TLALogger.debug("TaskLocalContentCreateVideo::doInBackgroundOrFail: canceled while saving image");
                return null;
            }

            if(response == null) {
                TLALogger.debug("TaskLocalContentCreateVideo::doInBackgroundOrFail: saveContentData failed");
                return null;
            }

            // The meta gets the current time and zeroed expiresAt and updatedAt before it is
            // stored.
            response.meta.timestamp = ResourceMeta.currentTime();
            response.meta.expiresAt = 0;
            response.meta.updatedAt = 0;

            _contentStore.put(response.meta);

            // Kept in a local so the finally block can tell which bitmap now lives in the cache.
            bmThumbnail = (Bitmap)thumbnail.extras.get("tmp.content.image");

            // cache image
            if(bmThumbnail != null) {
                _imageCache.put(new Response(response.meta, bmThumbnail));
            }

            // The thumbnail is linked by its saved uri, and its width and height are copied from
            // the thumbnail content.
            local.putStringExtra("localdata.thumbnail", response.meta.uri);
            local.putLongExtra("localdata.thumbnail.w", thumbnail.width);
            local.putLongExtra("localdata.thumbnail.h", thumbnail.height);

            local.putLongExtra("video.trim.start", 0);
            // For a trim end of 60000 on a 45000 ms video, 45000 is stored; trim start is always
            // 0.
            local.putLongExtra("video.trim.end", Math.min(_trimEnd, local.duration));

            _resultCode = DraftManager.DataCreateContentVideo.Code.SAVE_CONTENT;
            _localData.addContent(local);

            local.removeTempExtras();

            // Reached only after addContent returns; an IOException from earlier steps propagates
            // after the cleanup in finally.
            _resultCode = DraftManager.DataCreateContentVideo.Code.SUCCEEDED;

            return local;
        } finally {
            // don't recycle the bitmap that is being stored in the in-memory cache
            if(bmScaled != null && bmScaled != bmFrame && bmScaled != bmThumbnail) {
                bmScaled.recycle();
            }

            // Without scaling, bm is bmFrame and is cached, so it is kept. With scaling only
            // bmScaled is cached, so the frame is recycled. On a failure before the thumbnail
            // bitmap is read, both are recycled.
            if(bmFrame != null && bmFrame != bmThumbnail) {
                bmFrame.recycle();
            }

            // Non-null only when a return happened between creating the buffer and closing it.
            if(buffTmp != null) {
                try {
                    buffTmp.close();
                } catch(IOException e) {
                    // ignore
                }
            }

            if(mmr != null) {
                // Always released, whatever path left the try.
                mmr.release();
            }
        }
    }
}
