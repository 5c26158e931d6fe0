/*
 * Draws the image through an oval clip that fills the view's bounds, so a square avatar shows as a
 * circle and a non-square view gives an oval; the path is rebuilt from the current size on each
 * draw.
 */
package com.valdetec.texter.skin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Avatar image clipped to the circle (or oval) inscribed in the view.
 */
public class ValdetecRoundImageView extends ImageView {

    private final Path clipPath = new Path();

    public ValdetecRoundImageView(Context context) {
        super(context);
    }

    public ValdetecRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ValdetecRoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Reset first so the oval from an earlier size does not remain in the path.
        clipPath.reset();
        clipPath.addOval(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
