package com.zalvidor.shentu.ui.dialog;

import android.content.Context;

public class LoadingDialog extends STBaseDialog {

    public LoadingDialog(Context context) {
        super(context, "st_dialog_progress", 0.4);
    }

    public void setExplain(String explain) {
        setText("TextExplain", explain);
    }
}
