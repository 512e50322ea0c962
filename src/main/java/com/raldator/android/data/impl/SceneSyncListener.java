/*
 * Lets content processing report back to an upload task. Errors mark the upload failed, and
 * progress checks defer to the task's canWork. Each storage step updates the content's progress
 * and runs a remote step.
 */
package com.raldator.android.data.impl;

import com.raldator.android.data.LocalContent;

class SceneSyncListener implements ContentDataItem.ProcessorConfig {
    final LocalSceneSyncUploadTask owner;

    SceneSyncListener(LocalSceneSyncUploadTask owner) {
        this.owner = owner;
    }

    @Override
    public void onError(String title) {
        owner.markUploadFailed(title);
    }

    @Override
    public boolean onProgressCheck(boolean coreStorage, boolean network) {
        return owner.canWork(coreStorage, network);
    }

    @Override
    public boolean canStore(LocalContent content, long bytes) {
        // Returns true when the content has no processing data. Otherwise it returns false only if
        // runRemoteStep fails, for example when the scene save fails.
        boolean answer = true;

        LocalSceneSyncUploadTask.ProcessingData data = LocalSceneSyncUploadTask.getProcessingData(content);
        if (data != null) {
            data.convertCur = bytes;
            owner.updateProgress(data);

            if (!owner.runRemoteStep()) {
                answer = false;
            }
        }

        return answer;
    }
}
