/*
 * Logging under the "shentu" tag, splitting of ';'-separated URL lists, and byte-to-megabyte
 * formatting.
 */
package com.zalvidor.shentu.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

public class Tools {
    private static final String TAG = "shentu";

    public static void log(String msg) {
        // String.valueOf turns a null message into "null", so Log.d always gets text.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void printExceptionInfo(Exception e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }

    // 以 ';' 分隔的链接拆分到列表, 去掉空白和空项
    public static void splitUrlToList(String urls, ArrayList<String> out) {
        if (urls == null) {
            return;
        }
        // "a; ;b;" appends "a" and "b". Entries already in out are kept.
        for (String url : urls.split(";")) {
            url = url.trim();
            if (!url.isEmpty()) {
                out.add(url);
            }
        }
    }

    public static String convertByteToMB(long bytes) {
        // Locale.US forces '.' as the decimal mark. 1572864 bytes gives "1.50".
        return String.format(Locale.US, "%.2f", bytes / 1024.0 / 1024.0);
    }
}
