/*
 * Keeps cached resource files in the database's directory and tracks each one as a row in a SQLite
 * index with its URI, times, ETag, size, file name and status. A caller asks getLatest for a new
 * draft row and file path, writes the file, then calls putNamed to turn the draft into the NORMAL
 * entry for a URI. After that, get reads the entry and put refreshes its metadata. Every public
 * method holds the object's lock, opens the database, and closes it in a finally block. Each open
 * also runs time-throttled maintenance, which expires stale or oversized entries and later deletes
 * their files and rows.
 */
package com.raldator.android.data.files.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.raldator.android.common.root.AppConstants;
import com.raldator.android.common.root.DeviceUtils;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.database.DbBase;
import com.raldator.android.data.database.DbHelper;
import com.raldator.android.data.files.FileCache;
import com.raldator.common.root.ResourceMeta;
import com.raldator.common.root.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * File cache that keeps cached files on disk and tracks them in a SQLite index.
 */
public class FileCacheImpl extends DbBase implements FileCache {
// region Const Nested Classes

  private static class Db {
    /**
     * Statuses are stored in colStatus by ordinal (DRAFT=0, NORMAL=1, EXPIRED=2), so reordering or
     * inserting constants would change the meaning of rows already on disk.
     */
    public enum Status {
      DRAFT,
      NORMAL,
      EXPIRED,
    };
    /**
     * The ordinals double as schema versions: NONE=0 and VERSION_1=1, and the last constant is
     * taken as the latest version.
     */
    public enum Version {
      NONE,
      VERSION_1,
    };

    /**
     * ROWID is SQLite's implicit row id, so no id column is declared in the CREATE TABLE below;
     * the queries and updates address single rows by it.
     */
    private static class Item {
      public final static String tableName = "tableItems";
      public final static String colId = "ROWID";
      public final static String colUri = "colItemUri";
      public final static String colTimestamp = "colItemTimestamp";
      public final static String colTimeExpire = "colItemTimeExpire";
      public final static String colTimeUpdate = "colItemTimeUpdate";
      public final static String colEtag = "colItemEtag";
      public final static String colTimeAccessed = "colItemTimeLastAccess";
      public final static String colSize = "colItemSize";
      public final static String colFile = "colItemFile";
      public final static String colStatus = "colItemStatus";
      public final static String indexUri = "indextableItemsUri";
      public final static String indexLastAccess = "indextableItemsLastAccess";
    }

    /**
     * Holds the values passed to generateUuid when draft file names are generated.
     */
    private static class Seed {
      public final static String tableName = "tableSeeds";
      public final static String colData = "colSeedData";
    }

    /**
     * Always the ordinal of the last Version constant; with NONE and VERSION_1 that is 2 - 1 = 1.
     */
    public final static int latestVersion = Version.values().length - 1;
    /**
     * Keyed by version ordinal; the constructor argument is only an initial capacity.
     */
    public final static SparseArray<DbHelper.VersionDescription> migrations = new SparseArray<>( latestVersion );

    static {
      // Schema for version 1: the item table with every column NOT NULL, which is why empty ETags
      // and file names are stored as "" rather than null, plus an index on URI for lookups, a
      // descending index on last access for the size pass, and the seed table.
      migrations.put(
        Version.VERSION_1.ordinal(),
        new DbHelper.VersionDescription(
          Version.VERSION_1.ordinal(),
          "CREATE TABLE tableItems "
          + "(" + Db.Item.colUri + " TEXT NOT NULL,"
          + Db.Item.colTimestamp + " INTEGER NOT NULL,"
          + Db.Item.colTimeExpire + " INTEGER NOT NULL,"
          + Db.Item.colTimeUpdate + " INTEGER NOT NULL,"

          + Db.Item.colEtag + " TEXT NOT NULL,"
          + Db.Item.colTimeAccessed + " INTEGER NOT NULL,"
          + Db.Item.colSize + " INTEGER NOT NULL,"
          + Db.Item.colFile + " TEXT NOT NULL,"

          + Db.Item.colStatus + " INTEGER NOT NULL)\n"
          + ";\n"
          + "CREATE INDEX " + Db.Item.indexUri + " ON " + Db.Item.tableName + " ( " + Db.Item.colUri + " );\n"
          + ";\n"
          + "CREATE INDEX " + Db.Item.indexLastAccess + " ON " + Db.Item.tableName + " ( " + Db.Item.colTimeAccessed + " DESC );\n"
          + ";\n"
          + "CREATE TABLE " + Db.Seed.tableName + " "
          + "(" + Db.Seed.colData + " TEXT NOT NULL)\n"
          + ";\n",
          0,
          null
        )
      );
    }
  }
// endregion Const Nested Classes

// region Fields

