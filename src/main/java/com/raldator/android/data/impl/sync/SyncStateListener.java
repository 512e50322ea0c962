package com.raldator.android.data.impl.sync;

import com.raldator.android.common.root.DeviceUtils;
import com.raldator.android.data.impl.SyncManagerImpl;
import com.raldator.common.root.TLRequestCompletion;

/**
 * Host callbacks backed by the manager's sync properties.
 */
class SyncStateListener implements SyncManagerImpl.SyncHost {
    final SyncManagerImpl2 owner;

    SyncStateListener(SyncManagerImpl2 owner) {
        this.owner = owner;
    }

    @Override
    public boolean isRunning() {
        return owner.storage.isStorageReady();
    }

    @Override
    public SyncManagerImpl.StateNetwork getNetworkState() {
        return owner.network.calcState();
    }

    @Override
    public void request(TLRequestCompletion cb) {
        // reflect certain results to our internal networking pausing mechanism
        if (!DeviceUtils.isMainThread()) { // not running on main thread
            owner.handler.sendMessage(owner.handler.obtainMessage(2, cb));
        } else {
            // this way EVERY net-pause.XXX() method is ran on the SAME thread!
            owner.networkPause.onNetworkUsed(cb);
        }
    }
}
