/*
 * Shows a preference screen with one checkbox that reflects and changes the background traffic
 * service state. updateView checks the box from a system setting, and enables it only when
 * registration state is 0, a network is connected and the state is neither 0 nor 2; otherwise it
 * disables the box, and on failed registration shows a status entry. onResume refreshes the view
 * and registers a receiver for registration, service-state and connectivity broadcasts, which
 * onPause unregisters. sendServiceStateChange broadcasts a request only when the box differs from
 * the stored state.
 */
package com.skt.apra;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.Toast;

import com.skt.apra.log.AppLog;

public class ServiceStateFragment extends PreferenceFragment {
    
    /**
     * Static, so every instance shares these and each onCreate reassigns them; updateView and
     * sendServiceStateChange dereference them and must run after onCreate.
     */
    static PreferenceScreen screen;
    static CheckBoxPreference serviceStateCheckbox;
    static PreferenceCategory registrationCategory;
    static Preference registrationInfo;
    
    public void sendServiceStateChange() {
        AppLog.logError("bgcontrol ServiceStateFragment", "sendServiceStateChange()");
        Activity activity = getActivity();
        if (activity == null)
            return;
        Context context = activity.getApplicationContext();
        UserState userState = new UserState(context);
        // updateView disables the checkbox when there is no network, the state is 0 or 2, or
        // registration failed. No request is sent in any of those cases.
        if (!serviceStateCheckbox.isEnabled()) {
            AppLog.logError("bgcontrol ServiceStateFragment", "sServiceStateCheckbox not enabled, return");
            return;
        }
        // Service state 3 means the service is on.
        boolean isServiceStateOn = (userState.getServiceState() == 3);
        // A request goes out only when the box and the stored state disagree: stored state 1 with
        // the box checked sends IS_SERVICE_ON true, while stored state 3 with the box checked
        // sends nothing.
        if (isServiceStateOn != serviceStateCheckbox.isChecked()) {
            Intent i = new Intent("com.skt.apra.action.SERVICE_STATE_CHANGING");
            i.putExtra("extra.IS_SERVICE_ON", serviceStateCheckbox.isChecked());
            context.sendBroadcast(i);
            AppLog.logError("bgcontrol ServiceStateFragment", "sendBroadcast() ACTION_SERVICE_STATE_CHANGING");
        } else {
            AppLog.logError("bgcontrol ServiceStateFragment", "Service states are not changed");
        }
    }

    public void updateView(Context context) {
        AppLog.logVerbose("bgcontrol ServiceStateFragment", "updateView()");
        UserState userState = new UserState(context);

        // Defaults to 1 when the setting is absent, which leaves the box unchecked.
        int serviceState = Settings.System.getInt(context.getContentResolver(), "bg_traffic_service_state", 1);
        if (serviceState == 3) {
            serviceStateCheckbox.setChecked(true);
        } else {
            serviceStateCheckbox.setChecked(false);
        }

        // Only registration state 0 can leave the checkbox usable; any other value disables it and
        // shows the registration-failed title.
        if (userState.getRegistrationState() == 0) {
            // Removing the category on each refresh hides the failed-registration entry once
            // registration returns to 0.
            screen.removePreference(registrationCategory);

            boolean isNetworkConnected = false;
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A type the device lacks (no mobile radio, say) has no network info: not connected.
            NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Either mobile or Wi-Fi being connected is enough to count as connected.
            if ((mobileInfo != null && mobileInfo.isConnected()) || (wifiInfo != null && wifiInfo.isConnected())) {
                isNetworkConnected = true;
            } else {
                isNetworkConnected = false;
            }
            // States 0 and 2 are in transition; the user has to wait.
            if (!isNetworkConnected || serviceState == 0
                    || serviceState == 2) {
                serviceStateCheckbox.setEnabled(false);
                if (serviceState == 0
                        || serviceState == 2) {
                    Toast.makeText(context, R.string.please_wait, Toast.LENGTH_SHORT).show();
                }
            } else {
                serviceStateCheckbox.setEnabled(true);
            }
        } else {
            serviceStateCheckbox.setEnabled(false);
            
            // Attaches the category and info entry built in onCreate; the title is the only text
            // set on the info entry.
            screen.addPreference(registrationCategory);
            registrationCategory.addPreference(registrationInfo);
            
            String summary = context.getString(R.string.registration_failed);
            registrationInfo.setTitle(summary);
        }
    }
    
    /**
     * Holds this fragment so broadcasts can call back into it; it is registered only between
     * onResume and onPause.
     */
    private BroadcastReceiver stateReceiver = new StateReceiver(this);
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logError("bgcontrol ServiceStateFragment", "ServiceStateFragment onCreate()");
        Activity activity = getActivity();
        
        // Must come before the findPreference calls, which search the hierarchy this call
        // inflates.
        addPreferencesFromResource(R.xml.service_state);
        
        // Get the preferences from the target XML file.
        screen = (PreferenceScreen) findPreference("service_state_screen");
        serviceStateCheckbox = (CheckBoxPreference) findPreference("service_state_checkbox");
        serviceStateCheckbox.setOnPreferenceChangeListener(new ServiceSwitchListener(this));
        
        // Make the registrationCategory and registrationInfo
        registrationCategory = new PreferenceCategory(activity);
        registrationCategory.setKey("registration_state_category");
        registrationCategory.setTitle(R.string.status);
        
        registrationInfo = new Preference(activity);
        registrationInfo.setKey("registration_state_info");
        registrationInfo.setSelectable(false);
    }
    
    @Override
    public void onPause() {
        Activity activity = getActivity();
        // Pairs with the registration in onResume, so the receiver is registered whenever this
        // runs.
        activity.unregisterReceiver(stateReceiver);
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Context context = getActivity().getApplicationContext();
        // Refreshing before registering makes the view current even if no broadcast arrives.
        updateView(context);
        
        IntentFilter filter = new IntentFilter("com.skt.apra.action.REGISTRATION_STATE_CHANGED");
        filter.addAction("com.skt.apra.action.SERVICE_STATE_CHANGED");
        // Connectivity changes are included because the checkbox's enabled state depends on
        // whether a network is connected.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        
        getActivity().registerReceiver(stateReceiver, filter);
    }
}