  private long targetSizeMb;
  /**
   * Both limits are in megabytes, and the constructor guarantees 1 <= targetSizeMb <= maxSizeMb;
   * doMaintenance starts evicting only once the total reaches maxSizeMb and then evicts down to
   * targetSizeMb.
   */
  private long maxSizeMb;
  /**
   * Value of now() (elapsed realtime in ms) at the last maintenance run; 0 means the next openDb
   * runs maintenance regardless of the time window.
   */
  private long lastMaintenanceTime;
// endregion Fields

// region Constructors

  public FileCacheImpl(Context context, long targetSizeMb, long maxSizeMb) {
    // DbBase supplies the database, helper, dbDir, maxTime, isInRange, openDb/closeDb and
    // generateUuid used throughout this class.
    super(
      context,
      "managedfiles",
      "index",
      Db.latestVersion,
      Db.migrations
    );

    tag = "FileCache";

    // Clamps the limits: for example (0, 0) becomes target 1 and max 1, and (10, 5) becomes target
    // 10 and max 10.
    this.targetSizeMb = Math.max( targetSizeMb, 1 );
    this.maxSizeMb = Math.max( maxSizeMb, this.targetSizeMb );
  }
// endregion Constructors

// region Methods - FileCache

  @Override
  public Response get(String uri) {
    DeviceUtils.trace( "FileCacheImpl::get" );
    Cursor cur = null;
    // Each public method takes this lock around opening, using and closing the database, so
    // concurrent calls on one instance run one at a time.
    synchronized ( this ) {
      try {
        if ( TextUtils.isEmpty( uri ) ) {
          TLALogger.debug( "FileCacheImpl::get: no URI" );
          return null;
        }

        openDb();
        String[] cols = {
          Db.Item.colId,
          Db.Item.colTimestamp,
          Db.Item.colTimeExpire,
          Db.Item.colTimeUpdate,

          Db.Item.colEtag,
          Db.Item.colFile,
        };
        // Only NORMAL rows count; drafts and expired rows for the same URI are invisible to get.
        cur = database.query(
          Db.Item.tableName,
          cols,
          Db.Item.colUri + " = ? AND " + Db.Item.colStatus + " = " + Db.Status.NORMAL.ordinal(),
          new String[]{
            uri,
          },
          null, null, null
        );
        // Both a null cursor and an empty result return null, meaning a cache miss.
        if ( ( null == cur ) || ( !cur.moveToFirst() ) ) {
          if ( null == cur ) {
            TLALogger.debug( "FileCacheImpl::get: no normal item[" + uri + "] - no cursor" );
          }
          return null;
        }

        ResourceMeta meta = new ResourceMeta();
        // Column indexes 0 to 5 follow the order of cols above; changing that array requires
        // changing these reads.
        long id = cur.getLong( 0 );

        meta.uri = uri;
        meta.timestamp = cur.getLong( 1 );
        meta.expiresAt = cur.getLong( 2 );
        meta.updatedAt = cur.getLong( 3 );

        meta.etag = cur.getString( 4 );
        // Empty ETags are stored as "" because the column is NOT NULL; they are turned back into
        // null for the caller.
        if ( TextUtils.isEmpty( meta.etag ) ) {
          meta.etag = null;
        }
        String itemFile = cur.getString( 5 );

        int count = cur.getCount();
        // The cursor is closed early and nulled so the finally block does not close it twice.
        cur.close(); cur = null;

        // Duplicate NORMAL rows for one URI are repaired by expiring every row except the one
        // read, so later lookups find a single entry.
        if ( count > 1 ) {
          TLALogger.debug( "FileCacheImpl::get: too many normal items[" + meta.uri + "] - cnt=" + count + " - will delete all but one" );
          expireItems( Db.Item.colUri + " = ? AND " + Db.Item.colStatus + " = " + Db.Status.NORMAL.ordinal() + " AND " + Db.Item.colId + " <> " + id, new String[] {
            uri,
          } );
        }
        // The expiry check runs after the duplicate cleanup, so an expired entry leaves no NORMAL
        // rows behind and the call reports a miss.
        if ( isInRange( meta.expiresAt ) ) {
          TLALogger.debug( "FileCacheImpl::get: normal item[" + uri + "] - expired" );
          expireItems( Db.Item.colId + " = " + id, null );
          return null;
        }

        ContentValues values = new ContentValues();
        // Touching colTimeAccessed on every hit is what the size pass in doMaintenance orders by,
        // keeping recently read entries from being evicted first.
        values.put( Db.Item.colTimeAccessed, maxTime );
        database.update( Db.Item.tableName, values, Db.Item.colId + " = " + id, null );

        // An item with no file name maps to AppConstants.NO_FILE rather than a path under dbDir.
        return new Response(
          meta,
          !TextUtils.isEmpty( itemFile ) ? new File( dbDir, itemFile ) : AppConstants.NO_FILE
        );
      }
      finally {
        if ( null != cur ) {
          cur.close();
        }
        closeDb();
      }
    }
  }

