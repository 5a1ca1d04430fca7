/*
 * Warns the user that no internet connection is available, using the dialog_no_inet layout inside
 * an alert dialog whose only button, OK, closes it. showDialog registers a new instance under the
 * class-name tag through GenericDialog, replacing any copy already shown. It returns the instance
 * so the caller can keep a reference.
 */
package com.melvinia.onlineshield.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.melvinia.onlineshield.R;

/**
 * Dialog showing the user that there is no internet connection available
 */
public class NoConnectionDialog extends GenericDialog implements DialogInterface.OnClickListener {

    /*
     * The identifier for the dialog fragment
     */
    private static final String FRAGMENT_TAG = NoConnectionDialog.class.getName();

    /**
     * Creates a new instance of the dialog
     *
     * @return
     */
    /* package */ static NoConnectionDialog newInstance() {
        return new NoConnectionDialog();
    }

    /**
     * The returned instance is the one just added; the commit only schedules the transaction, so
     * its dialog may not be created yet when this returns.
     */
    public static NoConnectionDialog showDialog(FragmentManager fm) {
        NoConnectionDialog dialog = newInstance();
        showDialog(fm, dialog, FRAGMENT_TAG);
        return dialog;
    }

    protected static void dismissDialog(FragmentManager fm) {
        dismissDialog(fm, FRAGMENT_TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_no_inet, null, false);

        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.action_icon)
                .setTitle(getResources().getString(R.string.no_connection_dialog_title))
                .setPositiveButton(android.R.string.ok, this)
                .setView(view)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dismiss();
    }
}
