/*
 * Sets a RelativeLayout's background by forwarding to the base library class of the same name,
 * which the fully qualified call tells apart from this one.
 */
package com.zalvidor.shentu.util;

import android.content.Context;
import android.widget.RelativeLayout;

public class UIUtil {

    public static void setRelativeLayoutBackground(Context context, RelativeLayout layout, int drawableId) {
        com.hzyotoy.base.util.UIUtil.setBackground(layout, drawableId);
    }
}
