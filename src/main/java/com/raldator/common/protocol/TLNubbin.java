/*
 * Models a nubbin: an object brief fixed to the NUBBIN type, plus a source, a group string and a
 * set of display states. The constructor creates the brief and starts the states at PLAIN.
 * matches, used by equals, compares the brief including its title along with the other fields,
 * while hashCode reads only the source, group and states. Validation delegates to the brief, which
 * must carry a UUID, and logs the failure when a logger is given.
 */
package com.raldator.common.protocol;

import static com.raldator.common.root.CommonUtils.equalsNullSafe;
import static com.raldator.common.root.CommonUtils.isEmpty;
import static com.raldator.common.root.CommonUtils.matchesItem;

import java.io.Serializable;
import java.util.EnumSet;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Describable;
import com.raldator.common.root.ItemMatcher;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;

public class TLNubbin implements ItemMatcher, LevelFilter, Describable, Serializable {

	public final static long serialVersionUID = 8;

	public static enum Source {

		SYSTEM("system"),
		USER("user");

		public final static long serialVersionUID = 1;

		private Source(final String code) {
			mCode = code;
		}

		/**
		 * Case-sensitive: "user" gives USER, while "USER", an empty code or an unknown code gives
		 * null.
		 */
		public static Source fromCode(final String code) {
			if (isEmpty(code)) {
				return null;
			}

			for (Source value : values()) {
				if (value.mCode.equals(code)) {
					return value;
				}
			}

			return null;
		}

		public final String mCode;

	}

	public static enum State {

		PLAIN("plain"),
		HOVER("hover"),
		HOVERLINK("hoverlink"),
		HIGHLIGHT("highlight");

		public final static long serialVersionUID = 1;

		private State(final String code) {
			mCode = code;
		}

		public final String mCode;

	}

	public final TLObjectBrief mBrief;
	public Source mSource;
	public String mGroup;
	/**
	 * Raw EnumSet of State values; it can hold several states at once, and toString, hashCode and
	 * matches all tolerate it being null.
	 */
	public EnumSet mStates;

	public TLNubbin() {
		// mBrief is final, so this instance stays for the nubbin's whole life and only its fields
		// change.
		mBrief = new TLObjectBrief();
		mBrief.mType = TLObjectType.NUBBIN;
		mStates = EnumSet.of(State.PLAIN);
	}

	public String toString() {
		return "{brief:" + mBrief + ", src:" + mSource + ", grp[" + mGroup + "], states:" + mStates + "}";
	}

	public String describe() {
		return "{brief:" + CommonUtils.describe(mBrief) + ", src:" + mSource + ", grp[" + mGroup + "], states:" + mStates + "}";
	}

	@Override
	public boolean equals(Object other) {
		return matches(other, 0);
	}

	@Override
	public int hashCode() {
		int result = (mSource == null) ? 0 : mSource.hashCode();
		result = 31 * result + ((mGroup == null) ? 0 : mGroup.hashCode());
		result = 31 * result + ((mStates == null) ? 0 : mStates.hashCode());
		return result;
	}

	@Override
	public boolean matches(Object other, int flags) {
		if (this == other) {
			return true;
		}
		else if (!(other instanceof TLNubbin)) {
			return false;
		}
		else {
			// The nubbin's own flags are not forwarded; the brief is matched with flag 1 only, so
			// its local UUID is compared as well.
			final TLNubbin o = (TLNubbin) other;

			// Brief comparison includes the title
			if (!matchesItem(mBrief, o.mBrief, 1)) {
				return false;
			}
			else if (mSource != o.mSource) {
				return false;
			}
			else if (!equalsNullSafe(mGroup, o.mGroup)) {
				return false;
			}
			else if (!equalsNullSafe(mStates, o.mStates)) {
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

	@Override
	public boolean acceptsAtLevel(Logger logger, int options) {
		// Options are ignored; the brief must have a target, a type and a non-empty UUID, the
		// rules TLObjectBrief applies under OPT_HAS_UUID.
		if (!mBrief.acceptsAtLevel(logger, TLObjectBrief.OPT_HAS_UUID)) {
			if (logger != null) {
				logger.debug("TLNubbin::isValidWithOptions: invalid brief: " + CommonUtils.describe(this));
				logger.info("TLNubbin::isValidWithOptions: invalid brief: " + this);
			}

			return false;
		}
		else {
			return true;
		}
	}

}
