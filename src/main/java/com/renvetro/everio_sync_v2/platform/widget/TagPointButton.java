/*
 * Shows a score from 1 to 99 as digit images over a base image, with one drawable per digit taken
 * from NUMBER_RESID by index. setPoint splits the number into a tens digit and a ones digit, hides
 * the tens digit when it is zero, and ignores values outside the range.
 */
package com.renvetro.everio_sync_v2.platform.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renvetro.everio_sync_v2.R;

/**
 * 点数ボタン.
 * <p>
 * 点数を数字画像で表示する.<br>
 * 画像はすべて res/drawable で定義.<br>
 */
public class TagPointButton extends RelativeLayout {

    private static final boolean D = false;
    private static final String TAG = "EVERIO TagPointButton";

    /** 点数文字画像リソースID配列 */
    private static final int[] NUMBER_RESID = new int[] {
        R.drawable.btn_src_no_point0,
        R.drawable.btn_src_no_point1,
        R.drawable.btn_src_no_point2,
        R.drawable.btn_src_no_point3,
        R.drawable.btn_src_no_point4,
        R.drawable.btn_src_no_point5,
        R.drawable.btn_src_no_point6,
        R.drawable.btn_src_no_point7,
        R.drawable.btn_src_no_point8,
        R.drawable.btn_src_no_point9,
    };

    private ImageView mIvBase;
    private ImageView mIvNum0; // １の位.
    private ImageView mIvNum1; // １０の位.

    /**
     * Starts at 1 and is drawn by the constructor; setPoint keeps it within 1 to 99.
     */
    private int mPoint = 1;

    public TagPointButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.tag_pointbutton, this);

        mIvBase = (ImageView) findViewById(R.id.ImageView_Base);
        mIvNum0 = (ImageView) findViewById(R.id.ImageView_Number00);
        mIvNum1 = (ImageView) findViewById(R.id.ImageView_Number01);

        // Initialize default values.
        setPoint(mPoint);
    }

    public TagPointButton(Context context) {
        this(context, null);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    /**
     * 点数ボタンの背景画像を設定する.
     *
     * @param resourceId ボタン画像リソースID.
     */
    public void setBgImage(int resourceId) {
        // Does nothing if the layout has no base image view.
        if (mIvBase != null) {
            // Clear the current image first.
            mIvBase.setImageResource(0);
            // Set the image actually.
            mIvBase.setImageResource(resourceId);
        }
    }

    /**
     * 点数を取得する.
     * @return 現在画面に表示されている点数 (1～99).
     */
    public int getPoint() {
        return mPoint;
    }

    /**
     * 点数を設定する.
     * <p>
     * 値の範囲は1～99. 範囲外の値は無視する.<br>
     *
     * @param point 設定する点数 [1 - 99].
     */
    public void setPoint(int point) {
        // Values out of range, such as 0 or 100, leave mPoint and the images unchanged.
        if (1 <= point && point <= 99) {
            mPoint = point;
            // 点数時の画面表示
            final int POINT1 = point / 10; // 10の位
            final int POINT0 = point % 10; // 1の位
            final int POINT1_RESID = NUMBER_RESID[POINT1];
            final int POINT0_RESID = NUMBER_RESID[POINT0];
            final int POINT1_VISIBILITY = (POINT1 == 0) ? View.GONE : View.VISIBLE;
            final int POINT0_VISIBILITY = View.VISIBLE;

            // update ImageView.
            if (mIvNum1 != null) {
                // Clear the current image first.
                mIvNum1.setImageResource(0);
                // Set the image actually.
                mIvNum1.setImageResource(POINT1_RESID);
                mIvNum1.setVisibility(POINT1_VISIBILITY);
            }
            if (mIvNum0 != null) {
                // Clear the current image first.
                mIvNum0.setImageResource(0);
                // Set the image actually.
                mIvNum0.setImageResource(POINT0_RESID);
                mIvNum0.setVisibility(POINT0_VISIBILITY);
            }
        }
    }
}
