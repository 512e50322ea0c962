package com.raldator.android.data;

import com.raldator.android.data.files.FileCache;
import com.raldator.common.protocol.TLChannel;
import com.raldator.common.protocol.TLChannelPermissions;
import com.raldator.common.protocol.TLObjectBrief;
import com.raldator.common.protocol.TLObjectType;
import com.raldator.common.protocol.TLSearchArea;
import com.raldator.common.protocol.TLStreamCommon;
import com.raldator.common.protocol.TLThumbnailSize;
import com.raldator.common.root.Action;
import com.raldator.common.root.LoadResult;
import com.raldator.common.root.ResponseStore;
import com.raldator.common.root.Sender;

import java.util.Collection;

/**
 * Data access for channels, objects, search, thumbnails and uploads. Action methods and LoadResult
 * methods both report results to the given Sender.
 */
public interface ThingApi extends BitmapSource {

    Action fetchChannelByName(final TLChannel channel, final String title, final Sender handler);

    Action showObject(final TLObjectBrief object, final TLChannel channel, final Sender handler);

    Action postByName(final TLObjectBrief owner, final String uuid, final Sender handler);

    Action hideObject(final TLObjectBrief object, final boolean explicitly, final Sender handler);

    Action saveLogs(final Sender handler);

    /**
     * The objects are taken from the caller's collection, which the caller owns.
     */
    Action addObjectsToChannel(final Collection objects, final TLChannel channel, final Sender handler);

    /**
     * Takes the objects to a place between two object briefs inside one channel; the objects come
     * in the supplied collection.
     */
    Action moveObjectsInChannel(final Collection objects, final TLObjectBrief objAfter, final TLObjectBrief objBefore, final TLChannel channel, final Sender handler);

    ResponseStore getSyncState();

    LoadResult getBitmapFromResources(final int resId, final Sender handler);

    LoadResult getChannelPermissions(final TLChannel channel, final Sender handler);

    /**
     * The flag decides whether this load also asks for more of the channel's objects.
     */
    LoadResult getChannelObjs(final TLChannel channel, final Sender handler, final boolean more);

    /**
     * When isSticker is set, the thumbnail is asked for as a sticker; an object without a uuid gets
     * its thumbnail from the settings store in place of a lookup.
     */
    LoadResult get(final TLObjectBrief object, final TLThumbnailSize style, final boolean isSticker, final Sender handler);

    LoadResult get(final TLObjectBrief account, final Sender handler);

    /**
     * The flag decides whether this load also asks for more of the user's scenes.
     */
    LoadResult get(final TLObjectBrief account, final Sender handler, final boolean more);

    /**
     * With more set, the stream goes on to its next items through the same path.
     */
    LoadResult getStreamCommonScenes(final TLStreamCommon stream, final Sender handler, final boolean more);

    LoadResult getSearchScenes(final String query, final TLSearchArea area, final Sender handler, final boolean more);

    LoadResult getBitmapFromNetwork(final String uri, final Sender handler);

    LoadResult getSceneExists(final String uuid, final Sender handler, final boolean forceRefresh);

    /**
     * Suggestions of the given service for the query, max items at a time.
     */
    LoadResult getSuggestSearch(final String service, final String query, final int max, final Sender handler);

    LoadResult getFlickrPhotosSearch(final String query, final String minDate, final boolean skipOwn, final Sender handler);

    LoadResult getLinkOpenGraphInfo(final String link, final boolean force, final Sender handler);

    void recordSource(ObjectGenericSourceType method, TLObjectType type, String uuid);

    void recordPermissions(TLObjectType type, String uuid, TLChannel channel, TLChannelPermissions permissions);

    void recordSearch(TLSearchArea area, TLObjectType type, String uuid);

    FileCache getFileStore();

    Action postChannel(final TLChannel channel, final Sender handler);

    Action postObjectToChannel(final TLObjectBrief object, final TLChannel channel, final Sender handler);

    Action postObjectWithName(final TLObjectBrief parent, final String title, final Sender handler);

    LoadResult getUserChannels(final TLObjectBrief account, final Sender handler);

    /**
     * With the flag set, more of the user's videos are asked for.
     */
    LoadResult getUserVideos(final TLObjectBrief account, final Sender handler, final boolean more);

    LoadResult getUserProfile(final TLObjectBrief context, final boolean refresh, final Sender handler);

    LoadResult getFlickrPhotoLicenses(final Sender handler);

    LoadResult getFileCacheLocalItemBitmap(final String uri, final Sender handler);

    Action postObject(final TLObjectBrief object, final TLChannel channel, final Sender handler);

    LoadResult getUserGroups(final TLObjectBrief account, final Sender handler);

    /**
     * The flag decides whether this load also asks for more of the user's touches.
     */
    LoadResult getUserTouches(final TLObjectBrief account, final Sender handler, final boolean more);

    LoadResult getTagView(final String tag, final Sender handler);

    int[] getSelectionIds();

    LoadResult getScene(final TLObjectBrief object, final Sender handler);

    LoadResult getSceneExists(final TLObjectBrief object, final Sender handler, final boolean forceRefresh);

    LoadResult getSuggestItemYouTube(final String id, final Sender handler);

    void flushPending();

    void startSync();

    Action deleteScene(final TLObjectBrief scene, final Sender handler);

    Action acceptInviteCode(final String code, final Sender handler);

    LoadResult hideObject(final TLObjectBrief object, final Sender handler, final boolean force);

    void releaseUserScenes();

    LoadResult getVideo(final TLObjectBrief video, final Sender handler);

    /**
     * The flag decides whether this load also asks for more of the user's nubbins.
     */
    LoadResult getUserNubbins(final TLObjectBrief user, final Sender handler, final boolean more);

    void releaseUserVideos();

    void releaseUserTouches();

    void releaseStreamCommonScenes();

    void releaseUserChannels();

    void releaseUserGroups();

    void releaseGroupMembers();

    void releaseChannelObjs();

    void releaseSearchScenes();

    void ignoreUpdateTimeNextGetSceneExists();

    ObjectRepository getSettingsStore();

    DraftManager getDrafts();

    void refreshAppFeatures();

    void releaseUserNubbins();

    void releaseUserProfiles();

    SampleContent getSampleContent();

    void releaseFlickrSearch();

}