  /**
   * Marks every NORMAL row for the URI as EXPIRED instead of deleting it; the file and row are
   * removed by a later maintenance run after the grace period.
   */
  @Override
  public void remove(String uri) {
    DeviceUtils.trace( "FileCacheImpl::remove" );
    synchronized ( this ) {
      try {
        if ( TextUtils.isEmpty( uri ) ) {
          TLALogger.debug( "FileCacheImpl::remove: no URI" );
          return;
        }

        openDb();
        expireItems( Db.Item.colUri + " = ? AND " + Db.Item.colStatus + " = " + Db.Status.NORMAL.ordinal(), new String[] {
          uri,
        } );
      }
      finally {
        closeDb();
      }
    }
  }

  /**
   * Refreshes the metadata of an existing NORMAL entry and never inserts; if no NORMAL row exists
   * for meta.uri the call does nothing.
   */
  @Override
  public void put(ResourceMeta meta) {
    DeviceUtils.trace( "FileCacheImpl::updateOob" );
    Cursor cur = null;
    synchronized ( this ) {
      try {
        if ( !ResourceMeta.isValid( meta ) ) {
          TLALogger.debug( "FileCacheImpl::updateOob: no URI: " + meta );
          return;
        }

        openDb();
        String[] cols = {
          Db.Item.colId,
          Db.Item.colTimeExpire,
        };
        cur = database.query(
          Db.Item.tableName,
          cols,
          Db.Item.colUri + " = ? AND " + Db.Item.colStatus + " = " + Db.Status.NORMAL.ordinal(),
          new String[]{
            meta.uri,
          },
          null, null, null
        );

        if ( ( null == cur ) || ( !cur.moveToFirst() ) ) {
          if ( null == cur ) {
            TLALogger.debug( "FileCacheImpl::updateOob: no normal item[" + meta.uri + "] - no cursor" );
          }
          else {
            TLALogger.debug( "FileCacheImpl::updateOob: no normal item[" + meta.uri + "] - moveToFirst failed" );
          }
          return;
        }

        long id = cur.getLong( 0 );
        // The stored expiry, not meta.expiresAt, decides whether the entry is already stale.
        long timeExpire = cur.getLong( 1 );

        int count = cur.getCount();
        cur.close(); cur = null;

        if ( count > 1 ) {
          TLALogger.debug( "FileCacheImpl::updateOob: too many normal items[" + meta.uri + "] - cnt=" + count + " - will delete all but one" );
          expireItems( Db.Item.colUri + " = ? AND " + Db.Item.colStatus + " = " + Db.Status.NORMAL.ordinal() + " AND " + Db.Item.colId + " <> " + id, new String[] {
            meta.uri,
          } );
        }

        // A stale entry is expired instead of being revived with new metadata.
        if ( isInRange( timeExpire ) ) {
          TLALogger.debug( "FileCacheImpl::updateOob: normal item[" + meta.uri + "] - expired" );
          expireItems( Db.Item.colId + " = " + id, null );
        }
        else {
          ContentValues values = new ContentValues();
          values.put( Db.Item.colTimestamp, meta.timestamp );
          values.put( Db.Item.colTimeExpire, meta.expiresAt );
          values.put( Db.Item.colTimeUpdate, meta.updatedAt );
          // A null or empty ETag is written as "" to satisfy the NOT NULL column.
          values.put( Db.Item.colEtag, !TextUtils.isEmpty( meta.etag ) ? meta.etag : "" );
          // The update also counts as an access for eviction ordering.
          values.put( Db.Item.colTimeAccessed, maxTime );

          database.update( Db.Item.tableName, values, Db.Item.colId + " = " + id, null );
        }
      }
      finally {
        if ( null != cur ) {
          cur.close();
        }
        closeDb();
      }
    }
  }

