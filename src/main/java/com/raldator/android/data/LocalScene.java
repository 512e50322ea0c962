/*
 * Holds a locally edited scene and its tags, converts it to and from the protocol TLScene, and
 * keeps tag statistics for uploads. Instances come either from a copy constructor (shallow or
 * deep, optionally remembering each content's previous version) or from a TLScene, where editor
 * mode leaves out the remote identity so the scene reads as new. toProtocolScene builds the
 * outgoing scene, and for UI export leaves it in extras for getRemoteScene. updateUploadingStats
 * counts the live tags, writes the counts to extras and caches them; getUploadingTags reads those
 * caches, rebuilding them from extras when unset.
 */
package com.raldator.android.data;

import com.raldator.android.views.tagchild.TagChildLinkBase;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectVisibility;
import com.raldator.common.protocol.TLScene;
import com.raldator.common.protocol.TLTag;
import com.raldator.common.protocol.TLUser;
import com.raldator.common.root.CommonUtils;
import com.raldator.common.root.Describable;
import com.raldator.common.root.LogFormat;

import java.util.ArrayList;

public class LocalScene extends LocalObject implements Describable {

    /**
     * One shared instance built with the no-argument constructor; its fields are public and
     * mutable, so changes to it are seen by every user.
     */
    public static final LocalScene EMPTY = new LocalScene();

    public String account;
    public String title;
    public TLObjectVisibility visibility = TLObjectVisibility.UNLISTED;
    public LocalContent mainContent;
    /**
     * Final, so copies fill their own list rather than sharing the source's list object.
     */
    public final ArrayList<LocalTag> tags = new ArrayList<>();
    public String remoteUuid;
    public String thumbnailUrl;
    public long timeCreated;
    public int uploadFlags;
    public int tagFlags;
    /**
     * Final as well; copies take the values through copyFrom instead of sharing the instance.
     */
    public final SceneUploadInfo progress = new SceneUploadInfo();

    /**
     * Per-scene caches of the tag statistics, one for new tags and one for all tags; filled lazily
     * by getUploadingTags and replaced by updateUploadingStats.
     */
    private StatUploadingTags newUploadingTags;
    private StatUploadingTags allUploadingTags;

    public LocalScene() {
    }

    /**
     * Same as the three-argument form with withOld false, so no previous-content entries are
     * recorded.
     */
    public LocalScene(final LocalScene other, final boolean deep) {
        this(other, deep, false);
    }

    /**
     * A shallow copy shares the main content and every tag object with other; a deep copy builds
     * new LocalContent and LocalTag instances, passing withOld on so each copy can remember its
     * source.
     */
    public LocalScene(final LocalScene other, final boolean deep, final boolean withOld) {
        super(other);
        if (other != null) {
            this.account = other.account;
            this.title = other.title;
            this.visibility = other.visibility;
            this.remoteUuid = other.remoteUuid;
            this.thumbnailUrl = other.thumbnailUrl;
            this.timeCreated = other.timeCreated;
            this.tagFlags = other.tagFlags;
            this.uploadFlags = other.uploadFlags;
            this.progress.copyFrom(other.progress);

            // A null main content stays null in the copy in both modes.
            if (other.mainContent != null) {
                if (deep) {
                    this.mainContent = new LocalContent(other.mainContent, withOld);
                } else {
                    this.mainContent = other.mainContent;
                }
            }

            if (!deep) {
                this.tags.addAll(other.tags);
            } else {
                // Reserves room for all source tags before the loop adds them one by one.
                this.tags.ensureCapacity(other.tags.size());
                for (Object raw : other.tags) {
                    LocalTag source = (LocalTag) raw;

                    LocalTag copy = new LocalTag(source, true, withOld);
                    this.tags.add(copy);
                }
            }

        }
    }

