/*
 * Contract between TransactionRunner and a transaction. The runner sets the finish delegate and
 * uses the activity to bind, then calls main once the billing service connects; run handles one
 * parsed purchase and returns true to stop further items.
 */
package net.jalrera.mf.transaction;

import android.app.Activity;

import com.android.vending.billing.IInAppBillingService;

import net.jalrera.mf.DebugLogDelegate;
import net.jalrera.mf.purchase.PurchaseData;
import net.jalrera.mf.purchase.PurchaseDelegate;

public interface TransactionInterface {

	public void setPurchaseDelegate(PurchaseDelegate delegate);
	public void setDebugLogDelegate(DebugLogDelegate  delegate);
	public void setNotificationDelegate(TransactionBase.NotificationDelegate delegate);
	public Activity getConnectedActivity();

    public void main(IInAppBillingService mService, String itemName);
    public boolean run(IInAppBillingService mService, PurchaseData purchaseData, String signature);
}
