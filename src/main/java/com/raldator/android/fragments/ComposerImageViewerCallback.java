/*
 * Image-viewer listener that keeps every inherited empty handler and only stores the composer
 * listener passed in.
 */
package com.raldator.android.fragments;

class ComposerImageViewerCallback extends DialogViewerImage.EmptyImageListener {

	final FragmentEditSceneComposerListener composerListener;

	ComposerImageViewerCallback(FragmentEditSceneComposerListener l) {
		this.composerListener = l;
	}
}
