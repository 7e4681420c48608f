/*
 * Starts a purchase for one add-on by asking the billing service (API version 3, type "inapp") for
 * a buy intent and launching the returned PendingIntent from the connected activity. A failed
 * request reports onError and onFailed, then ends the transaction. The per-purchase run hook is
 * unused and always returns false.
 */
package net.jalrera.mf.transaction;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import net.jalrera.mf.purchase.PurchaseData;

public class BuyTransaction  extends TransactionBase {

	public BuyTransaction(Activity activity) {
		super(activity);
	}

    @Override
    public void main(IInAppBillingService mService, String addon_id){

    	setDebugLog("###################################### BuyTransaction main");

    	Bundle buyIntentBundle = null;

    	Activity activity = getConnectedActivity();

    	String item_name = addon_id;
    	// The same payload string goes with every purchase request and is echoed in the purchase
    	// JSON's developerPayload field.
    	String item_developer_payload = "developerPayload";

        try {

        	setDebugLog("###################################### getBuyIntent");

            // On RemoteException buyIntentBundle stays null, which getResponseCode turns into -1
            // and so into the failure branch.
            buyIntentBundle = mService.getBuyIntent(3, activity.getPackageName(),
            							item_name, "inapp", item_developer_payload);

        	setDebugLog("###################################### getBuyIntent OK");
        } catch (RemoteException e) {
        	setDebugLog("###################################### getBuyIntent catch");

            e.printStackTrace();
        }

        setDebugLog("###################################### buy_intent_bundle.getInt RESPONSE_CODE");

        // 0 means the service accepted the request; a bundle without RESPONSE_CODE also yields 0,
        // since Bundle.getInt defaults to 0.
        final int responseCode	= getResponseCode(buyIntentBundle);
        if (responseCode == 0) {

        	setDebugLog("###################################### success!!!");

        	PendingIntent pendingIntent = null;
        	pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
        	if (pendingIntent != null) {

	            // アイテム購入のために生成したIntentを実行する
	            try {
	            	// The store's purchase screen reports back to this activity's onActivityResult
	            	// with request code 1001. Neither this path nor a null BUY_INTENT calls
	            	// onTransactionFinish, so the runner keeps its binding.
	            	activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
	            		1001,
	            		new Intent(),
	            		0, 0, 0
	            		);
	            } catch (IntentSender.SendIntentException e) {

		        	setDebugLog("###################################### SendIntentException");

	            	e.printStackTrace();
	            } catch (Exception e) {
		        	setDebugLog("###################################### anyException");
	            	e.printStackTrace();
	            }
        	}
        } else {
        	setDebugLog("###################################### failed!!! responseCode=" + responseCode);

        	onError("buy response failed");
        	onFailed(addon_id);

        	onTransactionFinish();
        }
    }

	@Override
    public boolean run(IInAppBillingService mService, PurchaseData purchaseData, String signature){

    	//購入を試みている場合
    	return(false);
    }

}
