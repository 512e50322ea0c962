/*
 * Client-side model of a group: a brief with identity and title, the owner, an invite code and the
 * current user's role in it. equals delegates to matches, which compares the brief through
 * CommonUtils.matchesItem and the other fields directly, and the hash uses the same fields apart
 * from the brief. Validity depends only on the brief.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Describable;
import com.raldator.common.root.ItemMatcher;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.Logger;

import java.io.Serializable;

public class TLGroup implements ItemMatcher, LevelFilter, Describable, Serializable {

    public static final long serialVersionUID = 17L;

    /**
     * Final and created with type GROUP, so only its contents can change.
     */
    public final TLObjectBrief mBrief = new TLObjectBrief(null, TLObjectType.GROUP, null, null, null);
    public TLUser mOwner;
    public String mInviteCode;
    public TLGroupRole mRole;

    @Override
    public String toString() {
        return "{brief:" + mBrief + ", owner:" + mOwner
                + ", invite.code:" + mInviteCode
                + ", role:" + mRole + "}";
    }

    @Override
    public String describe() {
        return new StringBuilder()
                .append("{brief:").append(CommonUtils.describe(mBrief))
                .append(", owner:").append(CommonUtils.describe(mOwner))
                .append(", invite.code:").append(mInviteCode)
                .append(", role:").append(mRole)
                .append("}")
                .toString();
    }

    @Override
    public boolean equals(Object obj) {
        return matches(obj, 0);
    }

    @Override
    public int hashCode() {
        // Brief is left out: it is compared with matchesItem at option 1, not by plain equality.
        int result = (mOwner == null) ? 0 : mOwner.hashCode();
        result = 31 * result + ((mInviteCode == null) ? 0 : mInviteCode.hashCode());
        // Uses ordinal plus one so a null role hashes to 0 apart from MEMBER, which hashes to 1,
        // MASTER to 2 and OWNER to 3.
        result = 31 * result + ((mRole == null) ? 0 : mRole.ordinal() + 1);
        return result;
    }

    @Override
    public boolean matches(Object obj, int options) {
        boolean match = true;

        // The same instance matches at once; null or another type never matches.
        if (this == obj) { /* nop */ }
        else if (!(obj instanceof TLGroup)) {
            match = false;

        } else {
            TLGroup other = (TLGroup) obj;

            // Brief uses match option 1.
            if (!CommonUtils.matchesItem(mBrief, other.mBrief, 1)) {
                match = false;

            } else if (!CommonUtils.equalsNullSafe(mOwner, other.mOwner)) {
                match = false;

            } else if (!CommonUtils.equalsNullSafe(mInviteCode, other.mInviteCode)) {
                match = false;

            } else if (mRole != other.mRole) {
                match = false;
            }
        }

        return match;
    }

    @Override
    public boolean accepts(Logger logger) {
        return acceptsAtLevel(logger, 0);
    }

    @Override
    public boolean acceptsAtLevel(Logger logger, int filterLevel) {
        boolean state = true;

        // Only the brief is checked, at level 3 regardless of filterLevel; a group with no owner
        // or role still passes.
        if (!mBrief.acceptsAtLevel(logger, 3)) {
            if (logger != null) {
                logger.debug("TLGroup::isValidWithOptions: invalid brief: " + CommonUtils.describe(this));
                logger.info("TLGroup::isValidWithOptions: invalid brief: " + this);
            }

            state = false;
        }

        return state;
    }
}
