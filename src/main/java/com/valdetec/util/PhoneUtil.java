/*
 * Answers two questions through Android system services: what the SIM's country is, as an
 * upper-case ISO code, and whether the active network runs over Wi-Fi or cellular. getRegionCode
 * returns null instead of throwing.
 */
package com.valdetec.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

public class PhoneUtil {

    private PhoneUtil() {
    }

    public static String getRegionCode(Context context){
        // Any exception, such as from a null context, service or country code, is caught and
        // turned into null.
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        boolean connectedResult = false;

        if(context == null) {
            return false;
        }

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {

            // Below API 23 the active NetworkInfo decides; from API 23 on, the capabilities of the
            // active Network decide.
            if (Build.VERSION.SDK_INT < 23) {
                final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    if (activeNetwork.isConnected()) {
                        // Only a connected Wi-Fi or mobile network counts; other types such as
                        // Ethernet leave the result false.
                        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                            // connected to wifi
                            connectedResult = true;
                        } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                            // connected to mobile data
                            connectedResult = true;
                        }
                    }
                }
            } else {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                if(activeNetwork != null){
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                    // This checks the transport, not whether the internet can be reached; a
                    // network with neither cellular nor Wi-Fi transport gives false.
                    if(networkCapabilities != null
                            && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)))
                    {
                        connectedResult = true;
                    }
                }
            }
        }

        return connectedResult;

    }

 }
