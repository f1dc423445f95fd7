/*
 * Static bridge the Cocos2d-x game calls into for platform services. Payments and WeChat login or
 * share go to the delegates. It also handles clipboard access, device and network queries,
 * permission requests, and Umeng, Reyun and YiDun reporting. The native methods declared here
 * carry results back into the game's native code. init must run first: it stores the Cocos
 * activity that most methods use, so those calls throw NullPointerException before it. Battery
 * level, charging state and the emulator flag are shared static state: other code sets them and
 * the getters only report them.
 */
package com.zalvidor.shentu;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.zalvidor.shentu.constants.PayPlatformType;
import com.zalvidor.shentu.db.AppInfo;
import com.zalvidor.shentu.sdk.ali.AliPayActivity;
import com.zalvidor.shentu.sdk.bangcle.BangcleDelegate;
import com.zalvidor.shentu.sdk.reyun.ReyunDelegate;
import com.zalvidor.shentu.sdk.umeng.UmengDelegate;
import com.zalvidor.shentu.sdk.yidun.YiDunDelegate;
import com.zalvidor.shentu.stinterface.PermissionInterface;
import com.zalvidor.shentu.ui.activity.AppActivity;
import com.zalvidor.shentu.util.FileUtil;
import com.zalvidor.shentu.util.NetUtil;
import com.zalvidor.shentu.util.Tools;
import com.zalvidor.shentu.wxapi.WechatDelegate;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

public class PlatformSDK {
    /**
     * Set only by init; every method that dereferences it fails until then.
     */
    private static Cocos2dxActivity cocosActivity = null;
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds whatever setBatteryLevel last stored; it reads 0 until the first call.
     */
    private static int batteryLevel = 0;

    public static int appVersion = 0;
    private static boolean batteryCharging = false;

    /**
     * The index is part of the contract: requestPermission(0) asks for audio and
     * requestPermission(1) for storage, and saveImageToSystemMedia uses index 1. Reordering
     * changes which permission each caller gets.
     */
    private static final String[] REQUEST_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Public and written from outside this class; isEmulator only logs and returns it.
     */
    public static boolean emulator = false;

    /**
     * The WeChat and Alipay delegates are initialised before the cast. A non-Cocos2dxActivity
     * throws ClassCastException after they are set up but before cocosActivity and Bangcle start.
     */
    public static void init(Activity activity) {
        WechatDelegate.init(activity);
        AliPayActivity.init(activity);
        cocosActivity = (Cocos2dxActivity) activity;
        BangcleDelegate.getInstance().start();
    }

    /**
     * The platform code is compared against each PayPlatformType value in order, and signInfo is
     * passed through unchanged. An unmatched code does nothing and produces no callback.
     */
    public static void pay(int payPlat, String signInfo) {
        if (payPlat == PayPlatformType.WECHAT.value()) {
            Tools.log("wx pay");
            WechatDelegate.pay(signInfo);
        } else if (payPlat == PayPlatformType.ALIPAY.value()) {
            Tools.log("ali pay");
            AliPayActivity.pay(signInfo);
        } else if (payPlat == PayPlatformType.WECHAT_MINI_WFT.value()) {
            Tools.log("wx wft mini program pay");
            WechatDelegate.wftMiniProgramPay(signInfo);
        } else if (payPlat == PayPlatformType.WECHAT_NOW_PAY_WAP.value()) {
            Tools.log("wx now pay wap");
            WechatDelegate.nowWapPay(signInfo);
        } else if (payPlat == PayPlatformType.WECHAT_MINI_PROGRAM.value()) {
            Tools.log("wx native pay");
            WechatDelegate.miniProgramPay(signInfo);
        } else if (payPlat == PayPlatformType.ALIPAY_NOW_PAY.value()) {
            Tools.log("ali now pay");
            AliPayActivity.payWithNow(signInfo);
        }
    }

