/*
 * Wraps a Toast that shows an inflated custom layout in place of the default view. The constructor
 * finds the layout and text view by resource name through the base library's UIUtil. setMessage
 * changes the text of the same Toast, and show and cancel pass straight to it.
 */
package com.zalvidor.shentu.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.hzyotoy.base.util.UIUtil;

// 自定义样式的 Toast (布局 st_toast_view)
public class ToastUtil {
    private Toast toast;
    private TextView textView;

    public ToastUtil(Context context) {
        // Resource ids are looked up by name at runtime.
        View view = LayoutInflater.from(context).inflate(UIUtil.getLayoutId(context, "st_toast_view"), null);
        textView = view.findViewById(UIUtil.getViewId(context, "TextMessage"));
        toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        // Short duration, centred on the screen with no offset.
        toast.setGravity(Gravity.CENTER, 0, 0);
    }

    public void setMessage(String message) {
        textView.setText(message);
    }

    public void show() {
        toast.show();
    }

    public void cancel() {
        toast.cancel();
    }
}
