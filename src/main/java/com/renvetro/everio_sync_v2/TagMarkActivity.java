/*
 * Shows the tag-mark view for a camera that is already connected, sharing one HttpClientString
 * with that view. The client is initialised on resume and released on pause. The view is resumed
 * only while the service reports ESTABLISHED: either from onResume, or once actionServiceConnected
 * has pointed the client at the camera. On connection the camera status is also checked, and a
 * notice appears unless the camera is recording. Camera broadcasts other than four ignored
 * messages close the screen; the back button and the back key both finish with a slide-out
 * animation.
 */
package com.renvetro.everio_sync_v2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.renvetro.everio_sync_v2.platform.data.DataBundle;
import com.renvetro.everio_sync_v2.platform.http.ConnectInfo;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;
import com.renvetro.everio_sync_v2.platform.widget.TagMarkView;

public class TagMarkActivity extends CustomActivity implements View.OnClickListener {

	private static final String TAG = "EVERIO TagMarkActivity";
	private static final boolean D = false;
	
	private interface DialogId {
		
		int NOT_RECORDING	= 0x00;
	}

	private TagMarkView mMark;
	/**
	 * Handed to mMark in onCreate. Its target is set in actionServiceConnected before
	 * mMark.onResume is called there.
	 */
	private final HttpClientString httpControl = new HttpClientString();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mMark = (TagMarkView)findViewById(R.id.TagMarkView_Mark);
		mMark.setHttpClientString(httpControl);
		
		ImageButton ibBack = (ImageButton)findViewById(R.id.ImageButton_Back);
		ibBack.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		httpControl.init();
		
		// Otherwise the view stays paused until actionServiceConnected resumes it.
		if (serviceGetState() == MainService.State.ESTABLISHED) {
			if (mMark != null)	{
				mMark.onResume();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		httpControl.deinit();
		
		if (mMark != null) {
			mMark.onPause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (mMark != null) {
			mMark.onDestroy();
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
	
	/**
	 * Routes the on-screen back button through onKeyDown, so both exits share its finish and
	 * animation.
	 */
	@Override
	public void onClick(View v) {
		// 戻るキーが押下された時の処理を呼び出す
		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;

		switch (id) {
			case DialogId.NOT_RECORDING: {
				dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.SS336)
					.setPositiveButton(R.string.SS16, null)
					.create();
				break;
			}
			default: {
				// The mark view's own dialogs (its error dialog, id 5).
				return mMark.onCreateDialog(id, null);
			}
		}
		
		return dialog;
	}

	@Override
	protected int getContentViewId() {
		return R.layout.tag_markactivity;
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
				httpControl.setTarget(connectInfo);
				
				if (mMark != null) {
					mMark.onResume();
				}
				
				// ブロードキャストの準備
				IntentFilter filter = new IntentFilter();
				filter.addAction(CameraService1.ACTION);
				registerBroadcastReceiver(filter);
				
				DataBundle status = serviceGetCameraStatus();
				// A missing key or any value other than "Recording" shows the NOT_RECORDING
				// notice. Its OK button only dismisses it.
				String camMotion = status.getString("CamMotion");
				
				if ("Recording".equals(camMotion)) {
						// 録画中である。
				}
				else {
					// 録画中でなければダイアログを表示する
					showDialog(DialogId.NOT_RECORDING);
				}
				break;
			}
			// 終了中は終了
			case MainService.State.EXIT: {
				finish();
				break;
			}
			default : {
				// 上記以外は想定外の状態
				// このアクティビティの表示はできないので終了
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
	
	private void actionCamera(Intent intent) {
		// A missing message extra gives -1, which finishes the activity just as CAMERA_ERROR does.
		int message = intent.getIntExtra(MainService.KEY_MESSAGE, -1);
		
		switch (message) {
			case MainService.MESSAGE_MONITOR_ERROR_IMPOSSIBLE:
			case MainService.MESSAGE_CAMERA_UPDATED:
			case MainService.MESSAGE_MONITOR_ON_START:
			case MainService.MESSAGE_MONITOR_ON_STOP: {
				// 無視する
				break;
			}
			case MainService.MESSAGE_CAMERA_ERROR: {
				finish();
				break;
			}
			default : {
				finish();
			}
		}
	}
	

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is handled. Other keys return false without reaching the superclass
		// handler.
		boolean ret = false;
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				finish();
				overridePendingTransition(R.anim.zoom_in, R.anim.slide_out_left);
				
				ret = true;
				break;
			}
			default: {
			}
		}
		return ret;
	}
	
	/*
	 * ImageButton,ImageView,SeekBar resource release convenience method
	 */
	public static final void releaseViewResource(View v) {
		// Clears image, progress and thumb drawables according to the view's type, then detaches
		// and removes the background. For a ViewGroup it recurses depth-first into every child.
		if (v instanceof ImageButton) {
			ImageButton ib = (ImageButton)v;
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
			ViewGroup vg = (ViewGroup)v;
			int size = vg.getChildCount();
			for (int i = 0; i < size; i++) {
				releaseViewResource(vg.getChildAt(i));
			}
		}
	}
}
