/*
 * Lists purchasable products in an alert dialog and starts a purchase for the tapped one.
 * showDialog queues the fragment and stores the product details in a static field, which
 * onCreateDialog and the list adapter both read. That array is therefore shared by every instance
 * and must be set before the dialog is built. A tap on a row sends that row's SKU to the host
 * activity's buyProduct and dismisses the dialog; Cancel removes the fragment by tag.
 */
package com.melvinia.onlineshield.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.branorix.billing.util.SkuDetails;
import com.melvinia.onlineshield.R;
import com.melvinia.onlineshield.main.MainActivity2;

import org.jetbrains.annotations.Nullable;

/**
 * Dialog listing the products available for purchase
 */
public class PurchaseDialog extends GenericDialog implements DialogInterface.OnClickListener {

    /*
     * The identifier for the dialog fragment
     */
    private static final String FRAGMENT_TAG = PurchaseDialog.class.getName();

    /**
     * Static, so it is not saved with the fragment's state; it holds whatever array the last
     * showDialog call passed.
     */
    private static SkuDetails[] mSkuDetails;

    /**
     * Creates a new instance of the dialog
     *
     * @return
     */
    /* package */ static PurchaseDialog newInstance() {
        return new PurchaseDialog();
    }

    public static void showDialog(FragmentManager fm, SkuDetails[] skuDetails) {
        PurchaseDialog dialog = newInstance();
        showDialog(fm, dialog, FRAGMENT_TAG);
        // Set after the commit is queued; this works because the commit only schedules the
        // transaction, so onCreateDialog runs later on the main thread.
        mSkuDetails = skuDetails;
    }

    protected static void dismissDialog(FragmentManager fm) {
        dismissDialog(fm, FRAGMENT_TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_purchase, null, false);
        ListView lv = (ListView)view.findViewById(R.id.listView);
        lv.setAdapter(new PurchaseListAdapter(getActivity(), R.layout.purchase_list_item, mSkuDetails));
        // Row positions index straight into the static array, so the adapter count and this lookup
        // must stay in step with it.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MainActivity2)getActivity()).buyProduct(mSkuDetails[position].getSku());
                PurchaseDialog.this.dismiss();
            }
        });
        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.action_icon)
                .setTitle(getString(R.string.dialog_purchase_title))
                .setNegativeButton(android.R.string.cancel, this)
                .setView(view)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                ((MainActivity2) getActivity()).initiateBuySequence();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                dismissDialog(getFragmentManager());
                break;

            default:
                break;
        }
    }


    /**
     * Builds each row from the static array rather than the array passed in; both are the same
     * object when built from onCreateDialog.
     */
    public class PurchaseListAdapter extends ArrayAdapter<SkuDetails> {
        private final SkuDetails[] objects;
        public PurchaseListAdapter(Context context, int resource, SkuDetails[] objects) {
            super(context, resource, objects);
            this.objects = objects;
            Log.e("Purchase", "" + objects.length);
        }

        @Override
        public int getCount() {
            return mSkuDetails.length;
        }

        @Nullable
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call, without reusing convertView.
            View v = vi.inflate(R.layout.purchase_list_item, null);
            TextView title = (TextView)v.findViewById(R.id.item_title);
            TextView desc = (TextView)v.findViewById(R.id.item_desc);
            TextView price = (TextView)v.findViewById(R.id.item_price);
            SkuDetails dets = mSkuDetails[position];
            // A null entry leaves the row's texts at the layout's defaults instead of throwing.
            if (dets != null) {
                title.setText(dets.getTitle());
                desc.setText(dets.getDescription());
                price.setText(dets.getPrice());
            }
            return v;
        }
    }
}
