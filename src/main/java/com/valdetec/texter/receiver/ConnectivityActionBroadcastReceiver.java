/*
 * Relays system connectivity-change broadcasts to callbacks kept in a static, process-wide list.
 * onReceive checks the action, asks ConnectivityManager for the active network, and calls
 * networkStateChanged. That method sends onLinkPropertiesChanged when the network is connected, or
 * onLost when the broadcast reports no connectivity. Registration, unregistration and dispatch all
 * synchronize on the class, so the list is never read and changed at once from different threads.
 */
package com.valdetec.texter.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ConnectivityActionBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = ConnectivityActionBroadcastReceiver.class.getSimpleName();

    /**
     * Shared by every receiver instance; a callback stays here, and reachable, until it is
     * unregistered.
     */
    private static final List<NetworkCallback> subscribers = new ArrayList<>();


    /**
     * Register a callback that will be triggered on network changes.
     */
    public static synchronized void registerDefaultNetworkCallback(NetworkCallback networkCallback) {
        // Null and duplicate entries are accepted; a callback added twice is invoked twice per
        // change, and each unregister removes only one occurrence.
        subscribers.add(networkCallback);
    }

    /**
     * Unregister a previously registered callback.
     */
    public static synchronized void unregisterDefaultNetworkCallback(NetworkCallback networkCallback) {
        subscribers.remove(networkCallback);
    }

    /**
     * Runs callbacks while holding the class lock; a callback that registers or unregisters on the
     * same thread changes the list mid-loop, which the ArrayList iterator rejects with
     * ConcurrentModificationException.
     */
    private static synchronized void networkStateChanged(boolean connected) {
        if (connected) {
            for (NetworkCallback networkCallback: subscribers) {
                if (networkCallback == null) {
                    Log.e(TAG, "subscriber is not unsubscribed!");
                    continue;
                }
                networkCallback.onLinkPropertiesChanged();
            }
        } else {
            for (NetworkCallback networkCallback: subscribers) {
                if (networkCallback == null) {
                    Log.e(TAG, "subscriber is not unsubscribed!");
                    continue;
                }
                networkCallback.onLost();
            }
        }
    }

    public ConnectivityActionBroadcastReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action == null || !action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Log.e(TAG, "Is malicious application sending intent?");
            return;
        }

        Bundle extras = intent.getExtras();

        if (extras != null) {

            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager == null) {
                Log.e(TAG, "Can't obtain connectivity manager object");
                return;
            }

            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // A connected active network takes priority; otherwise onLost fires only when
            // EXTRA_NO_CONNECTIVITY is true, and any other state, such as a network that is down
            // while another may take over, notifies nobody.
            if (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED) { // connected to the internet
                networkStateChanged(true);
            } else if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,Boolean.FALSE)) {
                // there's no network connection.
                networkStateChanged(false);
            }
        }
    }

    public interface NetworkCallback {
        void onLinkPropertiesChanged();
        void onLost();
    }
}
