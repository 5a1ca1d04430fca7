/*
 * Keeps at most one purchase per SKU in a SKU-keyed map, plus a list built from it for index
 * access. Every add or successful remove rebuilds the list from the map in SKU order, sorts it
 * with the comparator if one is set, and notifies observers such as PurchaseAdapter.
 */
package com.branorix.billing;

import com.branorix.billing.util.Purchase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.TreeMap;

public class PurchaseCollection extends Observable {
		/**
		 * TreeMap keyed by SKU: adding a purchase whose SKU is already present replaces the old
		 * one, and values come out in ascending SKU order.
		 */
		private Map<String, Purchase> mPurchaseMap;
		/**
		 * Positional list rebuilt from the map after each change; index-based methods work on this
		 * order.
		 */
		private List<Purchase> mPurchaseList;
		private Comparator<Purchase> mComparator;
		
		public PurchaseCollection() {
			mPurchaseMap = new  TreeMap<String, Purchase>();
			mPurchaseList = new ArrayList<Purchase>(mPurchaseMap.values());
			mComparator = null;
		}
		public PurchaseCollection(Comparator<Purchase> comparator) {
			this();
			mComparator = comparator;
		}
		
		public void setComparator(Comparator<Purchase> comparator) {
			mComparator = comparator;
			// Sorts the current list in place without notifying observers; passing null leaves the
			// current order unchanged.
			sortPurchaseList();
		}
		
		public void addPurchase(Collection<Purchase> puchases) {
			for (Purchase p : puchases) {
				mPurchaseMap.put(p.getSku(), p);
			}
			// Example: SKUs b, a, b added to an empty collection give the list [a, b] holding the
			// second b, before any comparator sort.
			mPurchaseList = new ArrayList<Purchase>(mPurchaseMap.values());
			sortPurchaseList();
			
			notifyAllObservers();
		}
		
		public void addPurchase(Purchase p) {
			mPurchaseMap.put(p.getSku(), p);
			mPurchaseList = new ArrayList<Purchase>(mPurchaseMap.values());
			sortPurchaseList();
			
			notifyAllObservers();
		}
		
		public List<String> getAllSkus() {
			return new ArrayList<String>(mPurchaseMap.keySet());
		}
		
		public List<Purchase> getAllPurchases() {
			// Read-only wrapper over the current list; since changes replace the list, a wrapper
			// obtained earlier keeps showing the older contents.
			return Collections.unmodifiableList(mPurchaseList);
		}
		
		public void removePurchase(String sku) {
			// Nothing is rebuilt or notified when the SKU is absent.
			if (mPurchaseMap.remove(sku) != null) {
				mPurchaseList = new ArrayList<Purchase>(mPurchaseMap.values());
				sortPurchaseList();
				notifyAllObservers();
			}
		}
		
		public void removePurchase(int index) {
			// The index refers to the sorted list; an out-of-range index throws from
			// ArrayList.get.
			Purchase p = mPurchaseList.get(index);
			
			mPurchaseMap.remove(p.getSku());
			mPurchaseList = new ArrayList<Purchase>(mPurchaseMap.values());
			sortPurchaseList();
			
			notifyAllObservers();
		}
		
		public Purchase getPurchase(String sku) {
			return mPurchaseMap.get(sku);
		}
		
		public Purchase getPurchase(int index) {
			return mPurchaseList.get(index);
		}
		
		public int size() {
			return mPurchaseList.size();
		}

		private void notifyAllObservers() {
			// Observable notifies only after setChanged, so both calls are needed.
			setChanged();
			notifyObservers();
		}
		
		private void sortPurchaseList() {
			if (mComparator != null) {
				Collections.sort(mPurchaseList, mComparator);
			}
		}
	}
