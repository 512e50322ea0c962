/*
 * Data item keyed by a local uuid with no default reader. Its cache reader starts an ImageLoadTask
 * on the file cache executor and returns it as the running action.
 */
package com.raldator.android.data.impl;

import com.raldator.android.app.TLAApplication;
import com.raldator.common.root.Action;

public class LocalSceneTask extends AbstractDataItem {
    public LocalSceneTask(String uuidLocal, TLAApplication app) {
        super(uuidLocal, 0, app);
    }

    @Override
    protected Action createDefaultReader() {
        return null;
    }

    @Override
    protected Action createCacheReader() {
        // load
        ImageLoadTask task = new ImageLoadTask(this, application, key);

        task.execute(DataProviderImpl.fileCacheExecutor, new Void[0]);

        return task;
    }
}
