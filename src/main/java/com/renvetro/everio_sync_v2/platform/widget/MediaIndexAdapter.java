/*
 * Backs a list of media entries, each an Item holding a media id and a checked flag, and draws
 * each row from a MediaData record loaded from the Database on demand. getView asks getMediaData
 * for the row's record, which reads it from the database and keeps it in dataIndex keyed by list
 * position. As rows scroll, getView evicts at most one cached record per call from the side the
 * list is moving away from, recycling it. Checked flags live in the Item objects and are read back
 * through getCheckedCount and getCheckedArray, while clear() drops the items and recycles every
 * cached record.
 */
package com.renvetro.everio_sync_v2.platform.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvetro.everio_sync_v2.R;
import com.renvetro.everio_sync_v2.platform.database.Database;
import com.renvetro.everio_sync_v2.platform.database.MediaData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * List adapter for the media index, caching media data per position.
 */
public class MediaIndexAdapter extends ArrayAdapter<MediaIndexAdapter.Item> {

	private static final String TAG = "EVERIO MediaIndexAdapter";

	private static final boolean D = false;

	private final LayoutInflater inflater;

	private final Database mediaDB;

	@SuppressLint("UseSparseArrays")
	private final HashMap<Integer, MediaData> dataIndex = new HashMap<Integer, MediaData>();
	
 	/**
 	 * Cache size getView tolerates before evicting; it only ever grows, tracking the largest
 	 * visible window seen plus a margin.
 	 */
 	private int dataRemainCount;

	/**
	 * Position of the previous getView call, used to tell scroll direction; it is -1 before the
	 * first call, so the first call counts as moving to a higher position.
	 */
	private int prevPos;

	/**
	 * Numeric date with year; the order and separators come from the device locale.
	 */
	private static final int DATE_FLAG = 
		DateUtils.FORMAT_SHOW_YEAR |
		DateUtils.FORMAT_SHOW_DATE |
		DateUtils.FORMAT_NUMERIC_DATE;

	private static final int TIME_FLAG =
		DateUtils.FORMAT_SHOW_TIME |
		DateUtils.FORMAT_24HOUR;

 	/**
 	 * Applied to every row's checkbox in setCheckBoxView; a change through setCheckBoxVisible
 	 * shows up only as rows are bound again.
 	 */
 	private int checkBoxVisibility = View.GONE;

	/**
	 * Image levels set on the checkbox ImageView to pick its checked or unchecked picture.
	 */
	private static final int UNCHECKED = 0;
	private static final int CHECKED = 1;

	public static class Item {
		public int mediaId;
		public boolean checked;

		public Item(int mediaId, boolean checked) {
			this.mediaId = mediaId;
			this.checked = checked;
		}
	}

	/**
	 * Constructor
	 * 
	 * @param cont
	 *            Context
	 * @param db
	 *            Database
	 */
	public MediaIndexAdapter(Context cont, Database db, ArrayList<Item> data) throws NullPointerException {

		// Resource id 0 is passed because getView inflates the row layout itself and never uses
		// ArrayAdapter's default view.
		super(cont, 0, data);

		boolean exceptionFlag = false;
		
		if (cont != null) {
			inflater = (LayoutInflater) cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		} else {
			// Both branches assign the final field, so it is set on every path before the
			// exception below.
			inflater = null;
			exceptionFlag = true;
		}

		if (db != null) {
			mediaDB = db;
		} else {
			mediaDB = null;
			exceptionFlag = true;
		}
		
		// Thrown only after both checks, so a missing context or a missing database each fails
		// construction.
		if (exceptionFlag) {
			throw new NullPointerException();
		}
		
		dataRemainCount = 0;
		prevPos = -1;
	}

	public MediaIndexAdapter(Context cont, Database db) throws NullPointerException {
		this(cont, db, new ArrayList<Item>());
	}

