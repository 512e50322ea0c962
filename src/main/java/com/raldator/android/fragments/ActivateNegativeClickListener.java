/*
 * Handles the negative button of a draft dialog from FragmentUserScenes: it reports the dismissal
 * to the fragment, then deletes the draft with this uuid from the app's draft store.
 */
package com.raldator.android.fragments;

import android.content.DialogInterface;

import com.raldator.android.common.root.TLALogger;

	class ActivateNegativeClickListener implements DialogInterface.OnClickListener
	{
		final String uuid;
		final FragmentUserScenes fragment;

		ActivateNegativeClickListener( FragmentUserScenes f, String u )
		{
			fragment = f;
			uuid = u;
		}

		@Override
		public void onClick( DialogInterface dialog, int which )
		{
			TLALogger.debug( "FragmentUserScenes::onActivate::negative::OnClickListener:" );
			// Dismissal is reported before the delete, so the fragment is told even if deleteDraft
			// throws.
			fragment.onDialogDismissed( dialog );
			fragment.getApp().getDataProvider().getDrafts().deleteDraft( uuid );
		}
	}
