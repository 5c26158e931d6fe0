package com.valdetec.texter.linkify;

import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Patterns CustomLinkify gathers links with.
 */
public final class LinkifyPatterns {

    /**
     * Web URLs, plus links in the app's own "valdetec://" scheme, which lead back into the app.
     */
    public static final Pattern AUTOLINK_WEB_URL = Pattern.compile(
            "(?i:valdetec)://\\S+|" + Patterns.WEB_URL.pattern());

    public static final Pattern EMAIL_ADDRESS = Patterns.EMAIL_ADDRESS;

    private LinkifyPatterns() {
    }
}
