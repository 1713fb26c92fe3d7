/*
 * Turns system screen-on and screen-off broadcasts into a service start intent that carries the
 * screen state as a boolean. Any action other than ACTION_SCREEN_ON is forwarded as screen off,
 * because the flag starts false and only that action sets it.
 */
package com.skt.apra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.skt.apra.log.AppLog;

class ScreenStateNotifier extends BroadcastReceiver {
    final ScreenStateReceiver owner;

    ScreenStateNotifier(ScreenStateReceiver owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isScreenOn = false;
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            AppLog.logDebug(null, "ACTION_SCREEN_OFF");
        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            isScreenOn = true;
            AppLog.logDebug(null, "ACTION_SCREEN_ON");
        }
        
        // Notify the service of the new screen state.
        Intent i = new Intent("com.skt.apra.action.SCREEN_STATE_CHANGED");
        i.putExtra("extra.IS_SCREEN_ON", isScreenOn);
        context.startService(i);
    }
}
