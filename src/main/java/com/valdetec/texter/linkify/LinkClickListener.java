/*
 * Callback for taps on phone and deep-link spans. It receives the link's raw matched text.
 */
package com.valdetec.texter.linkify;

public interface LinkClickListener {
    void onLinkClicked(String content);
}
