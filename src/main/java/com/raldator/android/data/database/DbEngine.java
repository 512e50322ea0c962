/*
 * SQLiteOpenHelper subclass used by DbHelper. It builds a new database from the createSql of the
 * owner's current version. It upgrades an existing one by chaining the owner's upgrade scripts,
 * one per version. Both callbacks read version and versions from the owning DbHelper. onCreate
 * sets the owner's created flag, which DbHelper.getDb clears before each open.
 */
package com.raldator.android.data.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.raldator.android.common.root.TLALogger;

import java.util.ArrayList;
import java.util.Iterator;

class DbEngine extends SQLiteOpenHelper {
	final DbHelper owner;

	DbEngine(
		final DbHelper owner,
		final Context context,
		final String name,
		final SQLiteDatabase.CursorFactory factory,
		final int version) {

		super(
			context,
			name,
			factory,
			version);

		this.owner = owner;
	}

	/**
	 * Each description's upgrade names the version it starts from, so the chain is followed
	 * backwards from newVersion. For example, with old=1 and new=3, where 3 upgrades from 2 and 2
	 * upgrades from 1, the scripts are collected as [sql2, sql3] and run in that order. Throwing
	 * SQLException here makes getWritableDatabase fail.
	 */
	@Override
	public void onUpgrade(
		final SQLiteDatabase db,
		final int oldVersion,
		final int newVersion) {
		ArrayList scripts;
		String nextScript;
		DbHelper.VersionDescription desc;
		Pair scriptUpgrade;
		int currentVersion, upgradeVersion;

		TLALogger.info("DbHelper::mEngine::onUpgrade: v="+
			this.owner.version+
			"(old="+
			oldVersion+
			", new="+
			newVersion+
			") path["+
			db.getPath()+
			"]");

		if (oldVersion < 1) {
			throw (new SQLException("illegal old version number["+
				oldVersion+
				"] path["+
				db.getPath()+
				"]"));
		}

		// walk back from the new version, collecting upgrade scripts in order
		scripts = new ArrayList(newVersion - oldVersion);
		for (currentVersion = newVersion; currentVersion > oldVersion; currentVersion = upgradeVersion) {
			desc = (DbHelper.VersionDescription) owner.versions.get(currentVersion);

			if (desc.upgrade == null) {
				throw (new SQLException("[old="+
					oldVersion+
					", new="+
					newVersion+
					", path["+
					db.getPath()+
					"] - no SQL to upgrade up to "+
					currentVersion));
				}

			scriptUpgrade = desc.upgrade;
			upgradeVersion = ((Integer) scriptUpgrade.first).intValue();

			// An upgrade must start from a lower version, otherwise the backward walk would never
			// end.
			if (upgradeVersion >= currentVersion) {
				throw (new SQLException("[old="+
					oldVersion+
					", new="+
					newVersion+
					", path["+
					db.getPath()+
					"] - invalid upgrade version sequence "+
					currentVersion+
					" (up="+
					upgradeVersion+
					")"));
				}
			// The chain must land exactly on oldVersion. For example, old=2 with version 3
			// upgrading from 1 has no path and is rejected.
			if (upgradeVersion < oldVersion) {
				throw (new SQLException("[old="+
					oldVersion+
					", new="+
					newVersion+
					", path["+
					db.getPath()+
					"] - no way to upgrade from "+
					oldVersion+
					" up to "+
					currentVersion));
			}

			// Inserting at index 0 turns the backward walk into oldest-first execution order.
			scripts.add(
				0,
				scriptUpgrade.second);
		}

		for (Iterator it=scripts.iterator(); it.hasNext();) {
			nextScript = (String) it.next();
			DbHelper.executeSql(
				db,
				nextScript);
		}

		TLALogger.info("DbHelper::mEngine::onUpgrade: v="+
			this.owner.version+
			"(old="+
			oldVersion+
			", new="+
			newVersion+
			") path["+
			db.getPath()+
			"] - upgraded");
	}

	/**
	 * A new database is built directly at the current version from its createSql and never runs
	 * upgrade scripts. Setting created lets DbHelper.isCreated report that the last open created
	 * the file.
	 */
	@Override
	public void onCreate(final SQLiteDatabase db) {
		DbHelper.VersionDescription desc;

		TLALogger.info("DbHelper::mEngine::onCreate: v="+
			this.owner.version+
			" path["+
			db.getPath()+
			"]");

		desc = (DbHelper.VersionDescription) this.owner.versions.get(this.owner.version);
		DbHelper.executeSql(
			db,
			desc.createSql);

		TLALogger.info("DbHelper::mEngine::onCreate: v="+
			this.owner.version+
			" path["+
			db.getPath()+
			"] - created");
		this.owner.created = true;
	}
}
