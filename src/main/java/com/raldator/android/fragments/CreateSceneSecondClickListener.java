/*
 * Click handler that calls goCamera on the owning FragmentCreateScene.
 */
package com.raldator.android.fragments;

import android.view.View;

class CreateSceneSecondClickListener implements View.OnClickListener {

    CreateSceneSecondClickListener(FragmentCreateScene aScene){
        scene = aScene;
    }

    @Override
    public void onClick(View v) {
        scene.goCamera();
    }

    //[data]
    final FragmentCreateScene scene;
}
