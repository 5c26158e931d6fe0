/*
 * Sets up process-wide state for the app. attachBaseContext runs first: it reads the
 * "providerSuffix" manifest meta-data into the static SUFFIX and builds the reliable-delivery
 * content provider authority from it. onCreate then installs a default font for inflated views,
 * registers a connectivity-change receiver and initializes two helper SDKs.
 */
package com.valdetec.texter.framework;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.reliabledelivery.ReliableDeliveryCustomizer;
import com.valdetec.texter.R;
import com.valdetec.texter.receiver.ConnectivityActionBroadcastReceiver;
import com.valdetec.texter.util.PendoHelper;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import roboguice.RoboGuice;

import valdetec.mobile.SDKManager;

public class AndroidTexterApplication extends MultiDexApplication {

    /**
     * Set in attachBaseContext and shared statically; stays null when that lookup throws before
     * assigning it.
     */
    public static String SUFFIX;

    @Override
    public void onCreate() {
        super.onCreate();
        // The app ships no RoboGuice annotation database; set before the first injector is built.
        RoboGuice.setUseAnnotationDatabases(false);

        // Text views inflated through ViewPump get this default font unless they set the fontPath
        // attribute.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/proximanova-regular.otf")
                                .setFontAttrId(R.attr.fontPath).build()))
                .build());

        // Registered on the application, so it gets CONNECTIVITY_ACTION broadcasts while the
        // process runs.
        registerReceiver(new ConnectivityActionBroadcastReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        PendoHelper.initSDK(this);

        SDKManager.initialize(getApplicationContext());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            // GET_META_DATA is needed for metaData to be filled; without it the bundle is null and
            // the next lines throw.
            ApplicationInfo app = base.getPackageManager().getApplicationInfo(base.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            SUFFIX = bundle.get("providerSuffix").toString();
            // For example, a suffix of "debug" gives an authority ending in
            // ".TexterReliableDeliveryRequestContentProvider.debug".
            ReliableDeliveryCustomizer.setAuthority("com.valdetec.reliabledelivery.TexterReliableDeliveryRequestContentProvider." + SUFFIX);
        } catch (Exception e) {
            // Any failure, including a missing bundle or key, is recorded and not rethrown, so
            // startup continues without the authority being set.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
