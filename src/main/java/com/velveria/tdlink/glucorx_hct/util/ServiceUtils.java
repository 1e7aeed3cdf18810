/*
 * Starts and stops app services by class only after isServiceFound checks the ActivityManager's
 * running-service list for a match. Also registers broadcast receivers with the right flag for the
 * platform version.
 */
package com.velveria.tdlink.glucorx_hct.util;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class ServiceUtils {
	private static final String TAG = "ServiceUtils";

	/**
	 * Starts only when no running instance of serv is listed; otherwise it just logs.
	 */
	public static void startService(Context context, Class<?> serv) {
		boolean flag = isServiceFound(context, serv);
		if (!flag) {
			Log.d(TAG, "Starting Service: " + serv.getSimpleName());
			Intent service = new Intent(context, serv);
			context.startService(service);

		} else {
			Log.i(TAG, "Service: " + serv.getSimpleName() + " already running !!!!!");
		}

	}

	/**
	 * Stops only when a running instance of serv is listed; otherwise it just logs.
	 */
	public static void stopService(Context context, Class<?> serv) {
		boolean flag = isServiceFound(context, serv);
		if (flag) {
			Log.d(TAG, "Starting Service: " + serv.getSimpleName());
			Intent service = new Intent(context, serv);
			context.stopService(service);

		} else {
			Log.i(TAG, "Service: " + serv.getSimpleName() + " not running !!!!!");
		}

	}

	/**
	 * Registers a receiver for the app's own broadcasts. Android 13 takes the not-exported flag,
	 * which Android 14 requires; earlier versions have no such flag.
	 */
	public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Asks for up to Integer.MAX_VALUE entries so the whole list is searched. A match needs both
	 * this app's package name and serv's fully qualified class name, so a same-named class in
	 * another package doesn't count. Since Android 8.0 the list holds only the caller's own
	 * services, which is enough for this check.
	 */
	private static boolean isServiceFound(Context context, Class<?> serv) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);
		boolean isServiceFound = false;
		String pkgName = context.getPackageName();
		String serviceName = serv.getName();

		for (int index = 0; index < serviceList.size(); ++index) {
			ActivityManager.RunningServiceInfo info = serviceList.get(index);
			String mPkgName = info.service.getPackageName();
			String mClsName = info.service.getClassName();
			if (pkgName.equals(mPkgName) && serviceName.equals(mClsName)) {
				isServiceFound = true;
				break;
			}
		}

		return isServiceFound;
	}
}
