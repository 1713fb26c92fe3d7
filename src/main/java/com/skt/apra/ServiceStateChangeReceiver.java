/*
 * Handles the service-state-changing broadcast. It stores the new state in UserState (2 for on, 0
 * for off) and then starts the service-state-change service through the application context with
 * the same on/off flag. Any other action is only logged.
 */
package com.skt.apra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.skt.apra.log.AppLog;

public class ServiceStateChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		AppLog.logVerbose("bgcontrol ServiceStateChangeReceiver", "onReceive() action = " + action);
		if (action.equals("com.skt.apra.action.SERVICE_STATE_CHANGING")) {
			AppLog.logError("bgcontrol ServiceStateChangeReceiver", "startService(ACTION_SERVICE_STATE_CHANGE) before");
			UserState us = new UserState(context);
			Intent i = new Intent("com.skt.apra.action.SERVICE_STATE_CHANGE");
			// A broadcast without the extra counts as service on, so the state becomes 2.
			boolean isServiceOn = intent.getBooleanExtra("extra.IS_SERVICE_ON", true);
			if (isServiceOn) {
				// The state is saved before the service is started, so the service can read the
				// new value from UserState.
				us.setServiceState(2);
			} else {
				us.setServiceState(0);
			}
			i.putExtra("extra.IS_SERVICE_ON", isServiceOn);
			context.getApplicationContext().startService(i);
			AppLog.logError("bgcontrol ServiceStateChangeReceiver", "startService(ACTION_SERVICE_STATE_CHANGE) after");
		} else {
			AppLog.logError("bgcontrol ServiceStateChangeReceiver", "not ACTION_SERVICE_STATE_CHANGING!!!");
		}
		AppLog.logVerbose("bgcontrol ServiceStateChangeReceiver", "onReceive() end");
	}

}
