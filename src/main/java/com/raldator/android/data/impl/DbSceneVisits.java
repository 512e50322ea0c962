/*
 * Keeps a local SQLite record of visited items, one row per distinct combination of source type,
 * uuid and visit type, so callers can tell a first visit from a repeat. The nested Db holder
 * describes the schema for each version and is handed to DbBase along with the latest version
 * number. addVisit opens the database, wraps addIfAbsent in a transaction and closes the database
 * again. A lock on the instance covers that whole sequence.
 */
package com.raldator.android.data.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import com.raldator.android.common.root.DeviceUtils;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.ObjectGenericSourceType;
import com.raldator.android.data.database.DbBase;
import com.raldator.android.data.database.DbHelper;
import com.raldator.common.protocol.TLObjectType;
import com.raldator.common.root.CommonUtils;

public class DbSceneVisits extends DbBase
{
	/**
	 * Schema versions and the SQL for each one, keyed in migrations by the version's ordinal.
	 */
	private static class Db
	{
		public enum Version
		{
			// Do not change version numbers
			NONE,
			VERSION_1,
			VERSION_2,
		}

		/**
		 * Derived from the enum size, so with NONE, VERSION_1 and VERSION_2 it is 2; adding a
		 * constant raises it by one.
		 */
		public static final int latestVersion = Version.values().length - 1;

		public static final SparseArray migrations = new SparseArray(latestVersion);

		// Create
		static {
			// The first string creates a fresh three-column table. The visit type column defaults
			// to the scene type code, so rows that lack it count as scene visits. The last string
			// drops the version 1 index, adds that column and builds a unique index over all three
			// columns.
			migrations.put(Version.VERSION_2.ordinal(), new DbHelper.VersionDescription(
				Version.VERSION_2.ordinal(),
				"CREATE TABLE " + tableVisits + " (" +
					colVisitSourceType + " TEXT NOT NULL," +
					colVisitUuid + " TEXT NOT NULL," +
					colVisitType + " TEXT NOT NULL DEFAULT '" + TLObjectType.SCENE.mCode + "'" +
					")\n" +

					";\n" +
					"CREATE UNIQUE INDEX " + "index2" + tableVisits + "All " +
					"ON " + tableVisits + " ( " +
					colVisitSourceType + ", " +
					colVisitUuid + ", " +
					colVisitType +
					" );" +
					"\n;\n"
				,
				0,
				"DROP INDEX " + "index" + tableVisits + "All" + "\n" +
					";\n" +
					"ALTER TABLE " + tableVisits + " ADD COLUMN " + colVisitType + " TEXT NOT NULL DEFAULT '" + TLObjectType.SCENE.mCode + "'\n" +

					";\n" +
					"CREATE UNIQUE INDEX " + "index2" + tableVisits + "All " +
					"ON " + tableVisits + " ( " +
					colVisitSourceType + ", " +
					colVisitUuid + ", " +
					colVisitType +
					" );" +
					"\n;\n"
			));

			// Version 1 has only source type and uuid, unique as a pair, and has no upgrade SQL.
			migrations.put(Version.VERSION_1.ordinal(), new DbHelper.VersionDescription(
				Version.VERSION_1.ordinal(),
				"CREATE TABLE " + tableVisits + " (" +
					colVisitSourceType + " TEXT NOT NULL," +
					colVisitUuid + " TEXT NOT NULL)\n" +

					";\n" +
					"CREATE UNIQUE INDEX " + "index" + tableVisits + "All " +
					"ON " + tableVisits + " ( " +
					colVisitSourceType + ", " +
					colVisitUuid +
					" );" +
					"\n;\n",
				0,
				null
			));
		}
	}

	private static final String tableVisits = "tableVisits";

	private static final String colVisitSourceType = "colVisitSourceType";
	private static final String colVisitUuid = "colVisitUuid";
	private static final String colVisitType = "colVisitType";


	public DbSceneVisits(Context context)
	{
		super(context, null, "scenevisits", Db.latestVersion, Db.migrations);
	}


	/**
	 * Returns true when a new row was inserted and false when the same triple was already stored.
	 * A missing source type, empty uuid or missing visit type is logged and returns the initial
	 * true early, before the database is opened.
	 */
	public boolean addVisit(ObjectGenericSourceType sourceType, TLObjectType visitType, String uuid)
	{
		DeviceUtils.trace("DbSceneVisits::add");

		boolean added = true;

		// The lock keeps two threads on this instance from interleaving open, transaction and
		// close.
		synchronized(this) {
			try {
				if(sourceType == null) {

					TLALogger.warn("DbSceneVisits::add: no source type");
					return added;

				} else if(CommonUtils.isEmpty(uuid)) {

					TLALogger.warn("DbSceneVisits::add: no uuid");
					return added;

				} else if(visitType == null) {

					TLALogger.warn("DbSceneVisits::add: no type");
					return added;
				}

				openDb();

				// If addIfAbsent throws, for example from insertOrThrow, setTransactionSuccessful
				// is skipped and endTransaction rolls the work back; closeDb still runs from the
				// outer finally.
				database.beginTransaction();

				try {
					// Try to add to the history
					added = addIfAbsent(sourceType, visitType, uuid);
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}

			} finally {
				closeDb();
			}
		}

		return added;
	}


	/**
	 * Expects the database to be open inside a transaction. Queries for a row matching all three
	 * values and inserts one only when none is found, so a repeated visit returns false and leaves
	 * the table unchanged.
	 */
	private boolean addIfAbsent(ObjectGenericSourceType sourceType, TLObjectType visitType, String uuid)
	{
		boolean added = true;
		Cursor cursor = null;

		try {
			if(sourceType == null) {

				TLALogger.warn("DbSceneVisits::doAdd: no source type");
				return added;

			} else if(CommonUtils.isEmpty(uuid)) {

				TLALogger.warn("DbSceneVisits::doAdd: no uuid");
				return added;

			} else if(visitType == null) {

				TLALogger.warn("DbSceneVisits::doAdd: no type");
				return added;
			}

			// See if viewed previously
			String[] cols = {
				colVisitSourceType,
				colVisitUuid
			};

			String[] whereValues = {
				sourceType.mCode,
				uuid,
				visitType.mCode
			};

			cursor = database.query(tableVisits, cols,
				colVisitSourceType + " = ? AND " + colVisitUuid + " = ? AND " + colVisitType + " = ?", whereValues, null, null, null);


			// No cursor or an empty one means the triple is new. The cursor is closed and cleared
			// here so the finally block does not close it a second time.
			added = cursor == null || !cursor.moveToFirst();
			if(cursor != null) {
				cursor.close();
				cursor = null;
			}

			if(!added) {
				return added;
			}

			// Wasn't available, add to the history
			ContentValues insertValues = new ContentValues();
			insertValues.put(colVisitSourceType, sourceType.mCode);
			insertValues.put(colVisitUuid, uuid);
			insertValues.put(colVisitType, visitType.mCode);

			database.insertOrThrow(tableVisits, null, insertValues);

		} finally {
			if(cursor != null) {
				cursor.close();
			}

		}

		return added;
	}


}
