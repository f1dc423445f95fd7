package com.zalvidor.shentu.ui.dialog;

import android.content.Context;
import android.view.View;

import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.constants.Constants;
import com.zalvidor.shentu.manager.DownloadManager;

// 提示框, 按钮按弹框类型处理
public class CustomAlertDialog extends STBaseDialog {
    private Constants.AlertDialogType alertType = Constants.AlertDialogType.NULL;

    public CustomAlertDialog(Context context) {
        super(context, "st_dialog_custom_alert", 0.5);
        findView("BtnOk").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickOk();
            }
        });
        findView("BtnCancel").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCancel();
            }
        });
    }

    public void setAlertType(Constants.AlertDialogType type) {
        alertType = type;
        if (type == Constants.AlertDialogType.CONTINUE) {
            setOkAndCancelBtnText("继  续", "退  出");
        } else if (type == Constants.AlertDialogType.DOWNLOAD_NEXT) {
            setOkAndCancelBtnText("确  认", "退  出");
        }
    }

    public void setContent(String content) {
        setText("TvContent", content);
    }

    public void setOkAndCancelBtnText(String okText, String cancelText) {
        setText("BtnOk", okText);
        setText("BtnCancel", cancelText);
    }

    private void clickOk() {
        dismiss();
        switch (alertType) {
            case RETRY_DOWNLOAD:
                DownloadManager.getInstance().setDownloadStep();
                break;
            case CONTINUE:
                DownloadManager.getInstance().continueNext();
                break;
            case DOWNLOAD_NEXT:
                DownloadManager.getInstance().setDownloadNextStep();
                break;
            case EXIT:
                MainApplication.getInstance().exitApp();
                break;
            default:
                // NULL, OK_EXIT("取  消"): 只关闭
                break;
        }
    }

    private void clickCancel() {
        dismiss();
        // NULL 的取消只关闭, 其余类型的取消按钮都是退出
        if (alertType != Constants.AlertDialogType.NULL) {
            MainApplication.getInstance().exitApp();
        }
    }
}
