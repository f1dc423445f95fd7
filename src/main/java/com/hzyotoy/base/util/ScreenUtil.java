/*
 * Screen helpers: init() records the long side of the display's real size in pixels, and dp2px
 * converts density-independent units to pixels.
 */
package com.hzyotoy.base.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenUtil {
    // 屏幕真实像素宽度 (横屏游戏, 取长边)
    public static int sRealPixelWidth = 0;

    public static void init(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(dm);
        sRealPixelWidth = Math.max(dm.widthPixels, dm.heightPixels);
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to nearest: 10 dp at density 2.75 is 27.5, plus
        // 0.5 is 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
