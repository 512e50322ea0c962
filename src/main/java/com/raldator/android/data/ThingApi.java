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

    Action fetchChannelByName(final TLChannel destination, final String uuid, final Sender receiver);

    Action fetchObjectInChannel(final TLObjectBrief object, final TLChannel channel, final Sender receiver);

    Action fetchObjectByName(final TLObjectBrief destination, final String uuid, final Sender receiver);

    Action fetchObjectFlagged(final TLObjectBrief destination, final boolean firstMiss, final Sender receiver);

    Action fetchAll(final Sender receiver);

    /**
     * Results are gathered into the caller's collection, which the caller owns.
     */
    Action fetchObjectsInChannel(final Collection out, final TLChannel channel, final Sender receiver);

    /**
     * Takes a range between two object briefs inside one channel; results go into the supplied
     * collection.
     */
    Action fetchObjectsRelative(final Collection out, final TLObjectBrief from, final TLObjectBrief to, final TLChannel channel, final Sender receiver);

    ResponseStore getSyncState();

    LoadResult fetchPage(final int defaultLimit, final Sender receiver);

    LoadResult fetchChannelDetails(final TLChannel destination, final Sender receiver);

    /**
     * The flag decides whether this load also marks the channel as fully synced.
     */
    LoadResult fetchChannelDetailsFlagged(final TLChannel destination, final Sender receiver, final boolean markAsCompleteSync);

    /**
     * When uuidAsUrl is set, the brief's uuid is used as the address in place of a lookup.
     */
    LoadResult fetchThumbnail(final TLObjectBrief destination, final TLThumbnailSize size, final boolean uuidAsUrl, final Sender receiver);

    LoadResult fetchObjectDetails(final TLObjectBrief destination, final Sender receiver);

    /**
     * The flag decides whether this load also marks the object as fully synced.
     */
    LoadResult fetchObjectDetailsFlagged(final TLObjectBrief destination, final Sender receiver, final boolean markAsCompleteSync);

    /**
     * With simulate set, the stream goes through the same path without a real fetch.
     */
    LoadResult fetchStream(final TLStreamCommon stream, final Sender receiver, final boolean simulate);

    LoadResult searchArea(final String query, final TLSearchArea area, final Sender receiver, final boolean simulate);

    LoadResult searchByQuery(final String query, final Sender receiver);

    LoadResult searchByQueryFlagged(final String query, final Sender receiver, final boolean clear);

    /**
     * Pages through results in the given direction, batchSize items at a time.
     */
    LoadResult searchPaged(final String query, final String dir, final int batchSize, final Sender receiver);

    LoadResult searchFlagged(final String query, final String dir, final boolean looping, final Sender receiver);

    LoadResult searchWithFlag(final String query, final boolean allResults, final Sender receiver);

    void recordSource(ObjectGenericSourceType source, TLObjectType type, String contentId);

    void recordPermissions(TLObjectType type, String objectId, TLChannel channel, TLChannelPermissions perm);

    void recordSearch(TLSearchArea area, TLObjectType type, String url);

    FileCache getFileStore();

    Action postChannel(final TLChannel destination, final Sender receiver);

    Action postObjectToChannel(final TLObjectBrief object, final TLChannel channel, final Sender receiver);

    Action postObjectWithName(final TLObjectBrief destination, final String uuid, final Sender receiver);

    LoadResult postObject(final TLObjectBrief destination, final Sender receiver);

    /**
     * With the flag set, the object is posted without its tag content.
     */
    LoadResult postObjectFlagged(final TLObjectBrief destination, final Sender receiver, final boolean skipTagContent);

    LoadResult postObjectFlag(final TLObjectBrief destination, final boolean allObjects, final Sender receiver);

    LoadResult postAll(final Sender receiver);

    LoadResult postByName(final String uuid, final Sender receiver);

    Action deleteObjectFromChannel(final TLObjectBrief object, final TLChannel channel, final Sender receiver);

    LoadResult deleteObject(final TLObjectBrief destination, final Sender receiver);

    /**
     * The flag decides whether deletion also unlinks the object.
     */
    LoadResult deleteObjectFlagged(final TLObjectBrief destination, final Sender receiver, final boolean unlink);

    LoadResult deleteByName(final String uuid, final Sender receiver);

    int[] getSelectionIds();

    LoadResult unlinkObject(final TLObjectBrief destination, final Sender receiver);

    LoadResult unlinkObjectFlagged(final TLObjectBrief destination, final Sender receiver, final boolean changeHidden);

    LoadResult unlinkByName(final String uuid, final Sender receiver);

    void flushPending();

    Action hideObject(final TLObjectBrief destination, final Sender receiver);

    Action hideByName(final String uuid, final Sender receiver);

    LoadResult hideObjectFlagged(final TLObjectBrief destination, final Sender receiver, final boolean link);

    void clearCache();

    LoadResult showObject(final TLObjectBrief destination, final Sender receiver);

    LoadResult showObjectFlagged(final TLObjectBrief destination, final Sender receiver, final boolean traverse);

    /**
     * Lifecycle calls; implementations may rely on them arriving in the host's lifecycle order.
     */
    void reset();

    void start();

    void pause();

    void resume();

    void stop();

    void refresh();

    void sync();

    void release();

    void commit();

    ObjectRepository getSettingsStore();

    DraftManager getDrafts();

    void cancelAll();

    void retry();

    void close();

    SampleContent getUploadQueue();

    void prepare();

}
