/*
 * Reads an image through a content-resolver URI in the background and decodes it into a Bitmap.
 * doInBackground forwards to loadBitmap, which copies the whole stream into a ResponseBuffer in 16
 * KB chunks and then decodes the collected bytes. An empty URI, or any failed read or buffer
 * write, yields null. The finally block closes whichever of the buffer, stream and descriptor is
 * still open and ignores errors from closing.
 */
package com.raldator.android.data.impl;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.raldator.android.common.root.BackgroundTask;
import com.raldator.android.common.root.TLALogger;
import com.raldator.common.http.ResponseBuffer;
import com.raldator.common.http.ResponseData;

import java.io.IOException;
import java.io.InputStream;

public abstract class AssetBitmapTask extends BackgroundTask
{
    private final Context context;
    private final String uri;

    public AssetBitmapTask(Context context, String uri)
    {
        this.context = context;
        this.uri = uri;
    }

    @Override
    protected Object doInBackground(Object[] params) throws IOException {
        // The params are cast to Void[], and loadBitmap does not read them.
        return loadBitmap((Void[])params);
    }

    protected Bitmap loadBitmap(Void...params) throws IOException
    {
        ResponseBuffer imageReading = null;
        Bitmap bitmap = null;

        AssetFileDescriptor afdInput = null;
        InputStream in = null;

        try
        {
            if(TextUtils.isEmpty(uri))
            {
                TLALogger.debug("TaskAssetsGetBitmap::doInBackgroundOrFail: no uri");
                return null;
            }

            Uri uriParsed=Uri.parse(uri);
            // ContentResolver.openAssetFileDescriptor throws FileNotFoundException, an
            // IOException, for a missing resource, and that exception propagates to the caller.
            afdInput = context.getContentResolver().openAssetFileDescriptor(uriParsed, "r");
            in = afdInput.createInputStream();
            imageReading = new ResponseBuffer(0);

            // Either failure branch clears this flag, so a partially read image is never decoded.
            boolean completed = true;

            byte[] buffer = new byte[16 * 1024];

            while(true)
            {
                int size = 0;

                try
                {
                    size = in.read(buffer);
                    // read returns -1 at end of stream, and the loop also stops on 0.
                    if(size <= 0)
                        break;
                }
                catch(Exception e)
                {
                    completed = false;
                    TLALogger.warn("TaskAssetsGetBitmap::doInBackgroundOrFail: - in.read failed [" + e + "]", e);
                    break;
                }

                try
                {
                    imageReading.write(buffer, 0, size);
                }
                catch(Exception e)
                {
                    completed = false;
                    TLALogger.warn("TaskAssetsGetBitmap::doInBackgroundOrFail: - imageReading.write failed", e);
                    break;
                }
            }

            if(!completed)
                return null;

            // Closing the buffer and nulling it here keeps the finally block from closing it a
            // second time.
            ResponseData rd = imageReading.toResponseData();
            imageReading.close();
            imageReading = null;

            // decodeByteArray returns null for bytes it cannot decode, and that null is returned
            // after it is logged.
            bitmap = BitmapFactory.decodeByteArray(rd.data, 0, rd.length);
            if(bitmap == null)
                TLALogger.debug("TaskAssetsGetBitmap::doInBackgroundOrFail: - decodeByteArray failed");

            return bitmap;
        }
        finally
        {
            // This is non-null only when the method left before the buffer was closed above, for
            // example after a read failure.
            if(imageReading != null)
            {
                try {
                    imageReading.close();
                } catch (IOException e) {
                }
            }

            if(in != null)
            {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }

            if(afdInput != null)
            {
                try {
                    afdInput.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
