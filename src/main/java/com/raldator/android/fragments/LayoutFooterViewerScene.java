/*
 * Enumerates the scene viewer header variants; each constant carries the layout resource id to
 * inflate for that variant in mLayoutId.
 */
package com.raldator.android.fragments;

import com.raldator.android.R;

public enum LayoutFooterViewerScene
{
	SLIDESHOW         (R.layout.scene_item_slideshow_header),
	NATIVE            (R.layout.scene_item_viewer_header_no_time),
	EXPERIMENT_1      (R.layout.scene_item_viewer_header_experiment_1),
	EXPERIMENT_2      (R.layout.scene_item_viewer_header_experiment_2),
	EXPERIMENT_3      (R.layout.scene_item_viewer_header_experiment_3),
	;


	public final int mLayoutId;


	LayoutFooterViewerScene(int layoutId) {
		this.mLayoutId = layoutId;
	}
}
