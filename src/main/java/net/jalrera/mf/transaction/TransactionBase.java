/*
 * Shared core of every transaction: it holds the activity, the optional purchase, log and finish
 * delegates, and helpers for reading billing-service bundles and consuming purchases. Subclasses
 * report results through onComplete, onFailed and onError, and call onTransactionFinish once their
 * work ends, which lets the runner unbind. Each notifier does nothing when its delegate is unset.
 */
package net.jalrera.mf.transaction;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import net.jalrera.mf.DebugLogDelegate;
import net.jalrera.mf.purchase.PurchaseData;
import net.jalrera.mf.purchase.PurchaseDelegate;

public abstract class  TransactionBase implements TransactionInterface {

	Activity m_activity;
	/**
	 * Created in the constructor, so it posts to the Looper of the thread that built the
	 * transaction; the no-argument Handler constructor throws if that thread has no Looper.
	 */
	Handler m_consumePurchaseHandler;

	PurchaseDelegate	m_purchaseDelegate;
	DebugLogDelegate 	m_debugLogDelegate;
	NotificationDelegate m_notificationDelegate;

	/**
	 * Implemented by the runner to learn when a transaction is done.
	 */
	public static interface  NotificationDelegate {
		public void OnTransactionFinish();
	}

	public TransactionBase(Activity activity) {
		super();

		m_activity 				= activity;
		m_consumePurchaseHandler = new Handler();
	}

	public void setPurchaseDelegate(PurchaseDelegate delegate) {
		m_purchaseDelegate = delegate;
	}

	public void setDebugLogDelegate(DebugLogDelegate delegate) {
		m_debugLogDelegate = delegate;
	}

	public void setNotificationDelegate(NotificationDelegate delegate) {
		m_notificationDelegate = delegate;
	}

	public Activity getConnectedActivity() {
		return(m_activity);
	}


	protected void onComplete(PurchaseData purchaseData, String signature) {
		if (m_purchaseDelegate != null) {
			m_purchaseDelegate.onComplete(purchaseData, signature);
		}
	}

	protected void onFailed(String addonId) {
		if (m_purchaseDelegate != null) {
			m_purchaseDelegate.onFailed(addonId);
		}
	}

	protected void onError(String message) {
		if (m_purchaseDelegate != null) {
			m_purchaseDelegate.onError(message);
		}
	}

	protected void onTransactionFinish() {
		if (m_notificationDelegate != null) {
			m_notificationDelegate.OnTransactionFinish();
		}
	}

    /**
     * Returns at once: a new thread posts a runnable to m_consumePurchaseHandler, so the service's
     * consumePurchase (API version 3) runs later on the Handler's thread.
     */
    protected void consumePurchase(IInAppBillingService mService, String packageName, String purchaseToken) {
    	final IInAppBillingService billingService = mService;
    	final String package_name = packageName;
    	final String token = purchaseToken;

    	new Thread(new Runnable() {
    	   @Override
    	   public void run() {
   		    	setDebugLog("###################################### Thread run");

   		    	Runnable runnable = new Runnable(){
    	           @Override
    	           public void run() {

    	        	   setDebugLog("###################################### Handler post run");

    	               try {
    	                   // The response code goes only to the debug log, and a RemoteException
    	                   // ends the attempt silently; nothing is reported back to the caller.
    	                   int response = billingService.consumePurchase(
    	                     3, package_name, token);

    	            		setDebugLog("################### consumePurchase response=" + response);

    	               } catch (RemoteException e) {
    	               }
    	           }
    	       };
    	       m_consumePurchaseHandler.post(runnable);
    	   }
    	}).start();
    }

    protected void setDebugLog(String log) {
    	if (m_debugLogDelegate != null) {
    		m_debugLogDelegate.OnDebugLog(log);
    	}
    }

    protected int getResponseCode(Bundle bundle) {
        //サービス呼び出しに失敗した場合はエラー扱い
        if (bundle == null) {
            setDebugLog("## getResponseCode bundle is null");
            return(-1);
        }

        int responsecode = bundle.getInt("RESPONSE_CODE");

        setDebugLog("## getResponseCode responseCode=" + responsecode);

    	return(responsecode);
    }

	/**
	 * Expects a non-null bundle; ReceiptsTransaction calls it only after getResponseCode returned
	 * 0, which rules out null. Returns null when the key is absent.
	 */
	protected ArrayList<String> getPurchaseDataList(Bundle bundle) {
		ArrayList<String> purchaseDataList = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

        setDebugLog("## getPurchaseDataList list=" + purchaseDataList);

		return(purchaseDataList);
	}

	protected ArrayList<String> getSignatureList(Bundle bundle) {
		ArrayList<String> signatureList= bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

        setDebugLog("## getSignatureList list=" + signatureList);

		return(signatureList);
	}

}