  /**
   * Creates a DRAFT row with a fresh file name and returns its path under dbDir; the file itself
   * is not created here, and the caller writes it before calling putNamed with the returned meta.
   */
  @Override
  public Response getLatest() {
    DeviceUtils.trace( "FileCacheImpl::createDraft" );
    synchronized ( this ) {
      try {
        openDb();
        // generateSeed passes "data" to generateUuid, the same prefix DataFileFilter matches when
        // openDb clears leftover files.
        String itemFile = generateSeed();

        ResourceMeta meta = new ResourceMeta();

        // The temporary URI is what putNamed later uses to find this draft.
        meta.uri = "tmp:///" + itemFile;
        meta.timestamp = maxTime;
        // Drafts live for one hour (3600000 ms) from creation; after that putNamed refuses them
        // and maintenance expires them.
        meta.expiresAt = meta.timestamp + 3600000L;

        ContentValues values = new ContentValues();
        values.put( Db.Item.colUri, meta.uri );
        values.put( Db.Item.colTimestamp, meta.timestamp );
        values.put( Db.Item.colTimeExpire, meta.expiresAt );
        values.put( Db.Item.colTimeUpdate, meta.updatedAt );
        values.put( Db.Item.colEtag, !TextUtils.isEmpty( meta.etag ) ? meta.etag : "" );
        values.put( Db.Item.colTimeAccessed, meta.timestamp );
        values.put( Db.Item.colSize, 0 );
        values.put( Db.Item.colFile, itemFile );
        values.put( Db.Item.colStatus, Db.Status.DRAFT.ordinal() );

        // insert returns -1 on failure, which is turned into an error instead of handing back a
        // path with no row behind it.
        if ( database.insert( Db.Item.tableName, null, values ) < 0 ) {
          throw new IllegalAccessError( "insert failed" );
        }

        return new Response(
          meta,
          new File( dbDir, itemFile )
        );
      }
      finally {
        closeDb();
      }
    }
  }

