/*
 * Holds a channel user's rights as a set of Item flags, with null meaning none. OWNER and MASTER
 * each imply the move and remove rights, so the can methods check them before the specific item.
 * Equality and the hash depend only on the set's content.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;

import java.io.Serializable;
import java.util.EnumSet;

public class TLChannelPermissions implements Serializable {
    public static final long serialVersionUID = 2L;

    public enum Item {
        OWNER,
        MASTER,
        MOVE_OBJECTS,
        REMOVES_OBJECTS,
    }

    /**
     * A null set and an empty set both grant nothing, but they are not equal to each other.
     */
    public EnumSet<Item> mItems;

    public TLChannelPermissions() {}

    public TLChannelPermissions(EnumSet<Item> items) {
        mItems = items;
    }

    @Override
    public String toString() {
        return "{items: " + mItems + "}";
    }

    @Override
    public boolean equals(Object obj) {
        boolean match = true;

        if (obj == this) { /* nop */ }
        else if (!(obj instanceof TLChannelPermissions)) {
            match = false;

        } else {
            TLChannelPermissions other = (TLChannelPermissions) obj;

            // Sets compare by content, so two sets with the same items are equal whatever order
            // they were added in.
            if (!CommonUtils.equalsNullSafe(mItems, other.mItems)) {
                match = false;
            }
        }

        return match;
    }

    @Override
    public int hashCode() {
        return (mItems == null) ? 0 : mItems.hashCode();
    }

    /**
     * Null mItems is checked first, so a default-constructed instance answers false instead of
     * throwing.
     */
    public boolean hasOwner() {
        return (mItems != null) && mItems.contains(Item.OWNER);
    }

    public boolean hasMaster() {
        return (mItems != null) && mItems.contains(Item.MASTER);
    }

    public boolean canMoveObjects() {
        // Example: a set holding only MASTER gives true here and in canRemoveObjects; a set
        // holding only MOVE_OBJECTS gives true here and false for removal.
        return hasOwner() || hasMaster() || ((mItems != null) && mItems.contains(Item.MOVE_OBJECTS));
    }

    public boolean canRemoveObjects() {
        return hasOwner() || hasMaster() || ((mItems != null) && mItems.contains(Item.REMOVES_OBJECTS));
    }

}
