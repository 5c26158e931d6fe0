/*
 * Stateless static helpers used across screens: unit conversion, an installer check, connectivity
 * and file size queries, toll-free detection, link spans, contact list filling, named injection
 * lookup and keyboard hiding. None of these methods calls another.
 */
package com.valdetec.texter.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.valdetec.texter.Constants;
import com.valdetec.texter.R;
import com.valdetec.texter.dto.Contact;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import roboguice.RoboGuice;

public class CommonUtil {

    public static float dpToPx(Context context, float dp) {
        // Scales by the display density, so at density 2.0, 16 dp gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static void checkInstaller(Activity callingObject) {
        PackageManager packageManager = callingObject.getPackageManager();
        String packageName = callingObject.getPackageName();
        String installer = packageManager.getInstallerPackageName(packageName);

        // Nothing is checked unless the constant is on. A rejected installer shows a toast and
        // finishes the calling activity, but finish only schedules closing, so the caller's code
        // after this call still runs.
        if (Constants.ENABLE_VERIFICATION_OF_INSTALLER) {
            //If the installer is null or isn't Google's then shutdown
            if (installer == null || !installer.startsWith("com.android.vending")) {
                Toast.makeText(callingObject, callingObject.getString(R.string.cant_validate_installer), Toast.LENGTH_LONG).show();
                callingObject.finish();
            }
        }
    }

    public static void checkDeviceRooted(Activity callingObject) {
        boolean verifyRoot = Constants.ENABLE_ROOT_VERIFICATION;
    }

    public static boolean isInternetConnected(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as offline.
        if (connectivityManager == null) {
            return false;
        }
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static long getFileSize(String path) {
        File file = new File(path);
        // Directories and missing paths report 0 rather than failing.
        if (file.isFile()) {
            return file.length();
        } else {
            return 0;
        }
    }

    public static boolean isTollFreeNumber(String address, String countryCode) {
        if (StringUtils.isEmpty(address)) {
            return false;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        // The address is parsed against the given region code. Any parse failure is logged and
        // treated as not toll free, as is an empty address.
        try {
            return util.getNumberType(util.parse(address, countryCode)) == PhoneNumberUtil.PhoneNumberType.TOLL_FREE;
        } catch (Exception e) {
            Log.e("TOLL_FREE_PARSING", "Error checking toll free");
            return false;
        }
    }

    public static void createLink(TextView textView, String text, String linkText, ClickableSpan clickableSpan) {
        SpannableString string = new SpannableString(text);
        // Only the last occurrence of linkText gets the span, and linkText must occur in text. The
        // movement method set below is what lets the span receive taps.
        int startIndex = text.lastIndexOf(linkText);

        string.setSpan(clickableSpan, startIndex, startIndex + linkText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        textView.setText(string);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void addExistingOrEmptyContactToContactList(List<Contact> contactList, Contact contact, String address) {
        if (null != contact) {
            // A found contact is added itself, with a null first name turned into an empty one.
            // Without a contact, a placeholder holding only the address is added, so the list
            // gains exactly one entry per call.
            if (contact.firstName == null) {
                contact.firstName = "";
            }

            contactList.add(contact);
        } else {
            Contact emptyContact = new Contact();
            emptyContact.fillWithEmptyValues();
            emptyContact.address = address;

            contactList.add(emptyContact);
        }
    }

    public static <T> T getInjectedController(Class<T> injectingClass, String stringToInject, Context context) {
        // Looks up the binding annotated with the given name, so two bindings of the same class
        // can be told apart.
        Key<T> key = Key.get(injectingClass, Names.named(stringToInject));
        return RoboGuice.getInjector(context).getInstance(key);
    }

    public static void closeKeyboard(Activity context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The decor view's token stands for the whole window, so no particular focused view is
            // needed to hide the keyboard.
            imm.hideSoftInputFromWindow(context.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

}
