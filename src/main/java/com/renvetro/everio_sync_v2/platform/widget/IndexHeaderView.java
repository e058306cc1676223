package com.renvetro.everio_sync_v2.platform.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.renvetro.everio_sync_v2.R;

/**
 * Indexヘッダの共通部分をくくるViewクラスです。
 *
 */
public class IndexHeaderView extends RelativeLayout  {
    private ImageButton monitorButton;
    private ImageButton settingButton;

    /**
     * 親からのコンストラクタ呼び出し用
     * @param c
     */
    public IndexHeaderView( Context c ) {
        this( c, null );
    }

    /**
     * XMLからのコンストラクタ呼び出し用
     * @param c       コンテキスト
     * @param attrs   属性群
     */
    public IndexHeaderView( Context c, AttributeSet attrs ) {
        this( c, attrs, 0 );
    }

    /**
     * デフォルトのコンストラクタ
     * @param c        コンテキスト
     * @param attrs    属性群
     * @param defStyle 定義ID
     */
    public IndexHeaderView( Context c, AttributeSet attrs, int defStyle ) {
        super( c, attrs, defStyle );
        // This attaches the index_header children to this view before onInit looks them up.
        inflate( c, R.layout.index_header, this );
        onInit( this );
    }

    /**
     * 初期化処理
     * @param view   {@link View} インスタンス
     */
    protected void onInit( View view )  {
        // 各種SET処理
        monitorButton = (ImageButton) view.findViewById(R.id.header_index_ibtn_monitor);
        settingButton = (ImageButton) view.findViewById(R.id.header_index_ibtn_setting);

    }

    /**
     * 設定・モニターボタンの有効/無効を設定する。
     * @param bool 有効/無効
     */
    @Override
    public void setEnabled(boolean bool){
        // Only the monitor and setting buttons change, and a missing button is skipped. The
        // header's own enabled state is left unchanged.
        if(monitorButton != null){
            monitorButton.setEnabled(bool);
        }
        if(settingButton != null){
            settingButton.setEnabled(bool);
        }
    }
}
