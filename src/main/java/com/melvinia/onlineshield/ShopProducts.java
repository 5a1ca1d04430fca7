/*
 * Supplies the billing code's SKU list, with one product id added in the constructor. The same
 * mutable list is returned on every call.
 */
package com.melvinia.onlineshield;

import com.branorix.billing.SkuProvider;

import java.util.ArrayList;
import java.util.List;

public class ShopProducts implements SkuProvider {
	List<String> mSkus = new ArrayList<String>();
	public ShopProducts() {
		mSkus.add("upgrade_to_flatrate");
	}
	
	@Override
	public List<String> getAvailableSkus() {
		return mSkus;
	}

}
