/*
 * Wraps a DbEngine with validation and one retry. The constructor checks that the path is
 * non-empty and that versions holds a description with create SQL for the current version. getDb
 * opens the database writable, and if the first try fails it deletes the file and tries once more.
 * executeSql runs multi-statement scripts for DbEngine's create and upgrade callbacks, and
 * VersionDescription pairs each version's create SQL with an optional upgrade script and the
 * version it starts from.
 */
package com.raldator.android.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.raldator.android.common.root.TLALogger;

import java.io.File;

/**
 * Helps managing a database.
 * <br/>
 * Mirrors some (not all) methods of SQLiteOpenHelper but offers a different
 * set of capabilities. If the database can't be opened, deletes its file and
 * retries once.
 */
public class DbHelper {
	private final String path;
	final int version;
	final SparseArray versions;
	private final SQLiteOpenHelper sqliteHelper;
	boolean created;

	/**
	 * All checks run before any field is set, so a bad argument throws before a DbEngine is built.
	 * The database is not opened here, only in getDb.
	 */
	public DbHelper(
		final Context context,
		final String path,
		final SQLiteDatabase.CursorFactory factory,
		final int version,
		final SparseArray versions) {
		VersionDescription currentVersionDesc;

		if (TextUtils.isEmpty(path)) {
			throw (new IllegalArgumentException("no path"));
		}
		if (version < 1) {
			throw (new IllegalArgumentException("illegal version number[" +
				version +
				"] path[" +
				path +
				"]"));
		}
		if (versions == null) {
			throw (new IllegalArgumentException("no version descriptions path[" +
				path +
				"]"));
		}
		currentVersionDesc = (VersionDescription) versions.get(version);
		if (currentVersionDesc == null) {
			throw (new IllegalArgumentException("no current version[" +
				version +
				"] description path[" +
				path +
				"]"));
		}
		if (currentVersionDesc.createSql == null) {
			throw (new IllegalArgumentException("no sql to create current db version[" +
				version +
				"] path[" +
				path +
				"]"));
		}

		this.path = path;
		this.version = version;
		this.versions = versions;
		this.sqliteHelper = new DbEngine(
			this,
			context,
			path,
			factory,
			version);
	}

	/**
	 * created is cleared first so that, after this call, isCreated tells whether DbEngine.onCreate
	 * ran during this open. If the first open fails and no regular file exists at path, the
	 * original exception is rethrown. Otherwise the file is deleted, its data is lost, and one
	 * more open is tried, whose failure is rethrown.
	 */
	public SQLiteDatabase getDb() {
		SQLiteDatabase result;

		created = false;
		result = null;

		try {
			result = this.sqliteHelper.getWritableDatabase();
		} catch (final RuntimeException e1) {
			TLALogger.error("DbHelper::getDb: first attempt failed",
				e1);

			final File dbFile;

			dbFile = new File(this.path);
			if (!dbFile.exists() ||
				!dbFile.isFile()) {
				throw (e1);
			}
			dbFile.delete();
			result = null;
		}

		try {
			if (result == null) {
				result = this.sqliteHelper.getWritableDatabase();
			}
		} catch (final RuntimeException e2) {
			TLALogger.error("DbHelper::getDb: second attempt failed",
				e2);
			throw (e2);
		}

		return (result);
	}

	public void close() {
		sqliteHelper.close();
	}

	public boolean isCreated() {
		return created;
	}

	public String getPath() {
		return (this.path);
	}

	/**
	 * Statements must be separated by a line holding only ";". For example, "CREATE A\n;\nCREATE
	 * B" runs "CREATE A" and then "CREATE B". Each part is trimmed, empty parts are skipped, and a
	 * failing statement is logged and rethrown, so the statements after it do not run.
	 */
	public static void executeSql(final SQLiteDatabase db, final String sql) {
		int start, end, size;
		String sqlPart;

		if (db == null) {
			throw (new IllegalArgumentException("no DB"));
		}
		if (TextUtils.isEmpty(sql)) {
			return;
		}

		// statements are separated by a line holding only ";"
		for (start = 0, size = sql.length(); start < size; ) {
			end = sql.indexOf("\n;\n", start);
			if (end < 0) {
				end = size;
			}
			// When no separator is left, end is the length and this position lies past the end,
			// which stops the loop.
			final int nis = end +
				"\n;\n".length();

			sqlPart = sql.substring(
				start,
				end).trim();
			if (!TextUtils.isEmpty(sqlPart)) {
				try {
					db.execSQL(sqlPart);
				} catch (RuntimeException e) {
					TLALogger.error("DbHelper::executeSql: execSQL["
						+ sqlPart
						+ "] on path["
						+ db.getPath()
						+ "] failed",
						e);
					throw (e);
				}
			}

			start = nis;
		}
	}

	public static class VersionDescription {
		public final int version;
		public final Pair upgrade;
		public final String createSql;

		/**
		 * When upgradeSql is null, upgrade is null and upgradeOldVersion is ignored.
		 * DbEngine.onUpgrade then fails if it has to upgrade to this version.
		 */
		public VersionDescription(
			final int version,
			final String createSql,
			final int upgradeOldVersion,
			final String upgradeSql) {

			this.version = version;
			this.createSql = createSql;
			if (upgradeSql != null) {
				this.upgrade = new Pair(
					Integer.valueOf(upgradeOldVersion),
					upgradeSql);
			} else {
				this.upgrade = null;
			}
		}
	}
}
