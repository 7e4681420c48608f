/*
 * Base for transactions that walk the items the user owns. main fetches the owned-purchase lists,
 * parses each entry into PurchaseData and hands each valid one, with its signature, to the
 * subclass's run, stopping as soon as run returns true. onTransactionFinish is called at the end
 * in every case, including a failed or empty query.
 */
package net.jalrera.mf.transaction;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import net.jalrera.mf.purchase.PurchaseData;

abstract class ReceiptsTransaction extends TransactionBase {

	public ReceiptsTransaction(Activity activity) {
		super(activity);

	}

    @Override
    public void main(IInAppBillingService mService, String addon_id){
    	setDebugLog("###################################### ReceiptsTransaction main");

    	Activity activity = getConnectedActivity();

        Bundle ownedItems = null;
        try {

            // A null continuation token asks for the first batch of owned in-app items.
            ownedItems = mService.getPurchases(3, activity.getPackageName(), "inapp", null);

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        int responsecode = getResponseCode(ownedItems);
        if (responsecode == 0) {

    		ArrayList<String> purchaseDataList	= getPurchaseDataList(ownedItems);
    		ArrayList<String> signatureList		= getSignatureList(ownedItems);

    		if (purchaseDataList != null) {

    			setDebugLog("# purchaseDataList.size()=" + purchaseDataList.size());

    			boolean get_signatureFlg = false;

    			if (signatureList != null) {
    				setDebugLog("# signatureList.size()=" + signatureList.size());

    				// Signatures are paired by index only when both lists have the same length;
    				// otherwise every run call gets a null signature.
    				if (purchaseDataList.size() == signatureList.size()) {
    					get_signatureFlg = true;
    				}
    			}

    			//purchaseDataListには購入情報のJSON文字列が入ってくる
    			for (int i = 0; i < purchaseDataList.size(); i++) {

    				String purchase_data	  = purchaseDataList.get(i);
    				PurchaseData purchaseData = new PurchaseData(purchase_data);

    				String signature = null;

    				if (get_signatureFlg) {
    					signature = signatureList.get(i);
    					setDebugLog("####### signature=" + signature);
    				}

    				// Entries whose JSON failed to parse are skipped without calling run.
    				if (purchaseData.isValid()) {

    					boolean result= run(mService, purchaseData, signature);

    					//中断
    					if (result) {
    						break;
    					}
    				}
    			}
    		}
        }

        //終了してね
    	onTransactionFinish();
    }

}
