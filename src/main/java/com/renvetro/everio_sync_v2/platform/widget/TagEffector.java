/*
 * Plays one-shot feedback animations on views inside a parent layout. The constructor finds the
 * effect views by id and stores each view's loaded Animation in that view's tag. registAnimation
 * selects which views make up the next effect, setting the game-start or game-end icon or the
 * score digits where needed. startAnimation then plays the stored tag animation on those views, so
 * registAnimation must come first. The digit views are not tagged; they move as children of the
 * point layout, which is.
 */
package com.renvetro.everio_sync_v2.platform.widget;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvetro.everio_sync_v2.R;

public class TagEffector {
    private static final boolean D = false;

    private final static String TAG = "EVERIO TagEffector";

    // エフェクター共通定義
    public static final int EFFECT_NONE = -1;
    /**
     * Effect ids run consecutively from 0; EFFECT_NONE or any other value reaches the default
     * branch of registAnimation and clears the selection.
     */
    public static final int EFFECT_GAMESTART = 0;
    public static final int EFFECT_GAMEEND = EFFECT_GAMESTART + 1;
    public static final int EFFECT_MARK = EFFECT_GAMEEND + 1;
    public static final int EFFECT_SCOREADD = EFFECT_MARK + 1;
    public static final int EFFECT_ELSE = EFFECT_SCOREADD + 1;

    // エフェクター
    private ImageView mImageEffector;
    private ImageView mMarkEffector;
    private LinearLayout mPointEffector;
    private ImageView mPointView_P00;
    private ImageView mPointView_P01;
    private ImageView mDelayEffector;

    /**
     * Written by registAnimation and read by startAnimation; each registration replaces the array,
     * and it stays set, so calling startAnimation again replays the same effect, while null plays
     * nothing.
     */
    private View[] mRegistedEffectors;

    public TagEffector(View parentView) {

        // エフェクター
        mImageEffector = (ImageView) parentView.findViewById(R.id.ImageView_ImageEffector);
        mMarkEffector = (ImageView) parentView.findViewById(R.id.ImageView_MarkEffector);
        mPointEffector = (LinearLayout) parentView.findViewById(R.id.LinearLayout_PointEffector);
        mPointView_P00 = (ImageView) parentView.findViewById(R.id.ImageView_PointEffector_P00);
        mPointView_P01 = (ImageView) parentView.findViewById(R.id.ImageView_PointEffector_P01);
        mDelayEffector = (ImageView) parentView.findViewById(R.id.ImageView_DelayEffector);

        // エフェクター用のアニメーションオブジェクトセット
        setViewAnimation(mImageEffector, R.anim.tag_game_popup);
        setViewAnimation(mMarkEffector, R.anim.tag_mark_blink);
        setViewAnimation(mPointEffector, R.anim.tag_game_popup);
        setViewAnimation(mDelayEffector, R.anim.tag_mark_timer3);
    }

    /**
     * startAnimation casts each registered view's tag back to Animation, so the tags of these
     * views must keep holding it; a view that was not found is skipped.
     */
    private void setViewAnimation(View v, int animResId) {
        if (v != null) {
            Animation anim = AnimationUtils.loadAnimation(v.getContext(), animResId);
            v.setTag(anim);
        }
    }

    public void startAnimation() {
        if (mRegistedEffectors != null) {
            for (View v : mRegistedEffectors) {
                if (v != null) {
                    Animation anim = (Animation) v.getTag();
                    v.startAnimation(anim);
                }
            }
        }
    }

    public void stopAnimationAll() {
        if (mImageEffector != null) {
            mImageEffector.clearAnimation();
        }
        if (mMarkEffector != null) {
            mMarkEffector.clearAnimation();
        }
        if (mPointEffector != null) {
            mPointEffector.clearAnimation();
        }
        if (mDelayEffector != null) {
            mDelayEffector.clearAnimation();
        }
    }

    /**
     * For EFFECT_SCOREADD, the default value of 0 is clamped to 1.
     */
    public void registAnimation(int effectType) {
        registAnimation(effectType, 0);
    }

    public void registAnimation(int effectType, int value) {
        switch (effectType) {
            case EFFECT_GAMESTART:
                mImageEffector.setImageResource(0);
                mImageEffector.setImageResource(R.drawable.icon_feedback_gamestart);
                mRegistedEffectors = new View[]{mImageEffector};
                break;
            case EFFECT_GAMEEND:
                mImageEffector.setImageResource(0);
                mImageEffector.setImageResource(R.drawable.icon_feedback_gameend);
                mRegistedEffectors = new View[]{mImageEffector};
                break;
            case EFFECT_MARK:
                mRegistedEffectors = new View[]{mMarkEffector, mDelayEffector};
                break;
            case EFFECT_SCOREADD:
                // １－９９の範囲で値を指定して表示
                if (value < 1) {value = 1;}
                if (99 < value) {value = 99;}
                int num0 = value % 10;
                int num1 = value / 10;
                if (mPointView_P00 != null) {
                    mPointView_P00.setImageResource(0);
                    mPointView_P00.setImageResource(getPointNumberResId(num0));
                }
                if (mPointView_P01 != null) {
                    mPointView_P01.setImageResource(0);
                    mPointView_P01.setImageResource(getPointNumberResId(num1));
                    //10の位が無い場合は非表示とする
                    int visibility = (num1 == 0)? View.GONE : View.VISIBLE;
                    mPointView_P01.setVisibility(visibility);
                }
                mRegistedEffectors = new View[]{mPointEffector};
                break;
            case EFFECT_ELSE:
                mRegistedEffectors = new View[]{mDelayEffector};
                break;
            default:
                mRegistedEffectors = null;
                break;
        }
    }

    /**
     * Maps a digit to its number drawable and returns 0 outside 0–9; the clamping in
     * registAnimation keeps both digits within that range.
     */
    private int getPointNumberResId(int num) {
        int resId = 0;
        switch (num) {
            case 0:
                resId = R.drawable.no_point0;
                break;
            case 1:
                resId = R.drawable.no_point1;
                break;
            case 2:
                resId = R.drawable.no_point2;
                break;
            case 3:
                resId = R.drawable.no_point3;
                break;
            case 4:
                resId = R.drawable.no_point4;
                break;
            case 5:
                resId = R.drawable.no_point5;
                break;
            case 6:
                resId = R.drawable.no_point6;
                break;
            case 7:
                resId = R.drawable.no_point7;
                break;
            case 8:
                resId = R.drawable.no_point8;
                break;
            case 9:
                resId = R.drawable.no_point9;
                break;
            default:
                break;
        }
        return resId;
    }
}
