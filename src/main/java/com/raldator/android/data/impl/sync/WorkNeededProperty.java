package com.raldator.android.data.impl.sync;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.impl.SyncManagerImpl;
import com.raldator.common.protocol.TLObjectBrief;

/**
 * Decides whether sync work is pending, writes the answer to the sync prefs and tells dependents
 * when it changes.
 */
class WorkNeededProperty extends SyncProperty {
    private final SyncManagerImpl2 owner;

    private boolean needed = true;

    public WorkNeededProperty(SyncManagerImpl2 owner) {
        this.owner = owner;
    }

    @Override
    void recheck() {
        // Before the manager starts, neither the flag nor the prefs are updated.
        if (!owner.isStarted())
            return;

        // No account means no work. Read state NOT_YET or IN_PROGRESS means work is needed,
        // SUCCEEDED defers to the data's pending check, and any other read state means none.
        boolean newNeeded = false;
        final TLObjectBrief brief = owner.accountUser.getBrief();
        if (brief != null) {
            StatePropRead rs = owner.config.getReadState();
            switch (rs) {
                case NOT_YET:
                case IN_PROGRESS:
                    newNeeded = true;
                    break;
                case SUCCEEDED:
                    SyncConfigData syncData = owner.config.getSyncData();
                    newNeeded = syncData.hasPending();
                    break;
            }
        }
        boolean changed = needed != newNeeded;
        if (changed) {
            TLALogger.debug("SyncPropertyWorkNeeded::recheck: new=" + newNeeded + " was=" + needed);
            needed = newNeeded;
        }

        SyncManagerImpl.SyncPrefs ss = owner.getSyncPrefs();
        // Prefs are written on every started recheck, but dependents are notified only when the
        // value flips.
        ss.setNeedWork(needed);

        if (changed)
            notifyDependents();
    }
}
