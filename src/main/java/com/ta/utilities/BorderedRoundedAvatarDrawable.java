/*
 * Draws a round avatar with a white border 4 dp wide. The parent supplies the bitmap-filled paint
 * through getPaint(). draw fills a circle with that paint, then strokes the same circle in white.
 */
package com.ta.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;

public class BorderedRoundedAvatarDrawable extends RoundedAvatarDrawable {
    /**
     * The initial 2 is always replaced in the constructor by 4 dp converted to pixels, for example
     * 8 px at a density of 2.
     */
    float borderWidth = 2;

    public BorderedRoundedAvatarDrawable(Context context,Bitmap bitmap, int nSize) {
    	super(bitmap, nSize);        
        borderWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paintBorder = new Paint();
        paintBorder.setAntiAlias(true);
        paintBorder.setColor(Color.WHITE);
        paintBorder.setStyle(Paint.Style.STROKE);
        paintBorder.setStrokeWidth(borderWidth);

        int viewWidth = getIntrinsicWidth();

        // The stroke is centred on a radius inset by the full border width, so it stays inside the
        // drawable. Example: width 200 and border 8 give centre 100, radius 92 and a stroke
        // covering 88 to 96.
        float circleCenter = viewWidth / 2;  
        canvas.drawCircle(circleCenter, circleCenter, circleCenter - borderWidth, 
        		getPaint());
        canvas.drawCircle(circleCenter, circleCenter, circleCenter - borderWidth, 
        		paintBorder);
    }
}
