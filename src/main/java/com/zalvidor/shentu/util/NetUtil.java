/*
 * Maps the active network to 0 (none or not connected), 1 (Wi-Fi) or 2 (mobile), based on
 * ConnectivityManager.
 */
package com.zalvidor.shentu.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {

    // 当前网络类型: 0 无网络, 1 wifi, 2 移动网络
    public static int getNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return 2;
        }
        // Other connected types, such as Ethernet, also give 0 and cannot be told apart from
        // having no connection.
        return 0;
    }
}