  /**
   * Promotes the DRAFT row for meta.uri to NORMAL, optionally moving it to makePermanentUri, and
   * records the size of the file the caller wrote.
   */
  @Override
  public void putNamed(ResourceMeta meta, String makePermanentUri) {
    DeviceUtils.trace( "FileCacheImpl::saveDraft" );
    Cursor cur = null;
    synchronized ( this ) {
      try {
        if ( !ResourceMeta.isValid( meta ) ) {
          TLALogger.debug( "FileCacheImpl::saveDraft: no URI: " + meta );
          return;
        }

        openDb();
        String[] cols = {
          Db.Item.colId,
          Db.Item.colTimeExpire,
          Db.Item.colFile,
        };
        // Looks up drafts only, so calling this twice for the same draft finds nothing the second
        // time.
        cur = database.query(
          Db.Item.tableName,
          cols,
          Db.Item.colUri + " = ? AND " + Db.Item.colStatus + " = " + Db.Status.DRAFT.ordinal(),
          new String[]{
            meta.uri,
    },
          null, null, null
        );

        if ( ( null == cur ) || ( !cur.moveToFirst() ) ) {
          if ( null == cur ) {
            TLALogger.debug( "FileCacheImpl::saveDraft: no draft item[" + meta.uri + "] - no cursor" );
          }
          else {
            TLALogger.debug( "FileCacheImpl::saveDraft: no draft item[" + meta.uri + "] - moveToFirst failed" );
          }
          return;
        }

        // Columns 0 to 2 follow cols above.
        long id = cur.getLong( 0 );
        long timeExpire = cur.getLong( 1 );
        String itemFile = cur.getString( 2 );

        int count = cur.getCount();
        cur.close(); cur = null;

        if ( count > 1 ) {
          TLALogger.debug( "FileCacheImpl::saveDraft: too many draft items[" + meta.uri + "] - cnt=" + count + " - will delete all but one" );
          expireItems( Db.Item.colUri + " = ? AND " + Db.Item.colStatus + " = " + Db.Status.DRAFT.ordinal() + " AND " + Db.Item.colId + " <> " + id, new String[] {
            meta.uri,
          } );
        }

        // A draft whose stored expiry has passed is expired and not promoted, so the written file
        // is cleaned up later by maintenance.
        if ( isInRange( timeExpire ) ) {
          TLALogger.debug( "FileCacheImpl::saveDraft: draft item[" + meta.uri + "] - expired" );
          expireItems( Db.Item.colId + " = " + id, null );
        }
        else {
          String makePermanent;
          boolean doCopyUri;
          if ( !TextUtils.isEmpty( makePermanentUri ) && !TextUtils.equals( meta.uri, makePermanentUri ) ) {
            doCopyUri = true;
            makePermanent = makePermanentUri;
          }
          else {
            doCopyUri = false;
            makePermanent = meta.uri;
          }

          // Any NORMAL entry already held under the target URI is expired first, so the promoted
          // row becomes the only NORMAL entry for it.
          expireItems( Db.Item.colUri + " = ? AND " + Db.Item.colStatus + " = " + Db.Status.NORMAL.ordinal(), new String[] {
            makePermanent,
          } );

          // Size stays 0 when the row has no file name or the file does not exist, and both of
          // those cases also clear colFile below.
          long itemSize = 0;
          if ( !TextUtils.isEmpty( itemFile ) ) {
            File itemFileLocal = new File( dbDir, itemFile );
            if ( itemFileLocal.exists() ) {
              itemSize = itemFileLocal.length();
              // A zero-length file is deleted and the row keeps no file name, so get returns
              // AppConstants.NO_FILE for it.
              if ( itemSize <= 0 ) {
                itemFileLocal.delete();
              }
            }
          }

          ContentValues values = new ContentValues();
          // colUri is written only on rename; otherwise the row keeps meta.uri.
          if ( doCopyUri ) {
            values.put( Db.Item.colUri, makePermanent );
          }
          values.put( Db.Item.colTimestamp, meta.timestamp );
          values.put( Db.Item.colTimeExpire, meta.expiresAt );
          values.put( Db.Item.colTimeUpdate, meta.updatedAt );
          values.put( Db.Item.colEtag, !TextUtils.isEmpty( meta.etag ) ? meta.etag : "" );

          values.put( Db.Item.colTimeAccessed, maxTime );
          values.put( Db.Item.colSize, itemSize );
          // Covers missing, empty and zero-length files alike.
          if ( itemSize <= 0 ) {
            values.put( Db.Item.colFile, "" );
          }
          // Switching the status last in the same update makes the row visible to get, put and the
          // size pass.
          values.put( Db.Item.colStatus, Db.Status.NORMAL.ordinal() );

          database.update( Db.Item.tableName, values, Db.Item.colId + " = " + id, null );
        }
      }
      finally {
        if ( null != cur ) {
          cur.close();
        }
        closeDb();
      }
    }
  }
// endregion Methods - FileCache

// region Methods - DbBase

