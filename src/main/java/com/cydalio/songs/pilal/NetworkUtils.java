/*
 * Static helpers that give the cache two answers from one stored application Context: whether a
 * network is connected, and whether downloads are limited to Wi-Fi. Both return false until init
 * has run.
 */
package com.cydalio.songs.pilal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * Network checks for the cache. init must be called once, with any Context, before the checks.
 */
public final class NetworkUtils {

    /**
     * The application context taken in init outlives any Activity, so holding it statically keeps
     * no screen alive.
     */
    private static Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * True when there is an active, connected network.
     */
    static boolean isAvailable() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network.
        return info != null && info.isConnected();
    }

    /**
     * The "wifi_only" setting of the default preferences: downloads wait for Wi-Fi.
     */
    static boolean isWifiOnly() {
        // A missing setting reads as false.
        return appContext != null
                && PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("wifi_only", false);
    }
}
