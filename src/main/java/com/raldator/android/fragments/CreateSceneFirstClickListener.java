/*
 * Click handler that calls goGallery on the owning FragmentCreateScene.
 */
package com.raldator.android.fragments;

import android.view.View;

class CreateSceneFirstClickListener implements View.OnClickListener {

    CreateSceneFirstClickListener(FragmentCreateScene aScene){
        scene = aScene;
    }

    @Override
    public void onClick(View v) {
        scene.goGallery();
    }
    //[data]
    final FragmentCreateScene scene;
}
