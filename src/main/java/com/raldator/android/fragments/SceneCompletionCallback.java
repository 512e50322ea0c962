/*
 * Forwards the result of a scene-deletion request to the fragment's onDeletingSceneCompleted. A
 * call with a null completion code is dropped, so the fragment only sees results that carry a
 * code.
 */
package com.raldator.android.fragments;

import com.raldator.common.root.Response;
import com.raldator.common.root.Sender;
import com.raldator.common.root.TLRequestCompletion;

class SceneCompletionCallback implements Sender {
    final FragmentWebScene sceneFragment;

    SceneCompletionCallback(FragmentWebScene fragment) {
        sceneFragment = fragment;
    }

    @Override
    public void send(TLRequestCompletion code, Response data) {
        if (null != code) {
            sceneFragment.onDeletingSceneCompleted(code, data);
        }
    }
}
