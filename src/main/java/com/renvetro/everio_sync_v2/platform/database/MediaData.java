/*
 * Plain holder of one media entry. It is filled through the package-private set by Database and
 * read through the getters. recycle releases the decoded thumbnail when the caller is done with
 * it.
 */
package com.renvetro.everio_sync_v2.platform.database;

import android.graphics.Bitmap;

/**
 * One entry of the camera's media list as Database.getMediaData reads it back. An instance that
 * was never filled holds index -1, duration -1, no date-time and no bitmap.
 */
public class MediaData {

	private int index;
	private String dateTime;
	private int duration;
	private Bitmap imageBitmap;

	/**
	 * An index of -1 lets a caller tell an unfilled instance from a found row. getMediaData leaves
	 * out untouched when no row matches, so getIndex() == -1 means the id was not found.
	 */
	public MediaData() {
		index = -1;
		dateTime = null;
		duration = -1;
		imageBitmap = null;
	}

	/**
	 * Fills the entry. Called by Database only.
	 */
	void set(int index, String dateTime, int duration, Bitmap imageBitmap) {
		this.index = index;
		this.dateTime = dateTime;
		this.duration = duration;
		this.imageBitmap = imageBitmap;
	}

	/**
	 * @return the camera's IndexNum, which a transfer request names
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * @return the RFC 3339 date-time text the camera gave
	 */
	public String getDateTime() {
		return dateTime;
	}

	/**
	 * @return length in seconds; negative for a still image
	 */
	public int getDuration() {
		return duration;
	}

	/**
	 * @return the decoded thumbnail, or null
	 */
	public Bitmap getImageBitmap() {
		return imageBitmap;
	}

	/**
	 * Frees the thumbnail's pixels. getImageBitmap returns null afterwards.
	 */
	public void recycle() {
		if (imageBitmap != null) {
			// A recycled Bitmap can no longer be drawn. Clearing the field keeps getImageBitmap
			// from handing it out, and it makes a second recycle call do nothing.
			imageBitmap.recycle();
			imageBitmap = null;
		}
	}
}
