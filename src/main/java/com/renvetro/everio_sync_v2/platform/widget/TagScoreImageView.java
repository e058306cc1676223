/*
 * Shows a score of up to three digits as digit images, index 0 being the ones place, 1 the tens
 * and 2 the hundreds. The configured digit count hides unused places and caps the score, leading
 * zeros are drawn with the BLANK image, and the disabled state switches to the _dis image set.
 * With animation, changed digits play an out animation, then onAnimationEnd commits the pending
 * score and plays an in animation on those same digits, linked by the mNewScore and
 * mIsNumImgChanged fields.
 */
package com.renvetro.everio_sync_v2.platform.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renvetro.everio_sync_v2.R;

public class TagScoreImageView extends RelativeLayout implements Animation.AnimationListener {
    private static final String TAG = "EVERIO TagScoreImageView";
    private static final boolean D = false;
    /**
     * Indexed by digit value 0-9, with index 10 (BLANK) being the image for a suppressed leading
     * zero.
     */
    private final int[] NUMBER_RESID = {
        R.drawable.no_score0, R.drawable.no_score1, R.drawable.no_score2, R.drawable.no_score3, R.drawable.no_score4,
        R.drawable.no_score5, R.drawable.no_score6, R.drawable.no_score7, R.drawable.no_score8, R.drawable.no_score9,
        R.drawable.base_no_score};
    private final int[] NUMBER_RESID_DIS = {
        R.drawable.no_score0_dis, R.drawable.no_score1_dis, R.drawable.no_score2_dis, R.drawable.no_score3_dis,
        R.drawable.no_score4_dis, R.drawable.no_score5_dis, R.drawable.no_score6_dis, R.drawable.no_score7_dis,
        R.drawable.no_score8_dis, R.drawable.no_score9_dis, R.drawable.base_no_score};
    private ImageView[] mIvNumber;
    private ImageView[] mIvBase;
    private int mDigit = 3;
    private int mScore;
    private int mMaxScore = 999;
    private static final int BLANK = 10;
    private Animation mAnimOut;
    private Animation mAnimIn;
    private int mNewScore;
    /**
     * Per-place flags set in animationStart and read in onAnimationEnd, so the in animation runs
     * only on places whose image changed.
     */
    private boolean[] mIsNumImgChanged = new boolean[3];

    public TagScoreImageView(Context context) {
        this(context, null);
    }

    public TagScoreImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // The digit attribute defaults to 3, and setDigit ignores any other value outside 1-3,
        // keeping the initial three-digit state.
        final TypedArray tArray = context.obtainStyledAttributes(attrs, R.styleable.TagScoreImage);
        View.inflate(context, R.layout.tag_scoreimage, this);

        mIvNumber = new ImageView[3];
        mIvNumber[0] = (ImageView)this.findViewById(R.id.ImageView_Number00);
        mIvNumber[1] = (ImageView)this.findViewById(R.id.ImageView_Number01);
        mIvNumber[2] = (ImageView)this.findViewById(R.id.ImageView_Number02);
        mIvBase = new ImageView[3];
        mIvBase[0] = (ImageView)this.findViewById(R.id.ImageView_Base00);
        mIvBase[1] = (ImageView)this.findViewById(R.id.ImageView_Base01);
        mIvBase[2] = (ImageView)this.findViewById(R.id.ImageView_Base02);

        int digit = tArray.getInt(R.styleable.TagScoreImage_digit, 3);
        tArray.recycle();
        setDigit(digit);
        // The score is set directly rather than through setScore(int), because that method skips
        // the redraw when the value is unchanged and the images would then stay empty.
        mScore = 0;
        modify();

