// Stand-in for the app store's billing service (the AppCoins wallet) behind billing.BillingHelper.
// Billing is supported, nothing is owned, and a purchase flow ends unpaid (the user cancelled).
// Only a test's own call to recordPurchase may make an item owned.
package com.appcoins.billing;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppcoinsBilling {

	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;

	private static final List<String> owned = new ArrayList<String>();

	public static int isBillingSupported(int apiVersion, String packageName, String type) {
		return RESULT_OK;
	}

	/** The owned items, each as purchase data JSON (productId, developerPayload). */
	public static synchronized List<String> getPurchases(String packageName, String type) {
		List<String> purchases = new ArrayList<String>();
		for (String sku : owned) {
			purchases.add(purchaseData(sku, ""));
		}
		return purchases;
	}

	/** Details of the items asked for, each as JSON (productId, type, price, title, description). */
	public static List<String> getSkuDetails(String packageName, String type, List<String> skus) {
		List<String> details = new ArrayList<String>();
		for (String sku : skus) {
			try {
				details.add(new JSONObject().put("productId", sku).put("type", type).put("price", "")
						.put("title", sku).put("description", "").toString());
			} catch (JSONException e) {
				// not thrown for these values
			}
		}
		return details;
	}

	/** Runs a purchase flow: the purchase data JSON once paid, or null as the user cancelled. */
	public static String buy(String packageName, String sku, String developerPayload) {
		return null;
	}

	/** For tests only: records that the user owns sku. */
	public static synchronized void recordPurchase(String sku) {
		owned.add(sku);
	}

	private static String purchaseData(String sku, String developerPayload) {
		try {
			return new JSONObject().put("productId", sku).put("developerPayload", developerPayload).toString();
		} catch (JSONException e) {
			return null;
		}
	}
}
