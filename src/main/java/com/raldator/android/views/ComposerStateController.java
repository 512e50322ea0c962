/*
 * Ties the composer's bubble to the helper controller lifecycle. Activation moves a fully showing
 * bubble to ACTIVATED. Deactivation closes a bubble that is not fully showing, or drops a showing
 * one back to CREATED. Destruction resets the fader and closes the bubble. Activation and
 * deactivation both clear restorePending.
 */
package com.raldator.android.views;

class ComposerStateController extends HelperViewController
{
	final ViewSceneComposer composer;

	ComposerStateController(ViewSceneComposer composer, String name)
	{
		super(name);
		this.composer = composer;
	}

	@Override
	protected void onCreate()
	{
		super.onCreate();
	}

	@Override
	protected void onActivate()
	{
		super.onActivate();
		composer.restorePending = false;

		if (composer.bubble != null && composer.bubble.state == ViewSceneComposer.ViewNubbinBubble.State.SHOWING_BUBBLE) {
			composer.bubble.lifecycle.moveToState(State.ACTIVATED);
		}
	}

	@Override
	protected void onDeactivate()
	{
		composer.restorePending = false;
		if (composer.bubble != null) {
			if (composer.bubble.state != ViewSceneComposer.ViewNubbinBubble.State.SHOWING_BUBBLE) {
				composer.closeBubble(true, false);
			} else {
				composer.bubble.lifecycle.moveToState(State.CREATED);
			}
		}
		super.onDeactivate();
	}

	@Override
	protected void onDestroy()
	{
		composer.nubbinsFader.reset();
		composer.closeBubble(true, false);
		super.onDestroy();
	}
}
