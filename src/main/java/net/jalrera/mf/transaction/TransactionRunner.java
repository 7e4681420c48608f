/*
 * Runs one transaction at a time through a single shared instance. execute stores the transaction
 * and its delegates, then binds the activity to the Google Play billing service; on connection it
 * calls the transaction's main with the "addon_id" value from the extra data. When the transaction
 * signals finish, the service disconnects or binding fails, OnTransactionFinish tells the connect
 * delegate once, and cleanup unbinds and clears the transaction. destroy runs the same cleanup
 * without notifying and drops the instance.
 */
package net.jalrera.mf.transaction;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.HashMap;

import net.jalrera.mf.DebugLogDelegate;

public class TransactionRunner implements ServiceConnection, TransactionBase. NotificationDelegate{

	static TransactionRunner s_instance;

	TransactionInterface 	 m_transaction;
	ConnectDelegate			 m_connectDelegate;
	DebugLogDelegate 	     m_debugLogDelegate;
	HashMap<Object, Object>  m_extendData;

	/**
	 * True while this runner holds a binding. It stops bindService from binding twice and
	 * unbindService from unbinding when nothing is bound.
	 */
	boolean m_binded;

	void setDebugLog(String log) {
		if (m_debugLogDelegate != null) {
			m_debugLogDelegate.OnDebugLog(log);
		}
	}

	static TransactionRunner getInstance() {
		if (s_instance == null) {
			s_instance = new TransactionRunner();
		}

		return(s_instance);
	}

    void bindService() {
    	if (m_transaction != null && m_binded == false) {
    		Activity activity = m_transaction.getConnectedActivity();

    		// Explicit action and Play Store package of the billing service; Android requires an
    		// explicit intent for bindService, which setPackage provides.
    		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    		serviceIntent.setPackage("com.android.vending");

    		m_binded = activity.bindService(
    				serviceIntent, this, Context.BIND_AUTO_CREATE);

    		setDebugLog("############## bindService result=" + m_binded);

        	// On bind failure the delegate gets onBindFailed and then, through
        	// OnTransactionFinish, onDisconnected, and the transaction is cleared without main
        	// ever running.
        	if (m_binded == false) {
        		if (m_connectDelegate != null) {
        			m_connectDelegate.onBindFailed();
        		}
        		OnTransactionFinish();
        	}
    	}
    }

    void unbindService() {
    	if (m_transaction != null && m_binded == true) {
    		Activity activity = m_transaction.getConnectedActivity();

    		activity.unbindService(this);
    		m_binded = false;

    		setDebugLog("############## unbindService");
    	}
    }

    void cleanup() {
    	unbindService();

    	m_transaction  	= null;
    	m_extendData	= null;
    }

	public static boolean execute(ConnectDelegate connectDelegate, TransactionInterface transaction, HashMap<Object, Object> extendData) {
		return(getInstance()._execute(connectDelegate, transaction, extendData, null));
	}

	public static boolean execute(ConnectDelegate connectDelegate, TransactionInterface transaction, HashMap<Object, Object> extendData, DebugLogDelegate debugLogDelegate) {
		return(getInstance()._execute(connectDelegate, transaction, extendData, debugLogDelegate));
	}

	public static void destroy() {
		if (s_instance != null) {

			//googleのサービスから切断
			s_instance.cleanup();

			//自身のインスタンスを破棄
			s_instance	= null;
		}
	}

	//--------------------------------------------------------------------------//

	public static interface ConnectDelegate {
		public void onBindFailed();
		public void onDisconnected();
	}

	//--------------------------------------------------------------------------//

	public boolean _execute(ConnectDelegate connectDelegate, TransactionInterface transaction, HashMap<Object, Object> extendData, DebugLogDelegate debugLogDelegate) {
		// Each call overwrites the previous transaction and delegates. A null transaction returns
		// false and leaves the current state untouched.
		if (transaction == null) return(false);

		m_connectDelegate		= connectDelegate;
		m_transaction			= transaction;
		m_extendData			= extendData;
		m_debugLogDelegate 		= debugLogDelegate;

		//アイテム処理が終了したら、後始末を実行
		m_transaction.setNotificationDelegate(this);

		//billingサービスへ接続
		bindService();

		return(true);
	}

    @Override
    //billingサービスへ接続成功時
    public void onServiceConnected(ComponentName component_name, IBinder service){

    	IInAppBillingService mService = IInAppBillingService.Stub.asInterface(service);

    	if (m_transaction != null) {

    		String addon_id = null;

    		// A missing map or key leaves addon_id null; a value that is not a String makes the
    		// cast throw ClassCastException.
    		if (m_extendData != null) {
    			if (m_extendData.containsKey("addon_id")) {
    				addon_id = (String)m_extendData.get("addon_id");
    			}
    		}

    		//transactionならば処理を実行
    		m_transaction.main(mService, addon_id);
    	}
    }

    @Override
    //billingサービスの切断
    public void onServiceDisconnected(ComponentName component_name){
    	OnTransactionFinish();
    }

    @Override
	//Transactionのmainやrunからcallされたときにcallされる
    public void OnTransactionFinish() {

    	//通知先が設定されている場合は、切断を知らせる
    	if (m_connectDelegate != null) {
    		m_connectDelegate.onDisconnected();
    		// Cleared so the delegate hears onDisconnected only once per execute, even if finish
    		// is signalled again.
    		m_connectDelegate = null;
    	}

    	//ここで必ず後始末をする
    	cleanup();
    }
}
