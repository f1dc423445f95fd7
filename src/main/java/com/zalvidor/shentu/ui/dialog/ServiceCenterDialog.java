package com.zalvidor.shentu.ui.dialog;

import android.content.Context;
import android.view.View;

import com.zalvidor.shentu.PlatformSDK;
import com.zalvidor.shentu.db.OEMServerList;
import com.zalvidor.shentu.ui.activity.MainActivity;

// 客服中心: 电话, 微信, QQ, 可复制到剪贴板
public class ServiceCenterDialog extends STBaseDialog {
    // {标签, OEMServerList 的键, 控件名}
    private static final String[][] ITEMS = {
            {"客服电话: ", "tel", "TvContactPhone"},
            {"客服微信: ", "wx", "WXContent"},
            {"客服QQ: ", "qq", "QQContent"}
    };

    public ServiceCenterDialog(final Context context) {
        super(context, "st_dialog_service_center", 0.5);
        final StringBuilder info = new StringBuilder();
        for (String[] item : ITEMS) {
            String line = item[0] + OEMServerList.getInstance().getMapInfo(item[1]);
            setText(item[2], line);
            info.append(line).append("\n");
        }
        findView("BtnCopyWx").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) context;    // 只在服务器列表界面打开
                PlatformSDK.setPasteboardText(activity, info.toString().trim());
                activity.showToast("已复制到剪贴板");
            }
        });
        findView("BtnCloseContactUs").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
