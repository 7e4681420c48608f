package net.jalrera.mf;

/**
 * 
 * クラス「DebugLogDelegate」<br>
 * デバッグログ表示処理が公開されます。
 *
 */
public interface DebugLogDelegate {
	
	/**
	 * 
	 * デバッグログ表示処理を実装する。<br>
	 * 
	 * @param message ログメッセージ
	 */
	void OnDebugLog(String message);
}
