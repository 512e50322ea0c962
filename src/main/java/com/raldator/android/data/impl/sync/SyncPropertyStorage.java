package com.raldator.android.data.impl.sync;

import com.raldator.android.common.root.DeviceUtils;
import com.raldator.android.common.root.TLALogger;

/**
 * Decision point for access to phone storage.
 */
class SyncPropertyStorage extends SyncProperty {
	/** The owner context object. */
	private final SyncManagerImpl2 owner;
	/** Is the storage ready?. */
	private boolean ready;
	/** A user or system sourced stop request. */
	public boolean stopRequested;
	/**
	 * Construct the state object.
	 * @param owner the owner
	 */
	public SyncPropertyStorage(SyncManagerImpl2 owner) {
		this.owner = owner;
	}
	/**
	 * @return is the storage ready?
	 */
	public boolean isStorageReady() {
		// Locks on the owner context, the same lock recheck holds, so stopRequested and the
		// availability check are read together.
		synchronized (owner) {
			// A stop request overrides real availability, reporting not ready even when storage is
			// mounted.
			if (stopRequested) {
				return false;
			}
			return DeviceUtils.isStorageAvailable(true);
		}
	}
	/**
	 * Recheck the state.
	 */
	@Override
	void recheck() {
		synchronized (owner) {
			boolean n = isStorageReady();
			// Listeners hear only about real changes.
			if (ready != n) {
				TLALogger.debug("SyncPropertyStorage::recheck: new=" + n + " was=" + ready);
				ready = n;
				notifyDependents();
			}
		}
	}
	/**
	 * @return the flag to mark storage availability.
	 */
	public boolean getReady() {
		return ready;
	}
}
