package com.valdetec.texter.util;

import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

/**
 * Link drawn without an underline that runs a callback before opening its URL.
 */
public class URLSpanNoUnderline extends URLSpan {

    private final Runnable onClickCallback;

    public URLSpanNoUnderline(String url, Runnable onClickCallback) {
        super(url);
        this.onClickCallback = onClickCallback;
    }

    /**
     * Replaces every URLSpan of the text with one that is not underlined and runs the callback on
     * click.
     */
    public static void removeUnderlinesAddCallback(Spannable spannable, Runnable onClickCallback) {
        URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            spannable.removeSpan(span);
            spannable.setSpan(new URLSpanNoUnderline(span.getURL(), onClickCallback), start, end, 0);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View widget) {
        if (onClickCallback != null) {
            onClickCallback.run();
        }
        super.onClick(widget);
    }
}
