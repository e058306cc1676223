/*
 * Offers four buttons that choose how many point buttons to configure, from one to four. onClick
 * maps the tapped view id to that count and starts TagSettingPointActivity for a result, passing
 * the count. When the child returns RESULT_OK, this screen passes the same result and data to its
 * own caller and finishes, so the whole setting flow closes together. If the child is cancelled,
 * this menu stays open.
 */
package com.renvetro.everio_sync_v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renvetro.everio_sync_v2.platform.preference.IgnoreSleepPreference;

public class TagSettingPointTypeActivity extends Activity {
    
	// リクエストコード定義
    private static final int REQCODE_SUBMENU = 0;
    
    
	private static final String TAG = "EVERIO TagSettingPointTypeActivity";
    private static final boolean D = false;

    
    
    // ***************************************************
    // ライフサイクルイベント
    // ***************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        
        // このActivityのレイアウトを設定します
        setContentView(R.layout.tag_pointtype);

        // タイトルを設定
        setTitle(R.string.SS312);

    }
    
    
    @Override
    public void onResume() {
        super.onResume();
        
        // スリープを抑止
        IgnoreSleepPreference.setKeepScreen(this);
    }
    

    //子Activityからのアクティビティリターン時の処理
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Any other result code, such as a back press in the child, is ignored here.
    	if (REQCODE_SUBMENU == requestCode) {
    		if (Activity.RESULT_OK == resultCode){
        		//結果をセットし自身も終了します
        		setResult(resultCode, data);
        		finish();
    		}
    	}
    }
    
    
    // ***************************************************
    // ボタンイベント
    // ***************************************************
    public void onClick(View v){
    	// An id outside the four buttons leaves 0, so no activity is started.
    	int iNumOfButtons = 0;

    	// ボタンによるポイントボタン個数種別を判定
    	switch (v.getId()) {
    	case R.id.Button_Nob01:
			iNumOfButtons = 1;
    		break;
    	case R.id.Button_Nob02:
			iNumOfButtons = 2;
    		break;
    	case R.id.Button_Nob03:
			iNumOfButtons = 3;
    		break;
    	case R.id.Button_Nob04:
			iNumOfButtons = 4;
    		break;
    	}
    	
    	if (0 != iNumOfButtons) {
	    	Intent intent = new Intent(this, TagSettingPointActivity.class);
	    	intent.putExtra(TagSettingPointActivity.EXTRAKEY_NUMOFBUTTONS, iNumOfButtons);
	        startActivityForResult(intent, REQCODE_SUBMENU);
    	}
    	
    }
    
}
