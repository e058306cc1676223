/*
 * Hosts the score-board view for an established camera connection, forwarding lifecycle calls,
 * saved state, activity results and dialogs to it. A shared HttpClientString is initialised on
 * resume and released on pause. The view is resumed either from onResume, when the service is
 * already established, or from actionServiceConnected after the client's target is set. Each
 * resume reloads the background from the wallpaper preference. Camera-updated broadcasts toggle
 * the view's recording icon and three monitor messages are ignored; any other message finishes the
 * activity.
 */
package com.renvetro.everio_sync_v2;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.renvetro.everio_sync_v2.platform.data.DataBundle;
import com.renvetro.everio_sync_v2.platform.http.ConnectInfo;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;
import com.renvetro.everio_sync_v2.platform.preference.TagWallpaperPreference;
import com.renvetro.everio_sync_v2.platform.widget.TagScoreBoardView;

public class TagScoreBoardActivity extends CustomActivity {
	
	private static final String TAG = "EVERIO TagScoreBoardActivity";
	private static final boolean D = false;
	
	private TagScoreBoardView mScoreBoard;
	private final HttpClientString httpControl = new HttpClientString();
	/**
	 * Root layout whose background follows TagWallpaperPreference. The same view id is released in
	 * onDestroy.
	 */
	private RelativeLayout mBackground;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mBackground = (RelativeLayout)findViewById(R.id.RelativeLayout_Background);
		mScoreBoard = (TagScoreBoardView)findViewById(R.id.TagScoreBoardView_Main);
		mScoreBoard.setHttpClientString(httpControl);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Clearing to resource 0 first drops the previous background before the preference's
		// resource is applied, so a changed wallpaper shows on each resume.
		mBackground.setBackgroundResource(0);
		mBackground.setBackgroundResource(TagWallpaperPreference.getBackgroundResourceId(this));
		
		httpControl.init();
		
		// Otherwise the view stays paused until actionServiceConnected resumes it.
		if (serviceGetState() == MainService.State.ESTABLISHED) {
			if (mScoreBoard != null)	{
				mScoreBoard.onResume();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		httpControl.deinit();
		
		if (mScoreBoard != null) {
			mScoreBoard.onPause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (mScoreBoard != null) {
			mScoreBoard.onDestroy();
		}
		releaseViewResource(findViewById(R.id.RelativeLayout_Background));
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Releases drawables early when the window loses focus while the activity is finishing;
		// onDestroy repeats the release.
		if (hasFocus == false && isFinishing()) {
			releaseViewResource(findViewById(R.id.RelativeLayout_Background));
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The view stores its own state in the activity's bundle. Both save and restore skip this
		// step when the view is missing.
		if (mScoreBoard != null) {
			mScoreBoard.onSaveInstanceState(outState);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		if (mScoreBoard != null) {
			mScoreBoard.onRestoreInstanceState(savedInstanceState);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (mScoreBoard != null) {
			mScoreBoard.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		if (mScoreBoard != null) {
			return mScoreBoard.onCreateDialog(id, args);
		} else {
			return null;
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		if (mScoreBoard != null) {
			mScoreBoard.onPrepareDialog(id, dialog, args);
		}
	}

	@Override
	protected int getContentViewId() {
		return R.layout.tag_scoreboardactivity;
	}

	@Override
	protected View getBackgroundView() {
		return null;
	}

	@Override
	protected void actionServiceConnected() {
		// 最初にステータスを調べる
		switch (serviceGetState()) {
			// 準備完了ならそのまま開始
			case MainService.State.ESTABLISHED: {
				ConnectInfo connectInfo = serviceGetConnectInfo();
				// The client is pointed at the connected camera before the view is resumed.
				httpControl.setTarget(connectInfo);
				
				if (mScoreBoard != null) {
					mScoreBoard.onResume();
				}
				
				// ブロードキャストの準備
				IntentFilter filter = new IntentFilter();
				filter.addAction(CameraService1.ACTION);
				registerBroadcastReceiver(filter);
				
				break;
			}
			// 終了中は終了
			case MainService.State.EXIT: {
				finish();
				break;
			}
			// Any state other than ESTABLISHED ends the screen, just as EXIT does above.
			default : {
				finish();
			}
		}
	}

	@Override
	protected void actionServiceDisconnected() {
	}

	@Override
	protected void actionBroadcastReceived(Intent intent) {
		
		String action = null;
		if (intent != null) {
			action = intent.getAction();
		}
		
		if (action != null) {
			if (CameraService1.ACTION.equals(action)) {
			    actionCamera(intent);
			}
		}
	}

	public void onClickScoreSetting(View v) {
		mScoreBoard.toScoreSetting();
	}

	/**
	 * Goes through onKeyDown, so the button finishes with the same slide-out animation as the back
	 * key.
	 */
	public void onClickBack(View v) {
		// 戻るキーが押下された時の処理を呼び出す
		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				finish();

				overridePendingTransition(R.anim.zoom_in, R.anim.slide_out_right);
			
				ret = true;
				break;
			}
			default: {
			}
		}
		return ret;
	}
	
	private void actionCamera(Intent intent) {
		// A missing message extra gives -1, which finishes the activity through the default
		// branch.
		int message = intent.getIntExtra(MainService.KEY_MESSAGE, -1);

		switch (message) {
			case MainService.MESSAGE_MONITOR_ERROR_IMPOSSIBLE:
			case MainService.MESSAGE_MONITOR_ON_START:
			case MainService.MESSAGE_MONITOR_ON_STOP: {
				// 無視する
				break;
			}
			case MainService.MESSAGE_CAMERA_ERROR: {
                finish();
				break;
			}
			case MainService.MESSAGE_CAMERA_UPDATED: {
				// Status is re-read from the service on each update. A null status leaves the icon
				// unchanged.
				DataBundle status = serviceGetCameraStatus();

				if (status != null) {
					// 録画情報を確認
					String camMotion = status.getString("CamMotion");

					// Example: CamMotion "Recording" shows the icon, while any other value or a
					// missing key hides it.
					boolean iconVisible = false;
					
					if (camMotion != null) {
						if ("Recording".equals(camMotion)) {
							iconVisible = true;
						}
					}
					if (mScoreBoard != null) {
						mScoreBoard.setRecIcon(iconVisible);
					}
				}
				break;
			}
			default : {
				finish();
			}
		}
	}
	
	/*
	 * ImageButton,ImageView,SeekBar resource release convenience method
	 */
	public static final void releaseViewResource(View v) {
		// Clears image, progress and thumb drawables according to the view's type, then detaches
		// and removes the background. For a ViewGroup it recurses depth-first into every child.
		if (v instanceof ImageButton) {
			ImageButton ib = (ImageButton) v;
			ib.setImageDrawable(null);
		}
		else if (v instanceof ImageView) {
			ImageView iv = (ImageView) v;
			iv.setImageDrawable(null);
		}
		else if (v instanceof SeekBar) {
			SeekBar sb = (SeekBar) v;
			sb.setProgressDrawable(null);
			sb.setThumb(null);
		}
		
		// Clearing the callback first stops the old background drawable from keeping a reference
		// to this view.
		if (v.getBackground() != null) {
			v.getBackground().setCallback(null);
		}
		v.setBackgroundDrawable(null);
		
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			int size = vg.getChildCount();
			for (int i = 0; i < size; i++) {
				releaseViewResource(vg.getChildAt(i));
			}
		}
	}
}
