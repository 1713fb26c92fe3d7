/*
 * Persists the debug switch through ApraApplication.setDebuggable with the application context,
 * ignores non-Boolean values, and returns true so the preference keeps the change.
 */
package com.skt.apra;

import android.preference.Preference;

class DebugModeChangeListener implements Preference.OnPreferenceChangeListener {
    final SettingsFragment fragment;

    DebugModeChangeListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (newValue instanceof Boolean) {
            boolean value = (Boolean)newValue;
            ApraApplication.setDebuggable(fragment.getActivity().getApplicationContext(), value);
        }
        return true;
    }
}
