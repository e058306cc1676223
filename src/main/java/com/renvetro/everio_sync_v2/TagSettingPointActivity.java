/*
 * Lets the user edit the values shown on one to four point buttons. The button count comes from an
 * intent extra and is clamped to 1..4, and the buttons always start at 1, 2, 3, 4. Tapping a
 * button stores it in mDlg_PbPressed and shows a managed dialog. onPrepareDialog copies that
 * button's value into a numeric field, and the positive button writes the clamped value back to
 * the same button. OK saves the count and the first count points through TagPreferenceManager,
 * then returns RESULT_OK. The pressed button's view id is kept in the instance state, so a dialog
 * that Android restores still has a target button.
 */
package com.renvetro.everio_sync_v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.renvetro.everio_sync_v2.platform.preference.IgnoreSleepPreference;
import com.renvetro.everio_sync_v2.platform.preference.TagPreferenceManager;
import com.renvetro.everio_sync_v2.platform.widget.TagPointButton;
import com.renvetro.everio_sync_v2.platform.widget.TagPointButtonsView;

/* 
 * ポイント設定Activity
 * [起動] TagSettingPointTypeActivity
 */
public class TagSettingPointActivity extends Activity implements TagPointButtonsView.OnPointButtonClickListener {

    /**
     * TagSettingPointTypeActivity puts this key, and onCreate reads it.
     */
    public static final String EXTRAKEY_NUMOFBUTTONS = "TagSettingPointActivity.NumOfButtons";
	
    // ダイアログ
    private EditText mDlg_EtPoint;
    
	// View
    private TagPointButtonsView mPvPoints;
    
    // ダイアログ表示対象ボタン
    private TagPointButton mDlg_PbPressed;
    /** Keeps the pressed button's id across a recreation, for the dialog Android restores. */
    private static final String STATEKEY_PRESSED = "TagSettingPointActivity.Pressed";
    
    
    
	private static final String TAG = "EVERIO TagSettingPointActivity";
    private static final boolean D = false;
	
    
    
    // ***************************************************
    // ライフサイクルイベント
    // ***************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        
        // このActivityのレイアウトを設定します
        setContentView(R.layout.tag_pointbuttonssetting);

