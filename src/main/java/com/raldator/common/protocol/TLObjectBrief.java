/*
 * Identifies an object by API target, object type, a UUID and a local UUID, with a title carried
 * for display. acceptsAtLevel checks a brief against option bits and logs the first rule that
 * fails when a logger is given. matches compares the identity fields, with flags that drop the
 * local UUID or add the title, and equals is matches with no flags. hashCode reads the same fields
 * as equals and leaves out the title, so changing the title never changes either result.
 */
package com.raldator.common.protocol;

import static com.raldator.common.root.CommonUtils.equalsNullSafe;
import static com.raldator.common.root.CommonUtils.isEmpty;

import java.io.Serializable;
import java.util.Comparator;

import com.raldator.common.root.Describable;
import com.raldator.common.root.ItemMatcher;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;

public class TLObjectBrief implements ItemMatcher, LevelFilter, Describable, Serializable {

	public final static long serialVersionUID = 3;

	public TLApiTarget mTarget;
	public TLObjectType mType;
	public String mUuid;
	public String mUuidLocal;
	public String mTitle;

	public TLObjectBrief() {
	}

	/**
	 * Copies field by field; a null source leaves every field null.
	 */
	public TLObjectBrief(TLObjectBrief other) {
		if (other != null) {
			mTarget = other.mTarget;
			mType = other.mType;
			mUuid = other.mUuid;
			mUuidLocal = other.mUuidLocal;
			mTitle = other.mTitle;
		}
	}

	public TLObjectBrief(TLApiTarget target, TLObjectType type, String uuid, String uuidLocal, String title) {
		mTarget = target;
		mType = type;
		mUuid = uuid;
		mUuidLocal = uuidLocal;
		mTitle = title;
	}

	public String toString() {
		return "{target:" + mTarget + ", type:" + mType + ", uuid[" + mUuid + "], uuidLocal[" + mUuidLocal + "], title[" + mTitle + "]}";
	}

	/**
	 * Omits the title that toString prints; the debug logs use this form and the info logs use
	 * toString.
	 */
	public String describe() {
		return "{target:" + mTarget + ", type:" + mType + ", uuid[" + mUuid + "], uuidLocal[" + mUuidLocal + "]}";
	}

	@Override
	public boolean accepts(Logger logger) {
		return acceptsAtLevel(logger, 0);
	}

	// Level flags
	public final static int OPT_HAS_TITLE = 0x01;
	public final static int OPT_HAS_UUID = 0x02;
	public final static int OPT_HAS_LOCAL_UUID = 0x04;

	/**
	 * Target and type are always required. If either UUID bit is set, each requested UUID must be
	 * non-empty; otherwise one of the two is enough. Example: options 0x01 accepts a brief that
	 * has only a local UUID and a title, while 0x02 rejects it. OPT_HAS_TITLE is checked last and
	 * needs a non-empty title.
	 */
	@Override
	public boolean acceptsAtLevel(Logger logger, int options) {
		if (mTarget == null) {
			if (logger != null) {
				logger.debug("TLObjectBrief::isValidWithOptions: no target -" + describe());
				logger.info("TLObjectBrief::isValidWithOptions: no target -" + this);
			}

			return false;
		}
		else if (mType == null) {
			if (logger != null) {
				logger.debug("TLObjectBrief::isValidWithOptions: no type -" + describe());
				logger.info("TLObjectBrief::isValidWithOptions: no type -" + this);
			}

			return false;
		}
		else if ((options & (OPT_HAS_UUID | OPT_HAS_LOCAL_UUID)) != 0) {
			if ((options & OPT_HAS_UUID) != 0 && isEmpty(mUuid)) {
				if (logger != null) {
					logger.debug("TLObjectBrief::isValidWithOptions: no UUID - " + describe());
					logger.info("TLObjectBrief::isValidWithOptions: no UUID - " + this);
				}

				return false;
			}
			else if ((options & OPT_HAS_LOCAL_UUID) != 0 && isEmpty(mUuidLocal)) {
				if (logger != null) {
					logger.debug("TLObjectBrief::isValidWithOptions: no local UUID - " + describe());
					logger.info("TLObjectBrief::isValidWithOptions: no local UUID - " + this);
				}

				return false;
			}
		}
		else {
			if (isEmpty(mUuid) && isEmpty(mUuidLocal)) {
				if (logger != null) {
					logger.debug("TLObjectBrief::isValidWithOptions: no UUIDs - " + describe());
					logger.info("TLObjectBrief::isValidWithOptions: no UUIDs - " + this);
				}

				return false;
			}
		}

		if ((options & OPT_HAS_TITLE) != 0 && isEmpty(mTitle)) {
			if (logger != null) {
				logger.debug("TLObjectBrief::isValidWithOptions: no title - " + describe());
				logger.info("TLObjectBrief::isValidWithOptions: no title - " + this);
			}

			return false;
		}

		return true;
	}

