/*
 * A ViewPager whose page swiping can be switched off, and whose touch handling turns an
 * IllegalArgumentException from the base class into an unhandled event instead of letting it
 * propagate.
 */
package com.valdetec.texter.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    private static final String TAG = CustomViewPager.class.getName();

    /**
     * Starts true in both constructors; the flag only gates onInterceptTouchEvent, so when false
     * the pager stops taking gestures from its children, while onTouchEvent still passes events to
     * the base class.
     */
    private boolean swipeEnabled;

    public CustomViewPager(Context context) {
        super(context);
        this.swipeEnabled = true;
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.swipeEnabled = true;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    /**
     * Swallows IllegalArgumentException thrown by the ViewPager touch handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        }
        catch (IllegalArgumentException ex) {
            Log.d(TAG, ex.getMessage());
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return this.swipeEnabled && super.onInterceptTouchEvent(event);
        }
        catch (IllegalArgumentException ex) {
            Log.d(TAG, ex.getMessage());
        }
        return false;
    }
}
