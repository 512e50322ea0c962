/*
 * Checks that a picked image suits a 360 panorama and uploads it in the background. validateImage
 * decodes the image and accepts only an exact 2:1 ratio up to 8192 pixels wide. startUpload runs
 * an UploadTask on a shared static executor. The task copies the content into the file store,
 * sends a start request to obtain a content id, uploads the file against that id, and reports to
 * UploadCallback. From the file-length check onward, every path removes the cached file, including
 * paths where a request failed.
 */
package com.raldator.android.media360;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.raldator.android.app.ApiCallCounter;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.protocol.TLAAccount;
import com.raldator.android.common.root.BackgroundTask;
import com.raldator.android.common.root.ExecutorFactory;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.common.root.TaskResult;
import com.raldator.android.data.LocalContent;
import com.raldator.android.data.files.FileCache;
import com.raldator.android.data.impl.ContentHelper;
import com.raldator.common.http.ResponseData;
import com.raldator.common.http.TLHttpClient;
import com.raldator.common.protocol.ApiRequest;
import com.raldator.common.protocol.ProtocolContext;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.UploadContentAtOnceRequest;
import com.raldator.common.protocol.UploadContentStartRequest;
import com.raldator.common.root.Response;
import com.raldator.common.root.TLRequestCompletion;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;

public class HelperCreate360Image {

    private static final Executor EXECUTOR = ExecutorFactory.create(HelperCreate360Image.class.getName(), 1, 1);

    public enum PreloadStatus {
        OK, INTERNAL_ERROR, ASPECT_RATIO_ERROR, MAXIMUM_SIZE_ERROR
    }

    /**
     * Decodes the full image through the content resolver. A null uri or an unreadable image gives
     * INTERNAL_ERROR. The ratio is tested before the size, so a 10000x4000 image reports
     * ASPECT_RATIO_ERROR rather than MAXIMUM_SIZE_ERROR.
     */
    public static PreloadStatus validateImage(Context context, Uri imageUri) {
        if (imageUri == null) {
            TLALogger.error("HelperCreate360Image::getPreloadStatus: no uri");
            return PreloadStatus.INTERNAL_ERROR;
        }

        int maxTextureSize = 8192;
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (bitmap == null) {
            return PreloadStatus.INTERNAL_ERROR;
        }

        // The ratio must be exact in whole pixels: 4000x2000 passes, 4000x2001 fails.
        if (bitmap.getHeight() * 2 != bitmap.getWidth()) {
            TLALogger.error("HelperCreate360Image::getPreloadStatus: image should have a 2:1 aspect ratio");
            return PreloadStatus.ASPECT_RATIO_ERROR;
        }

        // Height is half the width once this point is reached, so limiting the width to 8192 also
        // caps the height at 4096.
        if (bitmap.getWidth() > maxTextureSize) {
            TLALogger.error("HelperCreate360Image::getPreloadStatus: maximum size of 360 images is 8192x4096");
            return PreloadStatus.MAXIMUM_SIZE_ERROR;
        }

        return PreloadStatus.OK;
    }

    public interface UploadCallback {
        void onSuccess();
        void onFailure(ApiRequest request);
    }

    public static UploadTask startUpload(TLAApplication app, String imageUri, UploadCallback callback) {
        UploadTask task = new UploadTask(app, imageUri, callback);
        task.execute(EXECUTOR, new Void[0]);
        return task;
    }

    /**
     * The result is the last request sent, or null when the local file could not be produced;
     * onPostExecute turns that into the callback outcome.
     */
    public static class UploadTask extends BackgroundTask<Void, Void, ApiRequest> {

        private final String imageUri;
        private final Context context;
        private final TLHttpClient httpClient;
        private final FileCache fileStore;
        private final ProtocolContext protocolConfig;
        private final TLAAccount api;
        private final TLApiTarget target;
        private final UploadCallback callback;
        private String logTag = "360 image";

