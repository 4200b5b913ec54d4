/*
 * Wraps AppcoinsBilling calls behind listener callbacks. startSetup checks that in-app billing is
 * supported and records the answer; queryInventoryAsync reads owned purchases, and on request
 * product details, into an Inventory; launchPurchaseFlow buys one sku. All three call the billing
 * service on the calling thread. Only the inventory answer is posted to the main looper; setup and
 * purchase answers reach the listener before the method returns. Service answers become
 * BillingResult codes, with OK at 0 and the negative codes for cancel and error.
 */
package net.aldaro.indoorcyclingworkout.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.appcoins.billing.AppcoinsBilling;

import java.util.List;

import org.json.JSONException;

/**
 * In-app billing through the store's billing service: setup, inventory queries and purchase flows.
 */
public class BillingHelper {

	public interface SetupListener {
		void onSetupFinished(BillingResult result);
	}

	public interface InventoryListener {
		void onQueryInventoryFinished(BillingResult result, Inventory inv);
	}

	public interface PurchaseListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = -1005;
	public static final int BILLING_RESPONSE_RESULT_ERROR = -1008;

	/**
	 * Item type passed to every service call; only in-app items are handled.
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";

	private final Context context;
	/**
	 * Bound to the main looper, so the inventory callback runs on the UI thread whatever thread
	 * made the query.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debugLogging;
	/**
	 * True only after a setup whose support check returned RESULT_OK; dispose clears it.
	 */
	private boolean setupDone;

	public BillingHelper(Context context, String publicKey) {
		// Keeps the application context, so the helper does not hold on to an activity.
		this.context = context.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	public void startSetup(SetupListener listener) {
		// A supported answer maps to BILLING_RESPONSE_RESULT_OK; any other service code is passed
		// on unchanged as the result's response.
		int response = AppcoinsBilling.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
		setupDone = response == AppcoinsBilling.RESULT_OK;
		listener.onSetupFinished(new BillingResult(setupDone ? BILLING_RESPONSE_RESULT_OK : response, "setup"));
	}

	public boolean isSetupDone() {
		return setupDone;
	}

	/** Queries the owned items (and the details of skus) and answers on the main thread. */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, final InventoryListener listener) {
		final Inventory inv = new Inventory();
		BillingResult result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "inventory");
		try {
			// Each purchase string is parsed as JSON and keyed by its sku, so a later record for
			// the same sku replaces an earlier one in the map.
			for (String data : AppcoinsBilling.getPurchases(context.getPackageName(), ITEM_TYPE_INAPP)) {
				Purchase p = new Purchase(data);
				inv.purchases.put(p.getSku(), p);
			}
			if (querySkuDetails) {
				// Details are fetched only when asked for, for the given skus, and keyed by
				// product id.
				for (String data : AppcoinsBilling.getSkuDetails(context.getPackageName(), ITEM_TYPE_INAPP, skus)) {
					SkuDetails d = new SkuDetails(ITEM_TYPE_INAPP, data);
					inv.skuDetails.put(d.getProductId(), d);
				}
			}
		} catch (JSONException e) {
			result = new BillingResult(BILLING_RESPONSE_RESULT_ERROR, e.getMessage());
		}
		log(result.toString());
		final BillingResult answer = result;
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(answer, inv);
			}
		});
	}

	/** Runs the store's purchase flow for sku; the listener gets the purchase, or the failure. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener) {
		// A null answer from buy is reported as a user cancel, with no purchase.
		String data = AppcoinsBilling.buy(context.getPackageName(), sku, "");
		if (data == null) {
			listener.onPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "user cancelled"), null);
			return;
		}
		try {
			listener.onPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "purchase"), new Purchase(data));
		} catch (JSONException e) {
			listener.onPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_ERROR, e.getMessage()), null);
		}
	}

	/** The store's purchase flow answers directly, so no activity result is ever ours. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Only clears setupDone; isSetupDone then stays false until startSetup runs again.
	 */
	public void dispose() {
		setupDone = false;
	}

	private void log(String message) {
		if (debugLogging) {
			Log.d("BillingHelper", message);
		}
	}
}
