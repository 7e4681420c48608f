package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Stand-in for Google Play's billing service (not rebuilt here): keeps the owned purchases in
 * memory. It answers unpaid: the purchase screen's answer is "cancelled" (RESPONSE_CODE 1, no
 * purchase data) unless a test's own call to setPaying(true) came first. getPurchases lists only
 * what a paid buy or a test's own addPurchase put there. Signatures are empty: no key is made.
 */
public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {
	private final Context context;
	private final ArrayList<String> purchases = new ArrayList<String>();
	private boolean paying;
	private int orders;
	private String buyPackage;
	private String buySku;
	private String buyPayload;

	public InAppBillingServiceStandIn(Context context) {
		this.context = context;
	}

	public void setPaying(boolean paying) {
		this.paying = paying;
	}

	public synchronized void addPurchase(String purchaseData) {
		purchases.add(purchaseData);
	}

	public synchronized ArrayList<String> getOwned() {
		return new ArrayList<String>(purchases);
	}

	/** The purchase JSON that PurchaseData reads, made from the given values. */
	public synchronized String purchaseData(String packageName, String sku, int purchaseState,
			String developerPayload) {
		orders++;
		try {
			return new JSONObject().put("purchaseState", purchaseState)
					.put("packageName", packageName).put("orderId", "order." + orders)
					.put("productId", sku).put("purchaseToken", sku + ".token." + orders)
					.put("developerPayload", developerPayload)
					.put("purchaseTime", System.currentTimeMillis()).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
			String type, String developerPayload) {
		Bundle bundle = new Bundle();
		for (String purchase : purchases) {
			if (sku.equals(field(purchase, "productId"))) {
				bundle.putInt("RESPONSE_CODE", 7);
				return bundle;
			}
		}
		buyPackage = packageName;
		buySku = sku;
		buyPayload = developerPayload;
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT",
				PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	/** The purchase screen's answer to the last buy intent, as the host hands it back. */
	public synchronized Intent purchaseScreenResult() {
		Intent result = new Intent();
		if (!paying || buySku == null) {
			return result.putExtra("RESPONSE_CODE", 1);
		}
		String data = purchaseData(buyPackage, buySku, 0, buyPayload);
		purchases.add(data);
		buySku = null;
		return result.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", "");
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", getOwned());
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST",
				new ArrayList<String>(Collections.nCopies(purchases.size(), "")));
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName,
			String purchaseToken) {
		for (int i = 0; i < purchases.size(); i++) {
			if (purchaseToken != null && purchaseToken.equals(field(purchases.get(i), "purchaseToken"))) {
				purchases.remove(i);
				return 0;
			}
		}
		return 8;
	}

	private static String field(String purchase, String name) {
		try {
			return new JSONObject(purchase).optString(name, null);
		} catch (JSONException e) {
			return null;
		}
	}
}
