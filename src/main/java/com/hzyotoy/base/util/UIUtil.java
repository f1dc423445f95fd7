/*
 * Resolves layout, view and drawable ids by name in the app's own package, and sets a background
 * only when both the view and the drawable exist.
 */
package com.hzyotoy.base.util;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

// 按名字取资源 id (布局和图片都按名字查找)
public class UIUtil {

    public static int getLayoutId(Context context, String name) {
        return getId(context, name, "layout");
    }

    public static int getViewId(Context context, String name) {
        return getId(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return getId(context, name, "drawable");
    }

    public static void setImageViewBackground(Context context, ImageView iv, int drawableId) {
        setBackground(iv, drawableId);
    }

    public static void setBtnBackground(Context context, Button btn, int drawableId) {
        setBackground(btn, drawableId);
    }

    // 控件不在或图片不在 (id 为 0) 时不设
    public static void setBackground(View view, int drawableId) {
        if (view != null && drawableId != 0) {
            view.setBackgroundResource(drawableId);
        }
    }

    private static int getId(Context context, String name, String type) {
        // getIdentifier returns 0 when no resource of that name and type exists, which
        // setBackground treats as no drawable.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
