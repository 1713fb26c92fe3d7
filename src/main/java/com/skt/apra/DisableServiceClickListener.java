/*
 * Confirming the disable dialog unchecks ServiceStateFragment's static service-state checkbox,
 * which must already be set when OK is pressed.
 */
package com.skt.apra;

import android.content.DialogInterface;

class DisableServiceClickListener implements DialogInterface.OnClickListener {
    final ServiceToggleDialog dialog;

    DisableServiceClickListener(ServiceToggleDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ServiceStateFragment.serviceStateCheckbox.setChecked(false);
    }
}
