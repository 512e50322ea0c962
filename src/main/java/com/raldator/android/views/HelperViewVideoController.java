/*
 * Plays a video URI inside the given view and ties the player's calls to the controller lifecycle.
 * The constructor requests transient audio focus on the music stream. Activation calls the player
 * after the superclass, and deactivation calls it before the superclass. Destruction releases
 * audio focus and the player, then clears the view before calling the superclass.
 */
package com.raldator.android.views;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;

public class HelperViewVideoController extends HelperViewController {
	@Override
	protected void onActivate() {
		super.onActivate();

		mPlayer.h();
	}

	@Override
	protected void onDeactivate() {
		mPlayer.g();

		super.onDeactivate();
	}

	@Override
	protected void onDestroy() {
		// The context is read from mView before mView is cleared. abandonAudioFocus receives the
		// same null listener as the request made in the constructor.
		final AudioManager am = (AudioManager) mView.getContext().getSystemService(Context.AUDIO_SERVICE);
		am.abandonAudioFocus(null);

		mPlayer.i();
		mView = null;

		super.onDestroy();
	}

	public HelperViewVideoController(View view, String videoUri) {
		this(view, new com.android.gallery3d.app.d(view, null, Uri.parse(videoUri), null, true));
	}

	public HelperViewVideoController(View view, String videoUri, long timeStart, long timeEnd) {
		// The start and end times are narrowed to int by these casts, so they must fit in an int.
		this(view, new com.android.gallery3d.app.k(view, null, Uri.parse(videoUri), null, true, (int) timeStart, (int) timeEnd));
	}

	private HelperViewVideoController(View view, com.android.gallery3d.app.d player) {
		super("HelperViewVideoController");

		mView = view;
		mPlayer = player;

		final AudioManager am = (AudioManager) mView.getContext().getSystemService(Context.AUDIO_SERVICE);
		am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
	}

	private com.android.gallery3d.app.d mPlayer;
	private View mView;
}
