/*
 * Draws images decoded from input streams onto this view's drawing surface, scaled to fit, and
 * shows an "on" or "off" fallback image taken from layout attributes. The SurfaceHolder callbacks
 * record whether the surface exists and what size it has. setStream and setDefault draw only after
 * surfaceCreated has set readyFlag and surfaceChanged has recorded a non-zero size. setStream
 * reads the image bounds first, then rewinds the stream and decodes a subsampled bitmap.
 * surfaceChanged repeats the last setDefault call at each new size, and debug mode overlays a
 * frame rate and a frame counter on streamed frames.
 */
package com.renvetro.everio_sync_v2.platform.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.renvetro.everio_sync_v2.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Surface画像
 * AttributeSetを用いてImageを取り出して保持、
 * SurfaceViewの大きさにフィットするようにリサイズ表示する
 */
public class SurfaceImageView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "EVERIO SurfaceImageView";
    private static final boolean D = false;

    /**
     * Placement modes for calcRect: FIT shows the whole image inside the view with margins, OVER
     * scales it to cover the view and lets the overflow fall off the edges, and CENTER draws it
     * unscaled at its own size; any other value is treated as FIT.
     */
    public static final int FIT = 0;
    public static final int OVER = 1;
    public static final int CENTER = 2;


    private final SurfaceHolder holder;

    /**
     * Drawing methods return without drawing while this is false, because there is no surface to
     * lock before surfaceCreated or after surfaceDestroyed.
     */
    private boolean readyFlag = false;

    private final BitmapDrawable imageOn;
    private final BitmapDrawable imageOff;

    /**
     * isDefault and setType keep the last setDefault arguments so that surfaceChanged can redraw
     * the same image at the new size.
     */
    private boolean isDefault = false;
    private int setType = CENTER;

    /**
     * In the constructor, getWidth and getHeight are still 0 because layout has not run, so real
     * sizes arrive only through surfaceChanged.
     */
    private int myWidth = 0;
    private int myHeight = 0;

    /**
     * fps is recomputed once per window of FPS_COUNT drawn frames rather than on every frame.
     */
    private static final int FPS_COUNT = 10;
    private long prevMilliSec = -1;
    private boolean fpsFlag = false;
    private int fpsCount = 0;
    private int imgCount = 0;
    private double fps = 0;

    private final Resources resources;

    /**
     * RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, which halves the memory of each
     * decoded frame at the cost of alpha.
     */
    private final BitmapFactory.Options optDecode = new BitmapFactory.Options() {

        {
            inPreferredConfig = Bitmap.Config.RGB_565;
        }
    };

    /**
     * With inJustDecodeBounds set, the decoder fills outWidth and outHeight without allocating
     * pixels; both option objects are reused by every setStream call.
     */
    private final BitmapFactory.Options optJustDecode = new BitmapFactory.Options() {
        {
            inJustDecodeBounds = true;
        }
    };

    public SurfaceImageView(Context context, AttributeSet attr) {
        super(context, attr);
        this.resources = context.getResources();

        this.myWidth = this.getWidth();
        this.myHeight = this.getHeight();

        this.holder = this.getHolder();
        if (this.holder != null) {
            holder.addCallback(this);
        }

        // Drawables that are not BitmapDrawable become null, and setDefault then draws nothing for
        // that state; the TypedArray must be recycled once it has been read.
        final TypedArray typedArray = context.obtainStyledAttributes(attr, R.styleable.EverioSyncView);

        final Drawable on = typedArray.getDrawable(R.styleable.EverioSyncView_image_on);
        final Drawable off = typedArray.getDrawable(R.styleable.EverioSyncView_image_off);
        if (on instanceof BitmapDrawable) {
            this.imageOn = (BitmapDrawable) on;
        } else {
            this.imageOn = null;
        }
        if (off instanceof BitmapDrawable) {
            this.imageOff = (BitmapDrawable) off;
        } else {
            this.imageOff = null;
        }
        typedArray.recycle();
    }

    /**
     * Returns silently on a null stream, on a surface that is not ready, or on an unknown size,
     * and closes the stream only when the size check passes; the stream must support mark and
     * reset, because it is read twice.
     */
    public synchronized void setStream(final InputStream is) {
        if (is == null) {
            return;
        }
        if (!this.readyFlag) {
            return;
        }
        if ((this.myWidth > 0) && (this.myHeight > 0)) {
            // A read limit of Integer.MAX_VALUE keeps everything read by the bounds pass
            // available, so reset can rewind to the first byte.
            is.mark(Integer.MAX_VALUE);
            // The bounds drive the sample size on the next line: a 1920x1080 image for a 640x360
            // view gives max(1920/640, 1080/360) = 3.
            BitmapFactory.decodeStream(is, null, optJustDecode);

            // リサイズ指定
            optDecode.inSampleSize = this.calcSampleSize(optJustDecode.outWidth, optJustDecode.outHeight, this.myWidth, this.myHeight);
            // Streamed frames always use FIT, whatever setType holds; dstRect is null when a
            // dimension is 0, and the frame is then skipped.
            Rect dstRect = calcRect(optJustDecode.outWidth, optJustDecode.outHeight, this.myWidth, this.myHeight, FIT);

            Bitmap bmp = null;
            try {
                is.reset();
                // A decode exception leaves bmp null, so nothing is drawn for this frame.
                bmp = BitmapFactory.decodeStream(is, null, optDecode);
            } catch (final Exception e) {
                System.gc();
            }

            if ((bmp != null) && (dstRect != null)) {
                Canvas canvas = this.holder.lockCanvas();
                if ((canvas != null)) {
                    // Filling the surface with opaque black first keeps the previous frame from
                    // showing in the FIT margins.
                    canvas.drawARGB(255, 0, 0, 0);
                    // A null source rectangle draws the whole bitmap, scaled into dstRect.
                    canvas.drawBitmap(bmp, null, dstRect, null);

                    // FPSモード
                    if (this.fpsFlag) {
                        this.imgCount++;
                        // Wrapping the counter keeps it within the six digits of the "%6d" format.
                        if (this.imgCount > 100000) {
                            this.imgCount = 0;
                        }

                        // 試験的計測
                        if (this.prevMilliSec < 0) {
                            this.prevMilliSec = System.currentTimeMillis();
                        }
                        this.fpsCount++;
                        if (this.fpsCount >= FPS_COUNT) {
                            this.fpsCount = 0;
                            long milliSec = System.currentTimeMillis();
                            long countMillSec = milliSec - this.prevMilliSec;
                            // For example, 10 frames in 500 ms give 10000 / 500 = 20.0 fps; an
                            // interval of 0 ms yields Infinity in double division instead of
                            // throwing.
                            this.fps = (double) (1000 * FPS_COUNT) / (double) countMillSec;

                            this.prevMilliSec = milliSec;
                        }

                        final String strFps = String.format("%.4f", fps);
                        final String strCnt = String.format("%6d", this.imgCount);

                        Paint tp = new TextPaint();
                        Paint p = new Paint();
                        p.setColor(Color.WHITE);
                        tp.setTextSize(24f);

                        // A white box, 202 by 76 pixels, is anchored at the image centre behind
                        // the two text lines, which use the default black paint colour.
                        canvas.drawRect(dstRect.centerX() - 2, dstRect.centerY() - 26, dstRect.centerX() + 200, dstRect.centerY() + 50, p);
                        canvas.drawText("fps  :" + strFps, dstRect.centerX(), dstRect.centerY(), tp);
                        canvas.drawText("count:" + strCnt, dstRect.centerX(), dstRect.centerY() + 26, tp);
                    }

                    // Every canvas that is locked is posted here, which releases the surface for
                    // the next frame.
                    this.holder.unlockCanvasAndPost(canvas);
                }
                // The bitmap is recycled after posting, because each frame decodes a new one.
                bmp.recycle();
            }
            try {
                is.close();
            } catch (final IOException e) {

            }
        }
    }

    /**
     * The arguments are stored even when nothing can be drawn yet, so a later surfaceChanged shows
     * them; the image is placed from its intrinsic size with the chosen mode.
     */
    public void setDefault(final boolean on, final int type) {
        this.isDefault = on;
        this.setType = type;

        final BitmapDrawable bmpd;
        if (on) {
            bmpd = this.imageOn;
        }
        else {
            bmpd = this.imageOff;
        }

        if (this.readyFlag &&
                (this.myWidth > 0) &&
                (this.myHeight > 0) &&
                (bmpd != null)) {

            // バック画像を表面に出し直す
            final Rect dstRect = this.calcRect(bmpd.getIntrinsicWidth(),
                    bmpd.getIntrinsicHeight(),
                    this.myWidth,
                    this.myHeight,
                    this.setType);

            Canvas canvas = this.holder.lockCanvas();
            if ((canvas != null)) {
                canvas.drawARGB(255, 0, 0, 0);

                // setBounds makes the drawable scale into the rectangle that calcRect computed.
                bmpd.setBounds(dstRect);
                bmpd.draw(canvas);

                this.holder.unlockCanvasAndPost(canvas);
            }
        }


    }

    /**
     * Resets only the frame counter; the fps timing fields keep their values.
     */
    public void setDebug(final boolean on) {
        this.fpsFlag = on;
        this.imgCount = 0;
    }

    // サーフェスが変更されればデフォルト画像を描き直す
    @Override
    public void surfaceChanged(SurfaceHolder sh, int format, int width, int height) {
        // Both sizes are written under the same lock as the synchronized setStream, so setStream
        // never sees a new width paired with an old height.
        synchronized (this) {
            this.myWidth = width;
            this.myHeight = height;
        }
        // Redraws the stored default image, because a resized surface does not keep its old pixels
        // laid out for the new size.
        this.setDefault(this.isDefault, this.setType);
    }

    @Override
    public void surfaceCreated(SurfaceHolder sh) {
        this.readyFlag = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder sh) {
        this.readyFlag = false;
        System.gc();
    }

    /**
     * Returns null from any mode when a source or destination dimension is 0, so callers must
     * check the result.
     */
    private Rect calcRect(final int srcW, final int srcH,
                          final int dstW, final int dstH, final int type) {
        Rect ret;

        switch (type) {
            case FIT:
                ret = calcRectFit(srcW, srcH, dstW, dstH);
                break;
            case OVER:
                ret = calcRectOver(srcW, srcH, dstW, dstH);
                break;
            case CENTER:
                ret = calcRectCenter(srcW, srcH, dstW, dstH);
                break;
            default:
                ret = calcRectFit(srcW, srcH, dstW, dstH);
                break;
        }

        return ret;
    }

    /**
     * For example, a 1600x800 source in an 800x800 view has aspect 2.0 > 1.0, so the width is 800,
     * nextH is 400, top is 200, giving Rect(0, 200, 800, 600).
     */
    private Rect calcRectFit(final int srcW, final int srcH,
                             final int dstW, final int dstH) {
        Rect ret;

        if (srcH == 0) {
            ret = null;
        }
        else if (dstH == 0) {
            ret = null;
        }
        else if (srcW == 0) {
            ret = null;
        }
        else if (dstW == 0) {
            ret = null;
        }
        else {
            final double srcAspect = (double) srcW / (double) srcH;
            final double dstAspect = (double) dstW / (double) dstH;

            final int left;
            final int top;
            final int right;
            final int bottom;
            if (srcAspect > dstAspect) {
                // 元画像の方が横長
                // 横幅に合わせ、上下に余白を作る
                left = 0;
                right = dstW;

                final int nextH = (int) ((double) dstW / srcAspect);
                top = (dstH - nextH) / 2;
                bottom = top + nextH;
            }
            else if (srcAspect < dstAspect) {
                // 元画像の方が縦長
                // 高さに合わせ、左右に余白を作る
                top = 0;
                bottom = dstH;

                final int nextW = (int) ((double) dstH * srcAspect);
                left = (dstW - nextW) / 2;
                right = left + nextW;
            }
            else {
                left = 0;
                top = 0;
                right = dstW;
                bottom = dstH;
            }

            ret = new Rect(left, top, right, bottom);
        }

        return ret;
    }

    /**
     * For example, a 1600x800 source in an 800x800 view has aspect 2.0 > 1.0, so the height is
     * 800, nextW is 1600, left is -400, giving Rect(-400, 0, 1200, 800); the canvas clips the
     * parts outside the view.
     */
    private Rect calcRectOver(final int srcW, final int srcH,
                              final int dstW, final int dstH) {
        Rect ret;

        if (srcH == 0) {
            ret = null;
        }
        else if (dstH == 0) {
            ret = null;
        }
        else if (srcW == 0) {
            ret = null;
        }
        else if (dstW == 0) {
            ret = null;
        }
        else {
            final double srcAspect = (double) srcW / (double) srcH;
            final double dstAspect = (double) dstW / (double) dstH;

            final int left;
            final int top;
            final int right;
            final int bottom;
            if (srcAspect > dstAspect) {
                // 元画像の方が横長
                // 高さに合わせ、左右をはみ出させる
                top = 0;
                bottom = dstH;

                final int nextW = (int) ((double) dstH * srcAspect);
                left = (dstW - nextW) / 2;
                right = left + nextW;
            }
            else if (srcAspect < dstAspect) {
                // 元画像の方が縦長
                // 横幅に合わせ、上下をはみ出させる

                left = 0;
                right = dstW;

                final int nextH = (int) ((double) dstW / srcAspect);
                top = (dstH - nextH) / 2;
                bottom = top + nextH;
            }
            else {
                left = 0;
                top = 0;
                right = dstW;
                bottom = dstH;
            }

            ret = new Rect(left, top, right, bottom);
        }

        return ret;
    }

    /**
     * No scaling is applied: a 400x300 image in an 800x600 view gives Rect(200, 150, 600, 450),
     * and an image larger than the view gets negative left and top values.
     */
    private Rect calcRectCenter(final int srcW, final int srcH,
                                final int dstW, final int dstH) {
        Rect ret = null;

        if (srcH == 0) {
        }
        else if (dstH == 0) {
        }
        else if (srcW == 0) {
        }
        else if (dstW == 0) {
        }
        else {
            final int left = (dstW - srcW) / 2;
            final int top = (dstH - srcH) / 2;
            final int right = left + srcW;
            final int bottom = top + srcH;

            ret = new Rect(left, top, right, bottom);
        }

        return ret;
    }

    /**
     * Integer division floors each ratio before the larger one is taken: 1280x720 for 500x500
     * gives max(2, 1) = 2, a 640x360 decode that FIT then scales; a source smaller than the view
     * gives 0, which the decoder treats as 1.
     */
    private int calcSampleSize(final int srcW, final int srcH,
                               final int dstW, final int dstH) {
        final int ratio1 = srcW / dstW;
        final int ratio2 = srcH / dstH;

        return Math.max(ratio1, ratio2);
    }
}
