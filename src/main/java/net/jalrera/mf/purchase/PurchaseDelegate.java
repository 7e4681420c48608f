/*
 * Callbacks a transaction uses to report a finished purchase, an error message, or a failed
 * add-on.
 */
package net.jalrera.mf.purchase;

public interface PurchaseDelegate {

	/// 購入処理完了
	public void 	onComplete(PurchaseData purchaseData, String signature);

	/// エラー発生
	public void 	onError(String message);

	/// 購入処理失敗
	public void 	onFailed(String addonId);

}
