/*
 * Starts Alipay payments and authorizations, and IpaynowPlugin payments, from static entry points
 * that all share one activity and one plugin set by init, so init must run before any other static
 * call. pay and auth run the blocking Alipay call on a new thread each time, then send the result
 * map to the static Handler. The Handler shows a toast and, for payments, reports the outcome to
 * PlatformSDK. payWithNow decodes its order string on the UI thread and hands it to the plugin,
 * with mActivity as the result receiver.
 */
package com.zalvidor.shentu.sdk.ali;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.ipaynow.plugin.api.IpaynowPlugin;
import com.zalvidor.shentu.PlatformSDK;
import com.zalvidor.shentu.ui.activity.AppActivity;
import com.zalvidor.shentu.util.Tools;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class AliPayActivity extends FragmentActivity {

    /**
     * Message codes for mHandler: pay sends SDK_PAY_FLAG and auth sends SDK_AUTH_FLAG; any other
     * value falls to the default branch and is ignored.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;

    /**
     * Set only by init, which casts to AppActivity, so passing any other Activity throws
     * ClassCastException there.
     */
    private static AppActivity mActivity;

    @SuppressLint("HandlerLeak")
    private static Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    Tools.log("java pay  status = " + resultStatus + " info = " + resultInfo);
                    // Only the exact status "9000" counts as success; any other status, including
                    // null, goes to the failure branch. Both branches report code 1 to onPayResult
                    // and differ only in the message, and only success also records the Umeng
                    // finish (type 2) and the Reyun payment.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        Toast.makeText(mActivity, "支付成功", Toast.LENGTH_SHORT).show();
                        PlatformSDK.onPayResult(1, "alipay success");
                        PlatformSDK.umengFinishPay(2);
                        PlatformSDK.reyunPay();
                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        Toast.makeText(mActivity, "支付失败 = " + resultStatus, Toast.LENGTH_SHORT).show();
                        PlatformSDK.onPayResult(1, "alipay failure");
                    }
                    break;
                }
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000")
                            && TextUtils.equals(authResult.getResultCode(), "200")) {
                        Toast.makeText(mActivity,
                                "授权成功\n" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT)
                                .show();

                    } else {
                        // 其他状态值则为授权失败
                        Toast.makeText(mActivity,
                                "授权失败" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();

                    }
                    break;
                }
                default:
                    break;
            }
        };
    };

    public static void init(Activity activity){
        mActivity = (AppActivity)activity;
        // payWithNow uses paynowplugin, so calling it before init throws NullPointerException.
        paynowplugin = IpaynowPlugin.getInstance().init(activity);
    }

    private static IpaynowPlugin paynowplugin = null;

    public static void payWithNow(final String args){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // These checks run inside the UI runnable, so an empty or undecodable argument
                // just ends the runnable without any callback.
                if(args == null || args.equals("")){
                    return;
                }

                String orderinfo = null;
                try{
                    orderinfo = URLDecoder.decode(args,"UTF-8");
                }catch(Exception e){
                    Tools.printExceptionInfo(e);
                    return;
                }

                if(orderinfo == null || orderinfo.equals("")){
                    return;
                }

                Tools.log("orderinfo = " + orderinfo);
                // The receiver is set on every call, so results always go to the activity passed
                // to the latest init.
                paynowplugin.setCallResultReceiver(mActivity);
                paynowplugin.pay(orderinfo);
            }
        });
    }

    public static void pay(String args){

        Tools.log("java pay = " + args);
        final String orderInfo;
        try {
            // Decoding runs on the caller's thread; if it fails, pay returns silently before any
            // thread starts, and no result is reported.
            orderInfo = URLDecoder.decode(args,"UTF-8");
            Runnable payRunnable = new Runnable() {

                @Override
                public void run() {
                    PayTask alipay = new PayTask(mActivity);
                    Map<String, String> result = alipay.payV2(orderInfo, true);

                    Message msg = new Message();
                    msg.what = SDK_PAY_FLAG;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }
            };

            // payV2 blocks until the payment UI finishes, so it runs on its own thread and returns
            // its result through mHandler.
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        }catch (Exception e){
            return;
        }


    }

    /**
     * authTask 授权业务
     */
    public static void auth(String args) {
        Runnable authRunnable = new Runnable() {

            @Override
            public void run() {
                AuthTask authTask = new AuthTask(mActivity);
                // Unlike pay, the argument is passed to authV2 without URL-decoding.
                Map<String, String> result = authTask.authV2(args, true);
                Message msg = new Message();
                msg.what = SDK_AUTH_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        Thread authThread = new Thread(authRunnable);
        authThread.start();
    }

    /**
     * get the sdk version. 获取SDK版本号
     */
    public void getSDKVersion() {
        PayTask payTask = new PayTask(this);
        String version = payTask.getVersion();
        Toast.makeText(this, version, Toast.LENGTH_SHORT).show();
    }

    // 时间戳加随机数，截取前15位
    private static String getOutTradeNo() {
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss", Locale.getDefault());
        Date date = new Date();
        String key = format.format(date);

        Random r = new Random();
        key = key + r.nextInt();
        key = key.substring(0, 15);
        return key;
    }

}
