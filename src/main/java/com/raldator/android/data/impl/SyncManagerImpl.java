/*
 * Gives sync implementations shared access to the data provider: the application, the local
 * database, executors and draft storage. SyncPrefs persists a need-work flag plus a network pause
 * period with its resume time. needsWork reads that flag from a context alone, without a manager
 * instance. handleItems is left to subclasses.
 */
package com.raldator.android.data.impl;

import android.content.Context;

import com.raldator.android.app.AppExternalEventListener;
import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.PreferenceStorageBase;
import com.raldator.android.data.DataListenerHost;
import com.raldator.android.data.ObjectRepository;
import com.raldator.common.root.Cancelable;
import com.raldator.common.root.RequestObserver;
import com.raldator.common.root.TLRequestCompletion;

import java.util.List;
import java.util.concurrent.Executor;

public abstract class SyncManagerImpl
	implements AppExternalEventListener, DataListenerHost, ObjectRepository, RequestObserver, Cancelable
{

	public enum StateNetwork
	{
		// Indicate the current network state
		NONE,
		MOBILE,
		WIFI,
	}

	public interface SyncHost
	{
		public void request(TLRequestCompletion request);

		public boolean isRunning();

		public StateNetwork getNetworkState();
	}

	/**
	 * A preference store at version 1; writes use apply, so they are saved asynchronously.
	 */
	public static class SyncPrefs
		extends PreferenceStorageBase
	{
		public SyncPrefs(Context context)
		{
			super(context, "com.raldator.android.sync_mgr", 1);
		}

		public boolean needWork()
		{
			// Defaults to true, so with nothing stored, work is reported as needed.
			return getPreferences().getBoolean("need_work", true);
		}

		public void setNeedWork(boolean yes)
		{
			getPreferences().edit().putBoolean("need_work", yes).apply();
		}

		public long getPausePeriod()
		{
			return getPreferences().getLong("network_pause_period", 0);
		}

		public long getPauseTimeResume()
		{
			return getPreferences().getLong("network_pause_time_resume", 0);
		}

		/**
		 * Writes both values in one edit so they are stored together.
		 */
		public void setNetworkPause(long pauseMs, long timeResume)
		{
			getPreferences().edit().putLong("network_pause_period", pauseMs)
				.putLong("network_pause_time_resume", timeResume)
				.apply();
		}
	}


	/**
	 * Source of byte data.
	 */
	public interface ByteSource
	{
		public byte[] readBytes(int size);
	}


	/**
	 * Reference to host context and application.
	 */
	protected final DataProviderImpl components;

	protected final TLAApplication application;


	public SyncManagerImpl(DataProviderImpl components)
	{
		this.components = components;
		application = this.components.app;
	}


	public static boolean needsWork(Context context)
	{
		return new SyncPrefs(context).needWork();
	}


	/**
	 * Access the local database.
	 *
	 * @return Local db.
	 */
	protected final DbLocalDataImpl getLocalData()
	{
		return components.getLocalDb();
	}


	/**
	 * Stores the pair through the draft manager's saveCurrentDraft rather than in SyncPrefs.
	 */
	protected final void putPreference(String key, String value)
	{
		components.getDraftManagerImpl().saveCurrentDraft(key, value);
	}


	protected abstract void handleItems(List items);


	/**
	 * Returns the shared file cache executor; getSerialExecutor likewise returns the shared image
	 * executor.
	 */
	protected final Executor getWorkExecutor()
	{
		return DataProviderImpl.fileCacheExecutor;
	}


	protected final Executor getSerialExecutor()
	{
		return DataProviderImpl.imageExecutor;
	}


}
