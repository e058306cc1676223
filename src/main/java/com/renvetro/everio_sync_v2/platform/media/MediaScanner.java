/*
 * Hands one file path and MIME type to the platform media scanner and reports the resulting
 * content URI through a Callback. scan creates a MediaScannerConnection and connects.
 * onMediaScannerConnected then starts the scan of the stored path, and onScanCompleted delivers
 * the result, disconnects and clears all per-scan state so another scan can begin. An instance
 * accepts one scan at a time, and its shared fields are set and cleared through synchronized
 * accessors.
 */
package com.renvetro.everio_sync_v2.platform.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

	public interface Callback {
		void onCompleted(String uri);
	}

	private static final boolean DEBUG = false;
	private static final String TAG = "EVERIO MediaScanner";

	private final Context context;
	private MediaScannerConnection connection;
	private String savePath;
	private String mimeType;

	private Callback callback;


	public MediaScanner(Context cont) throws IllegalArgumentException {

		if (cont == null) {
			throw new IllegalArgumentException();
		}

		context = cont;
		connection = null;
		savePath = null;
		mimeType = null;
		callback = null;

	}

	/**
	 * Returns false and does nothing while an earlier scan still holds a connection, or when path
	 * or mime is null. Otherwise it returns true once connect has been called.
	 */
	public boolean scan(String path, String mime, Callback cb) {
		boolean ret = false;

		if (getConnection() == null && path != null && mime != null) {
			setConnection(path, mime, cb);
			MediaScannerConnection connectionTemp = getConnection();
			if (connectionTemp != null) {
				connectionTemp.connect();
				ret = true;
			} else {
				clearConnection();
			}
		}

		return ret;

	}

	@Override
	public void onMediaScannerConnected() {

		MediaScannerConnection connectionTemp = getConnection();
		if (connectionTemp != null) {
			connectionTemp.scanFile(savePath, mimeType);
		}
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {

		Callback callbackTemp = getCallback();
		if (callbackTemp != null) {
			if (uri != null) {
				callbackTemp.onCompleted(uri.toString());
			} else {
				callbackTemp.onCompleted(null);
			}
		}

		MediaScannerConnection connectionTemp = getConnection();
		if (connectionTemp != null) {

			connectionTemp.disconnect();

		}

		// Clearing comes after the callback and disconnect, so a new scan can only start once this
		// one has fully finished.
		clearConnection();

	}

	private synchronized void setConnection(String path, String mime, Callback cb) {
		connection = new MediaScannerConnection(context, this);

		if (cb != null) {
			callback = cb;
		} else {
			callback = new Callback() {
				@Override
				public void onCompleted(String uri) {
				}
			};
		}
		savePath = new String(path);
		mimeType = new String(mime);
	}

	private synchronized MediaScannerConnection getConnection() {
		return connection;
	}

	private synchronized void clearConnection() {
		if (connection != null) {
			connection = null;
		}
		savePath = null;
		mimeType = null;
		callback = null;
	}

	private synchronized Callback getCallback() {
		return callback;
	}

}
