/*
 * Enumerates generic object source kinds, each with a lowercase code; count is the number of
 * constants, 13, taken once from values().
 */
package com.raldator.android.data;

public enum ObjectGenericSourceType
{
	OWN("own"),
	USER("user"),
	OWN_VIDEOS("own_videos"),
	USER_VIDEOS("user_videos"),
	OWN_TOUCHES("own_touches"),
	USER_TOUCHES("user_touches"),
	CHANNEL("channel"),
	DEMO("demo"),
	FEATURED("featured"),
	HOT_TODAY("hottoday"),
	HOT_THIS_WEEK("hotthisweek"),
	SEARCH("search"),
	LINK("link"),

	;

	public final static int count = values().length;

	ObjectGenericSourceType(final String code) {
		mCode = code;
	}

	public final String mCode;
}
