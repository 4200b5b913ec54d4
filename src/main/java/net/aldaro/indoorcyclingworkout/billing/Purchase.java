/*
 * Parses one purchase record, keeping productId as the sku and the developerPayload; optString
 * does not throw for a missing field, while text that is not a JSON object throws JSONException
 * from the constructor.
 */
package net.aldaro.indoorcyclingworkout.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String sku;
	private final String developerPayload;

	public Purchase(String jsonPurchaseData) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseData);
		sku = o.optString("productId");
		developerPayload = o.optString("developerPayload");
	}

	public String getSku() {
		return sku;
	}

	/** The developer payload sent with the purchase. */
	public String verifyPayload() {
		return developerPayload;
	}
}
