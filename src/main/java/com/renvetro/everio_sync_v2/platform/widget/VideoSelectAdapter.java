/*
 * Adapts a list of time ranges, given in seconds, into rows that each show a "HH:MM:SS - HH:MM:SS"
 * label and a check image. Rows reuse recycled views through a ViewHolder stored in the view tag.
 * Callers can count checked items, set every checked flag at once, or take a detached copy of the
 * items.
 */
package com.renvetro.everio_sync_v2.platform.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvetro.everio_sync_v2.R;

import java.util.ArrayList;

public class VideoSelectAdapter extends ArrayAdapter<VideoSelectAdapter.Item> {
    private static final String TAG = "EVERIO VideoSelectAdapter";
    private static final boolean D = false;
    private static final int UNCHECKED = 0;
    private static final int CHECKED = 1;

    public static class ViewHolder {
        public TextView timeStr;
        public ImageView checkBox;
    }

    public static class Item {
        public int startTime;
        public int endTime;
        public String text;
        public boolean checked;

        /**
         * The label is built once here, so later changes to startTime or endTime do not update
         * text.
         */
        public Item(int startTime, int endTime, boolean checked) {
            this.checked = checked;
            this.startTime = startTime;
            this.endTime = endTime;
            text = getTimeString(startTime) + " - " + getTimeString(endTime);
        }

        /**
         * Splits seconds into hours, minutes and seconds, for example 3725 becomes "01:02:05".
         * Hours do not wrap, so 90000 gives "25:00:00".
         */
        private static String getTimeString(int time) {
            int hour = time / 3600;
            int minutes = (time % 3600) / 60;
            int second = time % 60;

            return String.format("%02d:%02d:%02d", hour, minutes, second);
        }
    }

    private final LayoutInflater inflater;

    public VideoSelectAdapter(final Context context, final ArrayList<Item> dataList) {
        super(context, 0, dataList);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        if (v != null) {
            holder = (ViewHolder)v.getTag();
        } else {
            v = inflater.inflate(R.layout.video_select_item, null);
            holder = new ViewHolder();
            holder.timeStr = (TextView) v.findViewById(R.id.video_select_item_start_point);
            holder.checkBox = (ImageView) v.findViewById(R.id.video_select_item_check);
            v.setTag(holder);
        }

        Item item = getItem(position);
        if (holder.timeStr != null) {
            holder.timeStr.setText(item.text);
        }

        if (holder.checkBox != null) {
            // The image level selects the checked (1) or unchecked (0) drawable, and needs a
            // level-aware drawable in the item layout.
            holder.checkBox.setImageLevel( (item.checked) ? CHECKED : UNCHECKED );
        }

        return v;
    }

    public int getCheckedCount() {
        int cnt = 0;
        for (int i = 0; i < this.getCount(); i++) {
            Item vsai = this.getItem(i);
            if (vsai.checked) cnt++;
        }
        return cnt;
    }

    /**
     * Only the item flags change, so visible rows show the new state only after the list redraws
     * them.
     */
    public void setAllChecked(boolean checked) {
        for (int i = 0; i < this.getCount(); i++) {
            this.getItem(i).checked = checked;
        }
    }

    /**
     * Returns new Item objects, so changing the returned list or its items leaves the adapter's
     * data untouched.
     */
    public ArrayList<Item> getArrayList() {
        final ArrayList<Item> list = new ArrayList<Item>();
        for (int i = 0; i < this.getCount(); i++) {
            Item vsai = this.getItem(i);
            list.add(new Item(vsai.startTime, vsai.endTime, vsai.checked));
        }
        return list;
    }
}
