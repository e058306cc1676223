// A stand-in for Android's media scanner and media provider (part of the host, not app code).
// Robolectric has neither: MediaScannerConnection asks the "media" provider to scan a file
// (call "scan_file"), and MediaStore's thumbnail calls read thumbnails through it. This provider
// keeps the files it was asked to scan (path, MIME type from the extension) under content uris
// of the external volume, answers queries on them (_id, mime_type, _data) and on their
// thumbnails (by image_id / video_id), and makes a thumbnail by decoding the file (stills) or
// drawing a plain placeholder (videos).
package media;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

public class MediaStandIn extends ContentProvider {

	private static final String ID = "_id";
	private static final String MIME_TYPE = "mime_type";
	private static final String DATA = "_data";
	private static final String KIND = "kind";
	private static final String[] MEDIA_COLUMNS = { ID, MIME_TYPE, DATA };

	/** One scanned file. */
	private static class Item {
		long id;
		String path;
		String mimeType;
		Uri uri;
		/** The thumbnail made for it, or null; its row in the thumbnails table. */
		Thumb thumb;
	}

	private static class Thumb {
		long id;
		File file;
	}

	private final List<Item> items = new ArrayList<Item>();
	private long nextId = 1;
	private long nextThumbId = 1;

	/** Puts the stand-in in place as the "media" provider for the running Robolectric test. */
	public static MediaStandIn register() {
		return Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/** MediaStore.scanFile: records the file and hands back its content uri. */
	@Override
	public synchronized Bundle call(String method, String arg, Bundle extras) {
		if (!MediaStore.SCAN_FILE_CALL.equals(method)) {
			return null;
		}
		File file = new File(arg);
		Bundle ret = new Bundle();
		if (!file.isFile()) {
			return ret;
		}
		Item item = find(file.getAbsolutePath());
		if (item == null) {
			item = new Item();
			item.id = nextId++;
			item.path = file.getAbsolutePath();
			// The MIME type comes from the extension alone, and only .jpg, .jpeg, .mp4 and .3gp
			// are known, whereas Android's media scanner recognises many more formats.
			item.mimeType = mimeType(item.path);
			item.uri = Uri.withAppendedPath(collection(item.mimeType), Long.toString(item.id));
			items.add(item);
		}
		ret.putParcelable(Intent.EXTRA_STREAM, item.uri);
		return ret;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		if (isThumbnails(uri)) {
			String key = isImage(uri) ? "image_id" : "video_id";
			MatrixCursor c = new MatrixCursor(new String[] { ID, key, KIND, DATA });
			for (Item item : items) {
				// Only a selection written out literally as image_id=N or video_id=N matches, and
				// selectionArgs are ignored, unlike Android's provider, which binds them to ?
				// placeholders.
				if (item.thumb != null && selection != null && selection.replace(" ", "").equals(key + "=" + item.id)) {
					c.addRow(new Object[] { item.thumb.id, item.id, MediaStore.Images.Thumbnails.MINI_KIND,
							item.thumb.file.getPath() });
				}
			}
			return c;
		}
		// Selection, its arguments and the sort order are ignored for media rows, unlike Android's
		// media provider, which filters and sorts by them.
		Item item = find(uri);
		String[] columns = projection != null ? projection : MEDIA_COLUMNS;
		MatrixCursor c = new MatrixCursor(columns);
		if (item != null) {
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				if (ID.equals(columns[i])) {
					row[i] = item.id;
				} else if (MIME_TYPE.equals(columns[i])) {
					row[i] = item.mimeType;
				} else if (DATA.equals(columns[i])) {
					row[i] = item.path;
				}
			}
			c.addRow(row);
		}
		return c;
	}

	@Override
	public synchronized String getType(Uri uri) {
		Item item = find(uri);
		return item == null ? null : item.mimeType;
	}

	/** Removes thumbnail rows (and their files) by "_id=?". */
	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		// Only thumbnail rows can be deleted here, whereas Android's media provider also deletes
		// media rows.
		if (isThumbnails(uri) && selectionArgs != null && selectionArgs.length == 1) {
			for (Item item : items) {
				if (item.thumb != null && Long.toString(item.thumb.id).equals(selectionArgs[0])) {
					item.thumb.file.delete();
					item.thumb = null;
					count++;
				}
			}
		}
		return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Inserting is not supported, unlike Android's media provider, which accepts new media
		// rows.
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	/**
	 * ContentResolver.loadThumbnail (behind MediaStore.*.Thumbnails.getThumbnail) asks for "image/*"
	 * with the wanted size in EXTRA_SIZE: answers with the item's thumbnail, made if it has none.
	 */
	@Override
	public synchronized AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
			throws FileNotFoundException {
		Item item = find(uri);
		Point size = opts == null ? null : (Point) opts.getParcelable(ContentResolver.EXTRA_SIZE);
		if (item == null || size == null) {
			throw new FileNotFoundException(uri.toString());
		}
		if (item.thumb == null) {
			item.thumb = makeThumb(item, size);
		}
		ParcelFileDescriptor pfd = ParcelFileDescriptor.open(item.thumb.file, ParcelFileDescriptor.MODE_READ_ONLY);
		return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
	}

	private Thumb makeThumb(Item item, Point size) throws FileNotFoundException {
		Bitmap bitmap;
		if (item.mimeType.startsWith("image/")) {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(item.path, bounds);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inSampleSize = 1;
			while (bounds.outWidth / (opt.inSampleSize * 2) >= size.x
					&& bounds.outHeight / (opt.inSampleSize * 2) >= size.y) {
				opt.inSampleSize *= 2;
			}
			bitmap = BitmapFactory.decodeFile(item.path, opt);
			if (bitmap == null) {
				throw new FileNotFoundException("cannot decode " + item.path);
			}
		} else {
			// Videos get a dark grey placeholder of the requested size rather than a frame taken
			// from the video, as a device would produce.
			bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.DKGRAY);
		}
		Thumb thumb = new Thumb();
		thumb.id = nextThumbId++;
		File dir = new File(getContext().getCacheDir(), "media-thumbnails");
		dir.mkdirs();
		thumb.file = new File(dir, thumb.id + ".png");
		try (FileOutputStream out = new FileOutputStream(thumb.file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new FileNotFoundException(e.toString());
		}
		return thumb;
	}

	private Item find(String path) {
		for (Item item : items) {
			if (item.path.equals(path)) {
				return item;
			}
		}
		return null;
	}

	private Item find(Uri uri) {
		for (Item item : items) {
			if (item.uri.equals(uri)) {
				return item;
			}
		}
		return null;
	}

	private static boolean isThumbnails(Uri uri) {
		return uri.getPathSegments().contains("thumbnails");
	}

	private static boolean isImage(Uri uri) {
		return uri.getPathSegments().contains("images");
	}

	private static Uri collection(String mimeType) {
		if (mimeType.startsWith("image/")) {
			return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		} else if (mimeType.startsWith("video/")) {
			return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		}
		return MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
	}

	/** From the extension, for the kinds of file the app saves. */
	private static String mimeType(String path) {
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		if (ext.equals("jpg") || ext.equals("jpeg")) {
			return "image/jpeg";
		} else if (ext.equals("mp4")) {
			return "video/mp4";
		} else if (ext.equals("3gp")) {
			return "video/3gpp";
		}
		return "application/octet-stream";
	}

}