	/**
	 * Get a View that displays the data at the specified position in the data
	 * set.
	 * 
	 * @param position
	 *            int
	 * @param convertView
	 *            View
	 * @param parent
	 *            ViewGroup
	 * @return View
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int firstIndex = -1;
		int lastIndex = -1;
		
		if (parent instanceof ListView) {
			ListView listView = (ListView)parent;
			firstIndex = listView.getFirstVisiblePosition();
			lastIndex = listView.getLastVisiblePosition();
			// Visible row count plus four spare rows. Example: first 3 and last 9 give 7 visible
			// rows, so keepData is 11.
			int keepData = lastIndex - firstIndex + 1 + 1 + 2;
			if (keepData >= dataRemainCount) {
				dataRemainCount = keepData;
			}
		}

		// With no ListView parent the limit stays as it was, 0 on a new adapter, so any cached
		// record triggers an eviction attempt.
		if (dataRemainCount < dataIndex.size()) {
			// Passes the window widened by one row on each side; moving to a higher position than
			// last time evicts a lower cached position, otherwise a higher one.
			removeInvisibleDataFromIndex(firstIndex - 1, lastIndex + 1, (position > prevPos));
		}
		
		View ret = null;
		if (convertView != null) {
			ret = convertView;
		} else {

			// inflater is non-null here because the constructor throws without a context.
			ret = inflater.inflate(R.layout.media_index_item, parent, false);
			// view holder
			if (ret != null) {
				// The holder keeps the child views so that binding a recycled row skips
				// findViewById.
				ViewHolder holder = new ViewHolder();
				holder.imageView = ret.findViewById(R.id.media_index_item_image_thumbnail);
				holder.dateView = ret.findViewById(R.id.media_index_item_text_date);
				holder.timeView = ret.findViewById(R.id.media_index_item_text_time);
				holder.durationView = ret.findViewById(R.id.media_index_item_text_duration);
				holder.checkboxView = ret.findViewById(R.id.media_index_item_check);
				ret.setTag(holder);
			}
		}
		
		Item listItem = getItem(position);
		// Set before the record is loaded so the check state shows even when no MediaData is
		// returned.
		setCheckBoxView(ret, listItem.checked);
		
		MediaData mediaData = getMediaData(position);
		if (ret != null && mediaData != null) {
			setImageBitmapView(ret, mediaData.getImageBitmap());

			Time time = new Time();
			// The record's date string is parsed as RFC 3339, and normalize(false) then yields the
			// epoch milliseconds used for both the date and the time text.
			time.parse3339(mediaData.getDateTime());

			long millis = time.normalize(false);
			setDateView(ret, DateUtils.formatDateTime(getContext(), millis, DATE_FLAG));
			setTimeView(ret, DateUtils.formatDateTime(getContext(), millis, TIME_FLAG));

			int duration = mediaData.getDuration();
			if (duration >= 0) {
				// Duration is split into hours, minutes and seconds. Example: 3725 gives 1, 2 and
				// 5, shown as [01h02m05s]. Hours above 99 print more than two digits.
				int durationH = duration / 3600;
				int durationM = duration % 3600 / 60;
				int durationS = duration % 3600 % 60;
				// Shows the duration text; the next line then hides the checkbox for such rows,
				// overriding the visibility setCheckBoxView applied.
				setDurationView(ret, "[" + String.format("%1$02d", durationH) + "h" + String.format("%1$02d", durationM) + "m" + String.format("%1$02d", durationS) + "s]");
				((ViewHolder) ret.getTag()).checkboxView.setVisibility(View.GONE);
			} else {
				// A negative duration hides the duration text, which also removes what a recycled
				// row showed before.
				goneDurationView(ret);
			}
		}
		
		// Stored after eviction so the next call compares against this position.
		prevPos = position;

		return ret;
	}

	/**
	 * Removes all data from this Adapter. 
	 */
	@Override
	public void clear() {
		// Items are removed first; then each cached record is recycled and the cache emptied,
		// since its positions no longer match any item.
		super.clear();

		if (dataIndex != null) { 
			for (MediaData data : dataIndex.values()) {
				data.recycle();
			}

			dataIndex.clear(); 
		}

		notifyDataSetChanged();

		// Requests a garbage collection after the bitmaps are released; the runtime may ignore it.
		System.gc();
	}

	/**
	 * @return int
	 */
	public int getCheckedCount() {
		int i;
		int checkedCount = 0;
		// Counts over every item, not just the visible rows.
		for (i = 0; i < getCount(); i++) {
			Item data = getItem(i);
			if (data.checked == true) {
				checkedCount++;
			}
		}

		return checkedCount;
	}

	/**
	 * Changes only the Item flags; call notifyDataSetChanged so that visible rows redraw.
	 */
	public void setAllChecked(boolean checked) {
		int i = 0;
		for (i = 0; i < getCount(); i++) {
			getItem(i).checked = checked;
		}
	}

	public void setCheckBoxVisible(boolean isVisible) {
		checkBoxVisibility = isVisible ? View.VISIBLE : View.GONE;
	}

	public boolean[] getCheckedArray() {
		// Index i holds the flag of the item at adapter position i.
		boolean checkedArray[] = new boolean[getCount()];
		for (int i = 0; i < checkedArray.length; i++) {
			Item data = getItem(i);
			checkedArray[i] = data.checked;
		}

		return checkedArray;
	}

	/**
	 * @param position
	 *            int
	 * @return MediaData
	 */
	public MediaData getMediaData(int position) {

		MediaData ret = null;

		Integer pos = Integer.valueOf(position);
		if (dataIndex.containsKey(pos)) {
			ret = dataIndex.get(pos);
		}
			
		// A cached record is reused only while its bitmap is present; one without a bitmap is
		// reloaded into a new MediaData that replaces it in the cache.
		if (ret == null || (ret != null && ret.getImageBitmap() == null)) {
			Item listItem = getItem(position);
			if (listItem != null) {
				Integer mediaId = listItem.mediaId;

				ret = new MediaData();
				if (mediaId != null) {
					try {
						// An IOException from the read is ignored, and the new object is still
						// cached and returned.
						mediaDB.getMediaData(mediaId.intValue(), true, ret);
					} catch (IOException e) {
					}
					dataIndex.put(pos, ret);
				}

			}
		}

		return ret;
	}

