/*
 * Reloads the scene when its error pane button is clicked, after logging the click with the
 * scene's instance id.
 */
package com.raldator.android.views;

import android.view.View;

import com.raldator.android.common.root.TLALogger;

/**
 * Слушатель события повторной загрузки контента
 */
class PaneErrorClickListener2 implements View.OnClickListener {

    final HelperViewWebScene scene;

    PaneErrorClickListener2(HelperViewWebScene scene) {
        this.scene = scene;
    }

    @Override
    public void onClick(View v) {
        TLALogger.debug("HelperViewWebScene::attachView::PaneErrorBtn::onClick: [" + scene.instanceId + "] ");
        scene.reload();
    }
}
