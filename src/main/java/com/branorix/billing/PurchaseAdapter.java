/*
 * Shows a PurchaseCollection in an Android list, with one built-in single-line row per purchase
 * giving its SKU and purchase state. The adapter observes the collection and refreshes the list
 * whenever the collection reports a change.
 */
package com.branorix.billing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.branorix.billing.util.Purchase;

import java.util.Observable;
import java.util.Observer;

public class PurchaseAdapter extends BaseAdapter implements Observer {
	private Context mContext;
	private LayoutInflater mInflater = null;
	private PurchaseCollection mPurchases = null;
	
	public PurchaseAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) 
				mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public PurchaseAdapter(Context context, PurchaseCollection pc) {
		this(context);
		setCollection(pc);
	}
	
	public void setCollection(PurchaseCollection pc) {
		mPurchases = pc;
		// Removes every observer already on the collection before adding this adapter, so only the
		// adapter attached most recently is notified.
		mPurchases.deleteObservers();
		mPurchases.addObserver(this);
	}
	
	@Override
	public int getCount() {
		// With no collection set, the list is empty.
		return mPurchases == null ? 0 : mPurchases.size();
	}

	@Override
	public Purchase getItem(int position) {
		return mPurchases.getPurchase(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on each call, with text built from the purchase at this position.
		View v = mInflater.inflate(android.R.layout.simple_list_item_1, null);
		TextView tv = (TextView) v.findViewById(android.R.id.text1);
		
		Purchase p = getItem(position);
		String text = String.format("SKU: %s, state: %s", 
				p.getSku(), p.getPurchaseState());
		
		tv.setText(text);
		return v;
	}

	@Override
	public void update(Observable observable, Object data) {
		// Called by the collection after each add or successful remove; notifyDataSetChanged makes
		// the list read getCount and getView again.
		notifyDataSetChanged();
	}
}
