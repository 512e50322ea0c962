package com.raldator.android.data;

import java.util.Arrays;

/**
 * This holds the statistics about what is/was currently contained in the upload
 */
public class StatUploadingTags
{
	public enum Item
	{
		CNT_TOTAL("cnt_total"), // The total number of tags in the scene hierarchy, to upload

		CNT_IMAGE("cnt_image"),
		CNT_IMAGE_GALLERY("cnt_image_gallery"),
		CNT_IMAGE_CAMERA("cnt_image_camera"),

		CNT_VIDEO("cnt_video"),
		CNT_VIDEO_YOUTUBE("cnt_video_youtube"),
		CNT_VIDEO_TL_LOCAL("cnt_video_tl_local"),
		CNT_VIDEO_TL_REMOTE("cnt_video_tl_remote"),
		LEN_VIDEO("len_video"), // The summed-up length of the video clips of our tags

		CNT_TWITTER("cnt_twitter"), // The number of tags with the attached twitter messages
		CNT_LINK("cnt_link"), // The number of link tags
		CNT_LINK_IMAGE("cnt_link_image"), // The number of link tags using images

		CNT_NUBBIN_NONDEFAULT("cnt_nubbin_non_default"),

		CNT_NUBBIN_CUSTOM("cnt_nubbin_custom"),
		CNT_NONAUTO("cnt_nonauto"),
		CNT_AUTO_OFFERED("cnt_auto_offered"),
		CNT_AUTO_DELETED("cnt_auto_deleted"),

		; // eo enum
		// Your added item may be dynamically enumerated by calling values(), so the order _IS_ important!

		public final static int count = values().length;

		private Item(final String code) {
			mCode = code;
		}

		public final String mCode;
	}

	/**
	 * Sets every counter to zero and keeps the same array.
	 */
	public void reset() {
		Arrays.fill(counts, 0);
	}

	public final long counts[] = new long[Item.count];
}
