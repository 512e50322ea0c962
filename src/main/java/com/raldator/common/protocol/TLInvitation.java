/*
 * Describes an invitation of one of two kinds, with its creation time, the inviting user and the
 * group, and gives it text forms, equality and validation. matches is the one comparison behind
 * equals. hashCode mixes only the type and creation time, both compared by matches, so equal
 * invitations always hash alike. Validation through accepts or acceptsAtLevel passes every
 * invitation.
 */
package com.raldator.common.protocol;

import static com.raldator.common.root.CommonUtils.equalsNullSafe;
import static com.raldator.common.root.CommonUtils.matchesItem;
import static com.raldator.common.root.LogFormat.formatTime;

import java.io.Serializable;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Describable;
import com.raldator.common.root.ItemMatcher;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;

public class TLInvitation implements ItemMatcher, LevelFilter, Describable, Serializable {

	public final static long serialVersionUID = 20;

	public enum Type {

		GROUP("groupinvitation"),
		REWARD("reward");

		public final static long serialVersionUID = 1;

		private Type(final String code) {
			mCode = code;
		}

		/**
		 * Exact, case-sensitive lookup by wire code: "reward" gives REWARD, while "Reward", an
		 * empty code or an unknown code gives null.
		 */
		public static Type fromCode(final String code) {
			if (CommonUtils.isEmpty(code)) {
				return null;
			}

			for (Type value : values()) {
				if (code.equals(value.mCode)) {
					return value;
				}
			}

			return null;
		}

		public final String mCode;

	}

	public Type mType;
	public String mTypeS;
	public long mTimeCreated;
	public TLUser mInviter;
	public TLGroup mGroup;

	public String toString() {
		return "{type:" + mType + ", type.s[" + mTypeS + "], created:" + formatTime(mTimeCreated) + ", inviter:" + mInviter + ", group:" + mGroup + "}";
	}

	public String describe() {
		return "{type:" + mType + ", type.s[" + mTypeS + "], created:" + formatTime(mTimeCreated) + ", inviter:" + CommonUtils.describe(mInviter) + ", group:" + CommonUtils.describe(mGroup) + "}";
	}

	@Override
	public boolean equals(Object other) {
		return matches(other, 0);
	}

	@Override
	public int hashCode() {
		// Ordinal plus one keeps a null type (0) apart from GROUP (1), and REWARD gives 2; the
		// time is folded high half into low half.
		int result = mType == null ? 0 : mType.ordinal() + 1;
		result = 31 * result + (int) (mTimeCreated ^ (mTimeCreated >>> 32));
		return result;
	}

	/**
	 * Ignores flags and never compares mTypeS, only the type, creation time, inviter (matched with
	 * flags 0) and group.
	 */
	@Override
	public boolean matches(Object other, int flags) {
		if (other == this) {
			return true;
		}
		else if (!(other instanceof TLInvitation)) {
			return false;
		}
		else {
			TLInvitation o = (TLInvitation) other;

			if (mType != o.mType) {
				return false;
			}
			else if (mTimeCreated != o.mTimeCreated) {
				return false;
			}
			else if (!matchesItem(mInviter, o.mInviter, 0)) {
				return false;
			}
			else if (!equalsNullSafe(mGroup, o.mGroup)) {
				return false;
			}
			else {
				return true;
			}
		}
	}

	@Override
	public boolean accepts(Logger logger) {
		return acceptsAtLevel(logger, 0);
	}

	/**
	 * Ignores both the logger and the options.
	 */
	@Override
	public boolean acceptsAtLevel(Logger logger, int options) {
		return true;
	}

}
