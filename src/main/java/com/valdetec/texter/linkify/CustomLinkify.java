package com.valdetec.texter.linkify;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.google.i18n.phonenumbers.PhoneNumberMatch;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.valdetec.texter.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class that manages linkify functionality in Mfg sms
 * @see android.text.util.Linkify
 */
public class CustomLinkify {
    private static final String TAG = CustomLinkify.class.getName();
    /**
     * Bit field indicating that web URLs should be matched in methods that
     * take an {@code linkifyMask} bit field.
     */
    public static final int WEB_URLS = 0x01;

    /**
     * Bit field indicating that email addresses should be matched in methods
     * that take an {@code linkifyMask} bit field.
     */
    public static final int EMAIL_ADDRESSES = 0x02;

    /**
     * Bit field indicating that phone phoneNumbers should be matched in
     * methods that take an {@code linkifyMask} bit field.
     */
    public static final int PHONE_NUMBERS = 0x04;

    /**
     * Bit mask indicating that all available patterns should be matched in
     * methods that take an {@code linkifyMask} bit field.
     */
    public static final int ALL = WEB_URLS | EMAIL_ADDRESSES | PHONE_NUMBERS;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = true, value = {WEB_URLS, EMAIL_ADDRESSES, PHONE_NUMBERS, ALL})
    public @interface LinkifyMask {}

    /**
     * The region libphonenumber uses to read numbers written without a country code.
     */
    private static final String DEFAULT_LOCALE = "US";

    /**
     * Rejects a URL match right after '@', so the domain of an email is not also linked as a web
     * URL. A match at index 0 has no preceding character.
     */
    private static final Linkify.MatchFilter sUrlMatchFilter = (s, start, end) -> {
        if (start == 0) {
            return true;
        }

        if (s.charAt(start - 1) == '@') {
            return false;
        }
        return true;
    };

    /**
     * Add links to the given text for all the URLs, e-mail address, phone phoneNumbers, deep link...
     * that are found.
     *
     * @param mask the mask to filter links.. Uses the flags {@link #WEB_URLS},
     *        {@link #EMAIL_ADDRESSES} and {@link #PHONE_NUMBERS}.
     *
     * @return True if at least one link is found and applied.
     */
    private static boolean addLinks(Spannable spannable,
                                    @LinkifyMask int mask,
                                    Context context,
                                    LinkClickListener linkClickListener,
                                    LinkLongClickListener linkLongClickListener) {
        // A zero mask returns before any existing spans are removed.
        if (mask == 0) {
            return false;
        }

        // Old URLSpans are removed, which includes earlier LongClickableSpans, so repeated calls
        // do not stack links.
        URLSpan[] old = spannable.getSpans(0, spannable.length(), URLSpan.class);

        for (int i = old.length - 1; i >= 0; i--) {
            spannable.removeSpan(old[i]);
        }

        ArrayList<LinkSpec> links = new ArrayList<LinkSpec>();

        if ((mask & WEB_URLS) != 0) {
            gatherLinks(links, spannable, LinkifyPatterns.AUTOLINK_WEB_URL,new String[] { "http://", "https://", "rtsp://", "valdetec://" }, sUrlMatchFilter, null );
        }

        if ((mask & EMAIL_ADDRESSES) != 0) {
            gatherLinks(links, spannable, LinkifyPatterns.EMAIL_ADDRESS,new String[] { "mailto:" }, null, null );
        }

        if ((mask & PHONE_NUMBERS) != 0) {
            // Phone numbers come from libphonenumber rather than from a regex.
            gatherTelLinks(links, spannable, context);
        }

        // Runs after all gatherers, because URL, email and phone matches can cover the same text.
        pruneOverlaps(links);

        if (links.size() == 0) {
            return false;
        }

        for (LinkSpec link: links) {
            applyLink(link.raw, link.url, link.start, link.end, spannable, context, linkClickListener, linkLongClickListener);
        }

        return true;
    }

    /**
     * Add links to the given text for all the URLs, e-mail address, phoneNumbers, deep link...
     * that are found.
     *
     * @param text the text to modify.
     * @param mask the mask to filter links.. Uses the flags {@link #WEB_URLS},
     *        {@link #EMAIL_ADDRESSES} and {@link #PHONE_NUMBERS}.
     */
    public static void addLinks(TextView text,
                                @LinkifyMask int mask,
                                LinkClickListener linkClickListener,
                                LinkLongClickListener linkLongClickListener) {
        if (mask == 0) {
            Log.d(TAG, "Mask is 0, exit");
            return;
        }

        Context context = text.getContext();
        CharSequence t = text.getText();

        // Spannable text is changed in place. Other text is copied and set back only when at least
        // one link was found.
        if (t instanceof Spannable) {
            Log.d(TAG, "Text instance if Spannable");
            if (addLinks((Spannable) t, mask, context, linkClickListener, linkLongClickListener)) {
                addLinkMovementMethod(text);
                Log.d(TAG, "Links added");
            }
        } else {
            Log.d(TAG, "Creating spannable from text");
            SpannableString s = SpannableString.valueOf(t);

            if (addLinks(s, mask, context, linkClickListener, linkLongClickListener)) {
                addLinkMovementMethod(text);
                text.setText(s);
                Log.d(TAG, "Links added");
            }
        }
    }

    /**
     * Keeps any existing LinkMovementMethod, CustomLinkMovementMethod included. Otherwise it
     * installs the custom one only when linksClickable is set. The click flags are cleared on
     * every call.
     */
    private static void addLinkMovementMethod(@NonNull TextView t) {
        MovementMethod m = t.getMovementMethod();

        if (!(m instanceof LinkMovementMethod)) {
            if (t.getLinksClickable()) {
                t.setMovementMethod(CustomLinkMovementMethod.getInstance(t.getContext()));
            }
        }
        t.setClickable(false);
        t.setLongClickable(false);
    }

    private static void applyLink(final String raw,
                                  String url,
                                  int start,
                                  int end,
                                  Spannable text,
                                  final Context context,
                                  final LinkClickListener linkClickListener,
                                  final LinkLongClickListener linkLongClickListener) {
        LongClickableSpan span = new LongClickableSpan(url) {
            @Override
            public void onClick(View widget) {
                // Phone links and deep links (scheme compared case-insensitively) pass the raw
                // matched text to the listener; with no listener, a click does nothing. Other
                // links use URLSpan's default handling.
                if(url.startsWith("tel:")
                        || url.toLowerCase().startsWith(context.getString(R.string.deep_link_scheme))) {
                    Log.d(TAG, "phone link clicked");
                    if (linkClickListener != null) {
                        linkClickListener.onLinkClicked(raw);
                    }
                } else {
                    Log.d(TAG, "web or email link clicked");
                    super.onClick(widget);
                }
            }

            @Override
            public void onLongClick(View widget) {
                Log.d(TAG, "link long clicked");
                if(linkLongClickListener!=null){
                    linkLongClickListener.onLinkLongClicked(widget);
                }
            }
        };

        Log.d(TAG, "Apply link: url = " + url);
        // Exclusive flags keep text typed at either edge out of the link.
        text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Prepares the URL by adding the specified protocol in
     * the beginning if it was missing there.
     */
    private static String makeUrl(@NonNull String url,
                                  @NonNull String[] prefixes,
                                  Matcher m,
                                  Linkify.TransformFilter filter) {
        // The transform filter runs before the prefix check, so any prefix it adds is respected.
        if (filter != null) {
            url = filter.transformUrl(m, url);
        }

        boolean hasPrefix = false;

        for (String prefix1 : prefixes) {
            if (url.regionMatches(true, 0, prefix1, 0,
                    prefix1.length())) {
                hasPrefix = true;

                // Fix capitalization if necessary
                if (!url.regionMatches(false, 0, prefix1, 0,
                        prefix1.length())) {
                    url = prefix1 + url.substring(prefix1.length());
                }

                break;
            }
        }

        // An empty prefix array leaves the URL unchanged.
        if (!hasPrefix && prefixes.length > 0) {
            url = prefixes[0] + url;
        }

        return url;
    }

    /**
     * start is inclusive and end exclusive in the spannable. raw is the matched text, and url is
     * the link target.
     */
    private static class LinkSpec {
        String url;
        String raw;
        int start;
        int end;
    }

    /**
     * Collects the matches of the pattern that pass the match filter as links.
     *
     * @param prefixes The prefixes to prepend to the unmatched URL.
     */
    private static void gatherLinks(ArrayList<LinkSpec> links,
                                    Spannable s,
                                    Pattern pattern,
                                    String[] prefixes,
                                    Linkify.MatchFilter matchFilter,
                                    Linkify.TransformFilter transformFilter) {
        Matcher m = pattern.matcher(s);

        while (m.find()) {
            int start = m.start();
            int end = m.end();

            if (matchFilter != null && !matchFilter.acceptMatch(s, start, end)) {
                continue;
            }

            LinkSpec spec = new LinkSpec();
            String url = makeUrl(m.group(0), prefixes, m, transformFilter);

            spec.raw = m.group(0);
            spec.url = url;
            spec.start = start;
            spec.end = end;

            links.add(spec);
        }
    }

    private static void gatherTelLinks(ArrayList<LinkSpec> links,
                                       Spannable s,
                                       Context context) {
        // VALID leniency accepts only numbers valid for their region; Long.MAX_VALUE puts no limit
        // on match attempts.
        Iterable<PhoneNumberMatch> match = PhoneNumberUtil.getInstance()
                .findNumbers(s.toString(),
                        DEFAULT_LOCALE,
                        PhoneNumberUtil.Leniency.VALID,
                        Long.MAX_VALUE);
        for (PhoneNumberMatch phoneNumberMatch : match) {
            LinkSpec spec = new LinkSpec();
            spec.raw = phoneNumberMatch.rawString();
            // normalizeNumber strips formatting, so "(555) 123-4567" becomes "tel:5551234567".
            spec.url = "tel:" + PhoneNumberUtils.normalizeNumber(phoneNumberMatch.rawString());
            spec.start = phoneNumberMatch.start();
            spec.end = phoneNumberMatch.end();
            links.add(spec);
        }
    }

    /**
     * Sorts the links and, of two overlapping links, removes the shorter one;
     * overlapping links of the same length are both kept.
     *
     * @param links The list to prune.
     */
    private static void pruneOverlaps(ArrayList<LinkSpec> links) {
        // Sorts by start ascending, then by length descending, so a contained link always directly
        // follows its container.
        Collections.sort(links, (a, b) -> {
            if (a.start < b.start) {
                return -1;
            }

            if (a.start > b.start) {
                return 1;
            }

            if (a.end < b.end) {
                return 1;
            }

            if (a.end > b.end) {
                return -1;
            }

            return 0;
        });

        int len = links.size();
        int i = 0;
        // Only neighbours are compared. After a removal i stays put, so the new neighbour is
        // checked. For [0,10), [2,5), [3,12), first [2,5) goes, then [3,12) as the shorter.
        while (i < len - 1) {
            LinkSpec a = links.get(i);
            LinkSpec b = links.get(i + 1);
            int remove = -1;

            if ((a.start <= b.start) && (a.end > b.start)) {
                if (b.end <= a.end) {
                    remove = i + 1;
                } else if ((a.end - a.start) > (b.end - b.start)) {
                    remove = i + 1;
                } else if ((a.end - a.start) < (b.end - b.start)) {
                    remove = i;
                }

                if (remove != -1) {
                    links.remove(remove);
                    len--;
                    continue;
                }
            }

            i++;
        }
    }
}
