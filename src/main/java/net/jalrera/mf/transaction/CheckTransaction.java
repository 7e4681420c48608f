/*
 * For each owned item, reports the first one whose purchaseState is "0" through onComplete and
 * stops the scan; items in any other state met before it are consumed. When the scan ends it
 * messages the Unity object "AL_AddOn" before the base class notifies the runner.
 */
package net.jalrera.mf.transaction;

import android.app.Activity;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import net.jalrera.mf.purchase.PurchaseData;

public class CheckTransaction extends ReceiptsTransaction {

	public CheckTransaction(Activity activity) {
		super(activity);
	}

	@Override
	public boolean run(IInAppBillingService mService, PurchaseData purchaseData, String signature){

		String purchaseState= purchaseData.getPurchaseState();
    	Activity activity   = getConnectedActivity();

    	//購入済みの場合
		if (purchaseState.equals("0")) {

			onComplete(purchaseData, signature);

			return(true);
		} else {

			//購入者ではないので、アイテムを消費することによりキャンセル
			String purchaseToken = purchaseData.getPurchaseToken();
			consumePurchase(mService, activity.getPackageName(), purchaseToken);
		}

		return(false);
	}

	public void onTransactionFinish() {
		UnityPlayer.UnitySendMessage("AL_AddOn", "OnTransactionCheckEnded", "");

		super.onTransactionFinish();
	}
}
