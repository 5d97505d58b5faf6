package com.mivorio.dev625086.app601991;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * The network rules of the cache: whether the network can be used now, and whether downloads may
 * start on their own (only on an unmetered network). The program gives it the application context
 * (AudioCacheService.onCreate); until then both answers are false.
 */
public final class NetworkState {
    private static Context context;

    static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static boolean isConnected() {
        ConnectivityManager manager = manager();
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    public static boolean isDownloadAllowed() {
        return isConnected() && !ConnectivityManagerCompat.isActiveNetworkMetered(manager());
    }

    private static ConnectivityManager manager() {
        return (context != null) ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }
}
