/*
 * On OK, saves the typed server address, starts the service with the RESET action, and refreshes
 * the settings summary through the static SettingsFragment.updateView.
 */
package com.skt.apra;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

class ServerAddressSaveListener implements DialogInterface.OnClickListener {
    final ServerAddressDialog dialog;

    ServerAddressSaveListener(ServerAddressDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        String address = dialog.addressInput.getText().toString();
        // Empty input does nothing, so the stored address is never replaced with an empty string.
        if (dialog.addressInput.length() != 0) {
            Context activityContext = dialog.getActivity();
            ApraApplication.setServerAddress(activityContext.getApplicationContext(), address);
            Intent serviceIntent = new Intent("com.skt.apra.action.RESET");
            activityContext.getApplicationContext().startService(serviceIntent);
            SettingsFragment.updateView();
        }

    }

}
