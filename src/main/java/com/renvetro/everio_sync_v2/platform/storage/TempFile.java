package com.renvetro.everio_sync_v2.platform.storage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 一時ファイル書き込みラッパークラス.
 */
public class TempFile {
	/** TAG. */
	private static final String TAG = "EVERIO TempFile";
	/** Debug. */
	private static final boolean D = false;

	/** DIR. */
	private static final String DIR = "Android/data/com.renvetro.everio_sync_v2/cache/";
	
	/** BUFFERED_SIZE. */
	private static final int BUFFERED_SIZE = 1024 * 10;
	
	/** ファイル. */
	private final File file;
	
	/** OutputStream. */
	private OutputStream out;

	/**
	 * ファイル書き込みクラスを構築する.
	 * @param fileName 作成(上書き)するファイル名
	 */
	public TempFile(final String fileName) {
		//createのエラーは無視する(書き込めない流れ)
		file = ExternalStorage.getFile(DIR, fileName);
		// file is null when the storage or directory is unavailable. open() then returns 0 and
		// writes stay disabled.
		out = null;
	}
	
	/**
	 * ファイル生成をおこなう.<br>
	 * Overwriteするので、既存ファイルは削除してから生成する。
	 * @return 成功時は外部ストレージの空き容量、ファイルが取得できない場合は0、エラー時は-1
	 */
	public long open() {
		long ret = (long) 0;
		if (file == null) {
			//ファイルが取得できない場合は何もしない
		} else {
			try {
				// Any existing file is removed first, so no old content survives into the new
				// write.
				if (file.exists()) {
					file.delete();
				}
				file.createNewFile();
				out = new BufferedOutputStream(new FileOutputStream(file), BUFFERED_SIZE);
				if (out == null) {
					// バッファサイズ指定なしで生成し直す
					out = new BufferedOutputStream(new FileOutputStream(file));
				}			
				if (out != null) {
					// On success, the free space of the storage in bytes is returned.
					ret = ExternalStorage.getSize();
				}
			} catch (SecurityException e) {
				//書き込みできない
				ret = (long) -1;
			} catch (IOException e) {
				//ファイルが生成できない
				ret = (long) -1;
			}
		}
		return ret;
	}
	
	/**
	 * ファイルを書き込む.
	 * @param data 書き込むデータ
	 * @param length 書き込みサイズ
	 * @return 書き込んだサイズ。書き込めない状態なら0、書き込みエラー時は-1
	 */
	public int write(final byte[] data, final int length) {
		int ret = 0;
		if (ExternalStorage.isWriteable() && out != null) {
			// -1 is set before writing, so any exception leaves -1. 0 means the file is not open
			// or the storage is not writable.
			ret = -1;
			try {
				out.write(data, 0, length);				
				ret = length;
			} catch (Exception e) {
				// エラー時は-1を戻す
			}
		}
		return ret;
	}

	/** 
	 * Fileのoutputバッファをフラッシュ.
	 */
	public void flush() {
		if (ExternalStorage.isWriteable() && out != null) {
			try {
				out.flush();
			} catch (IOException e) {
				// 無視
			}
		}
	}

	/**
	 * Fileを閉じる.
	 * @return file 閉じたtempFileを戻す。閉じられなかった場合はnull
	 */
	public synchronized File close() {
		File ret = null;
		if (out != null) {
			try {
				// out is cleared only after a successful close. A second call returns null, as
				// does a failed close.
				// The stream is closed even when the flush fails, so its descriptor is released.
				try {
					out.flush();
				} finally {
					out.close();
				}
				out = null;
				ret = file;
			} catch (IOException e) {
				// 無視
			}
		}
		return ret;
	}

	/**
	 * Fileを削除する.
	 */
	public synchronized void delete() {
		if (file != null) {
			try {
				if (file.exists()) {
					file.delete();
				}
			} catch (SecurityException e) {
				// 無視
			}
		}
	}
}