        // タイトルを設定
        setTitle(R.string.SS312);

        
        // 起動元からポイントボタン個数を取得
    	Intent intent = getIntent();
        // A missing extra gives 4, and any value outside 1..4 is clamped to the nearest bound. For
        // example, 0 becomes 1 and 7 becomes 4.
        int iNumOfButtons = intent.getIntExtra(EXTRAKEY_NUMOFBUTTONS, 4);
        if (1 > iNumOfButtons) {
        	iNumOfButtons = 1;
        }
        if (4 < iNumOfButtons) {
        	iNumOfButtons = 4;
        }
        
        
        // ポイントボタン設定
        mPvPoints = (TagPointButtonsView)findViewById(R.id.TagPointButtonsView_Point);
    	mPvPoints.setOnPointButtonClickListener(this);
        // All four slots get 1 to 4 whatever the count is. onClick_Ok reads back only the slots
        // below the count, and nothing here loads earlier saved points.
        mPvPoints.setNumOfButtons(iNumOfButtons);
        mPvPoints.setPoint(0, 1);
    	mPvPoints.setPoint(1, 2);
    	mPvPoints.setPoint(2, 3);
    	mPvPoints.setPoint(3, 4);
        // A restored point dialog gets no onPrepareDialog, so its button is found again here.
        if (savedInstanceState != null) {
            mDlg_PbPressed = (TagPointButton)findViewById(savedInstanceState.getInt(STATEKEY_PRESSED, View.NO_ID));
        }
        
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is written only after a button has been tapped. Without it, onCreate asks
        // findViewById for View.NO_ID.
        if (mDlg_PbPressed != null) {
            outState.putInt(STATEKEY_PRESSED, mDlg_PbPressed.getId());
        }
    }

    
    @Override
    public void onResume() {
        super.onResume();
        
        // スリープを抑止
        IgnoreSleepPreference.setKeepScreen(this);
    }
    

    // ***************************************************
    // ボタンイベント
    // ***************************************************
    public void onClick_Ok(View v){
    	
        // データを保存します
        int iNumOfButtons = mPvPoints.getNumOfButtons();
        // The count is stored first, then one point for each index below it. For example, a count
        // of 2 writes indices 0 and 1 only, and leaves the stored entries for 2 and 3 as they
        // were.
        TagPreferenceManager.setNumOfPointButtons(this, iNumOfButtons);
        if (1 <= iNumOfButtons) TagPreferenceManager.setPoint(this, 0, mPvPoints.getPoint(0));
        if (2 <= iNumOfButtons) TagPreferenceManager.setPoint(this, 1, mPvPoints.getPoint(1));
        if (3 <= iNumOfButtons) TagPreferenceManager.setPoint(this, 2, mPvPoints.getPoint(2));
        if (4 <= iNumOfButtons) TagPreferenceManager.setPoint(this, 3, mPvPoints.getPoint(3));

        // Activityを終了します
        setResult(Activity.RESULT_OK);
        finish();
    }
    
    
    // ***************************************************
    // ポイントボタン
    // ***************************************************
    @Override
    public void onPointButtonClick(View v, int point, int parentViewId){
    	// prepareDialogPoint and the positive listener both act on this remembered button.
    	// showDialog builds the dialog once, then reuses it and runs onPrepareDialog before each
    	// showing.
    	mDlg_PbPressed = (TagPointButton)v;
    	showDialog(DialogId.POINT);
    }

    
    // ***************************************************
    // ダイアログ
    // ***************************************************
    private interface DialogId {
    	public static final int POINT = 0;
    }
    

    /**
     * Android calls this only the first time an id is shown. Any id other than POINT returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
        case DialogId.POINT: // ポイント変更
            dlg = createDialogPoint();
        	break;
        }
        return dlg;
    }

    
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
    	switch (id) {
        case DialogId.POINT: // ポイント変更
        	prepareDialogPoint(dlg);
        	break;
        }
    }

    
    
    // --------------------------------------------------------------------------------------------
    // ポイント変更ダイアログ
    // --------------------------------------------------------------------------------------------
    private Dialog createDialogPoint() {
        // ダイアログの作成
        mDlg_EtPoint = new EditText(this);
        // The field allows at most two digits, so the typed text can only be 0 to 99. The positive
        // handler still clamps the value to 1..99.
        mDlg_EtPoint.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(2)} );
        mDlg_EtPoint.setInputType(InputType.TYPE_CLASS_NUMBER);
        mDlg_EtPoint.setGravity(Gravity.CENTER_HORIZONTAL);
        
        // ダイアログ表示モーション
        DialogInterface.OnShowListener osl = new DialogInterface.OnShowListener(){
    		@Override
    		public void onShow(DialogInterface dialog)
    		{
    			// The keyboard is requested once the dialog is visible, so the user can type at
    			// once.
    			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    			imm.showSoftInput(mDlg_EtPoint, 0); // テキスト入力フィールドにフォーカスを当てて、ソフトキーボードを表示
    		}    	
    	};

		// ダイアログの決定ボタン
        AlertDialog.Builder abd = null;
		DialogInterface.OnClickListener oclPositive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
        		// Empty or unparsable text leaves 0, which the clamp raises to 1. For example, ""
        		// gives 1, "0" gives 1 and "57" stays 57.
        		int iPoint = 0;
        		try {
        			iPoint = Integer.valueOf(mDlg_EtPoint.getText().toString());
        		} catch (NumberFormatException e) {
        		}

        		if (1 > iPoint) {
        			iPoint = 1;
        		}
        		if (99 < iPoint) {
        			iPoint = 99;
        		}
        		
        		// ポイント値を設定します
                mDlg_PbPressed.setPoint(iPoint);

            }
        };
        
        // ダイアログ作成
        abd = new AlertDialog.Builder(this)
        .setTitle(R.string.SS308)
        .setView(mDlg_EtPoint)
        .setPositiveButton(R.string.SS322, oclPositive)
        .setNeutralButton(R.string.SS17, null);
        
        // ダイアログ表示モーションの設定
        Dialog dlg = abd.create();
        // The show listener goes on the built Dialog, because the builder chain above does not set
        // one.
        dlg.setOnShowListener(osl);
        
        return dlg;
    }
    

    private void prepareDialogPoint(Dialog dlg) {
    	// The field is filled with the button's current value and fully selected, so the first
    	// keystroke replaces it.
    	int iPoint = mDlg_PbPressed.getPoint();
    	mDlg_EtPoint.setText(String.valueOf(iPoint));
        mDlg_EtPoint.requestFocus();
        mDlg_EtPoint.selectAll();
    }

    
}
