/*
 * Produces a mini-kind thumbnail Bitmap for a media item, given its content URI. get reads the
 * item's _id and mime_type, then sends JPEG items to the image path and MP4 or 3GPP items to the
 * video path. Any other type, a missing row or a null URI gives null. Each path first deletes an
 * existing thumbnail row for that id from the matching MediaStore thumbnails table, then asks
 * MediaStore for the thumbnail, which produces a fresh one from the current media.
 */
package com.renvetro.everio_sync_v2.platform.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaThumbnail {

	private static final boolean DEBUG = false;
	private static final String TAG = "EVERIO MediaThumbnail";

	private static final String MEDIA_ID = "_id";
	private static final String MEDIA_MIME_TYPE = "mime_type";
	private static final String IMAGE_ID = "image_id";
	private static final String VIDEO_ID = "video_id";
	private static final String MIME_TYPE_JPEG = "image/jpeg";
	private static final String MIME_TYPE_MP4 = "video/mp4";
	private static final String MIME_TYPE_3GPP = "video/3gpp";
	private static final String[] PROJECTION = new String[] { MEDIA_ID, MEDIA_MIME_TYPE };
	private static final Uri IMAGES_EXTERNAL_URI = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
	private static final Uri VIDEO_EXTERNAL_URI = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;

	/**
	 * Null when the constructor got a null Context; get then returns null without querying
	 * anything.
	 */
	private final ContentResolver cr;
	private final BitmapFactory.Options opt;

	public MediaThumbnail(Context context) {

		final int sampleSize = 1;

		if (context != null) {
			cr = context.getContentResolver();
		} else {
			cr = null;
		}

		opt = new BitmapFactory.Options();
		// A sample size of 1 decodes the thumbnail at full resolution rather than scaling it down.
		opt.inSampleSize = sampleSize;

	}

	public Bitmap get(Uri uri) {
		Bitmap ret = null;

		if (uri != null && cr != null) {
			Cursor c = cr.query(uri, PROJECTION, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					// Stays -1 if the _id column is absent, and is then passed on to the thumbnail
					// lookup as it is.
					long mediaId = -1;
					String mimeType = null;
					int column = c.getColumnIndex(MEDIA_ID);
					if (column > -1) {
						mediaId = c.getLong(column);
					}
					column = c.getColumnIndex(MEDIA_MIME_TYPE);
					if (column > -1) {
						mimeType = c.getString(column);
					}

					if (mimeType != null) {
						if (MIME_TYPE_JPEG.equals(mimeType)) {
							ret = makeImageThumbnail(mediaId);
						} else if (MIME_TYPE_MP4.equals(mimeType)) {
							ret = makeVideoThumbnail(mediaId);
						} else if (MIME_TYPE_3GPP.equals(mimeType)) {
							ret = makeVideoThumbnail(mediaId);
						} else {
							//	failure
							ret = null;
						}
					}
				}
				// Closed whether or not a first row was found.
				c.close();
			}
		}

		return ret;
	}

	private Bitmap makeImageThumbnail(long id) {
		//	delete previous thumbnail
		String selection = IMAGE_ID + "=" + id;
		// Only the first matching thumbnail row is removed: its own _id is read and then used as
		// the delete argument.
		Cursor thumb = cr.query(IMAGES_EXTERNAL_URI, null, selection, null, null);
		if (thumb != null) {
			if (thumb.moveToFirst()) {
				int column = thumb.getColumnIndex(MEDIA_ID);
				if (column > -1) {
					String mediaId = thumb.getString(column);
					if (mediaId != null) {
						cr.delete(IMAGES_EXTERNAL_URI, MEDIA_ID + "=?", new String[] { mediaId });
					}
				}
			}
			thumb.close();
		}

		//	get thumbnail
		return MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, opt);
	}

	private Bitmap makeVideoThumbnail(long id) {
		//	delete previous thumbnail
		String selection = VIDEO_ID + "=" + id;
		Cursor thumb = cr.query(VIDEO_EXTERNAL_URI, null, selection, null, null);
		if (thumb != null) {
			if (thumb.moveToFirst()) {
				int column = thumb.getColumnIndex(MEDIA_ID);
				if (column > -1) {
					String mediaId = thumb.getString(column);
					if (mediaId != null) {
						cr.delete(VIDEO_EXTERNAL_URI, MEDIA_ID + "=?", new String[] { mediaId });
					}
				}
			}
			thumb.close();
		}

		//	get thumbnail
		return MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MINI_KIND, opt);
	}

}
