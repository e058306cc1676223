/*
 * RelativeLayout that derives one side of its measured size from the other by a fixed ratio. The
 * ratio comes from the XML attributes widthAspect, heightAspect and basedOnWidth, which default to
 * 1, 1 and true, giving a square sized from the width. onMeasure rewrites the dependent
 * MeasureSpec before passing both to the normal RelativeLayout measurement.
 */
package com.renvetro.everio_sync_v2.platform.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.renvetro.everio_sync_v2.R;

/**
 * 縦横サイズ比固定のコンテナ {@link RelativeLayout} です。
 *
 */
public class FixedAspectFrame extends RelativeLayout {
    //----------------------------------------------------------------------
    // private fields

    /** アスペクト比の横系 */
    private final int mWidthAspect;

    /** アスペクト比の縦系 */
    private final int mHeightAspect;

    /** 幅基準のフラグ */
    private final boolean mBasedOnWidth;

    //----------------------------------------------------------------------
    // constructors

    /**
     * コンストラクタ
     * @param context  コンテキスト
     */
    public FixedAspectFrame( Context context ) {
        this( context, null );
    }

    /**
     * コンストラクタ
     * @param context  コンテキスト
     * @param attrs    属性セット
     */
    public FixedAspectFrame( Context context, AttributeSet attrs ) {
        this( context, attrs, 0 );
    }

    /**
     * コンストラクタ
     * @param context   コンテキスト
     * @param attrs     属性セット
     * @param defStyle  定義スタイルID
     */
    public FixedAspectFrame( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );

        // カスタムXMLに指定されている属性を取得する
        TypedArray tArray = context.obtainStyledAttributes( attrs, R.styleable.EverioSyncView  );
        // The ratio is fixed at construction. The divisor used in onMeasure must be nonzero or the
        // integer division throws ArithmeticException: widthAspect when sizing from the width,
        // heightAspect otherwise.
        mWidthAspect = tArray.getInt( R.styleable.EverioSyncView_widthAspect, 1 );
        mHeightAspect = tArray.getInt( R.styleable.EverioSyncView_heightAspect, 1 );
        mBasedOnWidth = tArray.getBoolean( R.styleable.EverioSyncView_basedOnWidth, true );
        tArray.recycle();
    }

    //----------------------------------------------------------------------
    // override or implements

    /* (非 Javadoc)
     * @see android.widget.RelativeLayout#onMeasure(int, int)
     */
    @Override
    public void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        if ( mBasedOnWidth ) {
            int widthMode = MeasureSpec.getMode( widthMeasureSpec );
            int widthSize = MeasureSpec.getSize( widthMeasureSpec );
            // Integer math truncates: a width of 400 with widthAspect 16 and heightAspect 9 gives
            // 400 * 9 / 16 = 225. The width's mode is reused, so an EXACTLY width yields an
            // EXACTLY height.
            int result = widthSize * mHeightAspect / mWidthAspect;
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(result, widthMode);
        } else {
            int heightMode = MeasureSpec.getMode( heightMeasureSpec );
            int heightSize = MeasureSpec.getSize( heightMeasureSpec );
            // Mirror case: a height of 300 with a 4:3 ratio gives a width of 300 * 4 / 3 = 400,
            // carrying the height spec's mode.
            int result = heightSize * mWidthAspect / mHeightAspect;
            widthMeasureSpec = MeasureSpec.makeMeasureSpec( result, heightMode );
        }

        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
    }

}
