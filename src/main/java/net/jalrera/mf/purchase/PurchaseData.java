/*
 * Parses one purchase JSON string from the billing service into seven string fields plus the raw
 * text, and records whether parsing fully succeeded. The constructor does all the work. After that
 * the object is read-only through its getters, and callers check isValid before using any field.
 */
package net.jalrera.mf.purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseData {

	//PurchaseState	
	//		0	支払いに成功している(購入済み）

	String m_data;
	String m_purchaseState;				//支払い状況
	String m_packageName;				//パッケージ名
	String m_orderId;					//オーダーID
	String m_productId;					//プロダクトID
	String m_purchaseToken;				//トークン
	String m_developerPayload;			//デベロッパーペイロード
	String m_purchaseTime;				//purchaseTime

	/**
	 * True only when all seven keys were read. It stays false for null input or any parse error,
	 * even if some fields were already assigned before the failure.
	 */
	boolean m_validFlg;

	public PurchaseData(String data) {
		super();
		create(data);
	}

	void create(String data) {
		if (data == null) return;

		try {

			JSONObject jsonData = new JSONObject(data);
			if (jsonData == null) return;

			// getString throws JSONException when a key is absent, so one missing key skips every
			// later assignment, including m_data and the valid flag.
			m_purchaseState		= jsonData.getString("purchaseState");
			m_packageName		= jsonData.getString("packageName");
			m_orderId			= jsonData.getString("orderId");
			m_productId			= jsonData.getString("productId");
			m_purchaseToken		= jsonData.getString("purchaseToken");
			m_developerPayload	= jsonData.getString("developerPayload");
			m_purchaseTime		= jsonData.getString("purchaseTime");
			m_data			= data;

			m_validFlg		= true;


		} catch (JSONException e) {

			e.printStackTrace();

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public boolean isValid() {
		return(m_validFlg);
	}


	public String getData() {
		return(m_data);
	}

	/// 支払い状況
	/// 0	支払いに成功している(購入済み）
	public String getPurchaseState() {
		return(m_purchaseState);
	}

	/// パッケージ名
	public String getPackageName() {
		return(m_packageName);
	}

	/// 注文ID
	public String getOrderId() {
		return(m_orderId);
	}

	/// プロダクトID
	public String getProductId() {
		return(m_productId);
	}

	/// トークン
	public String getPurchaseToken() {
		return(m_purchaseToken);
	}

	/// デベロッパーペイロード
	public String getDeveloperPayload() {
		return(m_developerPayload);
	}


	/// 購入日時
	public String getPurchaseTime() {
		return(m_purchaseTime);
	}

}
