package com.raldator.android.data.impl.sync;

import com.raldator.common.root.CommonUtils;

import java.util.ArrayList;

/**
 * A property that others can depend on; a recheck is passed on to its
 * dependents.
 */
/* package-visible*/ abstract class SyncProperty {
    // properties to recheck when this one changes
    protected ArrayList dependents;

    /**
     * Propagate the change to the said dependents.
     */
    @SuppressWarnings("unchecked")
    public void notifyDependents() {
        if (!CommonUtils.isEmpty(dependents)) {
            // Dependents are rechecked depth-first in registration order; a property reachable
            // twice is rechecked twice.
            for (Object dep : dependents) {
                SyncProperty tr = (SyncProperty) dep;
                tr.recheck();
            }
        }
    }

    abstract void recheck();

    /**
     * Add the said objects to own dependents.
     */
    public void addDependents(SyncProperty... deps) {
        if ((deps != null) && (deps.length > 0)) {
            if (dependents == null) {
                dependents = new ArrayList();
            }
            dependents.ensureCapacity(dependents.size() + deps.length);
            for (SyncProperty one : deps) {
                // Duplicates are skipped, so registering the same dependency again is harmless.
                if (!dependents.contains(one)) {
                    dependents.add(one);
                }
            }
        }
    }

    /**
     * Cause the dependent prop to depend on the said ones.
     */
    public void dependOn(SyncProperty... deps) {
        if ((deps != null) && (deps.length > 0)) {
            // Reverses the edge: each listed property gets this one as a dependent.
            for (SyncProperty dep : deps)
                dep.addDependents(this);
        }
    }
}
