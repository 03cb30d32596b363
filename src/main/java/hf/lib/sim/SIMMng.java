/*
 * Reports whether the active network is connected. A missing Context, a missing
 * ConnectivityManager or no active network all count as offline.
 */
package hf.lib.sim;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SIMMng {

    /** 当前网络是否已连接，没有Context时为false */
    public static boolean isConnected(Context ctx) {
        if (ctx == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