  @Override
  protected void openDb() {
    // Every public method calls this, so maintenance runs as a side effect of ordinary cache
    // calls, limited by the time window in doMaintenance.
    super.openDb();

    // When the helper reports the database as created, any files in dbDir whose names start with
    // "data" have no rows and are deleted.
    if ( helper.isCreated() ) {
      // the DB was just created - delete any item files left over from before
      TLALogger.debug( "FileCacheImpl::openDb: DB just created" );

      // listFiles returns null if dbDir cannot be listed, which the next check guards against.
      File[] lingeringItems = dbDir.listFiles( new DataFileFilter( this ) );
      if ( ( null != lingeringItems ) && ( lingeringItems.length > 0 ) ) {
        TLALogger.debug( "FileCacheImpl::openDb: DB just created - item files found " + lingeringItems.length + " - will delete" );
        for ( File c: lingeringItems ) {
          deleteFileHardcode( c );
        }
      }
    }

    // After creation, maintenance is skipped; resetting the timestamp to 0 makes the next open
    // that is not a creation run it.
    if ( helper.isCreated() ) {
      lastMaintenanceTime = 0;
    }
    else {
      doMaintenance( false );
    }
  }
// endregion Methods - DbBase

// region Misc

  private String generateSeed() {
    // The seed table and column are passed so generateUuid can use them when producing the name.
    return super.generateUuid( "data", Db.Seed.tableName, Db.Seed.colData );
  }

  /**
   * Expiring sets status EXPIRED and stamps colTimeExpire with maxTime, and that stamp is what the
   * grace-period check in doMaintenance measures from. Returns the number of rows updated.
   */
  private int expireItems(String whereClause, String[] whereArgs) {
    ContentValues values = new ContentValues();
    values.put( Db.Item.colTimeExpire, maxTime );
    values.put( Db.Item.colStatus, Db.Status.EXPIRED.ordinal() );

    return database.update( Db.Item.tableName, values, whereClause, whereArgs );
  }

  /**
   * 14,400,000 ms (4 hours), small enough for the int arithmetic before widening to long.
   */
  private final static long expirationGracePeriod = 4 * 60 * 60 * 1000;
  /**
   * Elapsed realtime only feeds the maintenance throttle and its timing logs; it is not compared
   * with stored row times.
   */
  private long now() {
    return SystemClock.elapsedRealtime();
  }

