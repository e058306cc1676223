/*
 * Horizontal row showing a mark text followed by a content text, both built from the
 * EverioSyncView attributes. stringId00 becomes the mark, and stringId01 to stringId04 are joined
 * into the content, skipping unset ones. itemTextSize sizes the mark and contentMargin sets the
 * gap after it. Without an attribute set the row stays empty.
 */
package com.renvetro.everio_sync_v2.platform.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvetro.everio_sync_v2.R;

public class ItemizedTextView extends LinearLayout {

    //----------------------------------------------------------------------
    // constructors

    /**
     * コンストラクタ
     * @param context  コンテキスト
     */
    public ItemizedTextView( Context context ) {
        this( context, null );
    }

    /**
     * コンストラクタ
     * @param context  コンテキスト
     * @param attrs    属性セット
     */
    public ItemizedTextView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        setOrientation( HORIZONTAL );
        setGravity( ( Gravity.TOP | Gravity.LEFT ) );

        if ( attrs != null ) {
            TypedArray tArray = context.obtainStyledAttributes( attrs, R.styleable.EverioSyncView );

            // 各テキスト
            String mark = tArray.getString( R.styleable.EverioSyncView_stringId00 );
            // Example: stringId01 "Rec" and stringId03 "ord" with the others unset yield the
            // content "Record".
            String[] text = {
                    tArray.getString( R.styleable.EverioSyncView_stringId01 ),
                    tArray.getString( R.styleable.EverioSyncView_stringId02 ),
                    tArray.getString( R.styleable.EverioSyncView_stringId03 ),
                    tArray.getString( R.styleable.EverioSyncView_stringId04 ),
            };

            // マーク用テキストのサイズ
            TextView tvMark = new TextView( context, attrs );
            // Both child TextViews are built with this view's attribute set, so they share its XML
            // text styling; the mark's styled size is the fallback when itemTextSize is absent.
            float itemTextSize = tArray.getDimension( R.styleable.EverioSyncView_itemTextSize, tvMark.getTextSize() );

            // マーク用テキストと、コンテント用テキストの間の隙間
            int margin = tArray.getDimensionPixelSize( R.styleable.EverioSyncView_contentMargin, 0 );
            tArray.recycle();

            //----------------------------------------------------------------------
            // 以下でテキストオブジェクトを作成

            // マーク用テキスト作成
            {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT );

                // The gap is the mark's right margin, in pixels from getDimensionPixelSize; 0
                // means no gap.
                params.rightMargin = margin;

                // テキストの設定
                tvMark.setText( mark );
                // getDimension already returns pixels, so the size is applied in PX to avoid
                // scaling it a second time.
                tvMark.setTextSize( TypedValue.COMPLEX_UNIT_PX, itemTextSize ); // テキストサイズ設定
                tvMark.setLayoutParams( params ); // 隙間サイズ設定
            }

            // コンテント用テキスト作成
            TextView tvContent = new TextView( context, attrs );
            {
                // テキストを繋げる
                StringBuilder sb = new StringBuilder();
                for ( String t : text ) {
                    if ( t != null ) {
                        sb.append( t );
                    }
                }

                // テキストの設定
                tvContent.setText( sb.toString() );
                tvContent.setGravity( ( Gravity.TOP | Gravity.LEFT ) );
            }

            //----------------------------------------------------------------------
            // Viewへの追加
            addView( tvMark );
            // The content view has no explicit layout parameters, so the row's defaults apply; the
            // order of the two addView calls puts the mark on the left.
            addView( tvContent );
        }
    }

}
