/*
 * Supplies the list of SKUs available for querying or purchase.
 */
package com.branorix.billing;

import java.util.List;

public interface SkuProvider {
	List<String> getAvailableSkus();
}
