/*
 * Classifies connectivity as WIFI, MOBILE or NONE from the system ConnectivityManager and tells
 * dependents when that class changes. calcState queries the system on every call. recheck stores
 * its result and notifies only on a difference, and getCachedState returns the stored value.
 */
package com.raldator.android.data.impl.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.impl.SyncManagerImpl;

/**
 * Tracks whether a WiFi-like, mobile or no network is connected.
 */
/* package-visible */class SyncPropertyNetwork extends SyncProperty {
    private final SyncManagerImpl2 owner;
    /**
     * Starts at NONE, so the first recheck that finds any connected network notifies.
     */
    private SyncManagerImpl.StateNetwork state;

    public SyncPropertyNetwork(SyncManagerImpl2 owner) {
        this.state = SyncManagerImpl.StateNetwork.NONE;
        this.owner = owner;
    }

    public SyncManagerImpl.StateNetwork calcState() {
        SyncManagerImpl.StateNetwork rv = SyncManagerImpl.StateNetwork.NONE;
        // Holds the manager lock; recheck already holds it, and Java monitors are reentrant.
        synchronized (owner) {
            TLAApplication app = this.owner.context.getApplication();
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no ConnectivityManager the result stays NONE.
            if (cm == null) {
                TLALogger.debug("SyncPropertyNetwork::calcState: no manager");
            } else {
                NetworkInfo[] netinfos = cm.getAllNetworkInfo();
                if ((netinfos != null) && (netinfos.length > 0)) {
                    for (NetworkInfo nfo : netinfos) {
                        if (nfo.isConnected()) {
                            // WiFi, WiMAX and Ethernet count as WIFI; any other connected type
                            // counts as MOBILE.
                            switch (nfo.getType()) {
                                case ConnectivityManager.TYPE_WIFI:
                                case ConnectivityManager.TYPE_WIMAX:
                                case ConnectivityManager.TYPE_ETHERNET: {
                                    rv = SyncManagerImpl.StateNetwork.WIFI;
                                    break;
                                }
                                default: {
                                    rv = SyncManagerImpl.StateNetwork.MOBILE;
                                    break;
                                }
                            }
                            // A WIFI match ends the scan, but MOBILE keeps scanning in case a
                            // later entry is WiFi-like. For connected mobile then WiFi entries,
                            // the result goes MOBILE, then WIFI. Disconnected entries are skipped.
                            if (rv == SyncManagerImpl.StateNetwork.WIFI) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        return rv;
    }

    @Override
    void recheck() {
        synchronized (owner) {
            SyncManagerImpl.StateNetwork newState = calcState();
            if (state != newState) {
                TLALogger.debug("SyncPropertyNetwork::recheck: new=" + newState + " was=" + state);
                state = newState;
                notifyDependents();
            }
        }
    }

    public SyncManagerImpl.StateNetwork getCachedState() {
        return state;
    }
}
