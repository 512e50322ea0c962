/*
 * Runs a queued hide of the nubbins: it clears the pending flag first, then fades only if a bubble
 * can open.
 */
package com.raldator.android.views;

class ComposerDeferredTask implements Runnable
{
	final ViewSceneComposer.NubbinsFader fader;

	ComposerDeferredTask(ViewSceneComposer.NubbinsFader fader)
	{
		this.fader = fader;
	}

	@Override
	public void run()
	{
		fader.hidePending = false;
		if (fader.composer.canOpenBubble()) fader.fadeTo(false, true, false);
	}
}