    /**
     * Builds a scene from its protocol form. In editor mode the remote uuid and creation time are
     * not taken, so hasRemoteUuid is false and no "scene_exists" flag is set; the flag is also
     * passed to each LocalTag.
     */
    public LocalScene(final TLScene other, final boolean editor) {
        if (other != null) {
            this.title = other.mBrief.mTitle;
            this.visibility = other.mVisibility;
            if (!editor) {
                this.remoteUuid = other.mBrief.mUuid;
            }
            this.thumbnailUrl = other.mUrl;
            if (!editor) {
                this.timeCreated = other.mTimeCreated;
            }

            // Tags are converted only when the protocol list is non-empty; otherwise the tag list
            // stays empty.
            if (!CommonUtils.isEmpty(other.mTags)) {
                this.tags.ensureCapacity(other.mTags.size());
                for (TLTag tag : (ArrayList<TLTag>) other.mTags) {
                    this.tags.add(new LocalTag(tag, editor));
                }
            }

            // Runs after the fields are set, so it sees the remote uuid only when editor mode was
            // off and the protocol scene had one.
            if (hasRemoteUuid()) {
                putBooleanExtra("scene_exists", true);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(super.toString());
        sb.append(", acc[").append(account).append("]");
        sb.append(", t[").append(title).append("]");
        sb.append(", v:").append(visibility);
        sb.append(", main:").append(mainContent);
        sb.append(", tags:").append(CommonUtils.toDebugString(tags));
        sb.append(", uuid.r[").append(remoteUuid).append("]");
        sb.append(", uri.th[").append(thumbnailUrl).append("]");
        sb.append(", crt.t[").append(LogFormat.formatTime(timeCreated)).append("]");
        sb.append(", progress:").append(progress);
        sb.append(", tflags:").append(Integer.toHexString(tagFlags));
        sb.append(", fup:").append(Integer.toHexString(uploadFlags));
        sb.append("}");
        return sb.toString();
    }

    /**
     * Unlike toString, leaves out the title and formats tags with toDescribedString.
     */
    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(super.toString());
        sb.append(", acc[").append(account).append("]");
        sb.append(", v:").append(visibility);
        sb.append(", main:").append(mainContent);
        sb.append(", tags:").append(CommonUtils.toDescribedString(tags));
        sb.append(", uuid.r[").append(remoteUuid).append("]");
        sb.append(", uri.th[").append(thumbnailUrl).append("]");
        sb.append(", crt.t[").append(LogFormat.formatTime(timeCreated)).append("]");
        sb.append(", progress:").append(progress);
        sb.append(", tflags:").append(Integer.toHexString(tagFlags));
        sb.append(", fup:").append(Integer.toHexString(uploadFlags));
        sb.append("}");
        return sb.toString();
    }

    /**
     * Converts the scene for the given export type on behalf of user, which is dereferenced and
     * must not be null. For an UPLOAD of an existing scene the result can be null when there is
     * nothing to send, so callers must check it.
     */
    public TLScene toProtocolScene(final ExportType type, final TLObjectBrief user) {
        // Computed once up front because it chooses both the creation time and whether the upload
        // filter below applies.
        final boolean exists = hasRemoteUuid();

        TLScene scene = new TLScene();
        scene.mBrief.mTarget = user.mTarget;
        scene.mBrief.mTitle = title;
        scene.mBrief.mUuidLocal = uuid;
        scene.mBrief.mUuid = remoteUuid;
        scene.mOwner = new TLUser();
        scene.mOwner.mBrief.copyFrom(user);

        // A scene not yet on the server reports the local timestamp; an existing one keeps the
        // creation time it was loaded with.
        scene.mTimeCreated = (!exists ? timestamp : timeCreated);
        scene.mVisibility = visibility;

        if (mainContent != null) {
            scene.mUrl = mainContent.remoteUri;
            scene.mWidth = mainContent.width;
            scene.mHeight = mainContent.height;
        } else {
            // Without main content, the thumbnail URL and the width and height kept in extras
            // stand in; the long extras are narrowed to int.
            scene.mUrl = thumbnailUrl;
            scene.mWidth = (int) getLongExtra("scene_width");
            scene.mHeight = (int) getLongExtra("scene_height");
        }

        if (!CommonUtils.isEmpty(tags)) {
            // The list is created only for a non-empty tag list, so a scene without tags sends no
            // tag list at all.
            scene.mTags = new ArrayList(tags.size());
            for (int i = 0, c = tags.size(); i < c; ++i) {
                LocalTag tag = (LocalTag) tags.get(i);
                // The tag's index in the local list is passed along, so positions refer to the
                // local order even when earlier tags are dropped.
                TLTag protocolTag = tag.toProtocolTag(type, user, i);
                // Tags that convert to null are left out, so the protocol list can be shorter than
                // the local one.
                if (protocolTag != null) {
                    scene.mTags.add(protocolTag);
                }
            }
        }

        // Only uploads of scenes that already exist remotely go through this filter; new scenes
        // are always sent whole.
        if (type == ExportType.UPLOAD && exists) {
            // an existing scene with no tags and no flags has nothing to upload
            int flags = 0;
            // Only bits 1, 2 and 4 of uploadFlags carry over; for example 0x0B gives flags 0x03,
            // since bit 8 is dropped.
            if ((uploadFlags & 1) != 0) {
                flags |= 1;
            }
            if ((uploadFlags & 2) != 0) {
                flags |= 2;
            }
            if ((uploadFlags & 4) != 0) {
                flags |= 4;
            }

            // Also true when every tag converted to null, leaving an empty list.
            if (CommonUtils.isEmpty(scene.mTags) && flags == 0) {
                scene = null;
            } else {
                scene.mFlags = flags;
            }
        }

        // Caches the UI form so getRemoteScene can return it without rebuilding.
        if (type == ExportType.UI) {
            extras.put("tmp.scene.remote", scene);
        }

        return scene;
    }

    /**
     * Returns null when no UI export has run yet or the extra holds something other than a
     * TLScene.
     */
    public TLScene getRemoteScene() {
        Object value = extras.get("tmp.scene.remote");
        return !(value instanceof TLScene) ? null : (TLScene) value;
    }

    /**
     * True as soon as any tag, including removed ones, has content attached.
     */
    public boolean hasTagContent() {
        boolean result = false;
        for (Object raw : tags) {
            LocalTag tag = (LocalTag) raw;
            if (tag.content != null) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * An empty string counts as no uuid, just like null.
     */
    public boolean hasRemoteUuid() {
        return !CommonUtils.isEmpty(remoteUuid);
    }

    /**
     * Returns the cached counts for new or all tags; on first use they are read from extras under
     * the matching prefix, with negative values clamped to 0. The cache is not refreshed by later
     * extra writes, only by updateUploadingStats.
     */
    public StatUploadingTags getUploadingTags(final boolean newTags) {
        StatUploadingTags cache = newTags ? newUploadingTags : allUploadingTags;
        if (cache == null) {
            cache = new StatUploadingTags();

            String tagsPrefix = newTags ? "stat.uploading_tags.new." : "stat.uploading_tags.all.";
            for (StatUploadingTags.Item item : StatUploadingTags.Item.values()) {
                cache.counts[item.ordinal()] = Math.max(0, getLongExtra(tagsPrefix + item.mCode));
            }

            if (newTags) {
                this.newUploadingTags = cache;
            } else {
                this.allUploadingTags = cache;
            }
        }
        return cache;
    }

    /**
     * Recounts the tag statistics from the current tags, saves them in extras under both prefixes,
     * and replaces both caches. Each counter goes to the all-tags set and, for tags in state NEW,
     * also to the new-tags set.
     */
    public void updateUploadingStats() {
        StatUploadingTags newTags = new StatUploadingTags();
        StatUploadingTags allTags = new StatUploadingTags();

        long autoOfferedNew = 0;
        long autoOfferedAll = 0;

        for (Object raw : tags) {
            LocalTag tag = (LocalTag) raw;
            // Tags marked for removal or already removed are left out of every count.
            if (tag.state == LocalTag.StateEditor.TO_REMOVE || tag.state == LocalTag.StateEditor.REMOVED) {
                continue;
            }

            final boolean isNew = (tag.state == LocalTag.StateEditor.NEW);
            allTags.counts[StatUploadingTags.Item.CNT_TOTAL.ordinal()]++;
            if (isNew) {
                newTags.counts[StatUploadingTags.Item.CNT_TOTAL.ordinal()]++;
            }

            // A tag with no design type adds only to the total; the type, nubbin and auto counts
            // are skipped for it.
            if (tag.designType == null) {
                continue;
            }

            switch (tag.designType) {
                case VIDEO_TL_LOCAL: {
                    allTags.counts[StatUploadingTags.Item.CNT_VIDEO.ordinal()]++;
                    if (isNew) {
                        newTags.counts[StatUploadingTags.Item.CNT_VIDEO.ordinal()]++;
                    }

                    allTags.counts[StatUploadingTags.Item.CNT_VIDEO_TL_LOCAL.ordinal()]++;
                    if (isNew) {
                        newTags.counts[StatUploadingTags.Item.CNT_VIDEO_TL_LOCAL.ordinal()]++;
                    }

                    if (tag.content != null) {
                        // The trim length is the end minus the start extra, narrowed to int before
                        // dividing.
                        int duration = (int) (tag.content.getLongExtra("video.trim.end") - tag.content.getLongExtra("video.trim.start"));
                        // Integer division by 1000 with a floor of 0: a trim from 2000 to 12500
                        // adds 10, and an end before the start adds 0.
                        duration = Math.max(0, duration / 1000);

                        allTags.counts[StatUploadingTags.Item.LEN_VIDEO.ordinal()] += duration;
                        if (isNew) {
                            newTags.counts[StatUploadingTags.Item.LEN_VIDEO.ordinal()] += duration;
                        }
                    }
                }
                break;
                case VIDEO_TL_REMOTE: {
                    allTags.counts[StatUploadingTags.Item.CNT_VIDEO.ordinal()]++;
                    if (isNew) {
                        newTags.counts[StatUploadingTags.Item.CNT_VIDEO.ordinal()]++;
                    }

                    allTags.counts[StatUploadingTags.Item.CNT_VIDEO_TL_REMOTE.ordinal()]++;
                    if (isNew) {
                        newTags.counts[StatUploadingTags.Item.CNT_VIDEO_TL_REMOTE.ordinal()]++;
                    }
                }
                break;
                case YOUTUBE: {
                    allTags.counts[StatUploadingTags.Item.CNT_VIDEO.ordinal()]++;
                    if (isNew) {
                        newTags.counts[StatUploadingTags.Item.CNT_VIDEO.ordinal()]++;
                    }

                    allTags.counts[StatUploadingTags.Item.CNT_VIDEO_YOUTUBE.ordinal()]++;
                    if (isNew) {
                        newTags.counts[StatUploadingTags.Item.CNT_VIDEO_YOUTUBE.ordinal()]++;
                    }
                }
                break;
                case IMAGE: {
                    allTags.counts[StatUploadingTags.Item.CNT_IMAGE.ordinal()]++;
                    if (isNew) {
                        newTags.counts[StatUploadingTags.Item.CNT_IMAGE.ordinal()]++;
                    }

                    // Any image that is not from the camera, including one with no content, counts
                    // as gallery.
                    if (tag.content != null && tag.content.sourceType == ContentSourceType.CAMERA) {
                        allTags.counts[StatUploadingTags.Item.CNT_IMAGE_CAMERA.ordinal()]++;
                        if (isNew) {
                            newTags.counts[StatUploadingTags.Item.CNT_IMAGE_CAMERA.ordinal()]++;
                        }
                    } else {
                        allTags.counts[StatUploadingTags.Item.CNT_IMAGE_GALLERY.ordinal()]++;
                        if (isNew) {
                            newTags.counts[StatUploadingTags.Item.CNT_IMAGE_GALLERY.ordinal()]++;
                        }
                    }
                }
                break;
                case LINK: {
                    allTags.counts[StatUploadingTags.Item.CNT_LINK.ordinal()]++;
                    if (isNew) {
                        newTags.counts[StatUploadingTags.Item.CNT_LINK.ordinal()]++;
                    }

                    // A link counts once as a link and once more as an image link when isImageUrl
                    // accepts it.
                    if (TagChildLinkBase.isImageUrl(tag.link)) {
                        allTags.counts[StatUploadingTags.Item.CNT_LINK_IMAGE.ordinal()]++;
                        if (isNew) {
                            newTags.counts[StatUploadingTags.Item.CNT_LINK_IMAGE.ordinal()]++;
                        }
                    }
                }
                break;
                default:
                    break;
            }

            // Counts the tag when its nubbin differs from the default nubbin of its design type; a
            // null tag nubbin counts as different here.
            if (!tag.designType.mNubbin.equals(tag.nubbin)) {
                allTags.counts[StatUploadingTags.Item.CNT_NUBBIN_NONDEFAULT.ordinal()]++;
                if (isNew) {
                    newTags.counts[StatUploadingTags.Item.CNT_NUBBIN_NONDEFAULT.ordinal()]++;
                }
            }

            // A nubbin whose first character is a digit counts as custom.
            if (!CommonUtils.isEmpty(tag.nubbin) && Character.isDigit(tag.nubbin.charAt(0))) {
                allTags.counts[StatUploadingTags.Item.CNT_NUBBIN_CUSTOM.ordinal()]++;
                if (isNew) {
                    newTags.counts[StatUploadingTags.Item.CNT_NUBBIN_CUSTOM.ordinal()]++;
                }
            }

            // Tags with the "auto" extra are only tallied here to work out offered and deleted
            // counts; all others go to the non-auto counter.
            if (tag.getBooleanExtra("auto")) {
                autoOfferedAll++;
                if (isNew) {
                    autoOfferedNew++;
                }
            } else {
                allTags.counts[StatUploadingTags.Item.CNT_NONAUTO.ordinal()]++;
                if (isNew) {
                    newTags.counts[StatUploadingTags.Item.CNT_NONAUTO.ordinal()]++;
                }
            }
        }

        // The stored offer count is clamped to 0 and serves as the floor for both the new and all
        // sets.
        long autoOffered = Math.max(0, getLongExtra("autotags_offered"));

        // Offered is never below the auto tags still present. For example, with 5 stored offers
        // and 3 kept auto tags, offered is 5.
        allTags.counts[StatUploadingTags.Item.CNT_AUTO_OFFERED.ordinal()] = Math.max(autoOffered, autoOfferedAll);
        newTags.counts[StatUploadingTags.Item.CNT_AUTO_OFFERED.ordinal()] = Math.max(autoOffered, autoOfferedNew);

        // Deleted is offered minus kept; in the example above, 5 − 3 gives 2.
        allTags.counts[StatUploadingTags.Item.CNT_AUTO_DELETED.ordinal()] = allTags.counts[StatUploadingTags.Item.CNT_AUTO_OFFERED.ordinal()] - autoOfferedAll;
        newTags.counts[StatUploadingTags.Item.CNT_AUTO_DELETED.ordinal()] = newTags.counts[StatUploadingTags.Item.CNT_AUTO_OFFERED.ordinal()] - autoOfferedNew;

        // Each item is written under both prefixes, so getUploadingTags can rebuild the same
        // values after the caches are lost.
        for (StatUploadingTags.Item item : StatUploadingTags.Item.values()) {
            putLongExtra("stat.uploading_tags.new." + item.mCode, newTags.counts[item.ordinal()]);
            putLongExtra("stat.uploading_tags.all." + item.mCode, allTags.counts[item.ordinal()]);
        }

        // Replacing the caches here keeps getUploadingTags consistent with the extras just
        // written.
        this.newUploadingTags = newTags;
        this.allUploadingTags = allTags;
    }

}
