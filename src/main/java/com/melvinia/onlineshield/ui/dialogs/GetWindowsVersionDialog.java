/*
 * Collects an e-mail address and a newsletter choice and hands them to
 * MainActivity2.sendGetWindowsRequest. The title resource id goes into the fragment arguments, so
 * onCreateDialog can read it back from them. onCreateDialog also fills the two view fields that
 * onClick later reads, so onClick depends on the dialog having been created first. Both OK and
 * Cancel dismiss the dialog; only OK sends anything.
 */
package com.melvinia.onlineshield.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.melvinia.onlineshield.R;
import com.melvinia.onlineshield.main.MainActivity2;

/**
 * Dialog asking for an e-mail address to send the Windows version to
 */
public class GetWindowsVersionDialog extends GenericDialog implements DialogInterface.OnClickListener {

    /*
     * The identifier for the dialog fragment
     */
    private static final String FRAGMENT_TAG = GetWindowsVersionDialog.class.getName();

    /**
     * The bundle key under which newInstance stores the title resource and onCreateDialog reads
     * it.
     */
    private static final String ARG_TITLE = "title";

    /**
     * Set from the inflated layout in onCreateDialog; it is still null before that has run.
     */
    private EditText mEmail;

    private CheckBox mNewsletter;

    /* package */ static GetWindowsVersionDialog newInstance(int titleRes) {
        // The title goes through setArguments rather than a constructor or field, because the
        // framework re-creates fragments with the no-argument constructor and keeps their
        // arguments.
        GetWindowsVersionDialog dialog = new GetWindowsVersionDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleRes);
        dialog.setArguments(args);
        return dialog;
    }

    public static void showDialog(FragmentManager fm, int titleRes) {
        GetWindowsVersionDialog dialog = newInstance(titleRes);
        showDialog(fm, dialog, FRAGMENT_TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_get_windows, null, false);
        mEmail = (EditText) view.findViewById(R.id.email_input);
        mNewsletter = (CheckBox) view.findViewById(R.id.newsletter_checkbox);

        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.action_icon)
                .setTitle(getString(getArguments().getInt(ARG_TITLE)))
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this)
                .setView(view)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // The cast requires the dialog to be shown from a MainActivity2; any other host
            // activity throws ClassCastException here. The e-mail text is passed exactly as typed,
            // even when empty.
            case DialogInterface.BUTTON_POSITIVE:
                ((MainActivity2) getActivity()).sendGetWindowsRequest(mEmail.getText().toString(),
                        mNewsletter.isChecked());
                dismiss();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                dismiss();
                break;

            // Any other button code, such as a neutral button, which this dialog never sets, is
            // ignored and leaves the dialog open.
            default:
                break;
        }
    }
}
