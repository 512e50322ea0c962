package com.raldator.android.data.impl.sync;

/**
 * Root property: passes rechecks on to every registered property.
 */
/* package-visible */class SyncStorageProperty extends SyncProperty {
    final SyncManagerImpl2 owner;

    SyncStorageProperty(SyncManagerImpl2 owner) {
        this.owner = owner;
    }

    @Override
    void recheck() {
        // propagates recheck to dependents
        notifyDependents();
    }
}
