/*
 * Static checks of network and external-storage state. Both network checks go through
 * getActiveNetwork, which gets the connectivity service from AndromoApplication.getContext(). A
 * missing service or no active network reads as not connected.
 */
package com.ElraVia.RobertBarron;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The network and storage state, read through the application's context.
 */
final class ConnectivityCheck
{
	private ConnectivityCheck()
	{
	}

	static boolean isConnected()
	{
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isConnected();
	}

	static boolean isWifiConnected()
	{
		NetworkInfo info = getActiveNetwork();
		// Wi-Fi only: a connected mobile or other network type gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	static boolean isExternalStorageAvailable()
	{
		// Only the fully mounted, writable state counts; a read-only mount gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static NetworkInfo getActiveNetwork()
	{
		ConnectivityManager manager = (ConnectivityManager)AndromoApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		return (manager != null ? manager.getActiveNetworkInfo() : null);
	}
}
