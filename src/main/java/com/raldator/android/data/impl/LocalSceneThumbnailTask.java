/*
 * Builds a scene thumbnail bitmap in the background from the main content's source file in the
 * file cache. The image is decoded downsampled toward the thumbnail size. For a scene whose upload
 * failed, it is redrawn onto a new bitmap through a gray-out color filter. A missing content, URI
 * or file, or a failed decode, gives a null result instead of an error.
 */
package com.raldator.android.data.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.BackgroundTask;
import com.raldator.android.common.root.TLABitmapUtils;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.LocalObject;
import com.raldator.android.data.LocalScene;
import com.raldator.android.data.files.FileCache;
import com.raldator.common.protocol.TLThumbnailSize;
import com.raldator.common.root.Response;

import java.io.File;

/** A task that generates a scene thumbnail from the main scene image.
 */
public class LocalSceneThumbnailTask extends BackgroundTask<Void, Void, Bitmap> {
    private final FileCache fileManager;
    private final LocalScene scene;
    private final TLThumbnailSize thumbnailSize;

    public LocalSceneThumbnailTask(TLAApplication app, LocalScene scene, TLThumbnailSize thumbnailSize) {
        this.fileManager = app.getDataProvider().getFileStore();
        this.scene = scene;
        this.thumbnailSize = thumbnailSize;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap result = null;

        // current scene texture
        Bitmap background = null;
        try {
            if (scene.mainContent == null) {
                TLALogger.debug("TaskLocalSceneGenerateThumbnail::doInBackgroundOrFail: no main content");

                background = null;
            } else if (TextUtils.isEmpty(scene.mainContent.sourceUri)) {
                TLALogger.debug("TaskLocalSceneGenerateThumbnail::doInBackgroundOrFail: no main image uri");

                background = null;
            } else {
                Response fileAnswer = fileManager.get(scene.mainContent.sourceUri);

                if (!Response.isComplete(fileAnswer)) {
                    TLALogger.debug("TaskLocalSceneGenerateThumbnail::doInBackgroundOrFail: missing main image");

                    background = null;
                } else {
                    final File localFile = (File)fileAnswer.payload;

                    // The sample size stays 1 unless the recorded width exceeds the thumbnail
                    // size, in which case TLABitmapUtils derives it from both values. With
                    // inSampleSize 4, BitmapFactory decodes a 4000-pixel-wide image at 1000
                    // pixels.
                    int sampleSize = 1;
                    if (scene.mainContent.width > thumbnailSize.mSize) {
                        sampleSize = TLABitmapUtils.calculateSampleSize(scene.mainContent.width, thumbnailSize.mSize, false);
                    }

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize;

                    // decodeFile returns null instead of throwing when the file can't be decoded.
                    background = BitmapFactory.decodeFile(localFile.getAbsolutePath(), options);
                    if (background == null) {
                        TLALogger.debug("TaskLocalSceneGenerateThumbnail::doInBackgroundOrFail: loading main image failed");
                    }
                }
            }

            if (background != null) {
                result = background;

                if (scene.state == LocalObject.State.UPLOADING_FAILED) {
                    Bitmap tempInput = background;
                    // thumbnails of failed uploads are drawn through a color filter
                    Bitmap tempOutput =
                        Bitmap.createBitmap(tempInput.getWidth(), tempInput.getHeight(), tempInput.getConfig());
                    Canvas canvas = new Canvas(tempOutput);
                    Paint paint = new Paint();
                    paint.setColorFilter(TLABitmapUtils.createGrayoutFilter());
                    canvas.drawBitmap(tempInput, 0, 0, paint);

                    result = tempOutput;
                }

            }
        } catch (Throwable throwable) {
            // On any error the decoded bitmap is recycled before rethrowing, so its pixel memory
            // is released.
            if (background != null) {
                background.recycle();
            }
            throw throwable;
        }

        // The source is recycled only when a filtered copy replaced it. Otherwise it is the
        // returned bitmap and must stay usable.
        if (background != null && background != result) {
            background.recycle();
        }

        return result;
    }
}
