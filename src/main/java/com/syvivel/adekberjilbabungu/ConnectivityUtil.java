package com.syvivel.adekberjilbabungu;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network state, asked of the running app's ConnectivityManager.
 */
public final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    private static ConnectivityManager manager() {
        Context context = ActivityThread.currentApplication();
        return context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    static boolean isConnected() {
        ConnectivityManager manager = manager();
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    /**
     * Downloads start by themselves only on a network that is not metered.
     */
    static boolean isDownloadAllowed() {
        return isConnected() && !manager().isActiveNetworkMetered();
    }
}
