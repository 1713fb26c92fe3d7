/*
 * Confirming the enable dialog checks ServiceStateFragment's static service-state checkbox, which
 * must already exist at that point.
 */
package com.skt.apra;

import android.content.DialogInterface;

class EnableServiceClickListener implements DialogInterface.OnClickListener {
    final ServiceToggleDialog dialog;

    EnableServiceClickListener(ServiceToggleDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ServiceStateFragment.serviceStateCheckbox.setChecked(true);
    }
}
