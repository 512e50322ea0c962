/*
 * Handles the positive button of the same kind of draft dialog: it reports the dismissal to the
 * fragment, then opens the scene editor on the draft's uuid and does not delete the draft.
 */
package com.raldator.android.fragments;

import android.content.DialogInterface;

import com.raldator.android.EditSceneActivity;
import com.raldator.android.common.root.TLALogger;

	class ActivatePositiveClickListener implements DialogInterface.OnClickListener
	{
		final String uuid;
		final FragmentUserScenes fragment;

		ActivatePositiveClickListener( FragmentUserScenes f, String u )
		{
			fragment = f;
			uuid = u;
		}

		@Override
		public void onClick( DialogInterface dlg, int which )
		{
			TLALogger.debug( "FragmentUserScenes::onActivate::positive::OnClickListener:" );
			fragment.onDialogDismissed( dlg );
			// The editor starts from the fragment with edit parameters built by ofEdit from the
			// stored uuid.
			EditSceneActivity.start( fragment, FragmentEditScene.Params.ofEdit( uuid ), null );
		}
	}
