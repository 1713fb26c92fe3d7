/*
 * Turns a switch toggle into a confirmation: on shows ServiceToggleDialog id 0, off shows id 1.
 * Returning false rejects the change, so the switch moves only when the dialog's OK listener sets
 * it.
 */
package com.skt.apra;

import android.preference.Preference;

class ServiceSwitchListener implements Preference.OnPreferenceChangeListener {
    final ServiceStateFragment fragment;

    ServiceSwitchListener(ServiceStateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if ((boolean)newValue) {
            ServiceToggleDialog.newInstance(0).show(fragment.getFragmentManager(), "dialog");
        } else {
            ServiceToggleDialog.newInstance(1).show(fragment.getFragmentManager(), "dialog");
        }
        return false;
    }
}
