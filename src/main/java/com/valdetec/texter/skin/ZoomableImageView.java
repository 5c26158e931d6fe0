/*
 * Shows a drawable in matrix mode as a fit-to-view base matrix with a zoom-and-pan matrix on top,
 * and keeps the zoom factor separately in scale. Forwarded touches go first to a
 * ScaleGestureDetector, whose pinch steps feed zoomBy, and then to a one-finger pan that acts only
 * while zoomed in. Each change to the zoom matrix is followed by keepInBounds and then
 * applyMatrix, which correct the position from the combined matrix and push it to the view. A new
 * drawable rebuilds the base matrix and drops the zoom, while a new view size rebuilds the base
 * matrix but keeps the zoom.
 */
package com.valdetec.texter.skin;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Image that fits the view at scale 1.0 and can be zoomed up to MAX_SCALE by pinching or by
 * setZoom, and panned while zoomed. The owner forwards touches to getTouchListener(); the image is
 * kept covering the view, or centred where it is smaller.
 */
public class ZoomableImageView extends ImageView {

    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 4.0f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    /**
     * baseMatrix fits the drawable into the view; zoomMatrix is the zoom and pan applied on top.
     */
    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    /**
     * Product of the zoom steps applied so far; it is never read back from the matrix, so
     * resetZoom and zoomBy update both together.
     */
    private float scale = MIN_SCALE;
    /**
     * Scale when the current pinch began; onScaleEnd compares against it to report the direction.
     */
    private float scaleAtGestureStart;
    /**
     * Last pointer position, used to turn each move into a pan delta.
     */
    private float lastX;
    private float lastY;
    private ScaleGestureDetector scaleDetector;
    private ZoomableListener zoomableListener;

    private final OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            scaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // No pan during a pinch, with more than one finger, or at scale 1.0, where the
                    // image already fits; lastX and lastY still update below so a later pan does
                    // not jump.
                    if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && scale > MIN_SCALE) {
                        zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                        keepInBounds();
                        applyMatrix();
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Panning goes on from the finger that stays down.
                    int remaining = event.getActionIndex() == 0 ? 1 : 0;
                    // Example: when index 0 lifts, panning follows index 1; when any other index
                    // lifts, it follows index 0.
                    lastX = event.getX(remaining);
                    lastY = event.getY(remaining);
                    break;
            }
            // Consuming every event, including ACTION_DOWN, keeps the rest of the gesture arriving
            // for the detector and the pan.
            return true;
        }
    };

    public ZoomableImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // setImageMatrix only takes effect in MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaleAtGestureStart = scale;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (zoomableListener == null) {
                    return;
                }
                // Equal scales, such as a pinch held at the 4.0 cap, report nothing.
                if (scale > scaleAtGestureStart) {
                    zoomableListener.zoomIn();
                } else if (scale < scaleAtGestureStart) {
                    zoomableListener.zoomOut();
                }
            }
        });
    }

    public void setZoomableListener(ZoomableListener zoomableListener) {
        this.zoomableListener = zoomableListener;
    }

    public OnTouchListener getTouchListener() {
        return touchListener;
    }

    /**
     * 1.0 when the image just fits the view.
     */
    public float getScale() {
        return scale;
    }

    /**
     * Zooms in to the double-tap scale around the given view point.
     */
    public void setZoom(float x, float y) {
        // Dividing by the current scale makes it land on 2.5 from any start: at 1.25 the factor is
        // 2.0, and at 4.0 it is 0.625, which zooms out to 2.5.
        zoomBy(DOUBLE_TAP_SCALE / scale, x, y);
    }

    public void resetZoom() {
        scale = MIN_SCALE;
        zoomMatrix.reset();
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor can get here before the fields are set.
        if (zoomMatrix != null) {
            // The base matrix is rebuilt before resetZoom applies it, so the new drawable is shown
            // with its own fit.
            updateBaseMatrix();
            resetZoom();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The zoom is kept on resize; only the fit is recomputed and the pan corrected for the new
        // bounds.
        updateBaseMatrix();
        keepInBounds();
        applyMatrix();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Clamps to the range 1.0 to 4.0. Example: at 3.0 a factor of 2.0 gives 4.0, so the
        // applied step below is 4/3.
        float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
        // Reaching 1.0 clears the zoom matrix instead of scaling it, which also drops any leftover
        // pan.
        if (newScale == MIN_SCALE) {
            resetZoom();
            return;
        }
        // The step that remains after clamping, so the matrix's zoom keeps matching scale.
        float applied = newScale / scale;
        scale = newScale;
        zoomMatrix.postScale(applied, applied, focusX, focusY);
        keepInBounds();
        applyMatrix();
    }

    private void updateBaseMatrix() {
        Drawable drawable = getDrawable();
        baseMatrix.reset();
        // With no drawable, or before layout, the identity is used; onSizeChanged calls this again
        // once the view has a size.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // CENTER scales uniformly to fit inside the view and centres the result, which is the
        // scale-1.0 picture.
        baseMatrix.setRectToRect(
                new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()),
                Matrix.ScaleToFit.CENTER);
    }

    /**
     * Moves the image so it leaves no gap at an edge, or centres it on an axis where it is smaller
     * than the view.
     */
    private void keepInBounds() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Maps the drawable's bounds through the base and zoom matrices to get its rectangle on
        // screen.
        getCurrentMatrix().mapRect(rect);
        // The correction goes onto the zoom matrix so the base fit stays untouched.
        zoomMatrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
    }

    private static float offset(float start, float end, float size) {
        // Not larger than the view: centre it. Example: an image at 0 to 300 in a 400 view gives
        // (400 - 300) / 2 - 0 = 50.
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        // A gap before the start: move back by it. Example: 20 to 820 in a 400 view returns -20.
        if (start > 0) {
            return -start;
        }
        // A gap after the end: move forward by it. Example: -500 to 300 in a 400 view returns 100,
        // so the image ends at 400.
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    private Matrix getCurrentMatrix() {
        // Base first, then zoom, so the zoom and pan act in view coordinates on top of the fitted
        // image.
        Matrix matrix = new Matrix(baseMatrix);
        matrix.postConcat(zoomMatrix);
        return matrix;
    }

    private void applyMatrix() {
        setImageMatrix(getCurrentMatrix());
    }
}
