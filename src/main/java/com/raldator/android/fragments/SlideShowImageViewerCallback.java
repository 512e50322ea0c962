/*
 * Image viewer listener that keeps a reference to the slide show page host and inherits all its
 * callbacks from DialogViewerImage.EmptyImageListener.
 */
package com.raldator.android.fragments;

class SlideShowImageViewerCallback extends DialogViewerImage.EmptyImageListener {
	final SlideShowPageHost owner;

	SlideShowImageViewerCallback(SlideShowPageHost owner){
		this.owner = owner;
	}
}
