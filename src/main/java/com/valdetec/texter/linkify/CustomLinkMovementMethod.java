/*
 * Turns touches on a text view into taps and long presses on LongClickableSpan links. ACTION_DOWN
 * over a span selects it and posts a delayed long-press check. ACTION_UP cancels that check and
 * calls onClick unless the long press already fired. A move beyond the touch slop marks the
 * gesture as a move, which suppresses both. Gesture state lives in instance fields, and
 * getInstance hands out one shared object, so every widget using it shares that state. Events that
 * are not consumed here go to LinkMovementMethod.
 */
package com.valdetec.texter.linkify;

import android.content.Context;
import android.os.Handler;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

public class CustomLinkMovementMethod extends LinkMovementMethod {
    private final String TAG = CustomLinkMovementMethod.class.getName();
    /**
     * A single instance; the touch slop comes from the context of the first caller.
     */
    private static CustomLinkMovementMethod sInstance;
    private Handler mLongClickHandler;
    /**
     * Read once when the class loads.
     */
    private static int LONG_CLICK_TIME = ViewConfiguration.getLongPressTimeout();
    private boolean mIsLongPressed = false;
    /**
     * Touch slop in pixels. It is the limit both for finger travel and for how far the widget may
     * shift on screen before a long press is dropped.
     */
    private int distanceScrolling;
    private boolean isMove = false;
    private float startX, startY;
    /**
     * The widget's screen position at ACTION_DOWN, compared later in the long-press check.
     */
    private int[] widgetPos = new int[2];

    public static CustomLinkMovementMethod getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CustomLinkMovementMethod();
            // A Handler with no Looper argument binds to the calling thread's Looper, so the first
            // getInstance call must come from a thread that has one.
            sInstance.mLongClickHandler = new Handler();
            sInstance.distanceScrolling = ViewConfiguration.get(context).getScaledTouchSlop();
        }
        return sInstance;
    }

    /**
     * Only clears any selection left on the text when this method is attached.
     */
    public void initialize(TextView widget, Spannable text) {
        Selection.removeSelection(text);
    }

    public boolean onTouchEvent(final TextView widget, final Spannable buffer, MotionEvent event) {
        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                int x = (int) event.getX();
                int y = (int) event.getY();
                if (action == MotionEvent.ACTION_DOWN) {
                    isMove = false;
                    mIsLongPressed = false;
                    widget.getLocationOnScreen(widgetPos);
                    startX = event.getRawX();
                    startY = event.getRawY();
                }
                // Converts view coordinates to layout coordinates. For example, a touch at x=50
                // with left padding 10 and scrollX 0 becomes 40.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, (float) x);

                // The spans that cover the character offset under the finger. An empty result
                // means the touch is outside any link.
                final LongClickableSpan[] link = buffer.getSpans(off, off, LongClickableSpan.class);
                if (link.length > 0) {
                    // Once ACTION_MOVE sets isMove, an UP over a link is consumed with no click.
                    if (!isMove) {
                        if (action == MotionEvent.ACTION_UP) {
                            Log.d(TAG, "Action UP");
                            if (mLongClickHandler != null) {
                                mLongClickHandler.removeCallbacksAndMessages(null);
                            }
                            // The delayed runnable sets this flag when the long press fired, so
                            // the release does not also click.
                            if (!mIsLongPressed) {
                                link[0].onClick(widget);
                            }
                            mIsLongPressed = false;
                            return true;
                        } else {
                            Log.d(TAG, "Action DOWN");
                            // Keeps the link highlighted while it is held.
                            Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
                            mLongClickHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    int[] location = new int[2];
                                    widget.getLocationOnScreen(location);
                                    int diffX = Math.abs(widgetPos[0] - location[0]);
                                    int diffY = Math.abs(widgetPos[1] - location[1]);
                                    // The widget moving (3,4) pixels on screen gives 5, so the
                                    // long press still fires when the slop is at least 5.
                                    double distanceMove = Math.sqrt(diffX * diffX + diffY * diffY);
                                    if (distanceMove <= distanceScrolling) {
                                        link[0].onLongClick(widget);
                                        mIsLongPressed = true;
                                    }
                                }
                            }, LONG_CLICK_TIME);
                            return true;
                        }
                    }
                    return true;
                } else {
                    // A touch outside every link cancels any pending long press and drops the
                    // highlight before default handling.
                    if (mLongClickHandler != null) {
                        mLongClickHandler.removeCallbacksAndMessages(null);
                    }
                    Selection.removeSelection(buffer);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                Log.d(TAG, "MotionEvent.ACTION_MOVE");
                float diffX = Math.abs(event.getRawX() - startX);
                float diffY = Math.abs(event.getRawY() - startY);
                // Compares squared values to avoid a square root. With a slop of 8, a move of
                // (6,6) gives 72, which is above 64, so it counts as a move.
                double distanceScrolled = diffX * diffX + diffY * diffY;
                if (distanceScrolled > distanceScrolling * distanceScrolling) {
                    isMove = true;
                    if (mLongClickHandler != null) {
                        mLongClickHandler.removeCallbacksAndMessages(null);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                Log.d(TAG, "MotionEvent.ACTION_CANCEL");
                if (mLongClickHandler != null) {
                    mLongClickHandler.removeCallbacksAndMessages(null);
                }
                break;
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    /**
     * Returning false stops arbitrary text selection through this movement method.
     */
    public boolean canSelectArbitrarily() {
        return false;
    }
}
