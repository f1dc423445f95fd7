package com.zalvidor.shentu.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hzyotoy.base.util.ScreenUtil;
import com.hzyotoy.base.util.UIUtil;
import com.zalvidor.shentu.R;

// 弹框基类: 按名字加载布局和控件, 按屏幕宽度设置大小
public class STBaseDialog extends Dialog {
    private double widthRatio;

    public STBaseDialog(Context context, String layoutName, double widthRatio) {
        super(context, R.style.DialogCustom);
        this.widthRatio = widthRatio;
        setContentView(UIUtil.getLayoutId(context, layoutName));
        setCancelable(false);
    }

    public void setDialogWindowAttr() {
        if (ScreenUtil.sRealPixelWidth != 0) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = (int) (ScreenUtil.sRealPixelWidth * widthRatio);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(params);
        }
    }

    protected <T extends View> T findView(String name) {
        return findViewById(UIUtil.getViewId(getContext(), name));
    }

    protected void setText(String viewName, CharSequence text) {
        TextView tv = findView(viewName);
        tv.setText(text);
    }

    protected void setProgress(String barName, String textName, int value) {
        ProgressBar bar = findView(barName);
        bar.setProgress(value);
        setText(textName, value + "%");
    }
}
