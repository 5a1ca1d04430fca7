/*
 * Shows a one-button about dialog. showDialog builds a fresh instance and hands it to
 * GenericDialog's showDialog under the class-name tag. onCreateDialog inflates the about layout
 * into an AlertDialog with an icon, a title and OK. That button calls back into onClick, which
 * closes the fragment.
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
 * Dialog showing the about text
 */
public class AboutDialog extends GenericDialog implements DialogInterface.OnClickListener {

    /*
     * The identifier for the dialog fragment
     */
    private static final String FRAGMENT_TAG = AboutDialog.class.getName();

    /* package */ static AboutDialog newInstance() {
        return new AboutDialog();
    }

    public static void showDialog(FragmentManager fm) {
        AboutDialog dialog = newInstance();
        showDialog(fm, dialog, FRAGMENT_TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent and attachToRoot false, because the AlertDialog takes the view
        // through setView rather than a parent container.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_about, null, false);

        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.action_icon)
                .setTitle(getString(R.string.dialog_about_title))
                .setPositiveButton(android.R.string.ok, this)
                .setView(view)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // OK is the only button, so every click dismisses, whatever which holds.
        dismiss();
    }
}
