/*
 * Tracks connectivity broadcasts in UserState and, once the service is initialized, starts a
 * policy fetch or a registration. It records network, mobile and roaming flags, then compares the
 * network flag before and after this broadcast. While the registration state is 0, a reconnect
 * more than five seconds after the stored disconnect time clears the session id and asks for a
 * policy; in other registration states, an error-free state with mobile data starts registration.
 */
package com.skt.apra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.skt.apra.log.AppLog;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		AppLog.logVerbose("bgcontrol ConnectivityChangeReceiver", "onReceive() action = " + action);

		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			UserState userState = new UserState(context);

			boolean prevNetworkConnected = userState.isNetworkConnected();
			boolean curNetworkConnected = false;

			// Only the presence of this extra counts; the network flag is cleared and the roaming
			// update and service steps below are skipped.
			if (intent.hasExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
				AppLog.logError("bgcontrol ConnectivityChangeReceiver", "EXTRA_NO_CONNECTIVITY");
				userState.setNetworkConnected(false);
				return;
			}

			NetworkInfo info = null;
			int networkType = -1;

			// Up to API 16 the NetworkInfo comes from the broadcast itself; later, the type extra
			// is read with TYPE_WIFI as the default and the info is fetched from
			// ConnectivityManager.
			if (Build.VERSION.SDK_INT <= 16) {
				info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				networkType = info.getType();
				curNetworkConnected = info.getState() == NetworkInfo.State.CONNECTED;
			} else {
				networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI);
				info = cm.getNetworkInfo(networkType);
				curNetworkConnected = info.getState() == NetworkInfo.State.CONNECTED;
			}

			if (networkType == ConnectivityManager.TYPE_MOBILE) {
				if (curNetworkConnected) {
					userState.setNetworkConnected(true);
					userState.setMobileNetworkConnected(true);

					AppLog.logVerbose("bgcontrol ConnectivityChangeReceiver", "TYPE_MOBILE connected");
				} else {
					// A mobile drop with Wi-Fi already connected keeps the network flag true and
					// clears the mobile flag.
					if (intent.hasExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO)) {
						NetworkInfo extraInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);

						if (extraInfo.getType() == ConnectivityManager.TYPE_WIFI && extraInfo.getState() == NetworkInfo.State.CONNECTED) {
							userState.setNetworkConnected(true);
							userState.setMobileNetworkConnected(false);

							AppLog.logVerbose("bgcontrol ConnectivityChangeReceiver", "TYPE_MOBILE connected, EXTRA_OTHER_NETWORK_INFO");
						}
					}
				}
			} else if (networkType == ConnectivityManager.TYPE_WIFI) {
				// A Wi-Fi drop changes no flag here.
				if (curNetworkConnected) {
					userState.setNetworkConnected(true);

					AppLog.logVerbose("bgcontrol ConnectivityChangeReceiver", "TYPE_WIFI connected");
				}
			}

			// Roaming follows the info of the network in this broadcast, even when that network
			// has just disconnected.
			userState.setRoaming(info.isRoaming());

			if (!userState.isServiceInitialized()) {
				AppLog.logVerbose("bgcontrol ConnectivityChangeReceiver", "service is not initialized, return");
				return;
			} else {
				if (userState.getRegistrationState() == 0) {
					// This is re-read from state, since the network flag is only ever set true above.
					curNetworkConnected = userState.isNetworkConnected();

					// Only a false-to-true change of the network flag counts; a broadcast that
					// leaves it true does nothing.
					if (prevNetworkConnected != curNetworkConnected && curNetworkConnected) {
						long now = System.currentTimeMillis();
						long disconnectingTime = userState.getNetworkDisconnectingTime();

						// For a disconnect stored at 1000 ms, a reconnect at 7000 ms (gap 6000)
						// fetches the policy, while one at 5500 ms (gap 4500) only logs; a stored
						// time of 0 never fetches.
						if (disconnectingTime > 0 && (now - disconnectingTime) > (5 * 1000)) {
							AppLog.logVerbose("bgcontrol ConnectivityChangeReceiver", "onReceive() startService(ACTION_GET_POLICY)");
							userState.setSessionId("");
							context.startService(new Intent("com.skt.apra.action.GET_POLICY"));
						} else {
							AppLog.logVerbose("bgcontrol ConnectivityChangeReceiver", "networkDisconnectingTime = " + disconnectingTime + ", currentTime = " + now + ", time = " + (now - disconnectingTime));
						}
					}
				} else {
					// Registration starts only with no recorded errors and the mobile flag set.
					boolean mobileNetworkConnected = userState.isMobileNetworkConnected();
					if (userState.getErrorCount() == 0 && mobileNetworkConnected) {
						AppLog.logVerbose("bgcontrol ConnectivityChangeReceiver", "onReceive() startService(ACTION_REGISTER)");
						context.startService(new Intent("com.skt.apra.action.REGISTER"));
					}
				}
			}
		}
	}

}
