/*
 * Lets the user pick one of 48 background thumbnails from a grid in a dialog, and stores the
 * chosen grid position as an int rather than a drawable ID. When the dialog view is bound, the
 * grid gets an adapter over bg_res and a click listener, and the thumbnail size is picked from the
 * current orientation. A click posts work to the Handler made in the constructor. That work tells
 * the optional Callback, persists the position and dismisses the dialog.
 */
package com.renvetro.everio_sync_v2.platform.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.renvetro.everio_sync_v2.R;

public class BackgroundPreference extends DialogPreference {

	//---------------------------------------------------------------------------
	// 定数
	//---------------------------------------------------------------------------

	private static final boolean D = false;
	private static final String TAG = "EVERIO BackgroundPreference";

	private static final int WIDTH_PORTRAIT = 90;
	private static final int HEIGHT_PORTRAIT = 90;

	private static final int WIDTH_LANDSCAPE = 180;
	private static final int HEIGHT_LANDSCAPE = 180;

	/**
	 * Twelve groups of four thumbnails, 48 entries in all. The persisted value is an index into
	 * this order, so inserting or reordering entries changes which background an already stored
	 * index selects.
	 */
	private final Integer[] bg_res = {
			R.drawable.skin01a_thumb,
			R.drawable.skin01b_thumb,
			R.drawable.skin01c_thumb,
			R.drawable.skin01d_thumb,

			R.drawable.skin02a_thumb,
			R.drawable.skin02b_thumb,
			R.drawable.skin02c_thumb,
			R.drawable.skin02d_thumb,
			
			R.drawable.skin03a_thumb,
			R.drawable.skin03b_thumb,
			R.drawable.skin03c_thumb,
			R.drawable.skin03d_thumb,

			R.drawable.skin04a_thumb,
			R.drawable.skin04b_thumb,
			R.drawable.skin04c_thumb,
			R.drawable.skin04d_thumb,

			R.drawable.skin05a_thumb,
			R.drawable.skin05b_thumb,
			R.drawable.skin05c_thumb,
			R.drawable.skin05d_thumb,

			R.drawable.skin06a_thumb,
			R.drawable.skin06b_thumb,
			R.drawable.skin06c_thumb,
			R.drawable.skin06d_thumb,

			R.drawable.skin07a_thumb,
			R.drawable.skin07b_thumb,
			R.drawable.skin07c_thumb,
			R.drawable.skin07d_thumb,
			
			R.drawable.skin08a_thumb,
			R.drawable.skin08b_thumb,
			R.drawable.skin08c_thumb,
			R.drawable.skin08d_thumb,
			
			R.drawable.skin09a_thumb,
			R.drawable.skin09b_thumb,
			R.drawable.skin09c_thumb,
			R.drawable.skin09d_thumb,
			
			R.drawable.skin10a_thumb,
			R.drawable.skin10b_thumb,
			R.drawable.skin10c_thumb,
			R.drawable.skin10d_thumb,
			
			R.drawable.skin11a_thumb,
			R.drawable.skin11b_thumb,
			R.drawable.skin11c_thumb,
			R.drawable.skin11d_thumb,
			
			R.drawable.skin12a_thumb,
			R.drawable.skin12b_thumb,
			R.drawable.skin12c_thumb,
			R.drawable.skin12d_thumb,
	};	

	//---------------------------------------------------------------------------
	// フィールド
	//---------------------------------------------------------------------------
	
    private final Context context;
    /**
     * Created in the constructor, so it posts to the Looper of the thread that built the
     * preference, and that thread must have a Looper.
     */
    private final Handler handler;
    
	private GridView gridView;
	
	private int width;
	private int height;

	//---------------------------------------------------------------------------
	// コールバック
	//---------------------------------------------------------------------------

	public interface Callback {

		void onChanged();

	}

	private Callback callback;


	//---------------------------------------------------------------------------
	// Preferenceの実装
	//---------------------------------------------------------------------------

	/**
	 * コンストラクタです。<br>
	 * 
	 * @param cont
	 * @param attrs
	 * @param defStyle
	 */
	public BackgroundPreference(Context cont, AttributeSet attrs, int defStyle) {
		super(cont, attrs, defStyle);

		this.context = cont;
		
		this.handler = new Handler();

		gridView = null;

		width = WIDTH_PORTRAIT;
		height = HEIGHT_PORTRAIT;

	}

	public BackgroundPreference(Context cont, AttributeSet attrs) {
		this(cont, attrs, 0);
	}

	/**
	 * Viewにバインドされる処理をオーバーライドします。<br>
	 * 
	 * @param view 対象ビュー
	 * 
	 */
	@Override
	public void onBindDialogView(View view) {

		// Only a GridView root gets the adapter and click listener. Any other layout root gets
		// neither and leaves gridView null.
		if (view instanceof GridView) {

			gridView = (GridView)view;

			gridView.setAdapter(new MyAdapter(context));
			
			gridView.setOnItemClickListener(new ClickListenerImpl());
			
		} else {
			
			gridView = null;
		}

		// The adapter reads width and height only when getView creates a cell, so the size chosen
		// here applies to cells created after this bind. Landscape gives 180×180; portrait or any
		// other orientation gives 90×90.
		Configuration config = context.getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			
			width = WIDTH_LANDSCAPE;
			height = HEIGHT_LANDSCAPE;
			
		} else {
			
			width = WIDTH_PORTRAIT;
			height = HEIGHT_PORTRAIT;
			
		}

		super.onBindDialogView(view);

	}

	//---------------------------------------------------------------------------
	// private
	//---------------------------------------------------------------------------

	private class ClickListenerImpl implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view,
								final int position, final long id) {
			
			// The Runnable runs after onItemClick returns, on the Handler's thread. Position is
			// final so the Runnable can capture it.
			handler.post(new Runnable() { // UIスレッドで変更します。
				@Override
		        public void run() {
					
					// The callback runs before persistInt, so a callback that reads the stored
					// preference at this point still sees the previous index.
					if (callback != null) {
						callback.onChanged();
					}

					// Stores the clicked index. For example, tapping the fifth cell stores 4,
					// which is the skin02a thumbnail.
					persistInt(position);
					
					Dialog dlg = getDialog();
					dlg.dismiss();
					
		        }
			});
			
		}

	}


	
	/**
	 * Builds one ImageView per bg_res entry. getItem and getItemId carry no data, so cells are
	 * told apart only by position.
	 */
	public class MyAdapter extends BaseAdapter {

		private final Context context;

		public MyAdapter(Context c) {
			
			this.context = c;
			
		}
		
		@Override
		public int getCount() {
			return bg_res.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {

			ImageView imageView;
	        
			// A new cell takes the current width and height and stretches its image to fill them.
			// A recycled cell keeps the size it was created with and only gets a new image.
			if (contentView == null){
	            
				imageView = new ImageView(context);
				
				imageView.setLayoutParams(new GridView.LayoutParams(width,
																	height));
				
	            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

			} else {
	        	
	            imageView = (ImageView)contentView;
	            
	        }

			imageView.setImageResource(bg_res[position]);
			
			return imageView;
			
		}
		
	}

	/**
	 * コールバックを設定します。<br>
	 * 
	 * @param cb コールバック
	 *           
	 */
	public void setCallback(Callback cb) {

		// Replaces any earlier callback. Null turns notification off, since the click handler
		// checks for null.
		this.callback = cb;

	}

}
