package com.zalvidor.shentu.ui.dialog;

import android.content.Context;

// 资源下载框: 当前文件进度和总进度
public class DownloadDialog extends STBaseDialog {

    public DownloadDialog(Context context) {
        super(context, "st_dialog_download", 0.6);
    }

    public void update(String title1, String title2, int value1, String title3, String title4, int value2) {
        setText("TvTitle1", title1);
        setText("TvTitle2", title2);
        setProgress("IvProgressBar1", "TvProcess1", value1);
        setText("TvTitle3", title3);
        setText("TvTitle4", title4);
        setProgress("IvProgressBar2", "TvProcess2", value2);
    }
}
