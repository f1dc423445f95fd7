/*
 * Hosts the Cocos2d-x game. onCreate picks and loads the native game library, then sets up crash
 * reporting, battery and WeChat receivers, FMOD, PlatformSDK and, when configured, the YiDun
 * protection. A handler reapplies the full-screen immersive flags whenever the system UI changes,
 * the window regains focus or the activity resumes. Payment results arrive through
 * onActivityResult for WeChat and onIpaynowTransResult for Ipaynow, and a success on either calls
 * the same PlatformSDK reporting methods. Runtime permission requests keep one pending callback in
 * fields that onRequestPermissionsResult and the retry dialog both read.
 */
package com.zalvidor.shentu.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.ipaynow.plugin.manager.route.dto.ResponseParams;
import com.ipaynow.plugin.manager.route.impl.ReceivePayResult;
import com.tencent.bugly.crashreport.CrashReport;
import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.PlatformSDK;
import com.zalvidor.shentu.broadcastReceiver.BatteryReceiver;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.db.Config;
import com.zalvidor.shentu.db.ServerList;
import com.zalvidor.shentu.db.SoInfo;
import com.zalvidor.shentu.db.TestSoInfo;
import com.zalvidor.shentu.model.Server;
import com.zalvidor.shentu.sdk.yidun.YiDunDelegate;
import com.zalvidor.shentu.stinterface.PermissionInterface;
import com.zalvidor.shentu.util.Tools;
import com.zalvidor.shentu.wxapi.WechatDelegate;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.fmod.FMOD;

