/*
 * Consumes every validly parsed owned item whatever its purchase state. run always returns false,
 * so ReceiptsTransaction walks the whole list.
 */
package net.jalrera.mf.transaction;

import android.app.Activity;

import com.android.vending.billing.IInAppBillingService;

import net.jalrera.mf.purchase.PurchaseData;

public class FinishAllTransaction extends ReceiptsTransaction {

	public FinishAllTransaction(Activity activity) {
		super(activity);

	}

	public boolean run(IInAppBillingService mService, PurchaseData purchaseData, String signature){

    	Activity activity	 = getConnectedActivity();
		String purchaseToken = purchaseData.getPurchaseToken();

		// Consumption is asynchronous, so this returns before the item is actually consumed.
		consumePurchase(mService, activity.getPackageName(), purchaseToken);

		// FinishAllTransactionは処理を連続実行する
		return(false);
	}

}
