package com.skt.apra;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;

import com.skt.apra.log.AppLog;

/**
 * This is the service
 * that monitors Android screen state.
 * Registers the screen on/off receiver at runtime.
 * @see PowerManager#isScreenOn
 * @see ScreenStateNotifier
 *
 */
public class ScreenStateReceiver extends Service {
	/**
	 * One receiver instance is created per service and used for both screen actions.
	 */
	private BroadcastReceiver screenReceiver = new ScreenStateNotifier(this);
	private boolean isReceiverRegistered = false;

	@Override
	public void onCreate() {
		AppLog.logVerbose("bgcontrol ScreenStateReceiver", "onCreate()");

		Context context = getApplicationContext();
		// compare current and saved screen state
		UserState userState = new UserState(context);
		boolean savedState = userState.isScreenOn();
		AppLog.logVerbose("bgcontrol ScreenStateReceiver", "saved screen state is " + (savedState ? "ON" : "OFF"));
		// appendReturnRule runs only when the saved state is off and the screen is on now. When
		// the saved state is already on, nothing is checked.
		if (!savedState) {
			// if current state is ON, append the RETURN rule
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			boolean currentState = powerManager.isScreenOn();
			AppLog.logVerbose("bgcontrol ScreenStateReceiver", "current screen state is " + (currentState ? "ON" : "OFF"));
			if (currentState) {
				// insert special RETURN rule into table
				AppLog.logDebug("bgcontrol ScreenStateReceiver", "appendReturnRule() call");
				Rule.appendReturnRule(context);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (isReceiverRegistered) {
			unregisterReceiver(screenReceiver);
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppLog.logError("bgcontrol ScreenStateReceiver", "onStartCommand()");

		// bind receiver, once for the life of the service
		if (!isReceiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			registerReceiver(screenReceiver, filter);
			isReceiverRegistered = true;
		}
		
		// START_STICKY asks the system to restart the service, which runs onStartCommand and
		// registers the receiver again.
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