public class AppActivity extends Cocos2dxActivity implements ReceivePayResult, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Assigned in onCreate and holds the most recently created instance.
     */
    private static AppActivity activity;
    /**
     * Created in onCreate before the visibility listener is installed, because that listener posts
     * through it.
     */
    private static Handler sHandler;


    /**
     * These four fields hold the single pending permission request; a new request overwrites them,
     * so only the latest caller gets an answer.
     */
    private String permissionString;
    private boolean showPermissionDialog = false;
    private String permissionTip;
    private PermissionInterface permissionInterface;
    private BatteryReceiver batteryReceiver;
    private WechatDelegate weChatDelegate;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Tools.log("AppActivity create");
        //load so
        try {
            // The path comes from SoInfo and falls back to a fixed default under the writable path
            // when empty. TestSoInfo replaces it for a selected server whose client number is not
            // "0". The default is used again if the chosen file is a directory or missing.
            String soPath = SoInfo.getInstance().getSoPath();
            String soMD5 = SoInfo.getInstance().getMD5();
            String soType = SoInfo.getInstance().getCpuType();

            if (soPath == null || soPath.equals("")) {
                soPath = MainApplication.getInstance().getWritablePath() + "/so/armeabi-v7a/libcocos2dcpp.so";
            }

            // With no selected server, or client number "0", the SoInfo values stay in place.
            Server curServer = GlobalStatus.selectServer;
            if (curServer != null && !(curServer.getClientNo().equals("0"))) {
                soPath = TestSoInfo.getInstance().getSoPath();
                soMD5 = TestSoInfo.getInstance().getMD5();
                soType = TestSoInfo.getInstance().getCpuType();
            }


            Tools.log("path = " + soPath);
            File file = new File(soPath);
            // Example: a TestSoInfo path that is missing on disk is swapped for the default, but
            // soMD5 and soType keep the TestSoInfo values.
            if (file.isDirectory() || !file.exists()) {
                soPath = MainApplication.getInstance().getWritablePath() + "/so/armeabi-v7a/libcocos2dcpp.so";
                file = new File(soPath);
            }
            Tools.log("path = " + soPath);
            // Both branches record the same type and MD5; only the soPath text says whether the
            // file was found, so crash reports show which library was attempted.
            if (file.exists()) {
                CrashReport.putUserData(getApplicationContext(), "soType", soType);
                CrashReport.putUserData(getApplicationContext(), "soMD5", soMD5);
                CrashReport.putUserData(getApplicationContext(), "soPath", "so exist " + soPath);
            } else {
                CrashReport.putUserData(getApplicationContext(), "soType", soType);
                CrashReport.putUserData(getApplicationContext(), "soMD5", soMD5);
                CrashReport.putUserData(getApplicationContext(), "soPath", "so not exist " + soPath);
            }

            // These load ahead of super.onCreate, so any native calls made during the superclass
            // setup find them already loaded; any exception in this block is only logged and
            // startup continues.
            System.loadLibrary("fmod");
            System.loadLibrary("fmodstudio");
            System.loadLibrary("amr-codec");
            System.load(soPath);
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
        }



        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //keep the screen on

        super.onCreate(savedInstanceState);

        // 设置渠道
        CrashReport.setAppChannel(this, ServerList.getInstance().getMapValue("m_AgentID"));
        // Set even when the load above threw, because that exception was caught.
        MainApplication.getInstance().setLoadSo(true);
        // 注册电池广播接收器
        IntentFilter batteryFilter =  new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver();
        // Unregistered in onDestroy, along with the WeChat receiver registered below.
        registerReceiver(batteryReceiver, batteryFilter);

        activity = this;
        sHandler = new Handler();
        // Applies the immersive flags on a later main-thread pass; setUIChangeListener then keeps
        // reapplying them.
        sHandler.post(mHideRunnable);
        setUIChangeListener();

        FMOD.init(this);
        PlatformSDK.init(this);
        MainApplication.getInstance().addActivity(this);

        // yidun
        if (Config.getInstance().isUseYidun()) {
            // Runs only when Config enables YiDun; if skipped, YiDunDelegate.getInstance throws
            // wherever it is called.
            YiDunDelegate.init(this, "YOUR_YIDUN_GAME_KEY");
        }
        // 创建微信相关监听
        IntentFilter mRegisterFilter = new IntentFilter();
        mRegisterFilter.addAction("com.zalvidor.shentu.wechat.auth");
        mRegisterFilter.addAction("com.zalvidor.shentu.wechat.share");
        mRegisterFilter.addAction("com.zalvidor.shentu.wechat.pay");
        weChatDelegate = new WechatDelegate();
        registerReceiver(weChatDelegate, mRegisterFilter);

    }

    @Override
    protected void onDestroy() {
        // Both receivers registered in onCreate are unregistered here, and FMOD is closed before
        // super.onDestroy.
        unregisterReceiver(batteryReceiver);
        unregisterReceiver(weChatDelegate);
        FMOD.close();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Tools.log("onResume");
        super.onResume();

        hideNavigationBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideNavigationBar();
        }
    };

    public void setUIChangeListener() {
        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Every visibility change, such as the bars being revealed by a swipe, queues the
                // runnable to hide them again.
                sHandler.post(mHideRunnable);
            }
        });
    }
    public void hideNavigationBar() {
        // IMMERSIVE_STICKY is already in the base set; the version check only adds LOW_PROFILE on
        // releases before KitKat.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for instance after the permission dialog closes, reapplies the flags.
        if(hasFocus) {
            hideNavigationBar();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false for every key without calling super, so no key is consumed here and the
        // Activity's default key handling is skipped.
        return false;
    }

    public static boolean isWifiConnected() {
        boolean ret = false;
        // getContext comes from Cocos2dxActivity; a null context gives false without querying the
        // connectivity service.
        Context context = getContext();
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Tools.log("onActivityResult requestCode = " + requestCode);
        Tools.log("onActivityResult resultCode = " + resultCode);
        // The WeChat result is read from the "resultCode" extra; only a case-insensitive "success"
        // reports the payment, and any other or missing value just logs.
        if(data != null){
            String code = data.getStringExtra("resultCode");
            if (!TextUtils.isEmpty(code) && code.equalsIgnoreCase("success")) {
                //支付成功
                Tools.log("wechat pay success");
                PlatformSDK.umengFinishPay(9);
                PlatformSDK.reyunPay();
            }else{ //支付失败
                Tools.log("wechat not pay");
            }
        }
        // super runs after the check for every request code, so the Cocos2d-x parent still sees
        // the result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onIpaynowTransResult(ResponseParams response) {
        //respCode: 应答码， 00表示成功
        //errorCode: 错误码
        //respMsg：对应错误码的描述
        String respCode = response.respCode;
        String errorCode = response.errorCode;
        String errMsg = response.respMsg;

        StringBuilder temp = new StringBuilder();
        // Only "00" reports the payment, through the same two PlatformSDK calls as the WeChat
        // path; "02" cancel, "01" fail, "03" unknown and any other code are only logged.
        if(respCode.equals("00")){
            temp.append("交易状态:成功");
            PlatformSDK.umengFinishPay(9);
            PlatformSDK.reyunPay();
        }else if(respCode.equals("02")){
            temp.append("交易状态:取消");
        }else if(respCode.equals("01")){
            temp.append("交易状态:失败").append("\n")
                    .append("错误码:").append(errorCode)
                    .append("原因:" + errMsg);
        }else if(respCode.equals("03")){
            temp.append("交易状态:未知").append("\n")
                    .append("原因:" + errMsg);
        }else {
            temp.append("respCode=").append(respCode).append("\n")
                    .append("respMsg=").append(errMsg);
        }
        Tools.log(temp.toString());
    }

    //////////////////////////////////////////////////////运行时权限相关///////////////////////////////////////////////////////////////////
    public void requestPermission(String permissionString, PermissionInterface permissionInterface, boolean showPermissionDialog, String permissionTip) {
        // Below Android M, or when the permission is already granted, the callback gets true at
        // once and nothing is stored. Otherwise the arguments are stored for
        // onRequestPermissionsResult and a request with code 1 is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            permissionInterface.requestPermissionResult(true);
        } else {
            if (checkPermission(permissionString)) {
                permissionInterface.requestPermissionResult(true);
            } else {
                this.permissionInterface = permissionInterface;
                this.showPermissionDialog = showPermissionDialog;
                this.permissionString = permissionString;
                this.permissionTip = permissionTip;
                requestPermissions(new String[] {permissionString}, 1);
            }
        }
    }

    /**
     * Requests without touching the stored fields, so the answer goes to the callback saved by the
     * four-argument overload; the retry dialog relies on this.
     */
    public void requestPermission(String permissionString) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkPermission(permissionString)) {
                requestPermissions(new String[] {permissionString}, 1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for requests made with no stored callback, such as a plain one-argument request,
        // are ignored.
        if (permissionInterface == null) {
            return;
        }
        if (permissions.length == grantResults.length && grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                // Trace with showPermissionDialog true: the first denial clears the flag and shows
                // the dialog. Its button re-requests, and a second denial now reports false and
                // clears the callback. A grant at any step reports true and resets the stored
                // fields.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (showPermissionDialog) {
                        showPermissionDialog = false;
                        showPermissionDialog("请开启权限", 0);
                    } else {
                        permissionInterface.requestPermissionResult(false);
                        permissionInterface = null;
                    }
                } else if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    showPermissionDialog = false;
                    permissionString = "";
                    permissionTip = "";
                    permissionInterface.requestPermissionResult(true);
                    permissionInterface = null;
                }
            }
        } else {
            // An empty result array, or one whose length differs from permissions, reports false.
            permissionInterface.requestPermissionResult(false);
        }
    }

    private boolean checkPermission(String permissionString) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            // checkSelfPermission is the framework method added in Android M, which the version
            // check above guarantees.
            if (checkSelfPermission(permissionString) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        }
    }

    private void showPermissionDialog(String str, int style) {
        // The message is the stored permissionTip, and the single button re-requests the stored
        // permissionString through the one-argument overload.
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
        normalDialog.setTitle("权限申请");
        normalDialog.setMessage(permissionTip);
        normalDialog.setNegativeButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                requestPermission(permissionString);
            }
        });
        normalDialog.show();
    }
}
