/*
 * Shows a mark button over an animated background and passes each press to a TagActionHandler
 * running on its own HandlerThread, which reports status, tagging and errors back through the
 * Callback methods. Each callback posts its view work to mHandler, so the work runs on the thread
 * that built the view. The host calls onResume, onPause and onDestroy in lifecycle order, and
 * setHttpClientString must come before onResume for the client to reach the handler. Two effects,
 * each guarded by a flag so repeat calls do nothing, switch the look: a disabled look and a delay
 * look with animated timer images.
 */
package com.renvetro.everio_sync_v2.platform.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renvetro.everio_sync_v2.R;
import com.renvetro.everio_sync_v2.platform.data.TagTypes;
import com.renvetro.everio_sync_v2.platform.handler.TagActionHandler;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;
import com.renvetro.everio_sync_v2.platform.preference.TagPreferenceManager;

import java.lang.ref.WeakReference;

/**
 * Acts as both the click and the touch listener of the mark button, and as the callback target of
 * mTagAction.
 */
public class TagMarkView extends RelativeLayout implements
        View.OnClickListener, View.OnTouchListener, TagActionHandler.Callback {

    private static final boolean D = false;
    private static final String TAG = "EVERIO TagMarkView";

    // widget.
    private RelativeLayout mWallpaper;
    private ImageView mBg01;
    private ImageView mBg02;
    private RelativeLayout mTimerBase;
    private ImageView mTimer01;
    private ImageView mTimer02;
    private ImageView mTimer03;
    private ImageView mFlag;
    private ImageView mFlagOn;
    private Button mBtMark;
    private View mPointer;
    private View mDisableCover;
    // animations.
    private Animation mFadeIn;
    private Animation mFadeOut;
    // animation states.
    private boolean mDelayEffectMoving;
    /**
     * True while the disabled look is shown; it keeps startDisableEffect and stopDisableEffect
     * from redoing their steps.
     */
    private boolean mDisableEffectMoving;
    // tag control.
    private TagActionHandler mTagAction;
    /**
     * Created in onCreate on the constructing thread's looper; every Callback method posts its
     * view work here.
     */
    private Handler mHandler;
    /**
     * Set on the first onResume so that the pointer size is halved only once over the view's life.
     */
    private boolean mPointerHalved;

    /**
     * Held only so that onResume can hand it to mTagAction before tagging starts.
     */
    private HttpClientString httpctr;

    /**
     * Holds the view only through a WeakReference; if the view is gone by the time the fade-out
     * ends, onAnimationEnd does nothing.
     */
    private static class TimerFadeOutAnimListener implements Animation.AnimationListener {
        private final WeakReference<TagMarkView> mParent;
        public TimerFadeOutAnimListener(TagMarkView parent) {
            mParent = new WeakReference<TagMarkView>(parent);
        }
        public void onAnimationStart(Animation animation) { /* NoOp */ }
        public void onAnimationRepeat(Animation animation) { /* NoOp */ }
        public void onAnimationEnd(Animation animation) {
            TagMarkView parent = mParent.get();
            if (parent != null) {
                // The timer animations are cleared only here, after the fade-out has ended, so
                // they keep moving while the timer base fades.
                parent.stopDelayEffectEnd();
            }
        }
    }

    public TagMarkView(Context context, AttributeSet atts) {
        super(context, atts);
        // Inflating with this as the root attaches the layout's children, so onCreate can find
        // them with findViewById.
        final View v = View.inflate(context, R.layout.tag_mark, this);
        onCreate(v);
    }

    public TagMarkView(Context context) {
        this(context, null);
    }

    protected void onCreate(View frameView) {
        // Initialize view widgets.
        mWallpaper = (RelativeLayout) findViewById(R.id.RelativeLayout_Background);
        mDisableCover = findViewById(R.id.View_DisableCover);
        mBtMark = (Button) findViewById(R.id.Button_Mark);
        mPointer = findViewById(R.id.ImageView_Pointer);
        mBg01 = (ImageView) findViewById(R.id.ImageView_Bg01);
        mBg02 = (ImageView) findViewById(R.id.ImageView_Bg02);
        mTimerBase = (RelativeLayout) findViewById(R.id.RelativeLayout_TimerBase);
        mTimer01 = (ImageView) findViewById(R.id.ImageView_Timer01);
        mTimer02 = (ImageView) findViewById(R.id.ImageView_Timer02);
        mTimer03 = (ImageView) findViewById(R.id.ImageView_Timer03);
        mFlag = (ImageView) findViewById(R.id.ImageView_Flag);
        mFlagOn = (ImageView) findViewById(R.id.ImageView_FlagOn);

        // Set default listeners to button widget.
        mBtMark.setOnClickListener(this);
        mBtMark.setOnTouchListener(this);

        // Initialize animation flags.
        mDelayEffectMoving = false;

        // set animations.
        setAnimations();

        // Start in the disabled state; the flag was just set to false, so startDisableEffect runs
        // in full instead of returning early. The first status from the handler decides when this
        // state ends.
        mBtMark.setEnabled(false);
        mDisableEffectMoving = false;
        startDisableEffect();

        // The tag handler gets a thread of its own; its looper is quit in onDestroy.
        final HandlerThread thread = new HandlerThread("TagActionThread");
        thread.start();
        mTagAction = new TagActionHandler(
                thread.getLooper(), this, true, false);

        mHandler = new Handler();
    }

    public void setHttpClientString(HttpClientString httpctr) {
        this.httpctr = httpctr;
    }

    public void onResume() {
        // Halve the pointer image size, once: from the layout's size, which is known before the
        // first layout.
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mPointer.getLayoutParams();
        // Without this guard each resume would shrink the pointer again: an 80-pixel width becomes
        // 40 on the first resume and stays 40, instead of 20 on the second. Integer division
        // rounds down, so 81 also gives 40.
        if (!mPointerHalved) {
            p.width = p.width / 2;
            p.height = p.height / 2;
            mPointerHalved = true;
        }

        startBackAnim();

        // apply parameter changes and start tagging.
        mTagAction.setEnabledOverwriteMarker(
                TagPreferenceManager.getIsOverwriteMark(getContext()));
        mTagAction.setHttpClientString(httpctr);
        // The preference and the HTTP client are pushed first so that tagging starts with the
        // current settings.
        mTagAction.tagStart();
    }

    public void onPause() {
        stopBackAnim();

        mTagAction.tagPause();
    }

    /**
     * After this mTagAction is null; onClick checks for that, but onResume and onPause would throw
     * a NullPointerException if called again.
     */
    public void onDestroy() {
        // part of tag stop.
        mTagAction.getLooper().quit();
        mTagAction = null;
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.Button_Mark:
            // Null once onDestroy has run, so late clicks are ignored. The button stays disabled
            // until a status from the handler enables it again.
            if (mTagAction != null) {
                mTagAction.tagMarker();
                mBtMark.setEnabled(false);
            }
            break;
        }
    }

    /**
     * Only draws touch feedback: the pointer image centred on the touch and the highlighted flag.
     * It returns false so that the button still handles the press and onClick fires.
     */
    public boolean onTouch(View v, MotionEvent event) {
        // Get event position relative the the target view.
        int ex = (int) event.getX();
        int ey = (int) event.getY();

        int eraw_x = (int) event.getRawX();
        int eraw_y = (int) event.getRawY();
        String.format("(%d, %d) raw(%d, %d)", ex, ey, eraw_x, eraw_y);

        switch (event.getAction()) {
        case MotionEvent.ACTION_CANCEL:
            // The gesture went to another view: handled as a move out of this one.
            ex = -1;
            // FALL THROUGH
        case MotionEvent.ACTION_MOVE:
            // Leaving the view cancels the pending feedback: x below 0 or at or past the width, or
            // y at or below 0 or at or past the height.
            if (ex < 0 || v.getWidth() <= ex || ey <= 0 || v.getHeight() <= ey) {
                mWillClick = false;
                if (mPointer != null) {
                    mPointer.setVisibility(View.INVISIBLE);
                }
                if (mFlagOn != null) {
                    mFlagOn.setVisibility(View.INVISIBLE);
                }
            }
            break;
        case MotionEvent.ACTION_DOWN:
            if (0 <= ex && ex < v.getWidth() && 0 < ey && ey < v.getHeight()) {
                mWillClick = true;
                if (mPointer != null) {
                    // Centre the pointer on the touch in v's parent coordinates: with v.getLeft()
                    // at 100, ex at 30 and a 40-pixel pointer, left is 100 + 30 - 20 = 110.
                    final int left = v.getLeft() + ex - mPointer.getWidth() / 2;
                    final int top = v.getTop() + ey - mPointer.getHeight() / 2;
                    mPointer.setVisibility(View.VISIBLE);
                    mPointer.layout(left,
                            top,
                            left + mPointer.getWidth(),
                            top + mPointer.getHeight());
                }
                if (mFlagOn != null) {
                    mFlagOn.setVisibility(View.VISIBLE);
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            // A release inside the view, after a press that never left it, plays the pointer
            // animation stored in its tag; any other release only hides the pointer.
            if (0 <= ex && ex < v.getWidth() && 0 < ey && ey < v.getHeight()) {
                if (mWillClick) {
                    if (mPointer != null) {
                        mPointer.setVisibility(View.INVISIBLE);
                        mPointer.startAnimation((Animation) mPointer.getTag());
                    }
                } else {
                    if (mPointer != null) {
                        mPointer.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                if (mPointer != null) {
                    mPointer.setVisibility(View.INVISIBLE);
                }
            }
            if (mFlagOn != null) {
                mFlagOn.setVisibility(View.INVISIBLE);
            }
            break;
        }
        return false;
    }

    /**
     * Set by an ACTION_DOWN inside the view, cleared when the touch leaves or is cancelled, and
     * read on ACTION_UP.
     */
    private boolean mWillClick = false;

    private interface DialogId {
        public static final int ERROR_COMM = 5;
    }

    /**
     * Builds the alert for ERROR_COMM and returns null for any other id.
     */
    public Dialog onCreateDialog(int id, Bundle args) {
        Dialog d = null;
        switch (id) {
        case DialogId.ERROR_COMM:
            d = createDialogErrorAlert(id, args);
            break;
        }
        return d;
    }

    // TagActionHandler.Callback
    public void onStatusModified(final TagTypes.TagStatus state) {
        // A null status is ignored and leaves the view unchanged.
        if (state == null) {
            return;
        }
        // Posted to mHandler, so the view changes run on the thread that built the view, whichever
        // thread calls this method.
        mHandler.post(new Runnable() {
            public void run() {
                // Set Mark button enable.
                mBtMark.setEnabled(state.isEnabledMarkButton);
                // Start disable effect when we have to disable the button.
                if (!state.isEnabledMarkButton && !state.isMarksDelaying) {
                    // While marks are delaying, the button can be disabled without the disabled
                    // look, because the delay effect is shown instead.
                    startDisableEffect();
                } else {
                    stopDisableEffect();
                }
                // Stop delay effect when mark was firmed.
                if (!state.isMarksDelaying) {
                    // stopDelayEffect returns early when no delay effect runs, so calling it on
                    // every status that is not delaying does nothing extra.
                    stopDelayEffect();
                }
            }
        });
    }

    /**
     * Each tagging notice starts the delay effect; the flag in startDelayEffect ignores repeats
     * while it is running.
     */
    public void onTagging(final int action) {
        mHandler.post(new Runnable() {
            public void run() {
                startDelayEffect();
            }
        });
    }

    public void onError(int errorCode, final int action) {
        mHandler.post(new Runnable() {
            public void run() {
                // getContext() must be an Activity here, or the cast throws a ClassCastException.
                // No dialog is shown while the activity is finishing.
                final Activity activity = (Activity) getContext();
                if (!activity.isFinishing()) {
                    activity.showDialog(DialogId.ERROR_COMM);
                }
            }
        });
    }

    //
    // private
    //

    private Dialog createDialogErrorAlert(int id, Bundle args) {
        // The positive button has a null listener, so pressing it only dismisses the dialog.
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.SS306)
                .setPositiveButton(R.string.SS16, null)
                .create();
    }

    /**
     * Loads each animation once and stores it as its view's tag; later code reads the tags back
     * with getTag and casts them to Animation, so nothing else may replace those tags. Views that
     * the layout lacks are skipped.
     */
    private void setAnimations() {
        final Context context = getContext();
        Animation anim;
        // pointer animation.
        if (mPointer != null) {
            anim = AnimationUtils.loadAnimation(context, R.anim.tag_mark_pointer);
            mPointer.setTag(anim);
        }
        // wallpaper animation1.
        if (mBg01 != null) {
            anim = AnimationUtils.loadAnimation(context, R.anim.tag_mark_back1);
            mBg01.setTag(anim);
        }
        // wallpaper animation2.
        if (mBg02 != null) {
            anim = AnimationUtils.loadAnimation(context, R.anim.tag_mark_back2);
            mBg02.setTag(anim);
        }
        // flag animation.
        if (mFlagOn != null) {
            anim = AnimationUtils.loadAnimation(context, R.anim.tag_mark_blink);
            mFlagOn.setTag(anim);
        }
        if (mTimer03 != null) {
            anim = AnimationUtils.loadAnimation(context, R.anim.tag_mark_timer3);
            mTimer03.setTag(anim);
        }
        if (mTimer02 != null) {
            anim = AnimationUtils.loadAnimation(context, R.anim.tag_mark_timer2);
            mTimer02.setTag(anim);
        }
        if (mTimer01 != null) {
            anim = AnimationUtils.loadAnimation(context, R.anim.tag_mark_timer1);
            mTimer01.setTag(anim);
        }

        mFadeIn = AnimationUtils.loadAnimation(
                context, R.anim.tag_mark_timer_fadein);
        mFadeOut = AnimationUtils.loadAnimation(
                context, R.anim.tag_mark_timer_fadeout);
        // The end of the fade-out is what finally clears the timer animations, through
        // stopDelayEffectEnd.
        mFadeOut.setAnimationListener(new TimerFadeOutAnimListener(this));
    }

    /**
     * Restarts both background animations from their tags; onResume calls it and onPause reverses
     * it.
     */
    private void startBackAnim() {
        if (mBg01 != null) {
            mBg01.startAnimation((Animation) mBg01.getTag());
        }
        if (mBg02 != null) {
            mBg02.startAnimation((Animation) mBg02.getTag());
        }
    }

    private void stopBackAnim() {
        if (mBg01 != null) {
            mBg01.clearAnimation();
        }
        if (mBg02 != null) {
            mBg02.clearAnimation();
        }
    }

    /**
     * Swaps the second moving background for the timer: bg02 stops and hides, the timer base fades
     * in, and the flag blink and the three timer animations start.
     */
    private void startDelayEffect() {
        if (mDelayEffectMoving) {
            // Already started.
            return;
        }
        mDelayEffectMoving = true;

        if (mBg02 != null) {
            mBg02.clearAnimation();
            mBg02.setVisibility(INVISIBLE);
        }
        if (mTimerBase != null) {
            mTimerBase.setVisibility(VISIBLE);
            mTimerBase.startAnimation(mFadeIn);
        }
        if (mFlagOn != null) {
            mFlagOn.startAnimation((Animation) mFlagOn.getTag());
        }
        if (mTimer03 != null) {
            mTimer03.startAnimation((Animation) mTimer03.getTag());
        }
        if (mTimer02 != null) {
            mTimer02.startAnimation((Animation) mTimer02.getTag());
        }
        if (mTimer01 != null) {
            mTimer01.startAnimation((Animation) mTimer01.getTag());
        }
    }

    /**
     * Reverses startDelayEffect, except that the timer animations keep running until mFadeOut ends
     * and its listener calls stopDelayEffectEnd.
     */
    private void stopDelayEffect() {
        if (!mDelayEffectMoving) {
            // Already stopped.
            return;
        }
        mDelayEffectMoving = false;

        if (mBg02 != null) {
            mBg02.setVisibility(VISIBLE);
            mBg02.startAnimation((Animation) mBg02.getTag());
        }
        if (mTimerBase != null) {
            mTimerBase.setVisibility(INVISIBLE);
            mTimerBase.startAnimation(mFadeOut);
        }
        if (mFlagOn != null) {
            mFlagOn.clearAnimation();
        }
    }

    // Runs from AnimationListener#onAnimationEnd().
    private void stopDelayEffectEnd() {
        // Clears the three timer animations that startDelayEffect started, once the timer base has
        // faded out.
        if (mTimer03 != null) {
            mTimer03.clearAnimation();
        }
        if (mTimer02 != null) {
            mTimer02.clearAnimation();
        }
        if (mTimer01 != null) {
            mTimer01.clearAnimation();
        }
    }

    /**
     * Disabled look: a flat colour replaces the tile background, the flag and the mark button are
     * hidden, and the cover is shown. stopDisableEffect undoes each of these steps.
     */
    private void startDisableEffect() {
        if (mDisableEffectMoving) { return; /* Already started. */ }
        mDisableEffectMoving = true;

        if (mWallpaper != null) {
            mWallpaper.setBackgroundDrawable(null);
            mWallpaper.setBackgroundColor(Color.rgb(0xd9, 0xd9, 0xd9));
        }
        if (mFlag != null) {
            mFlag.setVisibility(INVISIBLE);
        }
        if (mBtMark != null) {
            mBtMark.setVisibility(INVISIBLE);
        }

        if (mDisableCover != null) { mDisableCover.setVisibility(VISIBLE); }
    }

    /**
     * Restores the tile background, the flag and the mark button, and hides the cover.
     */
    private void stopDisableEffect() {
        if (!mDisableEffectMoving) { return; /* Already stopped. */ }
        mDisableEffectMoving = false;

        if (mWallpaper != null) {
            mWallpaper.setBackgroundDrawable(null);
            mWallpaper.setBackgroundResource(R.drawable.tile_back_mark);
        }
        if (mFlag != null) {
            mFlag.setVisibility(VISIBLE);
        }
        if (mBtMark != null) {
            mBtMark.setVisibility(VISIBLE);
        }

        if (mDisableCover != null) { mDisableCover.setVisibility(INVISIBLE); }
    }
}
