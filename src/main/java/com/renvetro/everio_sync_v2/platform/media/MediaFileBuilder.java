package com.renvetro.everio_sync_v2.platform.media;

import com.renvetro.everio_sync_v2.platform.storage.ExternalStorage;

import java.io.File;
import java.text.MessageFormat;
import java.util.Date;

public class MediaFileBuilder {

	private static final boolean DEBUG = false;
	private static final String TAG = "EVERIO MediaFileBuilder";
	/**
	 * Produces the prefix, an 8-digit date and 6-digit time joined by underscores, then the
	 * extension, e.g. "VID_" + yyyyMMdd + "_" + HHmmss + ".mp4".
	 */
	private static final String DATE_TEMPLATE = "{0}_{1,date,yyyyMMdd_HHmmss}.{2}";

	private static final String MIME_JPEG = "image/jpeg";
	private static final String PICTURE_DIR = "Pictures/JVC_IMG";
	private static final String PICTURE_PREFIX = "IMG";
	private static final String JPEG_EXTENSION = "jpg";
	private static final String MIME_MP4 = "video/mp4";
	private static final String MOVIE_DIR = "Movies/JVC_VID";
	private static final String MOVIE_PREFIX = "VID";
	private static final String MP4_EXTENSION = "mp4";


	private MediaFileBuilder() {
	};

	/**
	 * Moves tempFile into the picture or movie folder under a timestamped name and returns the new
	 * File (a name already taken moves on to the next second). Returns null if the MIME type is null
	 * or not JPEG/MP4, storage is not writeable, or the move fails; tempFile then stays where it
	 * was.
	 */
	public static File update(File tempFile, String mimeType) {

		File ret = null;
		File directory = null;
		String directory_path = null;
		String file_prefix = null;
		String file_extension = null;

		if (mimeType != null) {
			if (mimeType.equals(MIME_JPEG)) {
				directory_path = PICTURE_DIR;
				file_prefix = PICTURE_PREFIX;
				file_extension = JPEG_EXTENSION;
			} else if (mimeType.equals(MIME_MP4)) {
				directory_path = MOVIE_DIR;
				file_prefix = MOVIE_PREFIX;
				file_extension = MP4_EXTENSION;
			} else {
				directory_path = null;
				file_prefix = null;
				file_extension = null;
			}
		}

		if (directory_path != null) {
			if (ExternalStorage.isWriteable()) {
				directory = ExternalStorage.getDirectory(directory_path);
			} else {
				directory = null;
			}
		}

		if (directory != null) {
			String filename = null;
			Date now_time = new Date(System.currentTimeMillis());
			Object[] args = new Object[] { file_prefix, now_time, file_extension };
			filename = MessageFormat.format(DATE_TEMPLATE, args);
			if (filename != null) {
				File saveFile = ExternalStorage.getFile(directory_path, filename);
				// Names only resolve to the second, so a second save within the same second finds
				// the name taken. The existing file is never overwritten: the next free second
				// names the new one.
				while ((saveFile != null) && saveFile.exists()) {
					now_time.setTime(now_time.getTime() + 1000);
					saveFile = ExternalStorage.getFile(directory_path, MessageFormat.format(DATE_TEMPLATE, args));
				}
				if (saveFile != null) {
					try {
						if (tempFile.renameTo(saveFile)) {
							ret = saveFile;
						}
					} catch (SecurityException e) {
					}
				}
			}
		}

		return ret;

	}
}
