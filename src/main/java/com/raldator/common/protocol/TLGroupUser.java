/*
 * A user as seen inside one group: the TLUser fields plus a uuid within the group and a role.
 * Matching and validity both run the TLUser checks first and then add the two group fields, and a
 * valid instance must have both set. Text forms wrap the parent's text with the added fields.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Logger;

import java.io.Serializable;

public class TLGroupUser extends TLUser implements Serializable {
    public static final long serialVersionUID = 13L;

    public String mUuidInGroup;
    public TLGroupRole mRole;

    @Override
    public String toString() {
        return "{" + super.toString()
                + ", uig:[" + mUuidInGroup + "]"
                + ", role:" + mRole
                + "}";
    }

    @Override
    public String describe() {
        return new StringBuilder()
                .append("{").append(super.describe())
                .append(", uig:[").append(mUuidInGroup).append("]")
                .append(", role:").append(mRole)
                .append("}")
                .toString();
    }

    @Override
    public boolean matches(Object obj, int options) {
        boolean match = true;

        if (obj == this) { /* nop */ }
        else if (!(obj instanceof TLGroupUser)) {
            match = false;

        } else {
            TLGroupUser other = (TLGroupUser) obj;

            // The parent's matching runs first with the same options; the group fields are
            // compared only when it passes.
            if (!super.matches(other, options)) {
                match = false;

            } else if (!CommonUtils.equalsNullSafe(mUuidInGroup, other.mUuidInGroup)) {
                match = false;

            } else if (mRole != other.mRole) {
                match = false;
            }
        }

        return match;
    }

    @Override
    public boolean acceptsAtLevel(Logger logger, int filterLevel) {
        // The group fields are checked only when the TLUser checks pass, and only the first
        // failing field is logged.
        boolean state = super.acceptsAtLevel(logger, filterLevel);
        if (state) {
            // An empty uuid fails the same way as a null one.
            if (CommonUtils.isEmpty(mUuidInGroup)) {
                state = false;

                if (logger != null) {
                    logger.debug("TLGroupUser::isValid: no group uuid: " + CommonUtils.describe(this));
                    logger.info("TLGroupUser::isValid: no group uuid: " + this);
                }

            } else if (mRole == null) {
                state = false;

                if (logger != null) {
                    logger.debug("TLGroupUser::isValid: no role: " + CommonUtils.describe(this));
                    logger.info("TLGroupUser::isValid: no role: " + this);
                }
            }
        }

        return state;
    }
}
