/*
 * Base for database classes. openDb finds or makes a directory under the app's external files dir,
 * then opens or reuses a DbHelper for dirName/fileName, which gives subclasses a writable database
 * and the time bound maxTime. closeDb drops the database and closes the helper. generateUuid keeps
 * a counter seed in a table column, raises it by one on each call and returns it as a prefixed
 * identifier, so it needs openDb to have run first.
 */
package com.raldator.android.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.SparseArray;

import com.raldator.android.common.root.DeviceUtils;
import com.raldator.android.common.root.TLALogger;
import com.raldator.common.root.ResourceMeta;

import java.io.File;
import java.math.BigInteger;

/**
 * Base class for database access.
 */
public abstract class DbBase {
	protected final Context context;
	protected final int version;
	protected final String dirName;
	protected final String fileName;
	protected final SparseArray versions;
	protected String tag;
	protected DbHelper helper;
	protected SQLiteDatabase database;
	/**
	 * This is the app's external files dir itself, or the dirName subdirectory when dirName is
	 * non-empty.
	 */
	protected File dbDir;
	/**
	 * This is set to ResourceMeta.currentTime() on every openDb and is the upper limit that
	 * isInRange uses.
	 */
	protected long maxTime;

	public DbBase(
		final Context context,
		final String dirName,
		final String fileName,
		final int version,
		final SparseArray versions) {

		this.context = context;
		this.dirName = dirName;
		this.fileName = fileName;
		this.version = version;
		this.versions = versions;
	}

	/**
	 * Opens database, using version info determined by derived class.
	 */
	protected void openDb() {
		// Failures throw IllegalAccessError, which is an Error rather than an Exception, so catch
		// (Exception) in callers will not catch it.
		final String path;
		final File dir;

		if (!DeviceUtils.isStorageAvailable(true)) {
			TLALogger.info("DbBase::openDb: ["
				+ tag
				+ "] no storage mounted");
			throw (new IllegalAccessError("No storage!"));
		}

		dir = context.getExternalFilesDir(null);
		if (dir == null) {
			TLALogger.info("DbBase::openDb: ["
				+ tag
				+ "] getExternalFilesDir returned null");
			throw (new IllegalAccessError("No storage yet!"));
		}
		if (!TextUtils.isEmpty(dirName)) {
			dbDir = new File(dir, dirName);
		} else {
			dbDir = dir;
		}

		if (dbDir.exists() && !dbDir.isDirectory()) {
			TLALogger.info("DbBase::openDb: ["
				+ tag
				+ "] not a directory ["
				+ dbDir.getAbsolutePath()
				+ "] - will delete");
			// A file in the directory's place is deleted so that mkdirs below can create the
			// directory.
			dbDir.delete();
		}

		if (!dbDir.exists() && !dbDir.mkdirs()) {
			TLALogger.info("DbBase::openDb: ["
				+ tag
				+ "] mkdirs("
				+ dbDir.getAbsolutePath()
				+ ") failed");
			throw (new IllegalAccessError("Couldn't create DB directory!"));
		}

		path = (new File(
			dbDir,
			fileName)).getAbsolutePath();

		// A helper built for another path is closed and replaced. A helper for the same path is
		// reused, including one left closed by closeDb.
		if (helper != null) {
			if (!helper.getPath().equals(path)) {
				helper.close();
				helper = null;
			}
		}
		if (helper == null) {
			helper = new DbHelper(
				context,
				path,
				null,
				version,
				versions);
		}

		database = helper.getDb();

		maxTime = ResourceMeta.currentTime();
	}

	protected final void closeDb() {
		database = null;
		if (helper != null) {
			helper.close();
		}
	}

	/**
	 * The value must satisfy 0 < value <= maxTime. For example, with maxTime 1000 the value 1000
	 * passes, while 0 and 1001 fail.
	 */
	protected final boolean isInRange(final long value) {
		return ((value > 0) && (value <= maxTime));
	}

	/**
	 * Reads the seed, a hex string, from the first row of table.column. It increments the seed,
	 * writes it back (updating all rows or inserting one), and returns prefix + "01" + the new
	 * value in base 36. For example, a stored "ff" (255) becomes 256, "100" is stored, and the
	 * call returns prefix + "0174".
	 */
	protected final String generateUuid(
		final String prefix,
		final String table,
		final String column) {
		BigInteger current;
		ContentValues updateValues;
		StringBuilder sb;
		int updated;

		// extract seed from database (if present)
		current = null;
		String seed = null;
		try {
			seed = DatabaseUtils.stringForQuery(
				database,
				"SELECT "
					+ column
					+ " FROM "
					+ table,
				null);
		} catch (final SQLiteException e) {
			// ignored - treated as a missing seed
		}
		// An unparsable seed is logged and then handled like a missing one, so a new seed based on
		// the time replaces it.
		if (!TextUtils.isEmpty(seed)) {
			try {
				current = new BigInteger(
					seed,
					16);
			} catch (final Exception e) {
				TLALogger.error("DbBase::generateUuidGeneric: ["
					+ this.tag
					+ "] bad seed["
					+ seed
					+ "]",
					e);
			}
		}

		// if it's not there (e.g. initial allocation), make up current from
		// actual current time
		if (current == null) {
			TLALogger.info("DbBase::generateUuidGeneric: ["
				+ this.tag
				+ "] will create seed");

			// generate initial seed based on current time.
			current = BigInteger.
				ONE.
				shiftLeft(
					64).
				add(BigInteger.
					valueOf(System.currentTimeMillis())).
				shiftLeft(
					128);
		}
		current = current.add(BigInteger.ONE);

		// store the new seed, inserting the row if none was updated
		updateValues = new ContentValues();
		updateValues.put(
			column,
			current.toString(16));

		updated = database.update(
			table,
			updateValues,
			null,
			null);

		// An empty table updates no rows, so the first seed is inserted as a new row.
		if (updated < 1) {
			database.insert(
				table,
				null,
				updateValues);
		}

		sb = new StringBuilder();
		if (!TextUtils.isEmpty(prefix)) {
			sb.append(prefix);
		}

		sb.append("01");
		sb.append(current.toString(36));

		return (sb.toString());
	}
}
