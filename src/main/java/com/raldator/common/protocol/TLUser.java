/*
 * Holds a user's brief, avatar URLs per avatar size, roles and raw permission strings. Equality,
 * hashing and matching use the brief, avatars and roles but not the raw permissions, and validity
 * rests on the brief alone, checked at level 2.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Describable;
import com.raldator.common.root.ItemMatcher;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;

public class TLUser implements ItemMatcher, LevelFilter, Describable, Serializable {

	public static final long serialVersionUID = 9;

	/**
	 * Shared blank instance with an empty avatar map and null roles and permissions.
	 */
	public static final TLUser EMPTY = new TLUser ();

	/**
	 * Final, so it is never replaced; it is built with type USER and all other constructor
	 * arguments null.
	 */
	public final TLObjectBrief mBrief = new TLObjectBrief (null, TLObjectType.USER, null, null, null);
	public final EnumMap<TLAvatarSize, String> mAvatarUrls = new EnumMap<TLAvatarSize, String> (TLAvatarSize.class);
	public EnumSet<TLUserRole> mRoles;
	public LinkedHashSet<String> mPermissionsRaw;


	@Override
	public String toString () {
		return	"{" +
				"brief:" + this.mBrief +
				", avatar:" + this.mAvatarUrls +
				", roles:" + this.mRoles +
				", perm.r:" + this.mPermissionsRaw +
				"}";
	}


	@Override
	public String describe () {
		return	"{" +
				"brief:" + CommonUtils.describe (this.mBrief) +
				", avatar:" + this.mAvatarUrls +
				", roles:" + this.mRoles +
				", perm.r:" + this.mPermissionsRaw +
				"}";
	}


	@Override
	public boolean equals (Object object) {
		// Delegates to matches with options 0; hashCode below uses only fields compared by plain equality.
		return this.matches (object, 0);
	}

	@Override
	public int hashCode () {
		// Brief is left out: it is compared with matchesItem, whose equality rules are not visible here.
		return 31 * this.mAvatarUrls.hashCode () + (this.mRoles == null ? 0 : this.mRoles.hashCode ());
	}

	@Override
	public boolean matches (Object object, int options) {
		// The options argument is not read. The brief is compared through matchesItem with option
		// 1, while avatars and roles must be equal, nulls included.
		boolean fRet = true;

		do {
			if (object == this) {break;}
			if (!(object instanceof TLUser)) {fRet = false; break;}
			final TLUser user = (TLUser) object;
			if (!CommonUtils.matchesItem (this.mBrief, user.mBrief, 1)) {fRet = false; break;}
			if (!CommonUtils.equalsNullSafe (this.mAvatarUrls, user.mAvatarUrls)) {fRet = false; break;}
			if (!CommonUtils.equalsNullSafe (this.mRoles, user.mRoles)) {fRet = false; break;}
			// skip mPermissionsRaw
		} while (false);

		return fRet;
	}


	@Override
	public boolean accepts (Logger logger) {return this.acceptsAtLevel (logger, 0);}

	/**
	 * The level argument is ignored and only the brief is checked. On failure with a non-null
	 * logger, the user is written once as debug through describe and once as info through
	 * toString.
	 */
	@Override
	public boolean acceptsAtLevel (Logger logger, int level) {
		boolean fRet = false;
		do {
			// skip permissions

			if (!this.mBrief.acceptsAtLevel (logger, 2)) {
				if (logger != null) {
					logger.debug ("TLUser::isValid: invalid brief: " + CommonUtils.describe (this));
					logger.info ("TLUser::isValid: invalid brief: " + this);
				}
				break;
			}

			fRet = true;

		} while (false);

		return fRet;
	}
}
