/*
 * Handles boot and setup-wizard broadcasts: it logs a SIM operator check, prepares UserState,
 * applies the setup wizard setting to the service state, then starts the main service through the
 * START_SERVICE action. A boot whose service state is -1 after reset stops before the service is
 * started.
 */
package com.skt.apra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.skt.apra.log.AppLog;

public class BootReceiver extends BroadcastReceiver {

	/**
	 * True only when the SIM operator code is "45005" and the "passwifion" system setting is not
	 * 1; the setting reads as 0 when absent, so an unset value counts as variable.
	 */
	private boolean isUsimVariable(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		AppLog.logError("bgcontrol BootReceiver", "isSimVariable() " + tm.getSimOperator() + ", " + tm.getSimOperatorName() + ", " + tm.getSimSerialNumber() + ", " + tm.getSimState());

		if (tm.getSimOperator().equals("45005")) {
			if (Settings.System.getInt(context.getContentResolver(), "passwifion", 0) == 1) {
				AppLog.logError(null, "USIM is not variable, it's for Wi-Fi test");
			} else {
				AppLog.logInfo(null, "USIM is variable");
				return true;
			}
		} else {
			AppLog.logError(null, "not SKT USIM");
		}

		return false;
	}

	private boolean handleSetupWizard(Context context, UserState state) {
		// A missing setting reads as 1, so no value means the setup was accepted and the service
		// state becomes 3; any other value gives 6.
		int ret = Settings.System.getInt(context.getContentResolver(), "bg_auto_optimization_setup", 1);
		AppLog.logDebug(null, "setup wizard : " + (ret == 1 ? "ok" : "cancel"));

		if (ret == 1) {
			state.setServiceState(3);
		} else {
			state.setServiceState(6);
		}

		return ret == 1;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		isUsimVariable(context);

		String action = intent.getAction();

		UserState userState = new UserState(context);

		AppLog.logError("bgcontrol BootReceiver", "onReceive() action = " + action);

		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			userState.resetUserStateAtBootCompleted();

			// -1 here means no service state survived the reset, so the setting is applied and the
			// service start below is skipped.
			if (userState.getServiceState() == -1) {
				AppLog.logError("bgcontrol BootReceiver", "waiting ACTION_SETUP_WIZARD_HAS_RUN");
				handleSetupWizard(context, userState);
				return;
			}
		} else if (action.equals("com.skt.apra.action.SETUP_WIZARD_HAS_RUN")) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A type the device lacks (no mobile radio, say) has no network info: not connected.
			NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			boolean isMobileNetworkConnected = mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED;
			AppLog.logVerbose(null, "isMobileNetworkConnected = " + isMobileNetworkConnected + ", isWifiNetworkConnected = " + (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED));

			// Only a connected mobile link is recorded; a disconnected one leaves the stored flag
			// as it was.
			if (isMobileNetworkConnected) {
				userState.setMobileNetworkConnected(true);
			}

			handleSetupWizard(context, userState);
		}

		// Reached for the wizard action, for a boot with a known service state and for any other
		// action delivered here.
		context.startService(new Intent("com.skt.apra.action.START_SERVICE"));
	}

}
