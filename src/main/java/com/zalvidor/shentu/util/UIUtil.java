package com.zalvidor.shentu.util;

import android.content.Context;
import android.widget.RelativeLayout;

public class UIUtil {

    public static void setRelativeLayoutBackgroud(Context context, RelativeLayout layout, int drawableId) {
        if (layout != null && drawableId != 0) {
            layout.setBackgroundResource(drawableId);
        }
    }
}
