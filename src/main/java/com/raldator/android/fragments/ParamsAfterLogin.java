/*
 * Holds what to do once login completes: show an object given by its brief, or use content shared
 * from outside. Instances come only from forBrief, forContent or a Parcel, because the no-argument
 * constructor is private. acceptsAtLevel validates the action and whichever payload that action
 * needs. The Parcelable members carry the three fields in a fixed order.
 */
package com.raldator.android.fragments;

import android.os.Parcel;
import android.os.Parcelable;

import com.raldator.android.common.root.TLALogger;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Describable;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;

public class ParamsAfterLogin implements Parcelable, LevelFilter, Describable {
	private ParamsAfterLogin() {

	}

	public static enum Action {
		SHOW_OBJECT_GENERIC, USE_CONTENT_EXTERNAL
	}

	/**
	 * Decides which of brief or content must be present; the other one may stay null.
	 */
	public Action action;

	public TLObjectBrief brief;
	public ParamsContentExternal content;

	@Override
	public String toString() {
		return "{a:" + action + "brief: " + brief + ", cont:" + content + "}";
	}

	@Override
	public String describe() {
		return "{a:" + action + "brief:" + CommonUtils.describe(brief) + ", cont:" + content + "}";
	}

	@Override
	public boolean equals(Object o) {
		// Two instances are equal when they have the same action and null-safe equal brief and
		// content; checking stops at the first mismatch.
		boolean result = (this == o);
		if (!result) {
			result = (o instanceof ParamsAfterLogin);
			if (result) {
				ParamsAfterLogin lhs = (ParamsAfterLogin) o;
				result = (this.action == lhs.action);
				if (result)
					result = CommonUtils.equalsNullSafe(this.brief, lhs.brief);
				if (result)
					result = CommonUtils.equalsNullSafe(this.content, lhs.content);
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
		// Set by the action switch below, then enforced only after the validity checks on whatever
		// payloads are present.
		boolean wantContent = false;
		boolean wantBrief = false;

		boolean result = true;
		if (result) {
			result = (this.action != null);
			if (!result && (log != null)) {
				log.debug("ParamsAfterLogin::isValidWithOptions: no action: " + CommonUtils.describe(this));
			}
		}

		// check action
		if (result) {
			switch (this.action) {
				case SHOW_OBJECT_GENERIC:
					wantBrief = true;
					break;
				case USE_CONTENT_EXTERNAL:
					wantContent = true;
					break;
			}
		}

		// check brief
		if (result) {
			// A present brief is checked at level 2, and its failures go to TLALogger's logger
			// rather than the log argument. A null brief passes here and is caught later by the
			// presence check if the action needs one.
			result = ((this.brief == null) || CommonUtils.acceptsAtLevel(this.brief, TLALogger.getLogger(), 2));
			if (!result && (log != null)) {
				log.debug("ParamsAfterLogin::isValidWithOptions: invalid brief: " + CommonUtils.describe(this));
			}
		}

		// check content
		if (result) {
			result = ((this.content == null) || CommonUtils.acceptsAtLevel(this.content, TLALogger.getLogger(), 0));
			if (!result && (log != null)) {
				log.debug("ParamsAfterLogin::isValidWithOptions: invalid external content: " + CommonUtils.describe(this));
			}
		}

		// check presence
		if (result) {
			// For example, forBrief(null) has a valid action and passes both validity checks, then
			// fails here with "no brief".
			result = !wantBrief || (this.brief != null);
			if (!result && (log != null)) {
				log.debug("ParamsAfterLogin::isValidWithOptions: no brief: " + CommonUtils.describe(this));
			}
		}
		if (result) {
			result = !wantContent || (this.content != null);
			if (!result && (log != null)) {
				log.debug("ParamsAfterLogin::isValidWithOptions: no external content: " + CommonUtils.describe(this));
			}
		}

		return result;
	}

	public static ParamsAfterLogin forBrief(TLObjectBrief brief) {
		ParamsAfterLogin result = new ParamsAfterLogin();
		result.action = ParamsAfterLogin.Action.SHOW_OBJECT_GENERIC;
		result.brief = brief;
		return result;
	}

	public static ParamsAfterLogin forContent(ParamsContentExternal content) {
		ParamsAfterLogin result = new ParamsAfterLogin();
		result.action = ParamsAfterLogin.Action.USE_CONTENT_EXTERNAL;
		result.content = content;
		return result;
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// Parcelable
	// /////////////////////////////////////////////////////////////////////////////////

	ParamsAfterLogin(Parcel in) {
		// 0 stands for a null action and other values are the ordinal plus one, as writeToParcel
		// writes them. The reads must keep the same order as the writes.
		int i = in.readInt();
		if (i > 0)
			this.action = Action.values()[i - 1];
		this.brief = (TLObjectBrief) in.readSerializable();
		this.content = in.readParcelable(ParamsContentExternal.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt((this.action != null) ? (this.action.ordinal() + 1) : 0);
		dest.writeSerializable(this.brief);
		dest.writeParcelable(this.content, 0);
	}

	public static final Parcelable.Creator<ParamsAfterLogin> CREATOR = new Parcelable.Creator<ParamsAfterLogin>() {
		public ParamsAfterLogin createFromParcel(Parcel in) {
			return new ParamsAfterLogin(in);
		}

		public ParamsAfterLogin[] newArray(int size) {
			return new ParamsAfterLogin[size];
		}
	};

}
