/*
 * Shows a bitmap as a circular avatar. The constructor draws the source once into a square
 * ARGB_8888 copy with filtering, and a BitmapShader over that copy fills the circle that draw
 * paints. The intrinsic size is nSize in both directions. Alpha and the colour filter act on the
 * one shared paint, so subclasses that draw with getPaint also see them.
 */
package com.ta.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap scaled into a circle of nSize by nSize pixels. The bitmap is copied at that size,
 * so the caller may recycle the original.
 */
public class RoundedAvatarDrawable extends Drawable {

    private final Paint mPaint;

    private final int mSize;

    public RoundedAvatarDrawable(Bitmap bitmap, int nSize) {
        mSize = nSize;

        // At least one pixel, for a view that has not been measured yet.
        int nCopySize = Math.max(nSize, 1);
        Bitmap scaledBitmap = Bitmap.createBitmap(nCopySize, nCopySize, Bitmap.Config.ARGB_8888);
        // A null source rect scales the whole bitmap into the copy, so a non-square source is
        // stretched rather than cropped.
        new Canvas(scaledBitmap).drawBitmap(bitmap, null, new Rect(0, 0, nCopySize, nCopySize),
                new Paint(Paint.FILTER_BITMAP_FLAG));

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setShader(new BitmapShader(scaledBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        // The radius is half the size: with nSize 96 the circle is centred at 48,48 with radius
        // 48. It is drawn from the canvas origin, independent of getBounds().
        float circleCenter = mSize / 2f;
        canvas.drawCircle(circleCenter, circleCenter, circleCenter, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }

    @Override
    public int getOpacity() {
        // The corners outside the circle are transparent, so the drawable always reports itself as
        // translucent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
        invalidateSelf();
    }

    /**
     * The paint holding the bitmap shader, with which subclasses draw the fill.
     */
    public Paint getPaint() {
        return mPaint;
    }
}
