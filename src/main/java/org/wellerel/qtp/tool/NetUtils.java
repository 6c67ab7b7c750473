/*
 * Reduces the active network from ConnectivityManager to the 0/1/2 code documented on
 * getNetworkState; the Context serves only to reach that service.
 */
package org.wellerel.qtp.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtils {
    /**
     * 0 = no network, 1 = Wi-Fi, 2 = any other connection.
     */
    public static int getNetworkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network at all also counts as 0.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }
}