        /**
         * The account, API target, HTTP client, file store and protocol configuration are read
         * from the application once here. The access token sent is therefore the one the account
         * held when the task was created.
         */
        private UploadTask(TLAApplication app, String imageUri, UploadCallback callback) {
            this.imageUri = imageUri;
            this.context = app;
            this.api = app.getConnector().getAccountCopy();
            this.target = app.getDebugFeatures().api;
            this.httpClient = app.getEngineHttp();
            this.fileStore = app.getDataProvider().getFileStore();
            this.protocolConfig = app.getConnector().api;
            this.callback = callback;
        }

        @Override
        protected ApiRequest doInBackground(Void... inputs) throws IOException {
            // Fetches the content at the uri and prepares it with 1280 as the dimension limit and
            // no bitmap. It then saves the data kept under the extras key "tmp.content.data" into
            // the file store; a null content passes null data.
            ResponseData httpRequest = ContentHelper.fetchContentUri(this, context, imageUri, logTag);
            final int maxDimensionSize = 1280;
            final boolean createBitmap = false;
            LocalContent content = ContentHelper.prepareContentImage(this, httpRequest, maxDimensionSize, createBitmap, logTag);
            Response file = ContentHelper.saveContentData(this, content, content != null ? (ResponseData) content.extras.get("tmp.content.data") : null, fileStore, logTag);

            // The first two checks return null without removing anything.
            if (!Response.isComplete(file)) {
                TLALogger.error("HelperCreate360Image::doInBackgroundOrFail: ["+ logTag +"] check file - data not found: "+ imageUri +"\nfile data: "+ file);
                return null;
            }
            if (!((File) file.payload).isFile()) {
                TLALogger.error("HelperCreate360Image::doInBackgroundOrFail: ["+ logTag +"] check file - file not found: "+ imageUri +"\nfile data: "+ file);
                return null;
            }
            // Check file length
            final long len = ((File) file.payload).length();
            if (len <= 0) {
                TLALogger.error("HelperCreate360Image::doInBackgroundOrFail: ["+ logTag +"] check file - file length not match: "+ imageUri +"\nfile data: "+ file +"\nfile len="+ len);
                fileStore.remove(file.meta.uri);
                return null;
            }

            UploadContentStartRequest uploadRequest = new UploadContentStartRequest(protocolConfig, target);
            uploadRequest.setContentType("image/jpeg");
            uploadRequest.setAccessToken(api.accessToken);
            uploadRequest.setContentVariant("panorama");
            httpClient.execute(uploadRequest);
            // A failed start request is returned as it is, so the callback receives it through
            // onFailure.
            if (uploadRequest.getCompletion() != TLRequestCompletion.SUCCESS) {
                TLALogger.error("HelperCreate360Image::TLApiRequestUploadContentStart:Completion: "+ uploadRequest.getCompletion());
                fileStore.remove(file.meta.uri);
                return uploadRequest;
            }

            UploadContentAtOnceRequest saveRequest = new UploadContentAtOnceRequest(protocolConfig, target);
            saveRequest.setExtraFlags(ApiCallCounter.contentCounts);
            // The content id comes from the start response; this cast expects a successful start
            // request to carry an UploadContentStartResponse.
            saveRequest.setContentId(((UploadContentStartRequest.UploadContentStartResponse) uploadRequest.getResponse()).id);
            saveRequest.setFile((File) file.payload);
            saveRequest.setAccessToken(api.accessToken);
            httpClient.execute(saveRequest);
            // The file is removed whether or not the upload succeeded; the caller learns the
            // outcome from saveRequest's completion.
            fileStore.remove(file.meta.uri);
            return saveRequest;
        }

        @Override
        protected void onPostExecute(TaskResult<ApiRequest> result) {
            // Success needs a non-null request whose completion is SUCCESS. A failed request goes
            // to onFailure with that request, and a null result or null value goes to
            // onFailure(null). A null callback means nothing is reported.
            if (callback != null) {
                if (result != null && result.value != null && result.value.getCompletion() == TLRequestCompletion.SUCCESS) {
                    callback.onSuccess();
                } else if (result != null && result.value != null) {
                    callback.onFailure(result.value);
                } else {
                    callback.onFailure(null);
                }
            }
        }
    }
}
