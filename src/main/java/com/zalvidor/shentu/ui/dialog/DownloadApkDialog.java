package com.zalvidor.shentu.ui.dialog;

import android.content.Context;

// 客户端和so下载框
public class DownloadApkDialog extends STBaseDialog {

    public DownloadApkDialog(Context context) {
        super(context, "st_dialog_download_apk", 0.6);
    }

    public void setTitle(String title) {
        setText("TextTitle", title);
    }

    public void setProcess(int value) {
        setProgress("IvProgressBar", "TvProcess", value);
    }
}