        mAnimOut = AnimationUtils.loadAnimation(getContext(), R.anim.tag_rollup_out);
        mAnimIn = AnimationUtils.loadAnimation(getContext(), R.anim.tag_rollup_in);
        mAnimOut.setAnimationListener(this);
    }


    public int getDigit() {
        return mDigit;
    }
    /**
     * Switches which places are shown and the cap used by getNumberResId, but does not redraw, so
     * digits already drawn keep their images until the next modify.
     */
    public void setDigit(int digit) {
        switch (digit) {
        case 1:
            mDigit = 1;
            mMaxScore = 9;
            mIvBase[0].setVisibility(VISIBLE);
            mIvBase[1].setVisibility(GONE);
            mIvBase[2].setVisibility(GONE);
            mIvNumber[0].setVisibility(VISIBLE);
            mIvNumber[1].setVisibility(GONE);
            mIvNumber[2].setVisibility(GONE);
            break;
        case 2:
            mDigit = 2;
            mMaxScore = 99;
            mIvBase[0].setVisibility(VISIBLE);
            mIvBase[1].setVisibility(VISIBLE);
            mIvBase[2].setVisibility(GONE);
            mIvNumber[0].setVisibility(VISIBLE);
            mIvNumber[1].setVisibility(VISIBLE);
            mIvNumber[2].setVisibility(GONE);
            break;
		case 3:
			mDigit = 3;
			mMaxScore = 999;
	        mIvBase[0].setVisibility(VISIBLE);
	        mIvBase[1].setVisibility(VISIBLE);
	        mIvBase[2].setVisibility(VISIBLE);
	        mIvNumber[0].setVisibility(VISIBLE);
	        mIvNumber[1].setVisibility(VISIBLE);
	        mIvNumber[2].setVisibility(VISIBLE);
			break;
        default:
            break;
        }
    }
    public int getScore() {
        return mScore;
    }
    /**
     * Clamps to the range of the current digit count, e.g. 1234 with two digits becomes 99 and -5
     * becomes 0. Animation is used only when the view itself is VISIBLE; otherwise the score is
     * applied at once.
     */
    public void setScore(final int score, boolean withAnim) {
        int max;
        if (mDigit == 1) {
            max = 9;
        } else if (mDigit == 2) {
            max = 99;
        } else {
            max = 999;
        }

        int val;
        if (score < 0) {
            val = 0;
        } else if (max < score) {
            val = max;
        } else {
            val = score;
        }

        if (withAnim && getVisibility() == View.VISIBLE ) {
            // アニメーション付きにする
            animationStart(val);
        }
        else {
            setScore(val);
        }
    }
    /**
     * Redraws only when the value actually changes.
     */
    private void setScore(final int score) {
        if (mScore != score) {
            mScore = score;
            modify();
        }
    }
    /**
     * Redraws so the digits switch between the normal and _dis image sets.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        modify();
    }
    private void modify() {
        int resId[] = new int[3];
        getNumberResId(mScore, resId);
        // Each view is cleared to resource 0 before the real id is assigned, so the drawable is
        // reloaded even when the id matches the one already shown.
        mIvNumber[0].setImageResource(0);
        mIvNumber[1].setImageResource(0);
        mIvNumber[2].setImageResource(0);
        mIvNumber[0].setImageResource(resId[0]);
        mIvNumber[1].setImageResource(resId[1]);
        mIvNumber[2].setImageResource(resId[2]);
    }
    /**
     * Fills resId with image ids for ones, tens and hundreds, and throws if the array holds fewer
     * than 3 slots. For example, 7 gives BLANK, BLANK, 7, while 105 gives 1, 0, 5, because a zero
     * tens digit is blanked only when the hundreds place is blank. A score outside 0-999 shows as
     * a single 0.
     */
    private void getNumberResId(final int score, int[] resId) {
        if(resId == null || resId.length < 3) {
            throw new RuntimeException("3 elements required");
        }

        int ones = 0;
        int tens = BLANK;
        int hundreds = BLANK;

        // 0未満または999超では上2桁をBLANK、1の位を0で表示する
        if (0 <= score && score <= 999) {
            int val;
            // Caps the score at the current digit count's maximum, so 150 shown with two digits
            // becomes 99.
            if (mMaxScore < score) {
                val = mMaxScore;
            } else {
                val = score;
            }
            hundreds = val / (10 * 10);
            if (hundreds == 0) {
                hundreds = BLANK;
            }

            tens = (val % (10 * 10)) / 10;
            if (hundreds == BLANK && tens == 0) {
                tens = BLANK;
            }

            ones = val % 10;
        }

        resId[0] = isEnabled() ? NUMBER_RESID[ones] : NUMBER_RESID_DIS[ones];
        resId[1] = isEnabled() ? NUMBER_RESID[tens] : NUMBER_RESID_DIS[tens];
        resId[2] = isEnabled() ? NUMBER_RESID[hundreds] : NUMBER_RESID_DIS[hundreds];
    }
    /**
     * Images are compared before and after the change, so only digits that differ animate. For
     * example, 19 to 20 animates the ones and tens places but not the blank hundreds.
     */
    private void animationStart(final int newScore) {
        // アニメーションを行う前に、次に更新するスコアを退避
        mNewScore = newScore;

        int resId_old[] = new int[3];
        getNumberResId(mScore, resId_old);
        int resId_new[] = new int[3];
        getNumberResId(mNewScore, resId_new);

        // 変更後のScoreに画像変更が無いものにはアニメーションを行わない
        mIsNumImgChanged[2] = (resId_old[2] != resId_new[2]) ? true : false;
        mIsNumImgChanged[1] = (resId_old[1] != resId_new[1]) ? true : false;
        mIsNumImgChanged[0] = (resId_old[0] != resId_new[0]) ? true : false;

        // アニメーションを開始する
        if (mIsNumImgChanged[0]) {
            mIvNumber[0].startAnimation(mAnimOut);
        }
        if (mIsNumImgChanged[1]) {
            mIvNumber[1].startAnimation(mAnimOut);
        }
        if (mIsNumImgChanged[2]) {
            mIvNumber[2].startAnimation(mAnimOut);
        }
    }
    @Override
    public void onAnimationStart(Animation animation) {
    }
    @Override
    public void onAnimationEnd(Animation animation) {
        // アニメーションを行った後に、表示するスコアを更新する
        setScore(mNewScore);
        // アニメーションを開始する
        if (mIsNumImgChanged[0]) {
            mIvNumber[0].startAnimation(mAnimIn);
        }
        if (mIsNumImgChanged[1]) {
            mIvNumber[1].startAnimation(mAnimIn);
        }
        if (mIsNumImgChanged[2]) {
            mIvNumber[2].startAnimation(mAnimIn);
        }
    }
    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
