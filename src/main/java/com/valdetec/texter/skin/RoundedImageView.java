/*
 * An ImageView whose content is clipped to a rectangle with rounded corners covering the whole
 * view.
 */
package com.valdetec.texter.skin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedImageView extends ImageView {
    /**
     * Static, so changing it affects every instance at its next draw; the value is in pixels.
     */
    public static float radius = 18.0f;
    
    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    
    @Override
    protected void onDraw(Canvas canvas) {
        Path clipPath = new Path();
        RectF rect = new RectF(0,0, this.getWidth(), this.getHeight());
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // The clip is set before the image is drawn; the background, drawn before onDraw, is not
        // clipped.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }

}
