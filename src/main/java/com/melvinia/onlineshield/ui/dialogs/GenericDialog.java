/*
 * Shared show and dismiss helpers that subclasses call with their own tag, so each dialog type has
 * at most one instance in the fragment manager.
 */
package com.melvinia.onlineshield.ui.dialogs;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

public abstract class GenericDialog extends DialogFragment{

    protected static void showDialog(FragmentManager fm, GenericDialog dialog, String tag) {
        Fragment prev = fm.findFragmentByTag(tag);
        // Create and show the dialog.
        FragmentTransaction ft = fm.beginTransaction();
        // Removing the old fragment in the same transaction keeps repeat calls from stacking
        // duplicates.
        if (prev != null) {
            ft.remove(prev);
        }
        // Add the fragment to the activity's state
        ft.add(dialog, tag);
        ft.commitAllowingStateLoss();
    }

    protected static void dismissDialog(FragmentManager fm, String tag) {
        // The fragment under this tag must be a GenericDialog, or the cast throws.
        GenericDialog dialog = (GenericDialog)fm.findFragmentByTag(tag);
        if (dialog != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(dialog);
            ft.commitAllowingStateLoss();
        }
    }

}
