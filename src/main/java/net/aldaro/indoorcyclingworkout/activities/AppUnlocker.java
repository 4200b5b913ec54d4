/*
 * Unlocks one purchasable item, named by the "sku" extra, through in-app billing. onCreate shows
 * the working state and starts billing setup. On success it queries the inventory for that sku,
 * and inventoryListener either records the item as unlocked or launches the purchase flow. The
 * purchase result comes back through onActivityResult into billingHelper and then to
 * purchaseListener, which records the final state via ICW.from(this).setUnlocked. Every callback
 * first checks the shared billingHelper field, which onDestroy disposes and nulls, so callbacks
 * that arrive late do nothing.
 */
package net.aldaro.indoorcyclingworkout.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import net.aldaro.indoorcyclingworkout.ICW;
import net.aldaro.indoorcyclingworkout.R;
import net.aldaro.indoorcyclingworkout.billing.BillingHelper;
import net.aldaro.indoorcyclingworkout.billing.BillingResult;
import net.aldaro.indoorcyclingworkout.billing.Inventory;
import net.aldaro.indoorcyclingworkout.billing.Purchase;

public class AppUnlocker extends Activity {
	private String sku;
	private BillingHelper billingHelper;

	/**
	 * The sku travels as the "sku" extra, and onCreate reads it back under the same key, so the
	 * two must stay in step.
	 */
	public static void start(Context context, String sku) {
		Intent intent=new Intent(context,AppUnlocker.class);
		intent.putExtra("sku", sku);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		sku=getIntent().getStringExtra("sku");

		setContentView(R.layout.activity_app_unlocker);

		((TextView) findViewById(R.id.au_msg)).setText(R.string.tr_eu);
		((TextView) findViewById(R.id.au_pw)).setText(R.string.tr_pw);

		findViewById(R.id.au_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// A msg_id of 0 skips the text update, so the message set just above stays visible next to
		// the working indicator.
		showStatus(true, 0);

		billingHelper = new BillingHelper(this, ICW.getPublicKey());
		billingHelper.enableDebugLogging(false);
		billingHelper.startSetup(new BillingHelper.SetupListener() {
			@Override
			public void onSetupFinished(BillingResult result) {
				if (!result.isSuccess()) {
					showStatus(false, R.string.tr_eu);
				} else {
					// billingHelper has been disposed during setup
					if (billingHelper == null) {
						return;
					}

					// Passing the requested sku as the only extra sku makes sure the inventory
					// covers the item that inventory.getPurchase looks up later.
					ArrayList<String> additionalSkuList = new ArrayList<String>();
					additionalSkuList.add(sku);

					billingHelper.queryInventoryAsync(true, additionalSkuList, inventoryListener);
				}
			}
		});

		ICW.trackActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (billingHelper != null) {
			billingHelper.dispose();
			billingHelper = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that the billing helper does not claim are passed on to the superclass.
		if (billingHelper == null) {
			super.onActivityResult(requestCode, resultCode, data);
		}

		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * au_d and au_w are always toggled opposite each other, so exactly one of them is visible at a
	 * time.
	 */
	private void showStatus(boolean working, int msg_id) {
		findViewById(R.id.au_d).setVisibility(working ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.au_w).setVisibility(working ? View.VISIBLE : View.INVISIBLE);

		if (msg_id != 0) {
			((TextView) findViewById(R.id.au_msg)).setText(msg_id);
		}
	}

	private void setUnlocked(boolean unlocked) {
		ICW.from(this).setUnlocked(sku, unlocked);
	}

	BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
		public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
			// billingHelper has been disposed during query async action
			if (billingHelper == null) {
				return;
			}

			if (result.isFailure()) {
				showStatus(false, R.string.tr_eu);
			} else {
				Purchase premiumPurchase = inventory.getPurchase(sku);

				boolean mustLaunch;

				// Only an owned purchase that passes verifyPurchase avoids the purchase flow, so a
				// missing purchase takes the same path as a rejected one.
				if (premiumPurchase != null && verifyPurchase(premiumPurchase)) {
					mustLaunch = false;
				} else {
					mustLaunch = true;
				}

				if (mustLaunch) {
					// Request code 1 marks the purchase flow, whose result comes back through
					// onActivityResult; the item is recorded as locked until purchaseListener
					// confirms the purchase.
					billingHelper.launchPurchaseFlow(AppUnlocker.this, sku, 1, purchaseListener);
					setUnlocked(false);
				} else {
					setUnlocked(true);
					showStatus(false, R.string.tr_ty);
				}

			}
		}
	};

	BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
		public void onPurchaseFinished(BillingResult result, Purchase purchase) {
			// billingHelper has been disposed during the purchase flow
			if (billingHelper == null) {
				return;
			}

			if (result.isFailure()) {
				// A response code of -1005 shows tr_c, and every other failure shows tr_eu.
				int error = result.getResponse() == -1005 ? R.string.tr_c : R.string.tr_eu;
				showStatus(false, error);
			} else if (!verifyPurchase(purchase)) {
				showStatus(false, R.string.tr_eu);
			} else {
				// The returned purchase must match the sku this activity was started for before
				// anything is unlocked.
				if(purchase.getSku().equals(sku)) {
					setUnlocked(true);
					showStatus(false, R.string.tr_ty);
				} else {
					// This should not happen, but in case is happens, reset unlock status and say an error occurred
					setUnlocked(false);
					showStatus(false, R.string.tr_eu);
				}
			}
		}
	};

	// Every purchase is accepted; the payload is read but not checked
	boolean verifyPurchase(Purchase p) {
		p.verifyPayload();
		return true;
	}
}
