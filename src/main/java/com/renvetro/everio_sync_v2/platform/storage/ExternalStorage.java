/*
 * Provides static checks and lookups for external storage, all based on Environment's storage
 * state. "Writable" means MEDIA_MOUNTED, and "readable" also accepts MEDIA_MOUNTED_READ_ONLY.
 * getDirectory joins a relative path to the storage root and creates missing directories when it
 * can, and getFile builds on it. Most failures give null or 0 instead of an exception.
 */
package com.renvetro.everio_sync_v2.platform.storage;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;

/**
 * SDカード（外部ストレージ）データアクセスクラス.
 */
public class ExternalStorage {

	/** スラッシュ. */
	private static final String SLASH = "/";

	/**
	 * SDカードデータアクセスクラスを構築する.
	 * 基本的に隠し、ユーティリティ的な参照でアクセスさせる。
	 */
	private ExternalStorage() {
		// 何もしない
	}

	/**
	 * 外部ストレージが書き込み可能か.
	 * @return 書き込み可能ならtrue
	 */
	public static boolean isWriteable() {
		boolean ret = false;
		// A read-only mount returns false here.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * 外部ストレージが読み込み可能か.
	 * @return 読み込み可能ならtrue
	 */
	public static boolean isReadable() {
		boolean ret = false;
		// Any writable mount also counts as readable.
		if (ExternalStorage.isWriteable()) {
			ret = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())) {
			ret = true;
		}
		return ret;
	}

	/**
	 * 外部ストレージのルートディレクトリを取得.
	 * @return 書き込み可能ならルートディレクトリ、それ以外はnull
	 */
	public static File getRootDirectory() {
		File ret = null;
		if (ExternalStorage.isWriteable()) {
			ret = Environment.getExternalStorageDirectory();
		}
		return ret;
	}

	/**
	 * 外部ストレージの空き容量を取得.
	 * @return バイトサイズ
	 */
	public static long getSize() {
		// The result stays 0 when storage is not writable or StatFs cannot be built.
		long ret = 0;
		if (ExternalStorage.isWriteable()) {
			StatFs statfs = null;
			File root = Environment.getExternalStorageDirectory();
			if (root != null) {
				try {
					statfs = new StatFs(root.getCanonicalPath());
				} catch (IOException e) {
					//パスが取得できなければnull
					statfs = null;
				}
				if (statfs != null) {
					long blocksize = statfs
							.getBlockSize();
					long avaliable = statfs
							.getAvailableBlocks();
					// Free bytes are available blocks times block size, for example 1000 × 4096 =
					// 4,096,000. The long variables keep large cards from overflowing int.
					avaliable *= blocksize;
					ret = avaliable;
				}
			}
		}
		return ret;
	}

	/**
	 * 外部ストレージの空き容量を取得.
	 * @return Kバイトサイズ Int最大値リミット
	 */
	public static long getSizeKB() {
		// バイトサイズからKB数に変換
		// KB計算
		long available = (ExternalStorage.getSize()) / 1024L;
		// Int最大を超えていた場合は最大値を登録する
		if (available >= Integer.MAX_VALUE) {
			// Capping the value keeps the result castable to int, so a very large free size is
			// reported as Integer.MAX_VALUE KB.
			available = Integer.MAX_VALUE;
		}
		return available;
	}

	/**
	 * 外部ストレージディレクトリ取得.
	 * @param path 取得するディレクトリのパス<br>
	 * ディレクトリが不存在の場合作成は行う
	 * @return ディレクトリ
	 */
	public static File getDirectory(final String path) {
		File directory = null;
		if (isReadable()) {
			File parent = getRootDirectory();
			String parentPath = null;
			if (parent != null) {
				try {
					parentPath = parent.getCanonicalPath();
				} catch (IOException e) {
					// nothing to do
				}
			}
			if (parentPath != null) {
				// The separator is added only when missing, so the root "/mnt/sdcard" with path
				// "a/b" gives "/mnt/sdcard/a/b".
				if (!SLASH.equals(parentPath.substring(parentPath.length() - 1))) {
					parentPath = parentPath.concat(SLASH);
				}
				directory = new File(parentPath.concat(path));
				File dir = directory;
				if (!dir.exists()) {
					// Creating the directory is attempted only on a writable mount.
					// getRootDirectory also returns null unless the storage is writable, so a
					// read-only mount ends with null before this point.
					if (isWriteable()) { // 生成するにはWrite権限が必要
						try {
							if (!dir.mkdirs()) {
								dir = null;
							}
						} catch (SecurityException e) {
							//無視
							dir = null;
						}
					} else {
						// 不存在で生成もできないならNULLを戻す
						dir = null;
					}
				}
				// A directory that is missing and could not be created comes back as null.
				directory = dir;
			}
		}
		return directory;
	}

	/**
	 * Fileを取得する.
	 * @param path ファイルパス
	 * @param file ファイル名
	 * @return ファイル : File
	 */
	public static File getFile(final String path, final String file) {
		File ret = null;
		File dir = getDirectory(path);
		if (dir != null) {
			// This only builds the File object and does not create the file on disk.
			ret = new File(dir, file);
		}
		return ret;
	}

}