  /**
   * Runs three passes in order: expire items past their expiry time, expire least recently
   * accessed NORMAL items when total size reaches maxSizeMb, then delete files and rows of EXPIRED
   * items older than the grace period.
   */
  private void doMaintenance(boolean ignoreTimeFrame) {
    Cursor curExpired = null;
    Cursor curSized = null;

    int allRemoved = 0;
    int allExpiredTime = 0;
    int allExpiredSize = 0;

    boolean logged = false;
    try {
      long now = now();

      // Skips the run when one happened less than 14400000 ms (4 hours) ago, unless
      // ignoreTimeFrame is set; a 0 timestamp never skips.
      if (!ignoreTimeFrame && lastMaintenanceTime > 0
          && (now-lastMaintenanceTime) < 14400000L)
        return;

      logged = true;
      TLALogger.debug("FileCacheImpl::doMaintenance: begin (f=" + ignoreTimeFrame + (lastMaintenanceTime > 0 ? (", after " + (now - lastMaintenanceTime)) + "ms" : "") + ")");

      // The timestamp is set before the passes, so a pass that throws still counts as a run for
      // the throttle.
      lastMaintenanceTime = now;

      // >>> [explicitly expire draft and normal items whose expiration time has passed]
      allExpiredTime = expireItems(
          Db.Item.colStatus + " IN (" + Db.Status.DRAFT.ordinal() + ", " + Db.Status.NORMAL.ordinal() + " ) AND " + Db.Item.colTimeExpire + " > 0 AND " + Db.Item.colTimeExpire + " <= " + maxTime,
          null
      );

      // <<< [explicitly expire draft and normal items whose expiration time has passed]
      // >>> [explicitly expire all items that still have not reached their expiration date but exceed the maximum size specified]

      {
        // Only NORMAL rows with a positive expiry are summed, and rows expired by the first pass
        // are already excluded.
        long sz = DatabaseUtils.longForQuery(
            database,
            "SELECT SUM( " + Db.Item.colSize + " ) FROM " + Db.Item.tableName + " " +
            "WHERE " + Db.Item.colStatus + " = " + Db.Status.NORMAL.ordinal() + " AND " + Db.Item.colTimeExpire + " > 0",
            null
        );

        TLALogger.debug("FileCacheImpl::doMaintenance: size - sz=" + String.format(Locale.US, "%.2f", (float)sz/1048576f) + " th.k=" + targetSizeMb + " th.r=" + maxSizeMb);

        // Example: maxSizeMb 50 means eviction starts at 52428800 bytes.
        if (sz >= maxSizeMb * 1024 * 1024) {
          String[] cols = {
            Db.Item.colId,
            Db.Item.colSize,
          };

          // Newest access first, so the rows kept are the most recently used and the tail is
          // evicted.
          curSized = database.query(
              Db.Item.tableName,
              cols,
              Db.Item.colStatus + " = " + Db.Status.NORMAL.ordinal(),
              null,
              null,
              null,
              Db.Item.colTimeAccessed + " DESC"
          );

          if (null == curSized) {
            TLALogger.debug("FileCacheImpl::doMaintenance: size - no cursor");
          }
          else {
            // Walks rows from the newest access, keeping a running total; the first row that
            // pushes the total past targetSizeBytes and every row after it are collected. Example
            // with target 1 MB (1048576) and sizes 600000, 500000, 100000: the total reaches
            // 1100000 at the second row, so the second and third rows are expired.
            long targetSizeBytes = targetSizeMb * 1024 * 1024;
            long sizeSoFar = 0;
            int cnt = 0;

            StringBuilder ids = null;
            for (boolean has = curSized.moveToFirst(); has; has = curSized.moveToNext()) {
              long id = curSized.getLong(0);

              // Once cutting has started, every remaining row is appended without looking at its
              // size.
              if (cnt > 0) {
                cnt++;

                ids.append(", ");
                ids.append(id);
              }
              else {
                // Negative stored sizes count as 0.
                long szCurrent = Math.max(curSized.getLong(1), 0);

                // Until some size has accumulated, rows are only added, so the first non-empty row
                // is always kept even if it alone exceeds the target.
                if (sizeSoFar <= 0) {
                  sizeSoFar += szCurrent;
                }
                else {
                  sizeSoFar += szCurrent;
                  if (sizeSoFar > targetSizeBytes) {
                    cnt++;
                    ids = new StringBuilder();
                    ids.append(id);
                  }
                }
              }
            }

            curSized.close();
            curSized = null;

            // cnt > 0 implies ids was created, so the IN list is never empty.
            if (cnt > 0) {
              allExpiredSize += expireItems(
                  Db.Item.colId + " IN (" + ids + " )",
                  null
              );
            }
            else {
              TLALogger.debug("FileCacheImpl::doMaintenance: size - nothing to expire yet");
            }
          }
        }
      }

      // <<< [explicitly expire all items that still have not reached their expiration date but exceed the maximum size specified]
      // >>> [remove expired items whose expiration passed more than 4 hrs ago, deleting their files first]

      String[] cols = {
        Db.Item.colId,
        Db.Item.colFile,
      };
      // Selects rows whose status is neither NORMAL nor DRAFT and whose expiry stamp is at least
      // the grace period before maxTime, meaning items expired long enough ago.
      curExpired = database.query(
        Db.Item.tableName,
        cols,
        Db.Item.colStatus + " NOT IN (" + Db.Status.NORMAL.ordinal() + ", " + Db.Status.DRAFT.ordinal() + ") AND " + Db.Item.colTimeExpire + " <= " + (maxTime - expirationGracePeriod),
        null,
        null, null, null
      );

      if ( null == curExpired ) {
        TLALogger.debug( "FileCacheImpl::doMaintenance: remove - no cursor" );
      }
      else {
        ArrayList<Pair<Long, String>> expired;
        // Rows are copied into a list and the cursor is closed before any files are deleted or
        // rows removed.
        expired = new ArrayList<>( curExpired.getCount() );

        for ( boolean has = curExpired.moveToFirst(); has; has = curExpired.moveToNext() ) {
          expired.add(
            new Pair<>(
              curExpired.getLong( 0 ),
              curExpired.getString( 1 )
            )
          );
        }

        curExpired.close(); curExpired = null;

        if ( expired.isEmpty() ) {
          TLALogger.debug( "FileCacheImpl::doMaintenance: remove - nothing to remove yet" );
        }
        else {
          StringBuilder sb = null;

          for ( Pair<Long, String> e: expired ) {
            boolean seemsClean;
            // Rows with no file name need no disk cleanup and are removed directly.
            if ( TextUtils.isEmpty( e.second ) ) {
              seemsClean = true;
            }
            else {
              // A row whose file could not be deleted is left in place, so a later maintenance run
              // retries it.
              if ( deleteFileHardcode( new File( dbDir, e.second ) ) ) {
                seemsClean = true;
              }
              else {
                seemsClean = false;
              }
            }

            if ( seemsClean ) {
              if ( null == sb ) {
                sb = new StringBuilder();
              }
              else {
                sb.append( ", " );
              }

              sb.append( e.first );
            }
          }

          // Nothing is deleted from the table unless at least one row was cleaned from disk.
          if ( null == sb ) {
            TLALogger.debug( "FileCacheImpl::doMaintenance: remove - nothing removed from disk" );
          }
          else {
            // Only the ids gathered in sb are deleted, so rows that failed file deletion survive.
            allRemoved = database.delete(
              Db.Item.tableName,
              Db.Item.colId + " IN (" + sb + " )",
              null
            );
          }
        }
      }

      // <<< [remove expired items whose expiration passed more than 4 hrs ago, deleting their files first]
    }
    finally {
      if ( null != curExpired ) {
        curExpired.close();
      }
      if ( null != curSized ) {
        curSized.close();
      }

      // Logging happens only for runs that passed the throttle check.
      if ( logged ) {
        long now = now();

        StringBuilder sb = new StringBuilder();
        // lastMaintenanceTime was set at the start of this run, so this is the run's duration.
        sb.append( "took " + ( now - lastMaintenanceTime ) + "ms" );
        if ( allExpiredTime > 0 ) {
          sb.append( ", exp.time=" + allExpiredTime );
        }
        if ( allExpiredSize > 0 ) {
          sb.append( ", exp.size=" + allExpiredSize );
        }
        if ( allRemoved > 0 ) {
          sb.append( ", rem=" + allRemoved );
        }
        TLALogger.debug( "FileCacheImpl::doMaintenance: end (" + sb + ")" );
      }
    }
  }

