/*
 * Lets the user view and edit a serial number in an alert dialog with OK and Cancel.
 * onCreateDialog loads the stored serial from AppPreferences into the text field. OK sends the
 * entered text to the host activity as a serial extend request, writes it back to the preferences
 * and dismisses, while Cancel just dismisses. mPrefs and mSerial are set in onCreateDialog, so the
 * click handlers depend on it having run first.
 */
package com.melvinia.onlineshield.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.melvinia.onlineshield.R;
import com.melvinia.onlineshield.main.MainActivity2;
import com.melvinia.onlineshield.preferences.AppPreferences;

/**
 * Dialog for entering a serial number
 */
public class SerialNumberDialog extends GenericDialog implements DialogInterface.OnClickListener {

    /*
     * The identifier for the dialog fragment
     */
    private static final String FRAGMENT_TAG = SerialNumberDialog.class.getName();

    /**
     * The preferences
     */
    private AppPreferences mPrefs;

    /**
     * The serial number input view
     */
    private EditText mSerial;

    /**
     * Creates a new instance of the dialog
     *
     * @return
     */
    /* package */ static SerialNumberDialog newInstance() {
        return new SerialNumberDialog();
    }

    public static void showDialog(FragmentManager fm) {
        SerialNumberDialog dialog = newInstance();
        showDialog(fm, dialog, FRAGMENT_TAG);
    }

    protected static void dismissDialog(FragmentManager fm) {
        dismissDialog(fm, FRAGMENT_TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Created here because the activity is only reachable once the fragment is attached.
        mPrefs = new AppPreferences(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_serial, null, false);
        mSerial = (EditText) view.findViewById(R.id.dialog_serial_number);
        mSerial.setText(getCurrentSerialNumber());

        // set the getView to the dialog
        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.action_icon)
                .setTitle(getString(R.string.serial_input_dialog_title))
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this)
                .setView(view).create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                saveCurrentSerialNumber();
                dismiss();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                dismiss();
                break;

            default:
                break;
        }
    }

    /**
     * Get the current serial number
     *
     * @return
     */
    private String getCurrentSerialNumber() {
        return mPrefs.getSerialNumber();
    }

    /**
     * Sets the serial number to the prefs
     */
    private void saveCurrentSerialNumber() {
        // The field's text is taken as is, with no trimming or validation, so an empty string is
        // also sent and stored.
        String serial = mSerial.getText().toString();
        if (serial != null) {
            ((MainActivity2)getActivity()).sendInputSerialExtendRequest(serial);
        }
        // Stored after the request is sent, so the next opening of the dialog shows the value just
        // entered.
        mPrefs.setSerialNumber(serial);
    }
}
