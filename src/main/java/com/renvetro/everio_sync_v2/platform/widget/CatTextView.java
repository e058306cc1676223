/*
 * TextView whose text is built once at construction by joining its normal text with up to five
 * extra string attributes, stringId00 to stringId04 from the EverioSyncView styleable, in that
 * order. Views created without an attribute set keep their text unchanged.
 */
package com.renvetro.everio_sync_v2.platform.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.renvetro.everio_sync_v2.R;

/**
 * ResId を複数指定できる機能を追加した {@link TextView} です。
 */
public class CatTextView extends TextView {

    //----------------------------------------------------------------------
    // constructors

    /**
     * コンストラクタ
     * @param context  コンテキスト
     */
    public CatTextView( Context context ) {
        super( context );
        onInit( context, null );
    }

    /**
     * コンストラクタ
     * @param context  コンテキスト
     * @param attrs    属性セット
     */
    public CatTextView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        onInit( context, attrs );
    }

    /**
     * コンストラクタ
     * @param context   コンテキスト
     * @param attrs     属性セット
     * @param defStyle  スタイルID
     */
    public CatTextView( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
        onInit( context, attrs );
    }

    //----------------------------------------------------------------------
    // private methods

    /**
     * デフォルトコンストラクタで呼び出され初期化処理をおこないます。
     * @param context  コンテキスト
     * @param attrs    属性セット
     */
    private void onInit( Context context, AttributeSet attrs ) {
        TypedArray tArray;
        if ( attrs != null ) {
            tArray = context.obtainStyledAttributes( attrs, R.styleable.EverioSyncView );

            // getText() already holds any android:text value applied by the TextView super
            // constructor, so that value leads the joined string.
            String text[] = {
                    getText().toString(),
                    tArray.getString( R.styleable.EverioSyncView_stringId00 ),
                    tArray.getString( R.styleable.EverioSyncView_stringId01 ),
                    tArray.getString( R.styleable.EverioSyncView_stringId02 ),
                    tArray.getString( R.styleable.EverioSyncView_stringId03 ),
                    tArray.getString( R.styleable.EverioSyncView_stringId04 ),
            };
            // Every attribute value is read into the array before recycling, since the TypedArray
            // must not be used afterwards.
            tArray.recycle();

            StringBuilder sb = new StringBuilder();
            // Unset attributes come back as null and are skipped. Example: text "A", stringId00
            // "B", stringId02 "C" and the rest unset give "ABC".
            for ( String t : text ) {
                if ( t != null ) {
                    sb.append( t );
                }
            }

            setText( sb.toString() );
        }
    }

}