    public static void wxSignIn() {
        WechatDelegate.signIn();
    }

    public static void wxShareText(int sceneType, String shareText) {
        WechatDelegate.shareText(sceneType, shareText);
    }

    public static void wxShareCapture(int sceneType, String shareText) {
        WechatDelegate.shareCapture(sceneType, shareText);
    }

    public static void wxShareWebpage(int sceneType, String url, String shareTitle, String des) {
        WechatDelegate.shareWebpage(sceneType, url, shareTitle, des);
    }

    /**
     * Only WeChat is actually checked for installation; every other code, including unknown ones,
     * reports true.
     */
    public static boolean hasPayPlatform(int payPlat) {
        if (payPlat == PayPlatformType.WECHAT.value()) {
            return WechatDelegate.isWXAppInstalled();
        }
        return true;
    }

    /**
     * The result comes from a one-element array written inside the permission callback. It is read
     * as soon as requestPermission returns, so true means the callback already ran and saved the
     * file by then. Otherwise false is returned even if a later save succeeds.
     */
    public static boolean saveImageToSystemMedia(final String path) {
        Activity curActivity = MainApplication.getInstance().getCurrentActivity();
        final boolean[] saved = {false};
        if (curActivity != null && curActivity instanceof AppActivity) {
            AppActivity appActivity = (AppActivity) curActivity;
            appActivity.requestPermission(REQUEST_PERMISSIONS[1], new PermissionInterface() {
                @Override
                public boolean requestPermissionResult(boolean isSucc) {
                    boolean ret = false;
                    if (isSucc) {
                        try {
                            File file = new File(path);
                            if (file.exists()) {
                                // The copy goes to a folder named after the app under external
                                // storage, with the current millisecond as file name. Two saves in
                                // the same millisecond target the same path.
                                String targetPath = Environment.getExternalStorageDirectory() + "/" + AppInfo.getInstance().getAppName() + "/" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                                FileUtil.saveFile(path, targetPath);
                                File targetFile = new File(targetPath);
                                // Success counts only if the copy actually exists after
                                // FileUtil.saveFile.
                                if (targetFile.exists()) {
                                    // The media scanner broadcast makes the new image show up in
                                    // the gallery; it is sent through the Cocos activity.
                                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(targetFile));
                                    cocosActivity.sendBroadcast(intent);
                                    ret = true;
                                    saved[0] = true;
                                }
                            }
                        } catch (Exception e) {
                            Tools.printExceptionInfo(e);
                        }
                    }
                    return ret;
                }
            }, true, "应用需要您的同意，才能访问相册，以便保存您的随即账号截图");
        }
        return saved[0];
    }

    public static String getUUID() {
        return MainApplication.getInstance().getUUID();
    }

    /**
     * Always returns an empty string.
     */
    public static String getMacAddress() {
        return "";
    }

    /**
     * Format is MANUFACTURER:bluetoothName:MODEL. Without a Bluetooth adapter the result is an
     * empty string, and a null adapter name appears as the text null.
     */
    public static String getDeviceType() {
        String s = "";
        BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
        if (myDevice != null) {
            String deviceName = myDevice.getName();
            s = Build.MANUFACTURER + ":" + deviceName + ":" + Build.MODEL;
            Tools.log("device type = " + s);
        }
        return s;
    }

    /**
     * 是否是wifi链接
     */
    public static boolean isWifiConnected() {
        int curNetType = NetUtil.getNetType(cocosActivity.getBaseContext());
        // Wi-Fi is assumed exactly when NetUtil reports type 1.
        return curNetType == 1;
    }

    /**
     * 网络信号强度档位
     */
    public static int getNetSignalLevel() {
        // With 6 levels, calculateSignalLevel yields 0 to 5. The default 5 is returned when not on
        // Wi-Fi or when there is no BSSID.
        final int maxLevel = 6;
        int netSignalLevel = 5;
        if (isWifiConnected()) {
            WifiManager wifi = (WifiManager) cocosActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = wifi.getConnectionInfo();
            // Without a BSSID the RSSI lookup is skipped and the default level stands.
            if (connectionInfo.getBSSID() != null) {
                int rssi = connectionInfo.getRssi();
                netSignalLevel = WifiManager.calculateSignalLevel(rssi, maxLevel);
            }
        }
        return netSignalLevel;
    }

    public static int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Only stores the value; nothing here validates its range.
     */
    public static void setBatteryLevel(int level) {
        batteryLevel = level;
    }

    public static boolean batteryIsCharging() {
        return batteryCharging;
    }

    public static void setBatteryIsCharging(boolean isCharging) {
        batteryCharging = isCharging;
    }

    /**
     * Posted to the UI thread, so this returns before the clipboard is updated. The "Label" string
     * is only the clip's description label.
     */
    public static void setPasteboardText(final String text) {
        cocosActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager cm = (ClipboardManager) cocosActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("Label", text);
                cm.setPrimaryClip(clipData);
            }
        });
    }

    /**
     * Same as above but with a caller-supplied activity; a null activity is silently ignored.
     */
    public static void setPasteboardText(final Activity activity, final String text) {
        if (activity != null) activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("Label", text);
                cm.setPrimaryClip(clipData);
            }
        });
    }

    /**
     * Runs on the caller's thread and reads only the first item of a plain-text clip. Any other
     * clipboard content yields an empty string.
     */
    public static String getClipboardText() {
        String result = "";
        ClipboardManager cm = (ClipboardManager) cocosActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm.hasPrimaryClip() && cm.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            ClipData.Item item = cm.getPrimaryClip().getItemAt(0);
            result = item.getText().toString();
        }
        return result;
    }

    public static boolean joinQQGroup(String groupId) {
        Intent intent = new Intent();
        // groupId is appended as the last, already URL-encoded query value of the deep link.
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + groupId));
        // True only means an activity was started without an exception, such as no app handling
        // the link. It does not mean the group was joined.
        try {
            cocosActivity.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static int getAppVersion() {
        return appVersion;
    }

    public static void bangcleSetGuid(long guid) {
        // Writes the guid straight into the Bangcle singleton's field.
        BangcleDelegate.getInstance().guid = guid;
    }

    /**
     * These bodies come from a native library, which must be loaded before any call or the JVM
     * throws UnsatisfiedLinkError.
     */
    public native static void onHTPHeartBeat(int samplerEventCount,
                                             byte[] samplerEventData, int pickerEventCount,
                                             byte[] pickerEventData);

    public native static void onBancleHeartBeat(int seed,
                                                int bufSize, byte[] buf);

    public native static void onPayResult(int platformVendor, String paramsJson);

    public native static void onWeChatShare(boolean isSuccess);

    public native static void onPaySuccess();

    public native static void onWechatAuthResult(int result, String errorCode);

    public static void requestPermission(int type) {
        // An out-of-range type is ignored, and so is a request when the current activity is not an
        // AppActivity.
        if (type >= 0 && type < REQUEST_PERMISSIONS.length) {
            Activity curActivity = MainApplication.getInstance().getCurrentActivity();
            if (curActivity != null && curActivity instanceof AppActivity) {
                AppActivity appActivity = (AppActivity) curActivity;
                final String permission = REQUEST_PERMISSIONS[type];
                appActivity.requestPermission(permission);
            }
        }
    }

    /**
     * Builds a JSON object of six Build fields, all as strings (the API level is converted). Any
     * exception yields an empty string instead of partial JSON.
     */
    public static String getDeviceData() {
        String deviceData = "";
        try {
            JSONObject jsonObject = new JSONObject();
            // 手机品牌
            String brand = Build.BRAND;
            jsonObject.put("brand", brand);
            // 手机支持的CPU架构
            String cpuApi = Build.CPU_ABI;
            jsonObject.put("cpu_api", cpuApi);
            // 手机型号
            String model = Build.MODEL;
            jsonObject.put("model", model);
            // 手机制造商
            String manufacturer = Build.MANUFACTURER;
            jsonObject.put("manufacturer", manufacturer);
            // 手机安卓版本
            String os = Build.VERSION.RELEASE;
            jsonObject.put("os", os);
            // 手机系统API版本
            String sdk = String.valueOf(Build.VERSION.SDK_INT);
            jsonObject.put("sdk", sdk);
            Tools.log(jsonObject.toString());
            deviceData = jsonObject.toString();
        } catch (Exception e) {

        }
        return deviceData;
    }

    /**
     * Each Umeng call passes the Cocos activity as context, so it needs init first.
     */
    public static void umengReg(String account) {
        UmengDelegate.reg(cocosActivity, account);
    }

    public static void umengLogin(String account) {
        UmengDelegate.login(cocosActivity, account);
    }

    public static void umengCreateRole(String roleName) {
        UmengDelegate.createRole(cocosActivity, roleName);
    }

    public static void umengStartPay(String total, String orderId, String orderName, String itemId) {
        UmengDelegate.startPay(cocosActivity, total, orderId, orderName, itemId);
    }

    public static void umengFinishPay(int total) {
        UmengDelegate.finishPay(cocosActivity, total);
    }

    public static boolean isEmulator() {
        Tools.log("java isEmulator : " + emulator);
        return emulator;
    }

    /**
     * Reyun calls take no context and forward the arguments unchanged.
     */
    public static void reyunRegister(String accountId) {
        ReyunDelegate.register(accountId);
    }

    public static void reyunLogin(String accountId) {
        ReyunDelegate.login(accountId);
    }

    public static void reyunPay() {
        ReyunDelegate.pay();
    }

    public static void reyunSetOrder(String orderId, String payType, String orderName, float orderPrice) {
        ReyunDelegate.setOrder(orderId, payType, orderName, orderPrice);
    }

    public static void reyunSetEvent(String eventName) {
        ReyunDelegate.setEvent(eventName);
    }

    public static void setYidunRoleInfo(String roleID, String roleName, String levelName, String serverName, String shopInfo) {
        Tools.log("setYidunRoleInfo " + "roleId:" + roleID + " roleName:" + roleName + " roleAccount:" + levelName + " roleServer:" + serverName + " gameJson:" + shopInfo);
        // Forwarded only when YiDunDelegate.use is set; otherwise the call only logs.
        if (YiDunDelegate.use) {
            YiDunDelegate.getInstance().setRoleInfo(roleID, roleName, levelName, serverName, shopInfo);
        }
    }

    public static void setHTPImpIoctl(int gamePlayId, int sceneId) {
        Tools.log("PlatformSDK setHTPImpIoctl " + "gamePlayId:" + gamePlayId + " sceneId:" + sceneId);
        // Same gate as setYidunRoleInfo: nothing reaches YiDun unless use is true.
        if (YiDunDelegate.use) {
            YiDunDelegate.getInstance().setHTPImpIoctl(gamePlayId, sceneId);
        }
    }

    public static String getPaySDKList() {
        Tools.log("getPaySDKList");
        // Returns the fixed string "1.2" regardless of device or configuration.
        return "1.2";
    }

    public static String getAccountInfo() {
        Tools.log("getAccountInfo");
        // Always an empty string, as is getStPoint below.
        return "";
    }

    public static String getStPoint() {
        Tools.log("getStPoint");
        return "";
    }

    public static String getAppPackageName() {
        String appPackageName = "";
        // Any exception, including a null Cocos activity before init, yields an empty package
        // name.
        try {
            Application application = cocosActivity.getApplication();
            appPackageName = application.getPackageName();
        } catch (Exception ex) {
        }
        return appPackageName;
    }
}
