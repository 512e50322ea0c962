/*
 * Forwards a click on the view it is attached to into the fragment's goFlickr call; the listener
 * holds a final reference to that fragment and keeps no other state of its own.
 */
package com.raldator.android.fragments;

import android.view.View;

class CreateSceneClickListener implements View.OnClickListener
{
	// ***************************************************************************
	// Declaration
	
	final FragmentCreateScene fragment;
	
	// ***************************************************************************
	// Constructor
	
	CreateSceneClickListener(FragmentCreateScene fragment)
	{
		this.fragment = fragment;
	}
	
	// ***************************************************************************
	// Implementation
	
	@Override
	public void onClick(View v)
	{
		fragment.goFlickr();
	}
}
