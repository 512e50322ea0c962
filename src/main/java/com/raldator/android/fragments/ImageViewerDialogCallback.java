/*
 * Image viewer dialog listener that overrides none of the empty listener's methods and only keeps
 * the helper owner that created it.
 */
package com.raldator.android.fragments;

class ImageViewerDialogCallback extends DialogViewerImage.EmptyImageListener
	{
	final ViewerSceneHelperOwner owner;

	ImageViewerDialogCallback(ViewerSceneHelperOwner owner)
		{
		super();
		this.owner = owner;
		}
	}
