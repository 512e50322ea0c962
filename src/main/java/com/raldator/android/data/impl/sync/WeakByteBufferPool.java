/*
 * Hands out one reusable byte array of the requested size, held only weakly so the garbage
 * collector can reclaim it. A size change or a reclaimed array allocates a new one, and every
 * caller asking for the same size gets the same array.
 */
package com.raldator.android.data.impl.sync;

import com.raldator.android.data.impl.SyncManagerImpl;

import java.lang.ref.WeakReference;

class WeakByteBufferPool implements SyncManagerImpl.ByteSource {
    private WeakReference bufferRef;

    @Override
    public synchronized byte[] readBytes(int size) {
        byte[] buffer = bufferRef == null ? null : (byte[])bufferRef.get();
        if (buffer != null && buffer.length != size)
            buffer = null;
        if (buffer == null)
            bufferRef = new WeakReference<>(buffer = new byte[size]);
        return buffer;
    }
}
