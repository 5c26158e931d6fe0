/*
 * Callback for long presses on a link span. It receives the pressed view, not the link.
 */
package com.valdetec.texter.linkify;

import android.view.View;

public interface LinkLongClickListener {
    void onLinkLongClicked(View view);
}