	public String getDate(int position) {

		// Goes through getMediaData, so it may load and cache the record just as getView does.
		MediaData mediaData = getMediaData(position);

		Time time = new Time();
		time.parse3339(mediaData.getDateTime());		

		return DateUtils.formatDateTime(getContext(), time.normalize(false), DATE_FLAG);
	}

	/**
	 * @param parent
	 *            View
	 * @param data
	 *            String
	 */
	private void setDateView(View parent, String data) {
		TextView dateView = null;
		if (parent != null) {
			ViewHolder holder = (ViewHolder) parent.getTag();
			// Each setter below takes the ViewHolder from the row's tag and does nothing if the
			// row, the holder or the expected view type is missing.
			if (holder != null && holder.dateView instanceof TextView) {
				dateView = (TextView) holder.dateView;
			}
		}
		if (dateView != null) {
			dateView.setText(data);
		}
	}

	/**
	 * @param parent
	 *            View
	 * @param data
	 *            String
	 */
	private void setTimeView(View parent, String data) {
		TextView timeView = null;
		if (parent != null) {
			ViewHolder holder = (ViewHolder) parent.getTag();
			if (holder != null && holder.timeView instanceof TextView) {
				timeView = (TextView) holder.timeView;
			}
		}
		if (timeView != null) {
			timeView.setText(data);
		}
	}

	/**
	 * @param parent
	 *            View
	 * @param data
	 *            String
	 */
	private void setDurationView(View parent, String data) {
		TextView durationView = null;
		
		if (parent != null) {

			ViewHolder holder = (ViewHolder)parent.getTag();

			if (holder != null && holder.durationView instanceof TextView) {
				durationView = (TextView)holder.durationView;
			}
		} 

		if (durationView != null) {
			// Made visible each time, since goneDurationView may have hidden the duration on this
			// recycled row.
			durationView.setVisibility(TextView.VISIBLE);
			durationView.setText(data);
		}
	}

	/**
	 * @param parent
	 *            View
	 */
	private void goneDurationView(View parent) {
		TextView durationView = null;

		if (parent != null) {

			ViewHolder holder = (ViewHolder)parent.getTag();

			if (holder != null && holder.durationView instanceof TextView) {
				durationView = (TextView)holder.durationView;
			}
		} 

		if (durationView != null) {
			durationView.setVisibility(TextView.GONE);
		}
	}

	private void setCheckBoxView(View parent, boolean isChecked) {
		ImageView checkboxView = null;

		if (parent != null) {

			ViewHolder holder = (ViewHolder)parent.getTag();

			if (holder != null && holder.checkboxView instanceof ImageView) {
				checkboxView = (ImageView)holder.checkboxView;
			}
		} 

		if (checkboxView != null) {
			checkboxView.setImageLevel(isChecked ? CHECKED : UNCHECKED);
			checkboxView.setVisibility(checkBoxVisibility);
		}
	}

	/**
	 * @param parent
	 *            View
	 * @param data
	 *            Bitmap
	 */
	private void setImageBitmapView(View parent, Bitmap data) {

		ImageView imageView = null;

		// A null bitmap leaves the ImageView unchanged, so a recycled row keeps its previous
		// thumbnail.
		if (parent != null && data != null) {

			ViewHolder holder = (ViewHolder)parent.getTag();

			if (holder != null && holder.imageView instanceof ImageView) {
				imageView = (ImageView)holder.imageView;
			}
		} 

		if (imageView != null) {
			imageView.setImageBitmap(data);
		}
	}

	/**
	 * Removes at most one entry per call because each loop stops after the first hit. Which
	 * qualifying key goes first follows HashMap iteration order, which is unspecified.
	 */
	private void removeInvisibleDataFromIndex(int firstVisiblePos, int lastVisiblePos, boolean isDown) {
		
		// Keys are copied to an array so that entries can be removed while looping.
		Object[] keys = dataIndex.keySet().toArray();
		
		// The bound is lowered once more here, so getView's firstIndex - 1 becomes firstIndex - 2.
		// Example: with first visible 10 a key below 8 is evicted, and with last visible 20 a key
		// above 22.
		firstVisiblePos -= 1;
		int lastInvisiblePos = lastVisiblePos + 1;
		
		if (isDown) {
			for (int i = 0, size = dataIndex.size(); i < size; i++) {
				if (keys[i] instanceof Integer) {
					Integer key = (Integer)keys[i];
					if (key < firstVisiblePos) {
						MediaData data = dataIndex.get(key);
						if (data != null) {
							data.recycle();
							dataIndex.remove(key);
							break;
						}
					}
				}
			}
		}
		else {
			for (int i = 0, size = dataIndex.size(); i < size; i++) {
				if (keys[i] instanceof Integer) {
					Integer key = (Integer)keys[i];
					if (key > lastInvisiblePos) {
						MediaData data = dataIndex.get(key);
						if (data != null) {
							data.recycle();
							dataIndex.remove(key);
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * 
	 *
	 * Hold View class.
	 * 
	 */
	private static class ViewHolder {
		/**
		 * Fields are typed View; the setters check the real type with instanceof before casting.
		 */
		public View imageView;
		public View dateView;
		public View timeView;
		public View durationView;
		public View checkboxView;
	}
}
