/*
 * Cancels a pending draft scene creation task, detaching it from its manager and callback before
 * telling the manager that creation was canceled.
 */
package com.raldator.android.data.impl;

import com.raldator.common.root.Action;

class CleanupTask implements Action {
    final DraftManagerImpl.DraftSceneCreateTask task;

    CleanupTask(DraftManagerImpl.DraftSceneCreateTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if(task.manager != null) {
            DraftManagerImpl manager = task.manager;
            // The manager is cleared first, so running this action again does nothing.
            task.manager = null;
            task.callback = null;
            task.cancel();
            manager.onSceneCreationCanceled(task);
        }
    }
}
