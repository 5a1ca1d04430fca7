/*
 * Lets the user switch notifications on or off with one checkbox. onCreateDialog reads the
 * SHOW_NOTIFICATIONS flag from the private SETTINGS shared preferences and ticks the box to match,
 * defaulting to true when the flag was never saved. The Save button writes the box state back
 * under the same key, and Cancel removes the fragment by its class-name tag. Nothing is written
 * unless Save is pressed.
 */
package com.melvinia.onlineshield.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.melvinia.onlineshield.R;
import com.melvinia.onlineshield.communication.Const;

/**
 * Dialog for changing the app settings
 */
public class SettingsDialog extends GenericDialog implements DialogInterface.OnClickListener {

    /*
     * The identifier for the dialog fragment
     */
    private static final String FRAGMENT_TAG = SettingsDialog.class.getName();

    /**
     * Set in onCreateDialog and read on Save, so it links the displayed state to the stored flag.
     */
    private CheckBox show_notifications;
    /**
     * Creates a new instance of the dialog
     *
     * @return
     */
    /* package */ static SettingsDialog newInstance() {
        return new SettingsDialog();
    }

    public static void showDialog(FragmentManager fm) {
        SettingsDialog dialog = newInstance();
        showDialog(fm, dialog, FRAGMENT_TAG);
    }

    protected static void dismissDialog(FragmentManager fm) {
        dismissDialog(fm, FRAGMENT_TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_settings, null, false);

        show_notifications = (CheckBox) view.findViewById(R.id.show_notif_check_box);
        boolean show_notif = getActivity().getSharedPreferences(Const.SharedPreferences.SETTINGS, Context.MODE_PRIVATE)
                .getBoolean(Const.SharedPreferences.SHOW_NOTIFICATIONS, true);

        show_notifications.setChecked(show_notif);
        // set the getView to the dialog
        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.action_icon)
                .setTitle(getString(R.string.settings))
                .setPositiveButton(R.string.settings_save, this)
                .setNegativeButton(android.R.string.cancel, this)
                .setView(view)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // Save needs no explicit dismiss here; the AlertDialog closes itself after a button
            // click.
            case DialogInterface.BUTTON_POSITIVE:
                SharedPreferences sp = getActivity().getSharedPreferences(Const.SharedPreferences.SETTINGS, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();

                edit.putBoolean(Const.SharedPreferences.SHOW_NOTIFICATIONS, show_notifications.isChecked());
                // commit writes to storage before returning, so the new value is on disk by the
                // time the dialog closes.
                edit.commit();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                dismissDialog(getFragmentManager());
                break;

            default:
                break;
        }
    }

}
