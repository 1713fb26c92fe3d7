/*
 * Refreshes the service-state fragment whenever a registration-state, service-state or
 * connectivity broadcast arrives, passing along the broadcast's context. All other actions are
 * only logged. Which actions reach it depends on the filter it is registered with.
 */
package com.skt.apra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.skt.apra.log.AppLog;

class StateReceiver extends BroadcastReceiver {
    final ServiceStateFragment fragment;

    StateReceiver(ServiceStateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AppLog.logError("bgcontrol ServiceStateFragment", "onReceive() action = " + action);
        if (action.equals("com.skt.apra.action.REGISTRATION_STATE_CHANGED")) {
            fragment.updateView(context);
        } else if (action.equals("com.skt.apra.action.SERVICE_STATE_CHANGED")) {
            fragment.updateView(context);
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            fragment.updateView(context);
        }
    }
}
