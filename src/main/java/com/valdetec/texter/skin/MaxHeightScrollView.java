/*
 * A ScrollView that can cap its measured height, set from the first attribute of the
 * MaxHeightScrollView styleable or by setMaxHeight. onMeasure shrinks the offered height to the
 * cap, writes it into the layout params, and measures with an AT_MOST spec.
 */
package com.valdetec.texter.skin;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import com.valdetec.texter.R;

public class MaxHeightScrollView extends ScrollView {
    private static final String TAG = MaxHeightScrollView.class.getName();
    public static int WITHOUT_MAX_HEIGHT_VALUE = -1;

    private int maxHeight = WITHOUT_MAX_HEIGHT_VALUE;

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme()
                .obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView, 0, 0);

        try {
            // If the attribute is absent, the height is not limited.
            this.setMaxHeight(a.getLayoutDimension(0, WITHOUT_MAX_HEIGHT_VALUE));
        } finally {
            a.recycle();
        }
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
            // Example: with 800 px offered and a 300 px cap, height and the AT_MOST spec both
            // become 300; with no cap, both stay 800.
            int height = heightSize > maxHeight && maxHeight != WITHOUT_MAX_HEIGHT_VALUE ? maxHeight : heightSize;

            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight != WITHOUT_MAX_HEIGHT_VALUE ? maxHeight : height, View.MeasureSpec.AT_MOST);

            // Throws if the view has no layout params yet; the catch logs it, and finally still
            // measures with the already capped spec.
            getLayoutParams().height = height;

        } catch (Exception ex) {
            Log.e(TAG, "Error forcing height", ex);
        } finally {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }
}
