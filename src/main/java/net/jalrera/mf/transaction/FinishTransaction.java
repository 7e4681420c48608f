/*
 * Consumes the first owned item in purchased state "0" plus every item in any other state, then
 * sends "onFinish" to the Unity object "AL_AddOn". For states "0", "0", "1" the first and third
 * items are consumed.
 */
package net.jalrera.mf.transaction;

import android.app.Activity;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import net.jalrera.mf.purchase.PurchaseData;

public class FinishTransaction  extends ReceiptsTransaction {

	/**
	 * Set once the first purchased item is consumed. It is per instance, so a new
	 * FinishTransaction starts again from false.
	 */
	boolean m_buy_finish;

	public FinishTransaction(Activity activity) {
		super(activity);
	}

	public boolean run(IInAppBillingService mService, PurchaseData purchaseData, String signature){

		Activity activity		= getConnectedActivity();
		String purchaseState	= purchaseData.getPurchaseState();
		String purchaseToken	= purchaseData.getPurchaseToken();

		//購入済み
		if (purchaseState.equals("0")) {
			if (!m_buy_finish) {

				//最初の購入済みアイテムのみ消費する
				consumePurchase(mService, activity.getPackageName(), purchaseToken);

				m_buy_finish = true;
			}

		//購入済み以外
		} else if (!purchaseState.equals("0")) {
			consumePurchase(mService, activity.getPackageName(), purchaseToken);
		}


		return(false);
	}

	public void onTransactionFinish() {

		//Unity側を呼び出す
		UnityPlayer.UnitySendMessage("AL_AddOn", "onFinish", "");

		super.onTransactionFinish();
	}

}
