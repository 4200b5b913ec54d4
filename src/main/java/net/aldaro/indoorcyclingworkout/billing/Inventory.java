/*
 * Filled by BillingHelper.queryInventoryAsync through the package-private maps and read by sku
 * through the getters; a sku that is not present gives null.
 */
package net.aldaro.indoorcyclingworkout.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The items owned and the details of the items asked for.
 */
public class Inventory {
	final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
	/**
	 * Stays empty unless the query asked for sku details.
	 */
	final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

	/** The purchase of sku, null when it is not owned. */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}
}
