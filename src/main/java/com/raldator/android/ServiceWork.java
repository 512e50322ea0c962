/*
 * Keeps a sticky, unbound service registered with the application and stops it either at once or
 * after a five second delay. ServiceWorkHandler carries its delayed messages; message 1 is the
 * pending stop, which cancelPendingShutdown withdraws. The listener and the registration are
 * undone only once, whether shutdown(true) or onDestroy comes first.
 */
package com.raldator.android;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.raldator.android.app.TLAApplication;
import com.raldator.android.common.root.TLALogger;
import com.raldator.android.data.DataListenerHost;

public class ServiceWork extends Service
{
	private Handler handler;
	boolean shuttingDown;

	// ------ component

	@Override
	public void onCreate()
	{
		TLALogger.debug("ServiceWork::onCreate:");
		super.onCreate();

		handler = new ServiceWorkHandler(this);
		getApp().registerService(this);
		getApp().addListener(new ServiceIdleListener(this));
		handler.sendEmptyMessageDelayed(2, 5000);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		TLALogger.debug("ServiceWork::onStartCommand:");
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		TLALogger.debug("ServiceWork::onDestroy:");

		// shuttingDown is already true when shutdown(true) has unregistered, so the unregister
		// below is skipped.
		boolean duplicate = shuttingDown;
		shuttingDown = true;
		handler.removeCallbacksAndMessages(null);
		getApp().addListener((DataListenerHost.Callback)null);

		if (!duplicate)
		{
			getApp().unregisterService(this);
		}

		super.onDestroy();
	}

	// ------ access

	public TLAApplication getApp()
	{
		return (TLAApplication)getApplication();
	}

	// ------ controller

	final void cancelPendingShutdown()
	{
		handler.removeMessages(1);
	}

	final void shutdown(boolean immediate)
	{
		TLALogger.debug("ServiceWork::shutdown: imm=" + immediate);

		// A delayed stop arms message 1 only when it is not already queued, so repeated calls keep
		// the first deadline. An immediate stop sets shuttingDown before teardown, so the later
		// onDestroy does not unregister a second time.
		if (shuttingDown)
		{}
		else if (!immediate)
		{
			if (!handler.hasMessages(1))
			{
				handler.sendEmptyMessageDelayed(1, 5000);
			}
		}
		else
		{
			shuttingDown = true;
			handler.removeCallbacksAndMessages(null);
			getApp().addListener((DataListenerHost.Callback)null);
			getApp().unregisterService(this);
			stopSelf();
		}
	}
}
