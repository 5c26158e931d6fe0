package com.valdetec.texter.linkify;

import android.text.style.URLSpan;
import android.view.View;

/**
 * A span that adds functionality for a long click operation on a link span.
 *
 * @see android.text.style.ClickableSpan
 */
public abstract class LongClickableSpan extends URLSpan {
    /**
     * URLSpan keeps the url, so subclasses can fall back to its default click handling.
     */
    public LongClickableSpan(String url) {
        super(url);
    }

    /**
     * Performs the long click action associated with this span.
     */
    abstract public void onLongClick(View widget);
}
