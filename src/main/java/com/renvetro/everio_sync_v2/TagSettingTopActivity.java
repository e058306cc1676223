/*
 * A preference menu that loads the tag settings screen and opens one of three sub-screens (team
 * list, point settings, help) when its matching preference is clicked. Every sub-screen is started
 * with the same request code. An OK result from it is passed on as this activity's own result, so
 * the caller sees the outcome of whichever sub-screen was used. The team list entry is disabled
 * when the launching intent says the game has started, and keeping the screen awake is applied
 * again on each resume.
 */
package com.renvetro.everio_sync_v2;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.renvetro.everio_sync_v2.platform.preference.IgnoreSleepPreference;

/**
 * TagSettingActivityトップ画面
 */
public class TagSettingTopActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener
{
    // [log]
    // log tag
    private static final String TAG = "EVERIO " + TagSettingTopActivity.class.getSimpleName();
    // ログ情報の詳細を表示するかどうか
    private static final boolean D = false;

    /**
     * startActivityForResult()にて使用「サブメニュー」
     */
    private static final int    REQCODE_SUBMENU = 0;

    /**
     * ゲーム開始したか(boolean)
     */
    public static final String  EXTRAKEY_ISGAMESTART = "TagSettingTopActivity.IsGameStart";

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.addPreferencesFromResource(R.xml.tag_pref_settingtop);

        // preference設定
        Preference teamlist = this.findPreference(getText(R.string.KEY_PREF_TAG_TEAMLIST));
        Preference point    = this.findPreference(getText(R.string.KEY_PREF_TAG_POINT_SETTING));
        Preference help     = this.findPreference(getText(R.string.KEY_PREF_TAG_HELP));
        
        // All three preferences share this activity as their click listener, and onPreferenceClick
        // tells them apart by key.
        teamlist.setOnPreferenceClickListener(this);
        point.setOnPreferenceClickListener(this);
        help.setOnPreferenceClickListener(this);
        
        // With no intent or no extra, isGameStart stays false and the team list stays enabled.
        boolean isGameStart = false;
        Intent  intent = getIntent();
        if (null != intent)
        {
            // ゲーム開始すると、チーム設定はできない
            isGameStart = intent.getBooleanExtra(EXTRAKEY_ISGAMESTART, false);
        }
        teamlist.setEnabled(!isGameStart);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // スリープ防止を設定
        IgnoreSleepPreference.setKeepScreen(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data)
    {
        super.onActivityResult(reqCode, resCode, data);

        switch (reqCode)
        {
            case REQCODE_SUBMENU:
                // A cancelled or failed sub-screen leaves this activity's result as it was; only
                // RESULT_OK and its data are forwarded to the caller.
                if (RESULT_OK != resCode)
                {
                    break;
                }
                setResult(resCode, data);
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        boolean ret = false;
        Intent intent = null;
        
        String   str = preference.getKey();

        // Keys are compared with strings from resources. An unmatched key leaves intent null, so
        // the click is reported as unhandled by returning false.
        if ( getString(R.string.KEY_PREF_TAG_TEAMLIST).equals(str) == true )
        {
            intent = new Intent(this, TagSettingTeamListActivity.class);
        }
        else if ( getString(R.string.KEY_PREF_TAG_POINT_SETTING).equals(str) == true )
        {
            intent = new Intent(this, TagSettingPointTypeActivity.class);
        }
        else if ( getString(R.string.KEY_PREF_TAG_HELP).equals(str) == true )
        {
            intent = new Intent(this, HelpActivity.class).putExtra(HelpActivity.EXTRA_PAGE, HelpActivity.PAGE_SCORE);
        }
        
        if ( null != intent )
        {
            // サブ画面へ遷移
            startActivityForResult(intent, REQCODE_SUBMENU);
            ret = true;
        }

        return ret;
    }
}
