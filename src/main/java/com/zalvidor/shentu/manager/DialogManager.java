package com.zalvidor.shentu.manager;

import android.app.Activity;

// 保存当前用于弹框的界面
public class DialogManager {
    private static DialogManager instance = null;
    private Activity activity = null;

    private DialogManager() {}

    public static DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
