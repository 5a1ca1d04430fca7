package com.melvinia.onlineshield.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.melvinia.onlineshield.R;
import com.melvinia.onlineshield.communication.ServerCountry;
import com.melvinia.onlineshield.main.MainActivity2;
import com.melvinia.onlineshield.preferences.AppPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for selecting the server country
 */
public class ServerSelectionDialog extends GenericDialog implements DialogInterface.OnClickListener {

    /*
     * The identifier for the dialog fragment
     */
    private static final String FRAGMENT_TAG = ServerSelectionDialog.class.getName();

    /**
     * The current selection
     */
    private int mCurrentSelection;

    /**
     * The preferences of the app
     */
    private AppPreferences mPrefs;

    /**
     * List of the countries
     */
    private List<ServerCountry> mCountries;

    /**
     * Creates a new instance of the dialog
     *
     * @return
     */
    /* package */ static ServerSelectionDialog newInstance() {
        return new ServerSelectionDialog();
    }

    public static void showDialog(FragmentManager fm) {
        ServerSelectionDialog dialog = newInstance();
        showDialog(fm, dialog, FRAGMENT_TAG);
    }

    protected static void dismissDialog(FragmentManager fm) {
        dismissDialog(fm, FRAGMENT_TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Must be set before getCurrentSelection, which reads the stored country.
        mPrefs = new AppPreferences(getActivity());
        mCountries =  ServerCountry.getCountryValues();
        // -1 when the stored country is not in the list; setSingleChoiceItems then shows no row
        // checked.
        mCurrentSelection = getCurrentSelection(mCountries);
        String[] countryNames = getCountryNames(mCountries);
        Log.e("ServerSelection", "" + mCurrentSelection);

        // set the getView to the dialog
        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.action_icon)
                .setTitle(getResources().getString(R.string.select_server))
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this)
                .setSingleChoiceItems(countryNames, mCurrentSelection, this)
                .create();

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Rows report which as their index, 0 or more, while the button constants are negative, so
        // default catches row taps only.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                storeCurrentServerSelection();
                dismiss();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                dismiss();
                break;

            default:
                // Only remembered here; nothing is stored until OK.
                mCurrentSelection = which;
                break;
        }
    }

    /**
     * Extracts and returns the country names from the country objects
     *
     * @param countries the list of countries
     * @return the countries
     */
    private String[] getCountryNames(List<ServerCountry> countries) {
        List<String> names = new ArrayList<>();
        for (ServerCountry c : countries) {
            names.add(c.getName(getActivity()));
        }
        return names.toArray(new String[0]);
    }

    /**
     * Get the currently selected server country
     *
     * @param countries the list of countries
     * @return the index of the selected country
     */
    private int getCurrentSelection(List<ServerCountry> countries) {
        ServerCountry currentCountry = mPrefs.getServerCountry();
        Log.e("ServerSelection", currentCountry.getName(getActivity()));
        for (ServerCountry sc : mCountries) {
            Log.e("ServerCountry", sc.getName(getActivity()));
        }
        // indexOf compares with equals, so the stored country must equal one list element to be
        // found.
        return mCountries.indexOf(currentCountry);
    }


    /**
     * Stores the selected server country to the prefs
     */
    private void storeCurrentServerSelection() {
        // Skipped when nothing is selected or the same country is chosen again, so the host hears
        // only of an actual change.
        if (mCurrentSelection >= 0 && !mCountries.get(mCurrentSelection).equals(mPrefs.getServerCountry())){
            mPrefs.setServerCountry(mCountries.get(mCurrentSelection));
            MainActivity2 activity = (MainActivity2) getActivity();
            activity.onServerCountrySelectionChanged();
        }
    }
}
