/*
 * Parameters for viewing a generic object, given either by its brief alone or by the full object
 * together with the source it came from. forObject and forBrief set the core fields. The search
 * area, channel, channel permissions, channel hint and URI title are optional and are assigned
 * afterwards. acceptsAtLevel requires a valid brief and a source type. When the object is present,
 * it must also match the brief, match its type by class and be valid itself. The Parcelable
 * members carry all eight fields in a fixed order.
 */
package com.raldator.android.fragments;

import android.os.Parcel;
import android.os.Parcelable;

import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.ObjectGenericSourceType;
import com.raldator.common.protocol.ObjectGenericUtils;
import com.raldator.common.protocol.TLChannel;
import com.raldator.common.protocol.TLChannelPermissions;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectGeneric;
import com.raldator.common.protocol.TLSearchArea;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Describable;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;

public class ParamsViewerObjectGeneric implements Parcelable, LevelFilter, Describable {
	private ParamsViewerObjectGeneric() {

	}

	public TLObjectBrief brief;
	/**
	 * Null when only the brief is known; the object checks in acceptsAtLevel run only when this is
	 * set.
	 */
	public TLObjectGeneric object;
	/**
	 * Required: a null source type makes acceptsAtLevel fail even when brief and object are valid.
	 */
	public ObjectGenericSourceType sourceType;
	public TLSearchArea searchArea;
	public TLChannel channel;
	public TLChannelPermissions channelPermissions;
	public boolean hintChannel;
	public String uriTitle;

	@Override
	public String toString() {
		return "{brief:[" + this.brief + "], obj:" + this.object + ", s:" + this.sourceType + ", s.area:" + this.searchArea + ", ch:" + this.channel + ", ch.perm:" + this.channelPermissions + ", hint.ch:" + this.hintChannel + ", uri.t[" + this.uriTitle + "]}";
	}

	@Override
	public String describe() {
		return "{brief:[" + CommonUtils.describe(this.brief) + "], obj:" + CommonUtils.describe(this.object) + ", s:" + this.sourceType + ", s.area:" + this.searchArea + ", ch:" + CommonUtils.describe(this.channel) + ", ch.perm:" + CommonUtils.describe(this.channelPermissions) + ", hint.ch:" + this.hintChannel + ", uri.t[" + this.uriTitle + "]}";
	}

