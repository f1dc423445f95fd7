// Stand-in for the ipaynow payment plug-in (IpaynowPlugin). Billing stand-in: every pay answers unpaid ("02" cancel)
// through the receiver on the main looper; only a test's setTestPaid(true) makes the next pay answer "00".
package com.ipaynow.plugin.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ipaynow.plugin.manager.route.dto.ResponseParams;
import com.ipaynow.plugin.manager.route.impl.ReceivePayResult;

public class IpaynowPlugin {
    private static IpaynowPlugin instance = null;
    private static boolean testPaid = false;
    private ReceivePayResult receiver;

    public static IpaynowPlugin getInstance() {
        if (instance == null) {
            instance = new IpaynowPlugin();
        }
        return instance;
    }

    // for tests only: the next pay answers paid
    public static void setTestPaid(boolean paid) {
        testPaid = paid;
    }

    public IpaynowPlugin init(Context context) {
        return this;
    }

    public void setCallResultReceiver(ReceivePayResult receiver) {
        this.receiver = receiver;
    }

    public void pay(String orderInfo) {
        Log.i("ipaynow", "pay " + orderInfo);
        final ResponseParams response = new ResponseParams();
        if (testPaid) {
            testPaid = false;
            response.respCode = "00";
            response.errorCode = "";
            response.respMsg = "支付成功";
        } else {
            response.respCode = "02";
            response.errorCode = "";
            response.respMsg = "用户取消支付";
        }
        final ReceivePayResult r = receiver;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (r != null) {
                    r.onIpaynowTransResult(response);
                }
            }
        });
    }
}
