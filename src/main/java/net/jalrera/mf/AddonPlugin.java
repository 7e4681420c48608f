/*
 * Runs one add-on purchase operation in a translucent, untitled activity and reports each outcome
 * to the Unity object "AL_AddOn" by message. onCreate reads the operation type and item key from
 * the launching intent, builds the matching transaction, sets this activity as its purchase and
 * log delegate, and hands it to TransactionRunner with this activity as connection delegate.
 * Results arrive through onActivityResult, onComplete, onFailed, onError and onBindFailed. close
 * sends onClose, stops the runner and finishes. Error and send state gathered along the way are
 * flushed in onDestroy, which sends onEnd for every operation.
 */
package net.jalrera.mf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import net.jalrera.mf.purchase.PurchaseData;
import net.jalrera.mf.purchase.PurchaseDelegate;
import net.jalrera.mf.transaction.BuyTransaction;
import net.jalrera.mf.transaction.CheckTransaction;
import net.jalrera.mf.transaction.FinishAllTransaction;
import net.jalrera.mf.transaction.FinishTransaction;
import net.jalrera.mf.transaction.TransactionInterface;
import net.jalrera.mf.transaction.TransactionRunner;

public class AddonPlugin extends Activity implements PurchaseDelegate,
		DebugLogDelegate, TransactionRunner.ConnectDelegate {

	public static final int TYPE_BUY_ADDON = 0;
	public static final int TYPE_DELETE = 1;
	public static final int TYPE_FINISH = 2;
	public static final int TYPE_CHECK = 3;
	public static final int TYPE_CHECKEND = 4;
	public static final int TYPE_FINISH_ALL_TRANSACTION = 5;

	/**
	 * Item key from the intent, kept non-null ("" when absent) because it is passed as a Unity
	 * message argument.
	 */
	String m_addon_id = "";
	int m_exec_type;

	final static int PURCHASE_STATE_RESULT_OK = 0;
	final static int PURCHASE_STATE_RESULT_FAILED = 1;
	final static int SEND_STATE_NONE = 0;
	final static int SEND_STATE_COMPLETE = 1;
	final static int SEND_STATE_FAILED = 2;

	/**
	 * Records whether a result was already reported to Unity, so onDestroy can send a fallback
	 * onFailed for a buy that never got one.
	 */
	int m_send_state = SEND_STATE_NONE;

	static void setDebugLog(String msg) {
		Log.i("", "AddonActivity " + msg);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setDebugLog("###################################### onCreate");
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		m_addon_id = intent
				.getStringExtra("net.jalrera.mf.AddonPlugin.itemkey");
		if (m_addon_id == null) {
			m_addon_id = "";
		}
		m_exec_type = intent.getIntExtra("net.jalrera.mf.AddonPlugin.type",
				TYPE_BUY_ADDON);
		setDebugLog("########### exec_type = " + m_exec_type);
		setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		TransactionInterface transaction = null;
		// TYPE_CHECKEND starts no transaction and closes at once; TYPE_DELETE and any unknown
		// value reach the default branch and only finish the activity.
		switch (m_exec_type) {
		case TYPE_BUY_ADDON:
			transaction = new BuyTransaction(this);
			break;
		case TYPE_FINISH:
			transaction = new FinishTransaction(this);
			break;
		case TYPE_CHECK:
			transaction = new CheckTransaction(this);
			break;
		case TYPE_CHECKEND:
			checkend();
			break;
		case TYPE_FINISH_ALL_TRANSACTION:
			transaction = new FinishAllTransaction(this);
			break;
		default:
			finish();
			break;
		}
		if (transaction != null) {
			// Delegates are set before execute so that any callback the runner triggers already
			// reaches this activity.
			transaction.setPurchaseDelegate(this);
			transaction.setDebugLogDelegate(this);
			HashMap<Object, Object> param = new HashMap<>();
			param.put("addon_id", m_addon_id);
			TransactionRunner.execute(this, transaction, param, this);
		}
	}


	@Override
	public void onBindFailed() {
		// Only the first error is kept; later bind failures or errors do not overwrite the message
		// reported in onDestroy.
		if (!m_transactionError) {
			m_transactionError = true;
			m_errorMessage = "bind failed";
		}
	}


	private void checkend() {
		close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		setDebugLog("###################################### onActivityResult requestCode="
				+ requestCode);
		// Only request code 1001 is read as a purchase result; any other code reports onFailed.
		// Both paths end in close.
		if (requestCode == 1001) {

			String signature = "";
			PurchaseData pData = null;
			if (data != null) {
				setDebugLog("###################################### getPurchaseData");
				String purchaseData = data
						.getStringExtra("INAPP_PURCHASE_DATA");

				pData = new PurchaseData(purchaseData);
				setDebugLog("###################################### getSignature");
				signature = data
						.getStringExtra("INAPP_DATA_SIGNATURE");

				setDebugLog("###################################### signature="
						+ signature);
			}
			// A null intent leaves pData null and the signature empty, which
			// getPurchaseStateResult turns into FAILED.
			int stateResult = getPurchaseStateResult(data, pData);
			switch (stateResult) {
			case PURCHASE_STATE_RESULT_OK:
				setDebugLog("###################################### getPurchaseStateResult OK");

				onComplete(pData, signature);
				break;
			case PURCHASE_STATE_RESULT_FAILED:
				setDebugLog("###################################### getPurchaseStateResult Failed");
				onFailed(m_addon_id);
				break;
			default:
			}
		} else {
			setDebugLog("###################################### requestCode Failed");
			onFailed(m_addon_id);
		}
		close();
	}

	/**
	 * Returns OK only when the intent exists, its RESPONSE_CODE is 0 (a missing extra also reads
	 * as 0), and the purchase data parsed, is valid and has purchase state "0". Every other case,
	 * including state "1", falls through to FAILED.
	 */
	int getPurchaseStateResult(Intent data, PurchaseData pData) {
		if (data != null) {

			int resultCode = data.getIntExtra("RESPONSE_CODE",
					0);
			if (resultCode == 0 && pData != null) {
				if (pData.isValid()) {
					String state = pData.getPurchaseState();
					if (state.equals("0")) {
						return PURCHASE_STATE_RESULT_OK;
					} else if (state
							.equals("1")) {
					}
				}
			}
		}
		return PURCHASE_STATE_RESULT_FAILED;
	}

	@Override
	public void onComplete(PurchaseData pData, String signature) {
		m_send_state = SEND_STATE_COMPLETE;

		// Joins product id, raw data and signature with '&'; for product "gem", data "D" and
		// signature "S", Unity receives "gem&D&S".
		String message = pData.getProductId() + "&" + pData.getData() + "&"
				+ signature;
		setDebugLog("###################################### onComplete messege="
				+ message);
		UnityPlayer.UnitySendMessage("AL_AddOn",
				"onComplete", message);
	}

	@Override
	public void onFailed(String addonId) {
		m_send_state = SEND_STATE_FAILED;
		setDebugLog("###################################### onFailed addon_id="
				+ addonId);
		UnityPlayer.UnitySendMessage("AL_AddOn",
				"onFailed", addonId);
	}

	/**
	 * Set by onError or onBindFailed, whichever comes first; read only in onDestroy for buy
	 * operations.
	 */
	boolean m_transactionError = false;
	String m_errorMessage = null;

	@Override
	public void onError(String errorMessage) {
		if (!m_transactionError) {
			m_transactionError = true;
			m_errorMessage = errorMessage;
		}

	}

	/**
	 * Sends onClose with the item key, stops the runner and finishes; onDestroy then calls
	 * TransactionRunner.destroy a second time.
	 */
	public void close() {

		setDebugLog("################################# close()");
		if (m_addon_id == null) {
			m_addon_id = "";
		}
		UnityPlayer.UnitySendMessage("AL_AddOn",
				"onClose", m_addon_id);

		TransactionRunner.destroy();
		finish();
	}

	@Override
	public void onDisconnected() {
		close();
	}

	@Override
	public void onDestroy() {
		setDebugLog("###################################### onDestroy() ");
		TransactionRunner.destroy();
		// Only a buy gets the fallback onFailed and the deferred onError; every operation type
		// sends onEnd.
		if (m_exec_type == TYPE_BUY_ADDON) {
			if (m_send_state == SEND_STATE_NONE) {
				onFailed(m_addon_id);
			}
			if (m_transactionError) {
				if (m_errorMessage == null) {
					m_errorMessage = "";
				}
				setDebugLog("###### onError errorMessage=" + m_errorMessage);
				UnityPlayer.UnitySendMessage(
						"AL_AddOn",
						"onError", m_errorMessage);
			}
		}
		UnityPlayer.UnitySendMessage("AL_AddOn",
				"onEnd", "requestCode " + "");

		super.onDestroy();
	}

	protected void onPause() {
		setDebugLog("###################################### onPause()");
		super.onPause();
	}

	protected void onResume() {
		setDebugLog("###################################### onResume()");
		super.onResume();
	}

	protected void onStop() {
		setDebugLog("###################################### onStop()");
		super.onStop();

	}

	protected void onStart() {
		setDebugLog("###################################### onStart()");
		super.onStart();

	}

	@Override
	public void OnDebugLog(String message) {
		setDebugLog(message);
	}

}
