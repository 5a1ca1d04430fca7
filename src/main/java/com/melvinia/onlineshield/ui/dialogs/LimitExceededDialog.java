/*
 * Tells the user the limit of tries is used up and offers a Buy button and Cancel. Buy hands
 * control to the host activity's buy sequence, while Cancel removes this fragment by its
 * class-name tag. showDialog and dismissDialog both route through GenericDialog with that tag, so
 * only one copy is shown at a time.
 */
package com.melvinia.onlineshield.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.melvinia.onlineshield.R;
import com.melvinia.onlineshield.main.MainActivity2;

/**
 * Dialog showing the use that the maximum number of tries has been exceeded
 */
public class LimitExceededDialog extends GenericDialog implements DialogInterface.OnClickListener {

    /*
     * The identifier for the dialog fragment
     */
    private static final String FRAGMENT_TAG = LimitExceededDialog.class.getName();

    /**
     * Creates a new instance of the dialog
     *
     * @return
     */
    /* package */ static LimitExceededDialog newInstance() {
        return new LimitExceededDialog();
    }

    public static void showDialog(FragmentManager fm) {
        LimitExceededDialog dialog = newInstance();
        showDialog(fm, dialog, FRAGMENT_TAG);
    }

    protected static void dismissDialog(FragmentManager fm) {
        dismissDialog(fm, FRAGMENT_TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_limit_exceeded, null, false);

        // set the getView to the dialog
        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.action_icon)
                .setTitle(getString(R.string.limit_exceeded_title))
                .setPositiveButton(R.string.buy, this)
                .setNegativeButton(android.R.string.cancel, this)
                .setView(view)
                .create();
    }

    /**
     * Both buttons report here by their DialogInterface constant; the Buy branch casts the host to
     * MainActivity2, which must hold.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                ((MainActivity2) getActivity()).initiateBuySequence();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                // Removes the fragment through the manager by tag rather than calling dismiss
                // directly.
                dismissDialog(getFragmentManager());
                break;

            default:
                break;
        }
    }

}
