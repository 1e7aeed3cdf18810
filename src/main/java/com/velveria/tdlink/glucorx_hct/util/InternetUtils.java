/*
 * Reports whether the device has a connected active network. A missing connectivity service or no
 * active network both count as offline.
 */
package com.velveria.tdlink.glucorx_hct.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetUtils {

	public static boolean isOnLine(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
