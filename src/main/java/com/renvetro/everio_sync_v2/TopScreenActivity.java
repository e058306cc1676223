/*
 * Top screen that routes button taps to the starting screen in one of three Wi-Fi modes, to help,
 * to settings, or to an outside app. On each resume it makes the buttons clickable again and shows
 * the mIbMyPocket button only for Japanese locales. A mode tap clears mIsClickable so the starting
 * screen cannot be launched twice; the flag is set back in onResume when this screen returns. An
 * OK result from the starting screen finishes this screen, and so does a service connection
 * reporting an established or exit state. Back press marks the service to exit before the normal
 * back handling runs.
 */
package com.renvetro.everio_sync_v2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Locale;

public class TopScreenActivity extends CustomActivity
{
	private static final String	TAG = "EVERIO "+TopScreenActivity.class.getSimpleName();
    private static final boolean D = false;

	private static final int REQCODE_STARTING = 1;

	private interface DialogId
	{
		public static final int TO_START_MYPOCKET = 1;
	}

	private ImageButton mIbMyPocket;
	/**
	 * Set to false by a mode tap and kept false until the next onResume; while it is false, every
	 * click handler in this class does nothing.
	 */
	private boolean mIsClickable;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		// This is null if the layout has no such view, and onResume checks for that before using
		// it.
		mIbMyPocket = (ImageButton) findViewById(R.id.myPocketButton);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        mIsClickable = true;

        boolean isVisible;

        Configuration config = getResources().getConfiguration();
        Locale currentLocale = config.locale;
        // Locale.equals compares language, country and variant, so ja_JP and plain ja both match,
        // but ja with any other country does not.
        if ( Locale.JAPAN.equals(currentLocale) || Locale.JAPANESE.equals(currentLocale) )
        {
        	isVisible = true;
        }
        else
        {
        	isVisible = false;
        }

        if (mIbMyPocket != null)
        {
        	// INVISIBLE keeps the button's layout space, so other views do not shift when it is
        	// hidden.
        	mIbMyPocket.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
	}

    @Override
	public void onPause()
	{
		super.onPause();
	}

    @Override
	public void onDestroy()
	{
		super.onDestroy();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQCODE_STARTING:
			// スタート画面からの復帰時
			switch (resultCode)
			{
			// Any other result code leaves this screen open so the user can choose again.
			case RESULT_OK:

				// 本画面を破棄する
				finish();

				break;
			}
			break;
		}
	}

	@Override
	protected int getContentViewId()
	{
		return R.layout.top_screen;
	}

	@Override
	protected View getBackgroundView()
	{
		return null;
	}

	@Override
	protected void actionServiceConnected()
	{
		switch (serviceGetState())
		{
		// Both the established and the exit state close this screen; any other state leaves it
		// shown.
		case MainService.State.ESTABLISHED:
			// 強制終了する
			finish();
			break;
		case MainService.State.EXIT:
			// 強制終了する
			finish();
			break;
		default:
		}
	}

	@Override
	protected void actionServiceDisconnected()
	{
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case DialogId.TO_START_MYPOCKET:
			// The framework creates this dialog once and reuses it, which is why onPrepareDialog
			// linkifies the message each time the dialog is shown.
			dialog = createOuterSiteDialog(R.string.outerapp_message, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if ( !MyPocketActivity.startMyPocketApp(getApplicationContext()) )
					{
						// 起動に失敗したらマイポケ促進アクティビティに遷移
						startActivity(new Intent(getApplicationContext(), MyPocketActivity.class));
					}
				}
			});
			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DialogId.TO_START_MYPOCKET:
			// android.R.id.message is the standard AlertDialog message view, and Linkify.ALL makes
			// web, email, phone and map text in it tappable.
			TextView tvMsg = (TextView) dialog.findViewById(android.R.id.message);
			if ( null != tvMsg)
			{
				Linkify.addLinks(tvMsg, Linkify.ALL);
			}
			break;
		default:
			break;
		}
	}

    @Override
    public void onBackPressed()
    {
        // 終了フラグを立てる
        this.serviceSetExit();

        // 戻るキー時処理実行（画面遷移）
        super.onBackPressed();
    }

	// Direct押下時
	public void onClickDirect(View v)
	{
		if (mIsClickable)
		{
			mIsClickable = false;
			// Unlike help, settings and the mIbMyPocket button, a mode tap clears mIsClickable,
			// which blocks every button until onResume runs again.
			Intent STARTintent = new Intent( getApplicationContext(), StartingActivity.class);
			STARTintent.putExtra(StartingActivity.EXTRA_WIFIMODE, MainService.WIFI_DIRECT);
			startActivityForResult(STARTintent, REQCODE_STARTING);
		}
	}

	// Indoor押下時
	public void onClickIndoor(View v)
	{
		if (mIsClickable)
		{
			mIsClickable = false;
			Intent STARTintent = new Intent( getApplicationContext(), StartingActivity.class);
			STARTintent.putExtra(StartingActivity.EXTRA_WIFIMODE, MainService.WIFI_INDOOR);
			startActivityForResult(STARTintent, REQCODE_STARTING);
		}
	}

	// Outdoor押下時
	public void onClickOutdoor(View v)
	{
		if (mIsClickable)
		{
			mIsClickable = false;
			Intent STARTintent = new Intent( getApplicationContext(), StartingActivity.class);
			STARTintent.putExtra(StartingActivity.EXTRA_WIFIMODE, MainService.WIFI_OUTDOOR);
			startActivityForResult(STARTintent, REQCODE_STARTING);
		}
	}

	// ヘルプアイコン押下時
	public void onClickHelp(View v)
	{
		if (mIsClickable)
		{
			Intent HELPintent = new Intent( getApplicationContext(), HelpActivity.class).putExtra(HelpActivity.EXTRA_PAGE, HelpActivity.PAGE_INDEX);
			startActivity(HELPintent);
		}
	}

	public void onClickMyPocket(View v)
	{
		if (mIsClickable)
		{
        	// An installed app is started only after the user confirms in dialog
        	// TO_START_MYPOCKET.
        	if (MyPocketActivity.isMyPocketInstalled(getApplicationContext()))
        	{
        		showDialog(DialogId.TO_START_MYPOCKET);
        	}
        	else
        	{
        		// 単純にマイポケ促進アプリを起動
    			startActivity(new Intent(getApplicationContext(), MyPocketActivity.class));
        	}
		}
	}


	public void onClickSetting(View v)
	{
		if (mIsClickable)
		{
			Intent settingIntent = new Intent(getApplicationContext(), SettingsActivity.class);
			startActivity(settingIntent);
		}
	}

	/**
	 * message is a string resource id. The negative button has no listener, so it only dismisses
	 * the dialog.
	 */
	private Dialog createOuterSiteDialog(int message, DialogInterface.OnClickListener oclicklistener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog =
				builder.setMessage(message)
						.setPositiveButton(R.string.SS16, oclicklistener)
						.setNegativeButton(R.string.deny, null)
						.create();
		return dialog;
	}
}
