/*
 * Offers a dialog with a grid of four wallpaper thumbnails and resolves the stored choice to a
 * background drawable for the current screen orientation. When the dialog is bound, the grid gets
 * a GridAdapter over IDS, and its thumbnail size is set from the orientation. Tapping a thumbnail
 * persists its grid position as an int and closes the dialog. getBackgroundResourceId reads the
 * stored index through TagPreferenceManager.getWallpaperType and maps it to a landscape or
 * portrait drawable. GridAdapter reads width and height while building each thumbnail, so these
 * fields must be set before the grid lays out its items.
 */
package com.renvetro.everio_sync_v2.platform.preference;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.renvetro.everio_sync_v2.R;

/**
 * 壁紙設定用カスタムプリファレンス.
 *
 */
public class TagWallpaperPreference extends DialogPreference implements AdapterView.OnItemClickListener {
	
	/** debug用フラグ. */
	private static final boolean D = false;
	/** デバッグ用TAG. */
	private static final String TAG = "EVERIO TagWallpaperPreference";
	
	/** デフォルト. */
	public static final int DEFAULT = 0;
	
	/** IDs. */
    private static final Integer[] IDS = {
        R.drawable.back_score01,
        R.drawable.back_score02,
        R.drawable.back_score03,
        R.drawable.back_score04
    };
    
    /** サムネイルの幅（縦）. */
    private static final int WIDTH_PORTRAIT = 90;
    /** サムネイルの幅（横）. */
    private static final int WIDTH_LANDSCAPE = 180;
    /** サムネイルの高さ（縦）. */
    private static final int HEIGHT_PORTRAIT = 90;
    /** サムネイルの高さ（横）. */
    private static final int HEIGHT_LANDSCAPE = 180;
	
	/** 幅. */
	private int width;
	/** 高さ. */
	private int height;

	/**
	 * コンストラクタ.
	 * @param context Context
	 * @param attrs AttributeSet
	 */
    public TagWallpaperPreference(final Context context, final AttributeSet attrs) {
	    super(context, attrs);
	    init();
	}

	/**
	 * コンストラクタ.
	 * @param context Context
	 * @param attrs AttributeSet
	 * @param defStyle defStyle
	 */
    public TagWallpaperPreference(final Context context, final AttributeSet attrs, final int defStyle) {
	    super(context, attrs, defStyle);
	    init();
	}

	/**
	 * 初期化.
	 */
    private void init() {
        // Clearing both button texts leaves the dialog with no OK or Cancel buttons, so a choice
        // is saved only through onItemClick.
        setPositiveButtonText(null);
        setNegativeButtonText(null);
	}

    /** {@inheritDoc} */
	@Override
	public void onBindDialogView(final View view) {
        // The dialog's root view is cast straight to GridView, so the dialog layout must have a
        // GridView as its root or this throws ClassCastException.
        GridView gv = (GridView)view;
        gv.setAdapter(new GridAdapter(getContext(), IDS));
        gv.setOnItemClickListener(this);
        // Moves the grid to the saved index, which is 0 when nothing has been stored yet.
        gv.setSelection(getPersistedInt(DEFAULT));
        // A landscape screen gets 180x180 thumbnails and a portrait screen gets 90x90.
        boolean isLand = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        width = isLand ? WIDTH_LANDSCAPE : WIDTH_PORTRAIT;
        height = isLand ? HEIGHT_LANDSCAPE : HEIGHT_PORTRAIT;
        super.onBindDialogView(view);
	}

	/** {@inheritDoc} */
	@Override
	public void onItemClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
		// The grid position (0-3) follows the order of IDS, so it is stored directly as the
		// wallpaper index.
		persistInt(position);
		getDialog().dismiss();
	}
	
	/**
	 * 選択したIDを戻す.
	 * @param context Context
	 * @return 選択したID
	 */
	public static int getBackgroundResourceId(final Context context) {
		//Prefファイルから、ユーザの選択したBGのIDを取得する。
		int bgIndex = TagPreferenceManager.getWallpaperType(context);
		// A stored value outside 0 to IDS.length-1, such as -1 or 4, falls back to DEFAULT (0).
		if (bgIndex < 0 || (IDS.length <= bgIndex)) {
			bgIndex = DEFAULT;
		}
		//画面の向きに応じた背景リソースIDを選択する。
		int bgResourceId;
		int orientation = context.getResources().getConfiguration().orientation;
		// Indexes 0-2 each have separate landscape and portrait drawables, but index 3 uses one
		// tile drawable in both orientations. For example, index 1 in portrait gives
		// back_score02_p.
		switch (bgIndex) { 
		case 1:
			bgResourceId = (orientation == Configuration.ORIENTATION_LANDSCAPE)
					? R.drawable.back_score02_l : R.drawable.back_score02_p; break;
		case 2:
			bgResourceId = (orientation == Configuration.ORIENTATION_LANDSCAPE)
					? R.drawable.back_score03_l : R.drawable.back_score03_p; break;
		case 3:
			bgResourceId = R.drawable.tile_back_score_04; break;
		case 0: default:
			bgResourceId = (orientation == Configuration.ORIENTATION_LANDSCAPE)
					? R.drawable.back_score01_l : R.drawable.back_score01_p; break;
		}
		return bgResourceId;
	}
	
	
	/**
	 * GridViewのAdapterクラス.
	 */
    @SuppressWarnings("synthetic-access")
	private class GridAdapter extends ArrayAdapter<Integer> {

        /**
         * コンストラクタ.
         * @param context Context
         * @param objects IDs
         */
        public GridAdapter(final Context context, final Integer[] objects) {
            // The resource id is 0 because getView builds its own ImageViews instead of inflating
            // a layout.
            super(context, 0, objects);
        }

        /** {@inheritDoc} */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            ImageView imageView = null;
            // Only a newly created view gets the current width and height, while a recycled view
            // keeps the size it was created with.
            if (convertView == null) {
                imageView = new ImageView(getContext());
                imageView.setLayoutParams(new AbsListView.LayoutParams(
                		width, height));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                imageView = (ImageView)convertView;
            }
            imageView.setImageResource(0);
            imageView.setImageResource(getItem(position));
            return imageView;
        }
    }

}
