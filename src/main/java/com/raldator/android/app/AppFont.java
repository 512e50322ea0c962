/*
 * Each font pairs an asset path to its font file with a string resource id in mTagRes, fixed per
 * constant.
 */
package com.raldator.android.app;

import com.raldator.android.R;

public enum AppFont {
	ICONS("fonts/tl_icons.ttf", R.string.appFontIcons),
	NORMAL("fonts/MuseoSans_300.otf", R.string.appFontNormal),
	BOLD("fonts/MuseoSans_500.otf", R.string.appFontBold);

	public final String mAssetPath;
	public final int mTagRes;

	AppFont(String assetPath, int tagRes) {
		mAssetPath = assetPath;
		mTagRes = tagRes;
	}
}
