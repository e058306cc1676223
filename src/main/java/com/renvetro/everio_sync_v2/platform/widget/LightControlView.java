/*
 * Light-setting panel with off, auto and on buttons inflated from light_control. setIndicator
 * swaps the button backgrounds so the one matching the given status string looks selected,
 * starting from "OFF" at construction. setVisible and isVisible show, hide or test the whole
 * panel, and setEnabled toggles the three buttons together.
 */
package com.renvetro.everio_sync_v2.platform.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.renvetro.everio_sync_v2.R;

/**
 * ライト設定画面のView クラスです。
 */
public class LightControlView extends RelativeLayout {
    private ImageButton btnLightOff;
    private ImageButton btnLightAuto;
    private ImageButton btnLightOn;

    /**
     * コンストラクタ（親からのコンストラクタ呼び出し用）
     * @param context : コンテキスト
     */
    public LightControlView (Context context) {
        this(context, null);
    }

    /**
     * コンストラクタ
     * @param context : コンテキスト
     * @param attrs : 属性群
     */
    public LightControlView (Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * コンストラクタ
     * @param context   : コンテキスト
     * @param attrs     : 属性群
     * @param defStyle  : 定義ID
     */
    public LightControlView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The buttons are looked up on this view right after inflating, so setIndicator below can
        // already reach them.
        View.inflate(context, R.layout.light_control, this);

        btnLightOff = (ImageButton)findViewById(R.id.monitor_light_off_btn);
        btnLightAuto = (ImageButton)findViewById(R.id.monitor_light_auto_btn);
        btnLightOn = (ImageButton)findViewById(R.id.monitor_light_on_btn);

        // 表示に合わせてインジケータを設定する。
        setIndicator("OFF");
    }

    /**
     * ライト設定画面の表示/非表示を切り替えます。
     * @param isVisible true:表示 false:非表示
     */
    public void setVisible(boolean isVisible) {
        // GONE rather than INVISIBLE, so a hidden panel takes no space in its parent's layout.
        setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * ライト設定画面が表示されているか判定します。
     * @return  true=表示  false=非表示
     */
    public boolean isVisible() {
        // Only VISIBLE counts as shown; both INVISIBLE and GONE return false.
        return (getVisibility() == View.VISIBLE);
    }

    public void setIndicator(String lightStatus) {
        // Each known status ("OFF", "AUTO", "ON") selects exactly one button and resets the other
        // two; any other string, including null, changes nothing, so the previous indicator stays.
        if ("OFF".equals(lightStatus)) {
            setButtonIndicator(btnLightOff, true);
            setButtonIndicator(btnLightAuto, false);
            setButtonIndicator(btnLightOn, false);

        } else if ("AUTO".equals(lightStatus)) {
            setButtonIndicator(btnLightOff, false);
            setButtonIndicator(btnLightAuto, true);
            setButtonIndicator(btnLightOn, false);

        } else if ("ON".equals(lightStatus)) {
            setButtonIndicator(btnLightOff, false);
            setButtonIndicator(btnLightAuto, false);
            setButtonIndicator(btnLightOn, true);

        }
    }

    /**
     * ボタンの有効/無効を設定する。
     * @param bool 有効/無効
     */
    @Override
    public void setEnabled(boolean bool){
        if(btnLightOff != null){
            btnLightOff.setEnabled(bool);
        }
        if(btnLightOn != null){
            btnLightOn.setEnabled(bool);
        }
        if(btnLightAuto != null){
            btnLightAuto.setEnabled(bool);
        }
    }

    /**
     * ボタンの背景を切り替えます。
     * @param v  : ボタン
     * @param on : true=選択中  false=未選択
     */
    private void setButtonIndicator(View v, boolean on) {
        // Buttons missing from the layout are skipped. The selected button gets
        // btn_base_light_select and the others get btn_base_monitor.
        if (v != null) {
            int resid;
            resid = on ? R.drawable.btn_base_light_select : R.drawable.btn_base_monitor;
            v.setBackgroundResource(0); // 背景を一旦クリアしてから設定する
            v.setBackgroundResource(resid);
        }
    }
}
