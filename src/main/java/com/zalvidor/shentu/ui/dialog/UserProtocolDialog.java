package com.zalvidor.shentu.ui.dialog;

import android.app.Activity;
import android.view.View;

import com.zalvidor.shentu.db.SharedPreference;

// 用户服务协议: 同意后保存, 拒绝只关闭
public class UserProtocolDialog extends STBaseDialog {

    public UserProtocolDialog(final Activity activity) {
        super(activity, "st_dialog_userprotocol", 0.7);
        findView("BtnAcceptUserProtocol").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreference.getInstance().setAcceptUserProtocol(activity, true);
                dismiss();
            }
        });
        findView("BtnCloseProtocol").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setTitle(String title) {
        setText("TvProtocolTitle", title);
    }

    public void setContent(String content) {
        setText("TextUserAgreement", content);
    }
}
