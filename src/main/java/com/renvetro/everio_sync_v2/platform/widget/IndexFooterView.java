/*
 * Footer bar with the avchd, iframe and still buttons inflated from index_footer.
 * setSelected(String) marks the button for the current mode by switching drawable levels on the
 * button backgrounds. setIframeVisible and setEnabled act on whichever buttons were found in the
 * layout.
 */
package com.renvetro.everio_sync_v2.platform.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.renvetro.everio_sync_v2.R;

public class IndexFooterView extends LinearLayout {
    private ImageButton avchdButton;
    private ImageButton iframeButton;
    private ImageButton stillButton;
    /**
     * Background drawable levels: 0 for the normal look, 1 for the selected one.
     */
    private static final int BG_NORMAL = 0;
    private static final int BG_SELECTED = 1;
    /**
     * 親からのコンストラクタ呼び出し用
     * @param c
     */
    public IndexFooterView( Context c ) {
        this( c, null );
    }

    /**
     * XMLからのコンストラクタ呼び出し用
     * @param c       コンテキスト
     * @param attrs   属性群
     */
    public IndexFooterView( Context c, AttributeSet attrs ) {
        super( c, attrs );
        // Inflates the layout with this view as parent and attaches the children, so onInit can
        // find the buttons through this view.
        inflate( c, R.layout.index_footer, this );
        onInit( this );
    }

    /**
     * 初期化処理
     * @param view   {@link View} インスタンス
     */
    protected void onInit( View view )  {
        // 各種SET処理
        avchdButton = (ImageButton) view.findViewById(R.id.index_footer_ibtn_avchd);
        stillButton = (ImageButton) view.findViewById(R.id.index_footer_ibtn_still);
        iframeButton = (ImageButton) view.findViewById(R.id.index_footer_ibtn_iframe);
    }

    /**
     * 現在のモードに応じて、ボタンを選択状態にする。
     * @param mode 現在のIndexの状態（画像、動画、IFrame）
     */
    public void setSelected(String mode) {
        // For a known mode string exactly one button gets level 1 and the other two get 0; any
        // other string, including null, leaves every level as it was. All three buttons must exist
        // in the layout, since their backgrounds are used directly.
        if ("VideoIndex".equals(mode)) {
            avchdButton.getBackground().setLevel(BG_SELECTED);
            iframeButton.getBackground().setLevel(BG_NORMAL);
            stillButton.getBackground().setLevel(BG_NORMAL);
        } else if ("VideoIndexIframe".equals(mode)) {
            avchdButton.getBackground().setLevel(BG_NORMAL);
            iframeButton.getBackground().setLevel(BG_SELECTED);
            stillButton.getBackground().setLevel(BG_NORMAL);
        } else if ("StillImageIndex".equals(mode)) {
            avchdButton.getBackground().setLevel(BG_NORMAL);
            iframeButton.getBackground().setLevel(BG_NORMAL);
            stillButton.getBackground().setLevel(BG_SELECTED);
        }
    }
    /**
     * IFrameボタンを表示/非表示する
     * @param isVisible : 表示 true/非表示 falseを指定。
     */
    public void setIframeVisible(boolean isVisible) {
        if (iframeButton != null) {
            // INVISIBLE keeps the button's space in the row, so the other buttons do not shift
            // when iframe is hidden.
            iframeButton.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * ボタンの有効/無効を設定する。
     * @param enabled 有効なボタン=true
     */
    @Override
    public void setEnabled(boolean enabled) {
        if(avchdButton != null){
            avchdButton.setEnabled(enabled);
        }
        if(iframeButton != null){
            iframeButton.setEnabled(enabled);
        }
        if(stillButton != null){
            stillButton.setEnabled(enabled);
        }
    }
}
