/*
 * Loads raw bytes from app assets or from files under the external storage root, optionally
 * decoding them into a Bitmap, and writes byte arrays or streamed data to files. The two bitmap
 * loaders delegate to getAssetData and readDataFromSDCard, so a null from a failed read becomes a
 * null bitmap. SD-card paths are resolved against Environment.getExternalStorageDirectory(), with
 * a slash inserted when the given path lacks a leading one. Every method is static and keeps no
 * state, and failures come back as null or false with a printed stack trace rather than as thrown
 * exceptions.
 */
package com.belnotra.util;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ユーティリティクラス.
 * 
 */

public class Utility {

	/**
	 * Assetsファイルのデータを読み込む.
	 * 
	 * @param assets
	 * @param path
	 *            Assetsからの読み込みパス
	 * @return データ
	 */
	public static byte[] getAssetData(AssetManager assets, String path) {

		byte[] data = null;
		InputStream is = null;

		try {
			is = assets.open(path);
			// The buffer is sized from is.available() and filled by a single read call.
			data = new byte[is.available()];
			is.read(data, 0, data.length);
		} catch (IOException e) {
			e.printStackTrace();
			// Any failure to open or read yields null, which the bitmap loader checks before
			// decoding.
			data = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
					// A failed close also discards the data, even if the read itself succeeded.
					data = null;
				}
			}
		}

		return data;
	}

	/**
	 * Assetsファイルをビットマップ形式で読み込む.
	 * 
	 * @param assets
	 * @param path
	 *            Assetsからの読み込みパス
	 * @return ビットマップ
	 */
	public static Bitmap loadBitmapFromAsset(AssetManager assets, String path) {
		Bitmap bitmap = null;

		byte[] data = getAssetData(assets, path);

		// Decoding is skipped when the read failed; decodeByteArray itself returns null for bytes
		// it cannot decode, so callers must null-check either way.
		if (data != null) {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		}

		return bitmap;
	}

	/**
	 * SDカードファイルをビットマップ形式で読み込む.
	 * 
	 * @param path
	 *            SDカードのルートパスからの読み込みパス
	 * @return ビットマップ
	 */
	public static Bitmap loadBitmapFromSDCard(String path) {

		Bitmap bitmap = null;

		byte[] data = readDataFromSDCard(path);

		if (data != null) {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		}

		return bitmap;
	}

	/**
	 * SDカードにデータを書き込む.
	 * 
	 * @param writeFilePath
	 *            SDカードのルートパスからの書き込みパス
	 * @param data
	 *            書き込むデータ
	 * @return true：成功 false：失敗
	 */
	public static boolean writeDataToSDCard(String writeFilePath, byte[] data) {

		// Overwriting an existing file is the default for this overload.
		return writeDataToSDCard(writeFilePath, data, true);
	}

	/**
	 * SDカードにデータを書き込む.
	 * 
	 * @param writeFilePath
	 *            SDカードのルートパスからの書き込みパス
	 * @param data
	 *            書き込むデータ
	 * @param isOverwrite
	 *            true:ファイルが既存の場合に上書きする
	 * @return true：成功 false：失敗
	 */
	public static boolean writeDataToSDCard(String writeFilePath, byte[] data,
			boolean isOverwrite) {

		boolean isSuccess = false;

		// Null data returns false without touching the filesystem.
		if (data != null) {
			String path = Environment.getExternalStorageDirectory().getPath();
			// For a root R, both "img/a.png" and "/img/a.png" resolve to "R/img/a.png".
			if (!writeFilePath.startsWith("/")) {
				path += "/";
			}
			path += writeFilePath;

			File writeFile = new File(path);

			// An existing file with isOverwrite false is left untouched, and false is returned.
			if (writeFile.exists() && !isOverwrite) {
				Log.d("", "存在しているので書き込みませんでした path=" + path);
			} else {
				// Missing parent directories are created first; if that fails, the error surfaces
				// as the FileNotFoundException from opening the stream.
				writeFile.getParentFile().mkdirs();

				FileOutputStream fos = null;
				try {
					// The append flag false truncates any existing file before the write.
					fos = new FileOutputStream(writeFile, false);
					fos.write(data);
					fos.close();
					// Clearing fos after an explicit close keeps the finally block from closing it
					// a second time.
					fos = null;
					isSuccess = true;
					Log.d("", "SDカードへの書き込み成功");

				} catch (FileNotFoundException e) {
					Log.e("", "SDカードへの書き込み失敗 path=" + path);
					e.printStackTrace();
				} catch (IOException e) {
					Log.e("", "SDカードへの書き込み失敗 path=" + path);
					e.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		return isSuccess;
	}

	/**
	 * 
	 * SDカードからデータを読み込む.
	 * 
	 * @param readFilePath
	 *            SDカードのルートパスからの読み込みパス
	 * @return データ
	 */
	public static byte[] readDataFromSDCard(String readFilePath) {

		byte[] data = null;

		String path = Environment.getExternalStorageDirectory().getPath();
		if (!readFilePath.startsWith("/")) {
			path += "/";
		}
		path += readFilePath;

		File readFile = new File(path);

		// isFile is false for both missing paths and directories, so either case returns null.
		if (!readFile.isFile()) {
			data = null;
		} else {

			FileInputStream fis = null;
			try {
				fis = new FileInputStream(readFile);
				data = new byte[fis.available()];
				fis.read(data);
				fis.close();
				fis = null;

				Log.d("", "SDカードへの読み込み成功");

			} catch (FileNotFoundException e) {
				Log.e("", "SDカードへの読み込み失敗 path=" + path);
				e.printStackTrace();
				data = null;
			} catch (IOException e) {
				Log.e("", "SDカードへの読み込み失敗 path=" + path);
				e.printStackTrace();
				data = null;
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return data;
	}

	/**
	 * 
	 * データをファイルに書き込む.
	 * 
	 * @param file
	 *            ファイルのパス
	 * @param inputStream
	 *            InputStream
	 * @return true 成功 false 失敗
	 */
	public static boolean writeData(String file, InputStream inputStream) {

		boolean ret = false;

		if (inputStream != null) {

			FileOutputStream fos = null;
			try {

				// The path is used as given, not relative to external storage, and no parent
				// directories are created.
				fos = new FileOutputStream(file);
				byte[] buffer = new byte[2048];
				int readSize = 0;
				// Copies in 2048-byte chunks and stops as soon as read returns -1 at end of
				// stream, or 0.
				while ((readSize = inputStream.read(buffer)) > 0) {
					fos.write(buffer, 0, readSize);
				}

				ret = true;
			} catch (FileNotFoundException e) {

				e.printStackTrace();
				ret = false;
			} catch (IOException e) {

				e.printStackTrace();
				ret = false;
			} finally {
				// The caller's stream is closed here, so it must not be reused after this call.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
						ret = false;
					}
				}

				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
						ret = false;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * 
	 * データをファイルに書き込む.
	 * 
	 * @param file
	 *            ファイルのパス
	 * @param bytes
	 *            byte[]
	 * @return true 成功 false 失敗
	 */
	public static boolean writeData(String file, byte[] bytes) {

		boolean ret = false;
		FileOutputStream fos = null;

		if (bytes != null) {

			try {

				fos = new FileOutputStream(file);
				fos.write(bytes);

				ret = true;
			} catch (FileNotFoundException e) {

				e.printStackTrace();
				ret = false;
			} catch (IOException e) {

				e.printStackTrace();
				ret = false;
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
						// A failed close turns an otherwise successful write into false.
						ret = false;
					}
				}
			}
		}
		return ret;
	}
}
