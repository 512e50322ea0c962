/*
 * Keeps an AlertDialog's positive button enabled only while the watched text is non-empty. Only
 * onTextChanged does any work, and the two other TextWatcher callbacks are empty.
 */
package com.raldator.android.fragments;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;

	class ButtonEnableTextWatcher implements TextWatcher
	{
		final FragmentAddToChannel channel;
		final android.support.v7.app.AlertDialog dialog;

		ButtonEnableTextWatcher( FragmentAddToChannel fragmentAddToChannel, android.support.v7.app.AlertDialog alertDialog )
		{
			channel = fragmentAddToChannel;
			dialog = alertDialog;
		}

		@Override
		public void onTextChanged( CharSequence cs, int start, int before, int count )
		{
			// getButton can return null before the dialog's views exist, and a text change at that
			// point leaves the button as it is.
			Button button = dialog.getButton( DialogInterface.BUTTON_POSITIVE );
			if( button != null )
			{
				// For example, clearing the field disables the button and typing one character
				// enables it again.
				button.setEnabled( ! TextUtils.isEmpty( cs ) );
			}
		}

		@Override
		public void beforeTextChanged( CharSequence s, int start, int count, int after )
		{
			// nothing to do!
		}

		@Override
		public void afterTextChanged( Editable s )
		{
			// nothing to do!
		}
	}
