/*
 * A click opens ServerAddressDialog with id 1, the only id that builds a dialog, and returns false
 * so the click counts as unhandled.
 */
package com.skt.apra;

import android.preference.Preference;

class ServerAddressClickListener implements Preference.OnPreferenceClickListener {
    final SettingsFragment fragment;

    ServerAddressClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        ServerAddressDialog.newInstance(1).show(fragment.getFragmentManager(), "dialog");
        return false;
    }
}
