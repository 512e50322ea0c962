package com.raldator.android.views;

class ComposerRemoveListener implements ViewElement.ViewElementListener
{
	final ViewSceneComposer composer;
	final ViewSceneComposer.Nubbin element;

	ComposerRemoveListener(ViewSceneComposer composer, ViewSceneComposer.Nubbin element)
	{
		this.composer = composer;
		this.element = element;
	}

	@Override
	public void onElementAnimationEnd(ViewElement el)
	{
		// Redraws only if the nubbin was still in the list.
		boolean invalidate = composer.nubbins.remove(element);
		if (invalidate) composer.invalidateViews();
	}
}
