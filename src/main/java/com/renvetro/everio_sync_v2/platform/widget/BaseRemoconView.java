package com.renvetro.everio_sync_v2.platform.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * すべてのリモコンViewのベースとなるViewクラスです。
 *
 */
public abstract class BaseRemoconView extends FrameLayout implements View.OnClickListener, View.OnTouchListener {

    //----------------------------------------------------------------------
    // private fields

    /** クラス名表示用タグ */
    private static final String TAG = "EVERIO " + BaseRemoconView.class.getSimpleName();

    /**
     * Setting this to true turns on the debug logs in onClick and onTouch.
     */
    private static final boolean D = false;
    
    /**
     * This field is read and written only through the synchronized setCallback and getCallback, so
     * a callback set from another thread is seen here. While it is null, events are dropped.
     */
    private Callback callback = null;

    //----------------------------------------------------------------------
    // constructors

    /**
     * コンストラクタ
     * @param context  コンテキスト
     */
    public BaseRemoconView( Context context ) {
        this( context, null );
    }

    /**
     * コンストラクタ
     * @param context  コンテキスト
     * @param attrs    属性セット
     */
    public BaseRemoconView( Context context, AttributeSet attrs ) {
        this( context, attrs, 0 );
    }

    /**
     * コンストラクタ
     * @param context   コンテキスト
     * @param attrs     属性セット
     * @param defStyle  定義スタイルID
     */
    public BaseRemoconView( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
    }

    /**
     * コンストラクタ
     * @param context   コンテキスト
     * @param attrs     属性セット
     * @param defStyle  定義スタイルID
     * @param layoutId  リソースのレイアウトID
     */
    public BaseRemoconView( Context context, AttributeSet attrs, int defStyle, int layoutId ) {
        // Only this constructor inflates a layout and calls onInit. The other three leave the view
        // empty.
        this( context, attrs, defStyle );

        // The result is null if the context is null, the context has no inflater, or inflation
        // throws, so onInit must accept a null view.
        View view = initView( context, layoutId );
        // onInit runs inside this constructor, before subclass field initializers and constructor
        // bodies run. A subclass field assigned in onInit must have no initializer, or that
        // initializer resets it once this constructor returns.
        onInit( view );
    }

    //----------------------------------------------------------------------
    // public methods

    /**
     * {@link Callback} を設定します。
     * @param cb {@link Callback} インスタンス
     */
    public synchronized void setCallback( Callback cb ) {
        callback = cb;
    }

    /*
     * (非 Javadoc)
     * @see android.view.View$OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick( View v ) {
        String code;

        if ( v != null ) {
            if (D) Log.d(TAG, "onClick"+ v.getTag() + " ");

            // Only a String tag counts as a remocon code. A view with no tag, or a tag of another
            // type, produces no callback.
            Object tag = v.getTag();

            code = null;
            if (tag instanceof String) {
                code = new String ((String)tag);
            }

            if ( code != null ) {
                if (D) Log.d(TAG, "onClick ()");
                callCallbackOnClicked( code );
            }
        }

        return ;
    }

    /*
     * (非 Javadoc)
     * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
     */
    @Override
    public boolean onTouch( View v, MotionEvent event ) {
        // This is always false, so the touch is not consumed and the button still handles it
        // itself, including its pressed state and click detection.
        boolean ret = false;

        int action = event.getAction();
        String code ;

        if ( v != null ) {
            if (D) Log.d(TAG, "onClick"+ v.getTag() + " ");
            Object tag = v.getTag();
            code = null;
            if (tag instanceof String) {
                code = new String ((String)tag);
            }

            if ( code != null ) {
                // A held button gets onPressed on DOWN and one onReleased on either UP or CANCEL,
                // so a cancelled gesture is still released. MOVE is ignored.
                switch ( action ) {
                case MotionEvent.ACTION_DOWN:
                    if (D) Log.d(TAG, "ACTION_DOWN ()");
                    callCallbackOnPressed( code );
                    break;
                case MotionEvent.ACTION_UP:
                    if (D) Log.d(TAG, "ACTION_UP () ");
                    // ACTION_UP も ACTION_CANCEL と同じく押上として通知する
                case MotionEvent.ACTION_CANCEL:
                    if (D) Log.d(TAG, "ACTION_CANCEL ()");
                    callCallbackOnReleased( code );
                    break;
                case MotionEvent.ACTION_MOVE:
                default:
                    break;
                }
            }
        }

        return ret;
    }

    //----------------------------------------------------------------------
    // protected methods

    /**
     * オーバライドされるデフォルトのコンストラクタから
     * 呼び出されるメソッドです。
     * @param view   {@link View} インスタンス
     */
    protected abstract void onInit( View view );

    //----------------------------------------------------------------------
    // private methods

    /**
     * リモコンの画面を表示するレイアウトを表示します。
     * @param context  コンテキスト
     * @param layoutId リソースのレイアウトID
     * @return         レイアウトを表示したView
     */
    private View initView( Context context, int layoutId ) {
        LayoutInflater inflater = null;
        View view = null;

        if ( context != null ) {
            // サービスからインフレータを取得
            inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        }

        if ( inflater != null ) {
            try {
                // With attachToRoot true, the layout's children are added to this view and the
                // returned View is this view itself, not the layout root.
                view = inflater.inflate( layoutId, this, true );
            } catch ( Exception e ) {
                Log.d( TAG, "initView exception:" + this );
            }            
        }

        return view;
    }

    /**
     * {@link Callback#onClicked(String) } を呼び出します。
     * @param code リモコンコード
     */
    private void callCallbackOnClicked( String code ) {
        // The callback is read once, so a concurrent setCallback(null) between the check and the
        // call cannot cause a NullPointerException. The callback runs outside the lock.
        Callback temp = getCallback();
        if ( temp != null ) {
            temp.onClicked( code );
        }
    }

    /**
     * {@link Callback#onPressed(String) } を呼び出します。
     * @param code リモコンコード
     */
    private void callCallbackOnPressed( String code ) {
        Callback temp = getCallback();
        if ( temp != null ) {
            temp.onPressed( code );
        }
    }

    /**
     * {@link Callback#onReleased(String) } を呼び出します。
     * @param code リモコンコード
     */
    private void callCallbackOnReleased( String code ) {
        Callback temp = getCallback();
        if ( temp != null ) {
            temp.onReleased( code );
        }
    }

    /**
     * 同期取得した {@link Callback} を返します。
     * @return {@link Callback} のインスタンス
     */
    private synchronized Callback getCallback() {
        return callback;
    }

    //----------------------------------------------------------------------
    // public types

    /**
     * リモコンイベントを通知するコールバックインターフェースです。
     */
    public interface Callback {
        /**
         * ボタンクリックを通知します。
         * @param code リモコンコード
         */
        public void onClicked( String code );
        /**
         * ボタン押下を通知します。
         * @param code リモコンコード
         */
        public void onPressed( String code );
        /**
         * ボタン押上を通知します。
         * <p>ACTION_UP、ACTION_CANCEL の場合に通知します。</p> 
         * @param code リモコンコード
         */
        public void onReleased( String code );
    }

}
