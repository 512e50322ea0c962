/*
 * Applies a mode picked from the FragmentTestIFrame popup menu. The clicked item's id is matched
 * against each Mode's mMenuItemId, and the first match is set on the fragment.
 */
package com.raldator.android.fragments;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.raldator.android.common.root.TLALogger;

class TestIFrameModeMenuListener implements PopupMenu.OnMenuItemClickListener {

	final FragmentTestIFrame frame;
	
	TestIFrameModeMenuListener(FragmentTestIFrame frame){
		this.frame = frame;
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Starts true and turns false only after a mode has been set; every ignored case returns
		// true.
		boolean stopNotify = true;
		TLALogger.debug("FragmentTestIFrame::doSelectMode::onMenuItemClick: ");
		// Clicks that arrive while the fragment is not activated change nothing.
		if (!this.frame.isActivated()) {
			TLALogger.debug("FragmentTestIFrame::doSelectMode::onMenuItemClick: not activated");
		} else {
			if (item != null) {
				FragmentTestIFrame.Mode selected = null;
				
				int itemId = item.getItemId();
				// Linear search in declaration order; if two modes share an id, the earlier one
				// wins.
				for (FragmentTestIFrame.Mode mode : FragmentTestIFrame.Mode.values()){
					if (mode.mMenuItemId == itemId){
						selected = mode;
						break;
					}
				}
				
				if (selected == null) {
					TLALogger.debug("FragmentTestIFrame::doSelectMode::onMenuItemClick: unknown mode for item: " + item);
				} else {
					this.frame.setMode(selected);
					stopNotify = false;
				}
			} else {
				TLALogger.debug("FragmentTestIFrame::doSelectMode::onMenuItemClick: no item");
			}
		}
		
		return stopNotify;
	}
	
}
