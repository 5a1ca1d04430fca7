/*
 * Shows the user guide layout in an alert dialog with one OK button that closes it. showDialog
 * builds a fresh instance and registers it under the class-name tag through GenericDialog, which
 * replaces any guide already showing. It then returns the instance to the caller.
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
 * Dialog showing the user guide
 */
public class GuideDialog extends GenericDialog implements DialogInterface.OnClickListener {

    /*
     * The identifier for the dialog fragment
     */
    private static final String FRAGMENT_TAG = GuideDialog.class.getName();

    /**
     * Creates a new instance of the dialog
     *
     * @return
     */
    /* package */ static GuideDialog newInstance() {
        return new GuideDialog();
    }

    public static GuideDialog showDialog(FragmentManager fm) {
        GuideDialog dialog = newInstance();
        showDialog(fm, dialog, FRAGMENT_TAG);
        return dialog;
    }

    protected static void dismissDialog(FragmentManager fm) {
        dismissDialog(fm, FRAGMENT_TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because AlertDialog.Builder attaches the view itself.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_guide, null, false);

        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.action_icon)
                .setTitle(getResources().getString(R.string.dialog_guide_title))
                .setPositiveButton(android.R.string.ok, this)
                .setView(view)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only one button exists, so every click just dismisses.
        dismiss();
    }
}