	@Override
	public boolean equals(Object other) {
		return matches(other, 0);
	}

	/**
	 * Target and type are compared by identity, as enum constants. These flag bits are not the
	 * OPT_ constants: 0x01 here adds the title comparison rather than requiring a title.
	 */
	@Override
	public boolean matches(Object other, int flags) {
		if (other == this) {
			return true;
		}
		else if (!(other instanceof TLObjectBrief)) {
			return false;
		}
		else {
			TLObjectBrief o = (TLObjectBrief) other;

			if (mTarget != o.mTarget) {
				return false;
			}
			else if (mType != o.mType) {
				return false;
			}
			else if (!equalsNullSafe(mUuid, o.mUuid)) {
				return false;
			}
			// Flag 0x08 skips the local UUID comparison
			else if ((flags & 8) == 0 && !equalsNullSafe(mUuidLocal, o.mUuidLocal)) {
				return false;
			}
			// Flag 0x01 adds the title comparison
			else if ((flags & 1) != 0 && !equalsNullSafe(mTitle, o.mTitle)) {
				return false;
			}
			else {
				return true;
			}
		}
	}

	/**
	 * Returns the same object cast, not a copy. It gives null when the item is not a brief or its
	 * type differs, and a null type matches only a brief whose type is null.
	 */
	public static TLObjectBrief asBriefOfType(Object item, TLObjectType type) {
		if (!(item instanceof TLObjectBrief)) {
			return null;
		}

		TLObjectBrief brief = (TLObjectBrief) item;

		if (brief.mType != type) {
			return null;
		}

		return brief;
	}

	/**
	 * Copying from itself changes nothing; a null source clears every field, the title included.
	 */
	public void copyFrom(TLObjectBrief brief) {
		if (brief == this) {
		}
		else if (brief == null) {
			mTarget = null;
			mType = null;
			mUuid = null;
			mUuidLocal = null;
			mTitle = null;
		}
		else {
			mTarget = brief.mTarget;
			mType = brief.mType;
			mUuid = brief.mUuid;
			mUuidLocal = brief.mUuidLocal;
			mTitle = brief.mTitle;
		}
	}

	@Override
	public int hashCode() {
		int hash = 17;
		// Ordinal plus one keeps a null enum (0) apart from the first constant (1).
		hash = 31 * hash + (mTarget != null ? 1 + mTarget.ordinal() : 0);
		hash = 31 * hash + (mType != null ? 1 + mType.ordinal() : 0);
		hash = 31 * hash + (mUuid != null ? mUuid.hashCode() : 0);
		hash = 31 * hash + (mUuidLocal != null ? mUuidLocal.hashCode() : 0);

		return hash;
	}

	public boolean hasUuid() {
		return !isEmpty(mUuid);
	}

	public boolean hasLocalUuid() {
		return !isEmpty(mUuidLocal);
	}

	public static final Comparator comparator = new BriefTitleComparator();

}
