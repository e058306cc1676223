/*
 * Groups four TagPointButton views from one inflated layout and shows one to four of them across
 * two rows. The count comes from the numOfButtons attribute at construction, default 4, and can be
 * changed later with setNumOfButtons, which also sets the first button's background. The buttons
 * start at points 1 to 4. A click on any of them is reported to one listener with the clicked
 * button, its point and this view's id. The index accessors treat any index other than 1, 2 or 3
 * as 0.
 */
package com.renvetro.everio_sync_v2.platform.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.renvetro.everio_sync_v2.R;

/**
 * 点数ボタン複数を統括するViewGroup.
 * <p>
 * 1～4の複数点数ボタンを配置し，ボタンの選択を制御する.
 */
public class TagPointButtonsView extends LinearLayout
        implements View.OnClickListener {

    private static final boolean D = false;
    private static final String TAG = "EVERIO TagPointButtonsView";

    /**
     * 点数ボタンの個数.
     * ここで生成できる点数ボタン数を指定する.
     */
    public static final int NUM_OF_POINTBUTTON = 4;

    /**
     * 点数ボタンViewGroup
     */
    private LinearLayout [] mLlRow;
    /**
     * 点数ボタン
     */
    private TagPointButton [] mPbPoint;

    // 現在のボタン表示数
    private int mNumOfButtons;
    // リスナ.
    private OnPointButtonClickListener mPointButtonClickListener;

    public TagPointButtonsView(Context context) {
        this(context, null);
    }

    public TagPointButtonsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The attributes are read before inflating and recycled once the button count has been
        // applied.
        TypedArray tArray = context
                .obtainStyledAttributes(attrs, R.styleable.TagPointButtons);

        // ボタン絶対数を変更する場合はこのレイアウトを変更する.
        final int TAG_POINTBUTTONS_LAYOUT_FOR_BUTTON_ABSOLUTE_NUM = R.layout.tag_pointbuttons_4;

        View.inflate(context, TAG_POINTBUTTONS_LAYOUT_FOR_BUTTON_ABSOLUTE_NUM, this);

        // Array positions follow the layout ids 01 to 04, so index 0 is TagPointButton01.
        mPbPoint = new TagPointButton[NUM_OF_POINTBUTTON];
        mPbPoint[0] = (TagPointButton) findViewById(R.id.TagPointButton01);
        mPbPoint[1] = (TagPointButton) findViewById(R.id.TagPointButton02);
        mPbPoint[2] = (TagPointButton) findViewById(R.id.TagPointButton03);
        mPbPoint[3] = (TagPointButton) findViewById(R.id.TagPointButton04);

        // This view is the click listener of each button; onClick relies on that when it casts the
        // clicked view.
        for (TagPointButton bt : mPbPoint) { bt.setOnClickListener(this); }

        mLlRow = new LinearLayout[2];
        mLlRow[0] = (LinearLayout) findViewById(R.id.LinearLayout_Row00);
        mLlRow[1] = (LinearLayout) findViewById(R.id.LinearLayout_Row01);

        // Default values.
        setOrientation(VERTICAL);
        // setNumOfButtons clamps the attribute to 1 to 4 and stores the clamped value, replacing
        // the raw value assigned here.
        setNumOfButtons(mNumOfButtons = tArray.getInt(R.styleable.TagPointButtons_numOfButtons, 4));
        tArray.recycle();

        // Initial values.
        mPbPoint[0].setPoint(1);
        mPbPoint[1].setPoint(2);
        mPbPoint[2].setPoint(3);
        mPbPoint[3].setPoint(4);
    }

    /**
     * 点数ボタンのViewを取得する.
     * @return 点数ボタンView
     */
    public TagPointButton getPointButton(int index) {
        // Any index other than 1, 2 or 3, such as -1 or 4, returns button 0 instead of throwing.
        TagPointButton pb;
        switch (index) {
        case 1:
            pb = mPbPoint[1];
            break;
        case 2:
            pb = mPbPoint[2];
            break;
        case 3:
            pb = mPbPoint[3];
            break;
        case 0: default:
            pb = mPbPoint[0];
            break;
        }
        return pb;
    }

    /**
     * 点数ボタンの点数を設定する
     * @param index ボタンのID
     * @param point 点数
     */
    public void setPoint(int index, int point) {
        // Uses the same index mapping as getPointButton; TagPointButton.setPoint ignores points
        // outside 1 to 99.
        switch (index) {
        case 1: mPbPoint[1].setPoint(point); break;
        case 2: mPbPoint[2].setPoint(point); break;
        case 3: mPbPoint[3].setPoint(point); break;
        case 0: default: mPbPoint[0].setPoint(point); break;
        }
    }

    /**
     * 点数ボタンの点数を取得する.
     * @param index ボタンのID.
     * @return ボタンの点数.
     */
    public int getPoint(int index) {
        int point;
        switch (index) {
        case 1:
            point = mPbPoint[1].getPoint();
            break;
        case 2:
            point = mPbPoint[2].getPoint();
            break;
        case 3:
            point = mPbPoint[3].getPoint();
            break;
        case 0:
        default:
            point = mPbPoint[0].getPoint();
            break;
        }
        return point;
    }

    /**
     * 表示する点数ボタンの個数を設定する
     * @param num 表示個数
     */
    public void setNumOfButtons(int num) {
        setNumOfButtons(num, false);
    }

    /**
     * 表示する点数ボタンの個数を設定する
     * @param num 表示個数
     * @param isSmall ボタン1個の時に小さい背景画像を使うならtrue
     */
    public void setNumOfButtons(int num, boolean isSmall) {
        // Out-of-range counts are clamped, not rejected: 0 becomes 1 and 6 becomes 4.
        if (num < 1) { num = 1; }
        if (NUM_OF_POINTBUTTON < num) { num = NUM_OF_POINTBUTTON; }

        mNumOfButtons = num;

        int BG_RES_ID = 0;
        int [] POINTBUTTONS_VISIBILITY = new int[NUM_OF_POINTBUTTON];
        int [] ROW_VISIBILITY = new int[2];

        // One or two buttons need only the first row, while three or four show both rows.
        switch (num) {
        case 1:
            POINTBUTTONS_VISIBILITY[0] = View.VISIBLE;
            POINTBUTTONS_VISIBILITY[1] = View.GONE;
            POINTBUTTONS_VISIBILITY[2] = View.GONE;
            POINTBUTTONS_VISIBILITY[3] = View.GONE;
            ROW_VISIBILITY[0] = View.VISIBLE;
            ROW_VISIBILITY[1] = View.GONE;
            // Only a single button can get the large background, and only when isSmall is false;
            // the one-argument overload always passes false.
            BG_RES_ID = isSmall
                ? R.drawable.btn_base_score_point_s
                : R.drawable.btn_base_score_point_l;
            break;
        case 2:
            POINTBUTTONS_VISIBILITY[0] = View.VISIBLE;
            POINTBUTTONS_VISIBILITY[1] = View.VISIBLE;
            POINTBUTTONS_VISIBILITY[2] = View.GONE;
            POINTBUTTONS_VISIBILITY[3] = View.GONE;
            ROW_VISIBILITY[0] = View.VISIBLE;
            ROW_VISIBILITY[1] = View.GONE;
            BG_RES_ID = R.drawable.btn_base_score_point_s;
            break;
        case 3:
            POINTBUTTONS_VISIBILITY[0] = View.VISIBLE;
            POINTBUTTONS_VISIBILITY[1] = View.VISIBLE;
            POINTBUTTONS_VISIBILITY[2] = View.VISIBLE;
            POINTBUTTONS_VISIBILITY[3] = View.GONE;
            ROW_VISIBILITY[0] = View.VISIBLE;
            ROW_VISIBILITY[1] = View.VISIBLE;
            BG_RES_ID = R.drawable.btn_base_score_point_s;
            break;
        default:
            POINTBUTTONS_VISIBILITY[0] = View.VISIBLE;
            POINTBUTTONS_VISIBILITY[1] = View.VISIBLE;
            POINTBUTTONS_VISIBILITY[2] = View.VISIBLE;
            POINTBUTTONS_VISIBILITY[3] = View.VISIBLE;
            ROW_VISIBILITY[0] = View.VISIBLE;
            ROW_VISIBILITY[1] = View.VISIBLE;
            BG_RES_ID = R.drawable.btn_base_score_point_s;
            break;
        }

        // GONE buttons and rows take no layout space. Only the first button's background is set
        // below; the other buttons' backgrounds are left unchanged.
        for (int i = 0; i < mPbPoint.length; i++) {
            mPbPoint[i].setVisibility(POINTBUTTONS_VISIBILITY[i]);
        }
        for (int i = 0; i < mLlRow.length; i++) {
            mLlRow[i].setVisibility(ROW_VISIBILITY[i]);
        }

        // Common setting.
        mPbPoint[0].setBgImage(BG_RES_ID);
    }

    /**
     * 表示している点数ボタンの個数を取得する
     * @return 表示個数
     */
    public int getNumOfButtons() {
        return mNumOfButtons;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabling or disabling the group does the same to every button, including hidden ones.
        for (TagPointButton bt : mPbPoint) { bt.setEnabled(enabled); }
    }

    /**
     * 点数ボタンがクリックされたときのリスナを設定する
     */
    public void setOnPointButtonClickListener(OnPointButtonClickListener l) {
        // Passing null turns click reporting off.
        mPointButtonClickListener = l;
    }

    public void onClick(View v) {
        // The cast holds because the constructor registers this listener only on the point
        // buttons.
        final TagPointButton tagPb = (TagPointButton)v;
        // The point is read at click time, so it reflects any setPoint call made since
        // construction.
        final int point = tagPb.getPoint();
        if (mPointButtonClickListener != null) {
            mPointButtonClickListener
                    .onPointButtonClick(
                            tagPb,
                            point,
                            this.getId());
        }
    }

    /**
     * 点数ボタンをクリックした際のreceiver.
     */
    public interface OnPointButtonClickListener {
        // viewId は このViewGroupのID.
        public void onPointButtonClick(View v, int point, int viewId);
    }
}
