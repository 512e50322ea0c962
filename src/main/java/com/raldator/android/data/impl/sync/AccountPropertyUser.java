/*
 * Tracks the active account's brief as reported by the application's connector and tells dependent
 * sync properties when that brief changes. Account-change events re-read the brief, then also
 * recheck the manager's work-needed property unless the change is ALL or PROFILE.
 */
package com.raldator.android.data.impl.sync;

import com.raldator.android.common.protocol.TLAConnector;
import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.CommonUtils;

class AccountPropertyUser extends SyncProperty implements TLAConnector.AccountListener {
    private final SyncManagerImpl2 manager;

    private TLObjectBrief brief;

    public AccountPropertyUser(SyncManagerImpl2 manager) {
        this.manager = manager;
    }

    @Override
    void recheck() {
        TLObjectBrief newBrief = manager.context.getApplication().getConnector().getBriefIfActive(false);
        // A differing brief replaces the stored one and notifies dependents; an equal one is kept,
        // but the new title is still copied into it without notifying anyone.
        if (!CommonUtils.equalsNullSafe(brief, newBrief)) {
            TLALogger.debug("SyncPropertyUser::recheck: new=" + CommonUtils.describe(newBrief) + " was=" + CommonUtils.describe(brief));
            TLALogger.debugSensitive("SyncPropertyUser::recheck: new=" + newBrief + " was=" + brief);
            brief = newBrief;
            notifyDependents();
        } else if (brief != null)
            brief.mTitle = newBrief.mTitle;
    }

    @Override // AccountListener
    public void onAccountChanged(TLAConnector.AccountChange change) {
        TLALogger.debug("SyncPropertyUser::onAccountChanged: ch=" + change);
        recheck();
        // ALL and PROFILE changes stop after the brief recheck, so the work-needed property is not
        // rechecked for them.
        if (change == TLAConnector.AccountChange.ALL ||
                change == TLAConnector.AccountChange.PROFILE)
            return;

        manager.workNeeded.recheck();
    }

    public TLObjectBrief getBrief() {
        return brief;
    }
}
