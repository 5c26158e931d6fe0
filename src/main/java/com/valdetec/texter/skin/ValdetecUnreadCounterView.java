package com.valdetec.texter.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Unread badge. It is shown only while its text is a count above zero.
 */
public class ValdetecUnreadCounterView extends TextView {

    public ValdetecUnreadCounterView(Context context) {
        super(context);
    }

    public ValdetecUnreadCounterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ValdetecUnreadCounterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        int count = 0;
        try {
            count = Integer.parseInt(String.valueOf(text).trim());
        } catch (NumberFormatException e) {
            // not a count: hidden
        }
        setVisibility(count > 0 ? VISIBLE : INVISIBLE);
    }
}