	@Override
	public boolean equals(Object o) {
		// All eight fields take part, compared in declaration order: the enums and the hint by
		// identity, the rest null-safe.
		boolean result = (this == o);
		if (!result) {
			result = (o instanceof ParamsViewerObjectGeneric);
			if (result) {
				ParamsViewerObjectGeneric lhs = (ParamsViewerObjectGeneric) o;
				result = CommonUtils.equalsNullSafe(this.brief, lhs.brief);
				if (result)
					result = CommonUtils.equalsNullSafe(this.object, lhs.object);
				if (result)
					result = (this.sourceType == lhs.sourceType);
				if (result)
					result = (this.searchArea == lhs.searchArea);
				if (result)
					result = CommonUtils.equalsNullSafe(this.channel, lhs.channel);
				if (result)
					result = CommonUtils.equalsNullSafe(this.channelPermissions, lhs.channelPermissions);
				if (result)
					result = (this.hintChannel == lhs.hintChannel);
				if (result)
					result = CommonUtils.equalsNullSafe(this.uriTitle, lhs.uriTitle);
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
		boolean result = true;
		if (result) {
			// The brief is always checked, at level 2, and its failures go to TLALogger's logger
			// rather than the log argument.
			result = CommonUtils.acceptsAtLevel((LevelFilter) this.brief, (Logger) TLALogger.getLogger(), 2);
			if (!result && (log != null)) {
				log.debug("ParamsViewerObjectGeneric::isValidWithOptions: invalid object brief: " + CommonUtils.describe(this));
			}
		}
		if (result && (this.object != null)) {
			if (result) {
				// The object's own brief must match the stored brief under matchesItem with
				// argument 8. forObject takes the brief from this same object, so a mismatch needs
				// the brief to be set separately.
				result = CommonUtils.matchesItem(this.brief, this.object.getBrief(), 8);
				if (!result && (log != null)) {
					log.debug("ParamsViewerObjectGeneric::isValidWithOptions: scene doesn't match brief: " + CommonUtils.describe(this));
				}
			}
			if (result) {
				// This check receives the log argument directly, unlike the validity checks that
				// log to TLALogger's logger.
				result = ObjectGenericUtils.isClassMatchesType(this.object, log);
				if (!result && (log != null)) {
					log.debug("ParamsViewerObjectGeneric::isValidWithOptions: object's class doesn't match: " + CommonUtils.describe(this));
				}
			}
			if (result) {
				result = CommonUtils.acceptsAtLevel((LevelFilter) this.object, TLALogger.getLogger(), 0);
				if (!result && (log != null)) {
					log.debug("ParamsViewerObjectGeneric::isValidWithOptions: invalid object: " + CommonUtils.describe(this));
				}
			}

		}

		if (result) {
			result = (this.sourceType != null);
			if (!result && (log != null)) {
				log.debug("ParamsViewerObjectGeneric::isValidWithOptions: no source: " + CommonUtils.describe(this));
			}
		}

		return result;
	}

	public static ParamsViewerObjectGeneric forObject(TLObjectGeneric obj, ObjectGenericSourceType sourceType, String uriTitle) {
		ParamsViewerObjectGeneric result = new ParamsViewerObjectGeneric();
		// A null object gives a null brief, which then meets the brief check in acceptsAtLevel.
		result.brief = (obj != null) ? obj.getBrief() : null;
		result.object = obj;
		result.sourceType = sourceType;
		result.uriTitle = uriTitle;
		return result;
	}

	public static ParamsViewerObjectGeneric forBrief(TLObjectBrief brief, ObjectGenericSourceType sourceType) {
		ParamsViewerObjectGeneric result = new ParamsViewerObjectGeneric();
		result.brief = brief;
		result.object = null;
		result.sourceType = sourceType;
		return result;
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// Parcelable
	// /////////////////////////////////////////////////////////////////////////////////

	ParamsViewerObjectGeneric(Parcel in) {
		// The reads mirror writeToParcel field by field. Brief and object come back as
		// Serializable, and the two enums as the ordinal plus one, with 0 for null. Channel and
		// permissions use readValue with their own class loaders, followed by the hint as an int
		// and then the title.
		this.brief = (TLObjectBrief) in.readSerializable();
		this.object = (TLObjectGeneric) in.readSerializable();
		int i = in.readInt();
		if (i > 0)
			this.sourceType = ObjectGenericSourceType.values()[i - 1];
		i = in.readInt();
		if (i > 0)
			this.searchArea = TLSearchArea.values()[i - 1];
		this.channel = (TLChannel) in.readValue(TLChannel.class.getClassLoader());
		this.channelPermissions = (TLChannelPermissions) in.readValue(TLChannelPermissions.class.getClassLoader());
		this.hintChannel = (in.readInt() != 0);
		this.uriTitle = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(this.brief);
		dest.writeSerializable(this.object);
		dest.writeInt((this.sourceType != null) ? (this.sourceType.ordinal() + 1) : 0);
		dest.writeInt((this.searchArea != null) ? (this.searchArea.ordinal() + 1) : 0);
		// writeValue picks the encoding from the value's runtime type and accepts null, which
		// readValue turns back into null.
		dest.writeValue(this.channel);
		dest.writeValue(this.channelPermissions);
		dest.writeInt(this.hintChannel ? 1 : 0);
		dest.writeString(this.uriTitle);
	}

	public static final Parcelable.Creator<ParamsViewerObjectGeneric> CREATOR = new Parcelable.Creator<ParamsViewerObjectGeneric>() {
		public ParamsViewerObjectGeneric createFromParcel(Parcel in) {
			return new ParamsViewerObjectGeneric(in);
		}

		public ParamsViewerObjectGeneric[] newArray(int size) {
			return new ParamsViewerObjectGeneric[size];
		}
	};

}
