/*
 * Builds the on/off confirmation dialog. Id 0 pairs the "on" message with
 * EnableServiceClickListener, and id 1 pairs the "off" message with DisableServiceClickListener.
 * Only the OK button has a listener, so dismissing the dialog leaves the checkbox as it was. The
 * id is kept in the fragment arguments, so a re-created dialog keeps its choice.
 */
package com.skt.apra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class ServiceToggleDialog extends DialogFragment{

    public ServiceToggleDialog() {
    }

    public static ServiceToggleDialog newInstance(int id) {
        ServiceToggleDialog frag = new ServiceToggleDialog();
        Bundle args = new Bundle();
        args.putInt("id", id);
        frag.setArguments(args);
        return frag;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int id = getArguments().getInt("id");
        Dialog dialog = null;
        switch (id) {
            case 0: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
                builder.setTitle(R.string.alert_dialog_title)
                        .setMessage(R.string.service_on_message)
                        .setPositiveButton(android.R.string.ok, new EnableServiceClickListener(this));
                dialog = builder.create();
                break;
            }
            case 1: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
                builder.setTitle(R.string.alert_dialog_title)
                        .setMessage(R.string.service_off_message)
                        .setPositiveButton(android.R.string.ok, new DisableServiceClickListener(this));
                dialog = builder.create();
                break;
            }
        }
        // An id other than 0 or 1 yields a null dialog.
        return dialog;
    }
}
