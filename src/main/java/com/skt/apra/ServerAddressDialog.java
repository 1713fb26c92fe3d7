/*
 * Builds the dialog for entering the policy server address. newInstance stores an id in the
 * fragment arguments, so the choice survives re-creation. onCreateDialog inflates an edit-text
 * layout for id 1 and wires OK to ServerAddressSaveListener, which reads the typed text back
 * through addressInput.
 */
package com.skt.apra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

public class ServerAddressDialog extends DialogFragment {
    /**
     * Set only in onCreateDialog and read by ServerAddressSaveListener, so it stays null until the
     * dialog has been built.
     */
    EditText addressInput;

    public ServerAddressDialog() {
    }

    public static ServerAddressDialog newInstance(int id) {
        ServerAddressDialog frag = new ServerAddressDialog();
        Bundle args = new Bundle();
        args.putInt("id", id);
        frag.setArguments(args);
        return frag;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The id comes from arguments set by newInstance; creating the fragment any other way
        // leaves getArguments null.
        int id = getArguments().getInt("id");
        Dialog dialog = null;
        switch (id) {

            case 1: {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View view = inflater.inflate(R.layout.edit_text_dialog, null);
                addressInput = view.findViewById(R.id.edit_text);
                addressInput.setHint("https://policy.example/policy-down");
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
                builder.setTitle(R.string.server_address)
                        .setPositiveButton(android.R.string.ok, new ServerAddressSaveListener(this))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setView(view);

                dialog = builder.create();
                break;
            }

        }
        // Any id other than 1 returns a null dialog.
        return dialog;
    }

}
