/*
 * Lists the fixed thumbnail widths and picks the one nearest to a requested size. Each constant
 * keeps its width and the width's natural log, so findClosest compares sizes on a log scale.
 */
package com.raldator.common.protocol;

public enum TLThumbnailSize {

	THUMBNAIL_48 (48),
	THUMBNAIL_56 (56),
	THUMBNAIL_100 (100),
	THUMBNAIL_230 (230),
	THUMBNAIL_320 (320),
	THUMBNAIL_640 (640),
	THUMBNAIL_1024 (1024);

	public static final long serialVersionUID = 1L;

	public final int mSize;
	public final double mSizeLog;


	private TLThumbnailSize (int size) {
		this.mSize = size;
		this.mSizeLog = Math.log (this.mSize);
	}
	
	
	/* -------------------------------------------------------- */
	/*
	 * public
	 */

	public static TLThumbnailSize findClosest (int width, int height) {
		TLThumbnailSize[] vals = values ();
		TLThumbnailSize res = vals [0];
		// Widths up to 48 give 48, and a width or height of 1024 or more gives 1024. Height takes
		// part only in that upper bound.
		if (width > res.mSize) {
			final TLThumbnailSize largest = vals [vals.length - 1];
			if (	(width < largest.mSize) &&
					(height < largest.mSize)
			) {
				// search for closest match using natural logarithms
				int idx = 0;
				// Because width is below 1024 here, the loop always stops at some size, and idx is
				// at least 1.
				for (int ii = 1; (ii < vals.length); ii++) {
					final TLThumbnailSize val = vals [ii];
					if (width <= val.mSize) {
						res = val;
						idx = ii;
						break;
					}
				}
				// Between two sizes, the nearer in log terms wins. Width 150 first finds 230, then
				// ln150−ln100≈0.41 beats |ln150−ln230|≈0.43, so 100 is returned.
				if (res.mSize != width) {
					// compare against the next smaller size
					final TLThumbnailSize lower = vals [idx - 1];
					final double diffLower = Math.log (width) - lower.mSizeLog;
					final double diffUpper = Math.log (width) - res.mSizeLog;
					if (Math.abs (diffLower) < Math.abs (diffUpper)) {res = lower;}
				}
			} else {
				res = largest;
			}
		}

		return res;
	}
}
