package com.raldator.android.data.impl.sync;

import com.raldator.android.data.LocalScene;

import java.util.Comparator;

class SceneAgeComparator implements Comparator {
    final SyncDataLoader owner;

    SceneAgeComparator(SyncDataLoader owner) {
        this.owner = owner;
    }

    // Orders scenes by timestamp, oldest first
    @Override
    public int compare(Object object1, Object object2) {
        return compareByTime((LocalScene)object1, (LocalScene)object2);
    }

    public int compareByTime(LocalScene object1, LocalScene object2) {
        // Compared by sign, so the long difference is never cast to int.
        final long tdiff = object1.timestamp - object2.timestamp;
        return tdiff < 0 ? -1 : (tdiff > 0 ? 1 : 0);
    }
}
