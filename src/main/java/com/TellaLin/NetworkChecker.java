/*
 * Asks the platform's connectivity service for the active network and answers true only when one
 * exists and is connected; the shared static context must be set before the first call.
 */
package com.TellaLin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network, through the application context that
 * AudioCacheService hands it when it is created.
 */
public final class NetworkChecker
{
	static Context context = null;

	private NetworkChecker()
	{
	}

	public static boolean isAvailable()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
}
