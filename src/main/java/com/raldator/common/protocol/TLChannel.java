/*
 * Client-side model of a channel: a brief with the channel's identity and title plus description,
 * creation time, owner, scene and size. Equality and the hash both run through the same field set,
 * with the brief compared through CommonUtils.matchesItem and kept out of the hash. Validity
 * depends only on the brief. When written to JSON it emits just title and description, chosen by
 * the transient mOptions bit mask unless the brief has no uuid.
 */
package com.raldator.common.protocol;

import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Describable;
import com.raldator.common.root.ItemMatcher;
import com.raldator.common.root.LevelFilter;
import com.raldator.common.root.LogFormat;
import com.raldator.common.root.Logger;
import com.raldator.common.root.TLWriterJson;

import java.io.Serializable;
import java.util.Comparator;

public class TLChannel implements TLWriterJson.JsonWritable, ItemMatcher,
        LevelFilter, Describable, Serializable {

    public static final long serialVersionUID = 36L;

    public static final Comparator COMPARATOR = new ChannelBriefComparator();

    /**
     * The brief is final and created with type CHANNEL; the copy constructor fills it through
     * copyFrom instead of replacing it.
     */
    public final TLObjectBrief mBrief = new TLObjectBrief(null, TLObjectType.CHANNEL, null, null, null);
    public String mDescription;
    public long mTimeCreated;
    public TLScene mScene;
    public TLUser mOwner;
    public int mSize;

    /**
     * Transient, so it is not serialized: a deserialized channel has mOptions 0, and if it has a
     * uuid, write then emits no fields.
     */
    public transient int mOptions;

    public TLChannel() {}

    /**
     * A null source leaves a default channel; mOwner and mScene are assigned, so the copy shares
     * those objects with the source.
     */
    public TLChannel(TLChannel source) {
        if (source != null) {
            mBrief.copyFrom(source.mBrief);
            mDescription = source.mDescription;
            mTimeCreated = source.mTimeCreated;
            mOwner = source.mOwner;
            mScene = source.mScene;
            mSize = source.mSize;
            mOptions = source.mOptions;
        }
    }

    @Override
    public String toString() {
        return "{brief:" + mBrief
                + ", desc[" + mDescription + "]"
                + ", created:" + LogFormat.formatTime(mTimeCreated)
                + ", owner:" + mOwner
                + ", scene:" + mScene
                + ", size:" + mSize + "}";
    }

    @Override
    public String describe() {
        return new StringBuilder()
                .append("{brief:").append(CommonUtils.describe(mBrief))
                .append(", created:").append(LogFormat.formatTime(mTimeCreated))
                .append(", owner:").append(CommonUtils.describe(mOwner))
                .append(", scene:").append(CommonUtils.describe(mScene))
                .append(", size:").append(mSize)
                .append("}")
                .toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is matches with option 0, and matches does not read its options argument, so
        // equals and matches agree.
        return matches(obj, 0);
    }

    @Override
    public int hashCode() {
        // Brief is left out: it is compared with matchesItem at option 1, not by plain equality.
        int result = (mDescription == null) ? 0 : mDescription.hashCode();
        // Folds the 64-bit time into an int by xoring its high and low halves, as Long.hashCode
        // does.
        result = 31 * result + (int) (mTimeCreated ^ (mTimeCreated >>> 32));
        result = 31 * result + ((mOwner == null) ? 0 : mOwner.hashCode());
        result = 31 * result + ((mScene == null) ? 0 : mScene.hashCode());
        result = 31 * result + mSize;
        return result;
    }

    @Override
    public boolean matches(Object obj, int options) {
        boolean match = true;

        // The same instance matches at once; null fails the instanceof check and so never matches.
        if (this == obj) { /* nop */ }
        else if (!(obj instanceof TLChannel)) {
            match = false;

        } else {
            TLChannel other = (TLChannel) obj;
            // Brief comparison uses match option 1 and ignores the options argument.
            if (!CommonUtils.matchesItem(mBrief, other.mBrief, 1)) {
                match = false;
            } else if (!CommonUtils.equalsNullSafe(mDescription, other.mDescription)) {
                match = false;
            } else if (mTimeCreated != other.mTimeCreated) {
                match = false;
            } else if (!CommonUtils.equalsNullSafe(mOwner, other.mOwner)) {
                match = false;
            } else if (!CommonUtils.equalsNullSafe(mScene, other.mScene)) {
                match = false;
            } else if (mSize != other.mSize) {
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

        // Only the brief is checked, always at level 3, whatever filterLevel is passed; the other
        // fields do not affect validity.
        if (!mBrief.acceptsAtLevel(logger, 3)) {
            state = false;

            if (logger != null) {
                logger.debug("TLChannel::isValidWithOptions: invalid brief: " + CommonUtils.describe(this));
                logger.info("TLChannel::isValidWithOptions: invalid brief: " + this);
            }
        }

        return state;
    }

    @Override
    public TLWriterJson write(TLWriterJson writer) {

        // bit 1: title, bit 2: description; without a uuid both are written
        int modeFlags = mBrief.hasUuid() ? mOptions : 3;
        // Example: with a uuid and mOptions 2 only description is written; with mOptions 0 nothing
        // is; with no uuid both are, and null values are written as empty strings. No object is
        // opened or closed here, only members added.
        if ((modeFlags & 1) != 0) {
            writer.name("title").value(CommonUtils.emptyIfNull(mBrief.mTitle));
        }
        if ((modeFlags & 2) != 0) {
            writer.name("description").value(CommonUtils.emptyIfNull(mDescription));
        }

        return writer;
    }

}
