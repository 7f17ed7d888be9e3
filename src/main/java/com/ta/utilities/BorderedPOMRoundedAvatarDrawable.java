/*
 * Draws a round avatar with a light, opaque border 5 dp wide. The parent supplies the
 * bitmap-filled paint through getPaint(). draw fills a circle with that paint, then strokes a
 * circle of the same radius over it in the border colour.
 */
package com.ta.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;

public class BorderedPOMRoundedAvatarDrawable extends RoundedAvatarDrawable {
    /**
     * The initial 3 is always replaced in the constructor by 5 dp converted to pixels, for example
     * 10 px at a density of 2.
     */
    float borderWidth = 3;

    public BorderedPOMRoundedAvatarDrawable(Context context,Bitmap bitmap, int nSize) {
    	super(bitmap, nSize);
        borderWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paintBorder = new Paint();
        paintBorder.setAntiAlias(true);
        // Set the border colour
        paintBorder.setColor(0xfff1eae6);
        paintBorder.setStyle(Paint.Style.STROKE);
        paintBorder.setStrokeWidth(borderWidth);

        int viewWidth = getIntrinsicWidth();

        // Integer division happens before widening to float: a width of 101 gives a centre of 50.
        // The radius is inset by the full border width, and the stroke is centred on the path.
        // Example: width 200 and border 10 give a radius of 90 and a stroke covering 85 to 95,
        // inside the bounds.
        float circleCenter = viewWidth / 2;  
        canvas.drawCircle(circleCenter, circleCenter, circleCenter - borderWidth, 
        		getPaint());
        canvas.drawCircle(circleCenter, circleCenter, circleCenter - borderWidth, 
        		paintBorder);
    }
}