  /**
   * Returns true when the path is null, absent or was removed, and false when a plain file cannot
   * be deleted or the shell removal throws.
   */
  private static boolean deleteFileHardcode(File f) {
    boolean isDeleted = true;
    // Directories are removed recursively through a shell command rather than File.delete, which
    // only removes empty directories.
    if ( ( null != f ) && f.exists() ) {
      if ( f.isFile() ) {
        if ( !f.delete() ) {
          TLALogger.debug( "FileCacheImpl::deleteFileHardcode: delete[" + f.getAbsolutePath() + "] failed" );
          isDeleted = false;
        }
      }
      else {
        TLALogger.debug( "FileCacheImpl::deleteFileHardcode: not a file [" + f.getAbsolutePath() + "]" );
        try {
          Runtime rt = Runtime.getRuntime();
          // The exit status of rm is not read, so success is assumed unless exec or waitFor
          // throws.
          Process p = rt.exec( "rm -r " + f.getAbsolutePath() );
          p.waitFor();
        }
        catch ( Throwable e ) {
          TLALogger.error( "FileCacheImpl::deleteFileHardcode: not a file [" + f.getAbsolutePath() + "] - delete failed", e );
          isDeleted = false;
        }
      }
    }

    // openDb ignores this result, while doMaintenance uses it to decide whether a row may be
    // deleted.
    return isDeleted;
  }
// endregion Misc
}
