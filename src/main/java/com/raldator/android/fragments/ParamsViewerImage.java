/*
 * Parameters for an image viewer: the image URI, an optional thumbnail URI with its flag, and
 * whether to show a choose button. acceptsAtLevel requires only a non-empty uri. contentView is
 * left out of equals, toString and the parcel, so it is null after a trip through a Parcel.
 */
package com.raldator.android.fragments;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.raldator.android.views.ViewContentImage;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;

public class ParamsViewerImage implements Parcelable, LevelFilter {
	public ParamsViewerImage() {

	}

	public String uri;
	/**
	 * Set by the factories rather than derived from thumbnailUri, so forUriWithThumbnail with a
	 * null thumbnail still reports true.
	 */
	public boolean hasThumbnail;
	public String thumbnailUri;
	/**
	 * No factory sets this field; callers assign it after construction, and it defaults to false.
	 */
	public boolean showChooseButton;

	public ViewContentImage contentView;

	@Override
	public String toString() {
		return "{uri[" + this.uri + "], r:" + this.hasThumbnail + ", th.uri[" + this.thumbnailUri + "], show.choose.btn:" + this.showChooseButton + "}";
	}

	@Override
	public boolean equals(Object o) {
		boolean result = (this == o);
		if (!result) {
			result = (o instanceof ParamsViewerImage);
			if (result) {
				ParamsViewerImage lhs = (ParamsViewerImage) o;
				result = CommonUtils.equalsNullSafe(this.uri, lhs.uri);
				if (result)
					result = (this.hasThumbnail == lhs.hasThumbnail);
				if (result)
					result = CommonUtils.equalsNullSafe(this.thumbnailUri, lhs.thumbnailUri);
				if (result)
					result = (this.showChooseButton == lhs.showChooseButton);

			}
		}

		return result;
	}

	@Override
	public boolean accepts(Logger log) {
		return acceptsAtLevel(log, 0);
	}

	@Override
	public boolean acceptsAtLevel(final Logger log, final int level) {
		// The initial value is overwritten at once; uri is the only field checked, and the level
		// argument does not change the result.
		boolean result = true;

		// check uri
		result = !TextUtils.isEmpty(this.uri);
		if (!result && (log != null)) {
			log.debug("ParamsViewerImage::isValidWithOptions: no uri: " + this);
		}

		return result;
	}

	public static ParamsViewerImage forUri(String uri) {
		ParamsViewerImage result = new ParamsViewerImage();
		result.uri = uri;
		result.hasThumbnail = false;
		return result;
	}

	public static ParamsViewerImage forUriWithThumbnail(String uri, String thumbnailUri) {
		ParamsViewerImage result = new ParamsViewerImage();
		result.uri = uri;
		result.hasThumbnail = true;
		result.thumbnailUri = thumbnailUri;
		return result;
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// Parcelable
	// /////////////////////////////////////////////////////////////////////////////////

	ParamsViewerImage(Parcel in) {
		this.uri = in.readString();
		// Booleans travel as ints, 1 for true and 0 for false, and the four reads follow the order
		// of writeToParcel.
		this.hasThumbnail = in.readInt() != 0;
		this.thumbnailUri = in.readString();
		this.showChooseButton = in.readInt() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.uri);
		dest.writeInt(this.hasThumbnail ? 1 : 0);
		dest.writeString(this.thumbnailUri);
		dest.writeInt(this.showChooseButton ? 1 : 0);
	}

	public static final Parcelable.Creator<ParamsViewerImage> CREATOR = new Parcelable.Creator<ParamsViewerImage>() {
		public ParamsViewerImage createFromParcel(Parcel in) {
			return new ParamsViewerImage(in);
		}

		public ParamsViewerImage[] newArray(int size) {
			return new ParamsViewerImage[size];
		}
	};

}
