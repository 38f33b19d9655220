/*
 * Broadcast receiver that, for each broadcast it gets, asks ConnectivityManager for the active
 * network and reports connected or not to one optional listener.
 */
package com.tordano.metrol.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络连接变化（CONNECTIVITY_ACTION）时通知监听者是否有可用网络
 */
public class NetworkReceiver extends BroadcastReceiver {

	private NetworkListener listener;

	public void setNetworkListener(NetworkListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, reported as false; a network that exists but is not yet
		// connected also counts as false.
		boolean isConnected = info != null && info.isConnected();
		// Without a listener the broadcast is ignored.
		if (listener != null) {
			listener.NetworkChanged(isConnected);
		}
	}

	public interface NetworkListener {
		void NetworkChanged(boolean isConnected);
	}
}
