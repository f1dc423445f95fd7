package com.zalvidor.shentu.ui.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.zalvidor.shentu.db.OEMServerList;
import com.zalvidor.shentu.util.ToastUtil;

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
                ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("service", info.toString().trim()));
                ToastUtil toastUtil = new ToastUtil(context);
                toastUtil.setMessage("已复制到剪贴板");
                toastUtil.show();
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
