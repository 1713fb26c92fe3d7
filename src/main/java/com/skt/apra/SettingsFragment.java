/*
 * Shows the settings screen with a debug-mode switch and a server-address preference, attaching
 * their listeners in onCreate. Both preferences sit in static fields so the static updateView can
 * refresh them from ServerAddressSaveListener. updateView therefore needs onCreate to have run
 * first.
 */
package com.skt.apra;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.skt.apra.log.AppLog;

public class SettingsFragment extends PreferenceFragment {
    static SwitchPreference debugModePref;
    static Preference serverAddressPref;
    
    /**
     * Takes the debug flag and server address from ApraApplication, so the screen shows the saved
     * values rather than whatever the widgets last held.
     */
    static void updateView() {
        AppLog.logVerbose("bgcontrol ServiceStateFragment", "SettingsFragment updateView()");
        debugModePref.setChecked(ApraApplication.isDebuggable());
        serverAddressPref.setSummary(ApraApplication.getServerAddress());
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logError("bgcontrol ServiceStateFragment", "SettingsFragment onCreate()");
        addPreferencesFromResource(R.xml.settings);

        debugModePref = (SwitchPreference) findPreference("key_debug_mode");
        debugModePref.setOnPreferenceChangeListener(new DebugModeChangeListener(this));

        serverAddressPref = findPreference("key_server_address");
        serverAddressPref.setOnPreferenceClickListener(new ServerAddressClickListener(this));

    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.logError("bgcontrol ServiceStateFragment", "SettingsFragment onResume()");
        // Refreshes on every resume so changes made while the screen was hidden are shown.
        updateView();
    }
}
