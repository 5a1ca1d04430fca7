/*
 * Shows a side menu as a list whose rows come from the menu_options string array, one row per
 * entry, each drawn with the menu_row layout. A tap on a row passes its position to
 * onMenuItemSelected. That method maps positions 0 to 5 to connect or disconnect on the host
 * activity, the server, serial and about dialogs, a help toast, and closing the activity. The
 * mapping depends only on the array's order, so reordering the array entries changes which action
 * each row runs.
 */
package com.melvinia.onlineshield.ui;

import android.app.ListFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.melvinia.onlineshield.R;
import com.melvinia.onlineshield.Utils;
import com.melvinia.onlineshield.main.MainActivity2;
import com.melvinia.onlineshield.ui.dialogs.AboutDialog;
import com.melvinia.onlineshield.ui.dialogs.SerialNumberDialog;
import com.melvinia.onlineshield.ui.dialogs.ServerSelectionDialog;

public class MenuFragment extends ListFragment{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] menuOptions = getResources().getStringArray(R.array.menu_options);
        setListAdapter(new ArrayAdapter<String>(getActivity(), R.layout.menu_row, R.id.menu_option, menuOptions));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Zero divider height hides the separators between rows.
        getListView().setDividerHeight(0);
        getListView().setBackgroundColor(Color.parseColor("#EEEEEE"));
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onMenuItemSelected(position);
            }
        });
    }

    public boolean onMenuItemSelected(int menuItem) {
        boolean returnCode = false;
        // Positions are matched by index only; any position outside 0 to 5 does nothing and
        // returns false.
        switch(menuItem) {
            // The host activity must be a MainActivity2 or this cast throws ClassCastException;
            // null is passed as the view argument.
            case 0: // Connect / Disconnect
                ((MainActivity2) getActivity()).onClickedConnect(null);
                returnCode =  true;
                break;
            case 1: // Server Selection
                ServerSelectionDialog.showDialog(getFragmentManager());
                returnCode = true;
                break;
            case 2: // Serial Number
                SerialNumberDialog.showDialog(getFragmentManager());
                returnCode =  true;
                break;
            case 3: // Help
                Utils.showToastMessage(getActivity(), "Implemented, but no help center URL provided yet");
                returnCode =  true;
                break;
            case 4: // About
                AboutDialog.showDialog(getFragmentManager());
                returnCode =  true;
                break;
            case 5: // Exit
                getActivity().finish();
                returnCode =  true;
                break;
            default: returnCode =  false;
                break;
        }
        return returnCode;
    }
}
