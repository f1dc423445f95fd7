/*
 * Hosts the launcher screen and its startup sequence. Missing runtime permissions are requested
 * one at a time, then an optional overlay permission is checked. Only after that does it
 * initialise the dialog and download managers, load the saved server or agent lists, start a ping
 * timer and show the client-version loading dialog. Fragments in the FmServerList container are
 * swapped or hidden when ChangeFragmentEvent posts arrive on EventBus. The public dialog methods
 * marshal onto the UI thread and reuse one instance per dialog kind. permissionState and
 * isInstallApp carry the flow across trips to system settings and decide whether a permission
 * result resumes the startup check or an APK install.
 */
package com.zalvidor.shentu.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.hzyotoy.base.util.ScreenUtil;
import com.hzyotoy.base.util.UIUtil;
import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.R;
import com.zalvidor.shentu.constants.Constants;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.db.AppInfo;
import com.zalvidor.shentu.db.Config;
import com.zalvidor.shentu.db.FavoriteAgentList;
import com.zalvidor.shentu.db.RecentLoginAgentList;
import com.zalvidor.shentu.db.RecentLoginServerList;
import com.zalvidor.shentu.db.SharedPreference;
import com.zalvidor.shentu.db.SoInfo;
import com.zalvidor.shentu.eventbus.ChangeFragmentEvent;
import com.zalvidor.shentu.manager.DialogManager;
import com.zalvidor.shentu.manager.DownloadManager;
import com.zalvidor.shentu.sdk.reyun.ReyunDelegate;
import com.zalvidor.shentu.sdk.umeng.UmengDelegate;
import com.zalvidor.shentu.ui.dialog.CustomAlertDialog;
import com.zalvidor.shentu.ui.dialog.DownloadApkDialog;
import com.zalvidor.shentu.ui.dialog.DownloadDialog;
import com.zalvidor.shentu.ui.dialog.LoadingDialog;
import com.zalvidor.shentu.ui.fragment.STBaseFragment;
import com.zalvidor.shentu.ui.fragment.STFragmentFactory;
import com.zalvidor.shentu.ui.fragment.STTouchListener;
import com.zalvidor.shentu.util.FileUtil;
import com.zalvidor.shentu.util.NetUtil;
import com.zalvidor.shentu.util.PingUtil;
import com.zalvidor.shentu.util.ToastUtil;
import com.zalvidor.shentu.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Same object as this; kept so inner Runnables and listeners can use it, and so the UI-thread
     * guards can test isDestroyed and isFinishing on it.
     */
    private MainActivity context;
    /**
     * Time of the first press of a pending double back press, or 0 when none is pending; see
     * onBackPressed.
     */
    private long clickBackTime = 0;
    /**
     * Daemon timer started in finishRequestPermission that runs PingUtil.ping; cancelled in
     * onDestroy.
     */
    private Timer timer = null;
    private ToastUtil toastUtil = null;
    /**
     * 0 when idle. 1 while the user was sent to app permission settings, so onResume re-runs
     * checkPermissions. 2 while the overlay settings screen is open, so onRestart re-runs
     * requestFloatingWindowPermission. Each handler resets it to 0 before acting, so the recheck
     * happens once per return.
     */
    private int permissionState = 0;

    //fragment
    private STBaseFragment fragment;
    private Constants.LayoutType layoutType;

    //dialog
    private LoadingDialog loadingDialog;
    /**
     * One instance per dialog kind, created lazily by its show method and reused after hide;
     * dismissMyDialog nulls the field so the next show builds a fresh one.
     */
    private CustomAlertDialog customAlertDialog;
    private DownloadDialog downloadResourceDialog;
    private DownloadApkDialog downloadAppDialog;

    //权限相关
    private final String[] allPermissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Maps a permission to the tip text used by showPermissionDialog; besides the three startup
     * permissions in allPermissions it also covers storage, which installApp requests, and audio
     * recording.
     */
    private final String[][] permissionTips = {
            {Manifest.permission.READ_PHONE_STATE, "访问设备识别码和状态权限"},
            {Manifest.permission.ACCESS_COARSE_LOCATION, "访问确切位置权限"},
            {Manifest.permission.ACCESS_FINE_LOCATION, "访问大致位置权限"},
            {Manifest.permission.WRITE_EXTERNAL_STORAGE, "访问存储空间权限"},
            {Manifest.permission.RECORD_AUDIO, "访问录音权限"}
    };
    /**
     * Startup permissions still not granted; rebuilt by every checkPermissions call, and only its
     * head is requested at a time.
     */
    private ArrayList<String> notGrantedPermissions = new ArrayList<>();

    /**
     * Receivers of ACTION_DOWN events from onTouchEvent, notified in registration order; add does
     * not check for duplicates, so a listener registered twice is called twice.
     */
    private ArrayList<STTouchListener> stTouchListeners = new ArrayList<>();
    /**
     * True from installApp until onInstallApp starts; while set, permission results and the
     * rationale dialog resume the APK install instead of the startup permission check.
     */
    private boolean isInstallApp;
    /**
     * APK source file and target name recorded by installApp for onInstallApp, which may run
     * later, after a permission prompt.
     */
    private File appFile;
    private String appFileName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(UIUtil.getLayoutId(context, "st_activity_main"));
        ScreenUtil.init(context);
        MainApplication.getInstance().addActivity(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Assigned before checkPermissions, which on pre-M devices runs the whole
        // finishRequestPermission setup synchronously inside onCreate.
        GlobalStatus.sOfficialPath = MainApplication.getInstance().getWritablePath() + "/res/";
        checkPermissions();
        EventBus.getDefault().register(this);
    }

    /**
     * The list keeps a strong reference to the listener until unRegisterSTTouchListener is called
     * with the same object.
     */
    public void registerSTTouchListener(STTouchListener listener) {
        stTouchListeners.add(listener);
    }

    public void unRegisterSTTouchListener(STTouchListener listener) {
        stTouchListeners.remove(listener);
    }


    /**
     * Delivered on the main thread by EventBus. LayoutType.NO hides the current fragment if there
     * is one, and does nothing otherwise. Any other type builds a new fragment from
     * STFragmentFactory and puts it in the FmServerList container, replacing what was there. That
     * fragment becomes the one closeUserProtocol and later hides act on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeFragmentEvent(ChangeFragmentEvent event) {
        boolean hide = false;
        if (event.getLayoutType() == Constants.LayoutType.NO) {
            if (fragment != null) {
                hide = true;
            }
        } else {
            fragment = STFragmentFactory.getInstance().create(event.getLayoutType());
        }
        if (fragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            if (hide) {
                transaction.hide(fragment);
            } else {
                transaction.replace(R.id.FmServerList, fragment);
            }
            // commitAllowingStateLoss lets the transaction go through even after
            // onSaveInstanceState, where a plain commit would throw IllegalStateException; the
            // change may then be lost if state is restored.
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Entry point of the startup permission chain. Below API 23 permissions are granted at
     * install, so setup finishes directly. Otherwise each permission in allPermissions is tested
     * and the missing ones are queued. Example: with only the location permissions missing, the
     * queue holds fine then coarse, and fine is requested first. With none missing, the overlay
     * step follows.
     */
    private void checkPermissions() {
        // Cleared first because this method is re-entered after every grant and every settings
        // trip; rebuilding the queue drops permissions that have since been granted.
        notGrantedPermissions.clear();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            finishRequestPermission();
        } else {
            //遍历需要的权限的状态
            for (String permission : allPermissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    //说明权限还没有授予
                    notGrantedPermissions.add(permission);
                }
            }
            if (notGrantedPermissions.size() > 0) {
                startRequestPermission();
            } else {
                requestFloatingWindowPermission();
            }
        }
    }

    /**
     * Optional step gated by Config. When it is enabled on API 23+ and the app may not draw
     * overlays, it opens the system overlay screen for this package and sets permissionState to 2
     * so onRestart retries. Every other case completes setup.
     */
    private void requestFloatingWindowPermission() {
        if (!Config.getInstance().isRequestFloatingWindowPermission()) {
            finishRequestPermission();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    Tools.log("requestOverlayPermission");
                    permissionState = 2;
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 10);
                } else {
                    finishRequestPermission();
                }
            } else {
                finishRequestPermission();
            }
        }
    }

    /**
     * Requests only the queue head, with request code 1. On grant, the result handler calls
     * checkPermissions again, which rebuilds the queue and asks for the next one. So a device
     * missing three permissions sees three separate prompts.
     */
    private void startRequestPermission() {
        if (notGrantedPermissions.size() > 0) {
            //获得第0个权限, 每次取第0个权限做检测
            String permissionStr = notGrantedPermissions.get(0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{permissionStr}, 1);
            }
        } else {
            finishRequestPermission();
        }
    }

    /**
     * Runs once the permission steps are done. Config.isMulti selects whether the recent and
     * favourite agent lists or the recent server list is parsed; the dialog and download managers
     * receive this activity before any of that.
     */
    private void finishRequestPermission() {
        AppInfo.getInstance().setClientVersion(this);
        DialogManager.getInstance().setActivity(this);
        DownloadManager.getInstance().setActivity(this);
        if (Config.getInstance().isMulti()) {
            RecentLoginAgentList.getInstance().parseXml();
            FavoriteAgentList.getInstance().parseXml();
        } else {
            RecentLoginServerList.getInstance().parseXml();
        }
        //启动定时器，定时探测服务器状态
        TimerTask task = new TimerTask() {
            public void run() {
                PingUtil.ping();
            }
        };
        // A daemon timer does not keep the process alive; the first ping runs at once, then every
        // 3000 ms on the timer's own thread, not the UI thread.
        timer = new Timer(true);
        timer.schedule(task, 0, 3000);
        // The download step is set to CLIENT_VERSION before the loading dialog appears;
        // resetDialogWindowAttr then reapplies window attributes to whichever dialog is showing.
        DownloadManager.getInstance().setDownloadStep(Constants.DownloadStep.CLIENT_VERSION);
        showLoadingDialog("正在检测最新客户端");
        resetDialogWindowAttr();
        UmengDelegate.init(this);
        ReyunDelegate.init(MainApplication.getInstance());
    }

    /**
     * Runs on return from the overlay settings screen opened with permissionState 2. The state is
     * cleared and the overlay check repeats 800 ms later on a Handler bound to the main looper,
     * asking again if the permission is still missing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Tools.log("MainActivity onRestart");
        if (permissionState == 2) {
            permissionState = 0;
            Tools.log("onRestart requestFloatingWindowPermission");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestFloatingWindowPermission();
                }
            }, 800);
        }
    }

    /**
     * ScreenUtil and the DialogManager activity are refreshed on every resume. permissionState 1
     * means the permission dialog sent the user to app settings, so the full check runs again,
     * once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Tools.log("MainActivity onResume :" + GlobalStatus.sServerID);
        ScreenUtil.init(context);
        DialogManager.getInstance().setActivity(this);
        if (permissionState == 1) {
            permissionState = 0;
            checkPermissions();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Forwards to the current fragment; a no-op before any fragment has been created.
     */
    public void closeUserProtocol() {
        if (fragment != null) {
            fragment.closeUserProtocol();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Dialogs shown before the change keep their old window attributes unless
     * resetDialogWindowAttr runs, and it only touches the one dialog it finds showing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ScreenUtil.init(context);
        resetDialogWindowAttr();
    }

    public Context getContext() {
        return context;
    }

    //是否使用wifi
    public boolean isWifi() {
        return NetUtil.getNetType(context) == 1;
    }

    /**
     * Does nothing unless GlobalStatus.sEnterGame is set. If the so file at SoInfo's path exists,
     * AppActivity starts with FLAG_ACTIVITY_CLEAR_TOP and this activity is finished through
     * MainApplication. Otherwise the stored so version and name are both set to "0", and a
     * RETRY_DOWNLOAD alert shows SO_NOT_EXIST's ordinal as its error code.
     */
    public void enterToGameActivity() {
        if (GlobalStatus.sEnterGame) {
            File soFile = new File(SoInfo.getInstance().getSoPath());
            if (soFile != null && soFile.exists()) {
                Intent intent = new Intent(this, AppActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                MainApplication.getInstance().finishActivity(this);
            } else {
                SharedPreference.getInstance().setSoVersion(this, "0");
                SharedPreference.getInstance().setSoName(this, "0");
                String alertContent = "文件更新失败， 错误码：" + Constants.ErrorCode.SO_NOT_EXIST.ordinal();
                showAlertDialog(Constants.AlertDialogType.RETRY_DOWNLOAD, alertContent);
            }
        }
    }

    //Toast相关
    public void showToast(final String toastContent) {
        // The previous toast is cancelled and dropped before a new one is made, so rapid calls
        // replace the message rather than queue behind each other.
        if (context != null) {
            if (toastUtil != null) {
                toastUtil.cancel();
                toastUtil = null;
            }
            toastUtil = new ToastUtil(context);
            toastUtil.setMessage(toastContent);
            toastUtil.show();
        }
    }

    //LoadingDialog相关
    public void showLoadingDialog(final String title) {
        // Unlike the other show methods this does not hide other dialogs first, so it can appear
        // over them. The dialog is created once and re-shown with the new text on later calls.
        // Nothing is shown while the activity is finishing or destroyed, where showing would fail
        // with a bad window token.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (context != null) {
                    if (loadingDialog == null) {
                        loadingDialog = new LoadingDialog(context);
                    }
                    if (context != null && !context.isDestroyed() && !context.isFinishing()) {
                        loadingDialog.show();
                        loadingDialog.setDialogWindowAttr();
                        loadingDialog.setExplain(title);
                    }
                }
            }
        });
    }

    public void showDownloadResourceDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This runs inside the UI-thread Runnable, where runOnUiThread executes at once,
                // so every dialog is hidden before this one is shown.
                hideAllDialog();
                if (context != null) {
                    if (downloadResourceDialog == null) {
                        downloadResourceDialog = new DownloadDialog(context);
                    }
                    if (context != null && !context.isDestroyed() && !context.isFinishing()) {
                        downloadResourceDialog.show();
                        downloadResourceDialog.setDialogWindowAttr();
                    }
                }
            }
        });
    }

    /**
     * Progress update for the resource dialog: two label pairs, each with an int value. It is
     * ignored unless the dialog exists, is showing and the activity is alive, so calls before
     * showDownloadResourceDialog are dropped.
     */
    public void updateDownloadResourceDialog(final String title1, final String title2, final int value1, final String title3, final String title4, final int value2) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (downloadResourceDialog != null && context != null && !context.isDestroyed() && !context.isFinishing()) {
                    if (downloadResourceDialog.isShowing())
                        downloadResourceDialog.update(title1, title2, value1, title3, title4, value2);
                }
            }
        });
    }

    public void showDownloadAppDialog(final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideAllDialog();
                if (context != null) {
                    if (downloadAppDialog == null) {
                        downloadAppDialog = new DownloadApkDialog(context);
                    }
                    if (context != null && !context.isDestroyed() && !context.isFinishing()) {
                        downloadAppDialog.show();
                        downloadAppDialog.setDialogWindowAttr();
                        downloadAppDialog.setTitle(title);
                    }
                }
            }
        });
    }

    /**
     * Unlike the resource update, this does not require the dialog to be showing, so a hidden
     * dialog still receives progress values.
     */
    public void updateDownloadAppDialog(final int value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (downloadAppDialog != null && context != null && !context.isDestroyed() && !context.isFinishing()) {
                    downloadAppDialog.setProcess(value);
                }
            }
        });
    }

    /**
     * Hides every other dialog, then shows the shared alert with its type and content. Button
     * labels depend on the type: RETRY_DOWNLOAD gets retry and exit, EXIT confirm and exit, NULL
     * confirm and cancel. OK_EXIT puts cancel on the OK button and confirm on the cancel button.
     */
    public void showAlertDialog(final Constants.AlertDialogType alertType, final String content) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideAllDialog();
                if (context != null) {
                    if (customAlertDialog == null) {
                        customAlertDialog = new CustomAlertDialog(context);
                    }
                    if (context != null && !context.isDestroyed() && !context.isFinishing()) {
                        customAlertDialog.show();
                        customAlertDialog.setDialogWindowAttr();
                        customAlertDialog.setAlertType(alertType);
                        customAlertDialog.setContent(content);
                        if (alertType == Constants.AlertDialogType.RETRY_DOWNLOAD) {
                            customAlertDialog.setOkAndCancelBtnText("重  试", "退  出");
                        } else if (alertType == Constants.AlertDialogType.EXIT) {
                            customAlertDialog.setOkAndCancelBtnText("确  认", "退  出");
                        } else if (alertType == Constants.AlertDialogType.NULL) {
                            customAlertDialog.setOkAndCancelBtnText("确  认", "取  消");
                        } else if (alertType == Constants.AlertDialogType.OK_EXIT) {
                            customAlertDialog.setOkAndCancelBtnText("取  消", "确  认");
                        }
                    }
                }
            }
        });
    }

    // dialogType: 1 alert, 2 loading, 3 resource download, 4 app download
    public void hideDialog(int dialogType) {
        // hide keeps the instance so the next show can reuse it. Codes map 1 to alert, 2 to
        // loading, 3 to resource download and 4 to app download; any other code matches no case.
        // Nothing happens once the activity is finishing or destroyed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (context != null && !context.isDestroyed() && !context.isFinishing()) {
                    switch (dialogType) {
                        case 1:
                            if (customAlertDialog != null) {
                                customAlertDialog.hide();
                            }
                            break;
                        case 2:
                            if (loadingDialog != null) {
                                loadingDialog.hide();
                            }
                            break;
                        case 3:
                            if (downloadResourceDialog != null) {
                                downloadResourceDialog.hide();
                            }
                            break;
                        case 4:
                            if (downloadAppDialog != null) {
                                downloadAppDialog.hide();
                            }
                            break;
                    }
                }
            }
        });
    }

    /**
     * The show methods call this inside their UI-thread Runnable, where each nested runOnUiThread
     * runs synchronously, so all hides complete before the new dialog shows.
     */
    public void hideAllDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideDialog(1);
                hideDialog(2);
                hideDialog(3);
                hideDialog(4);
                hideDialog(5);
            }
        });
    }

    /**
     * Dismisses the dialog and nulls its field, so the next show call constructs a new one; the
     * codes are the same as in hideDialog.
     */
    public void dismissMyDialog(int dialogType) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (context != null && !context.isDestroyed() && !context.isFinishing()) {
                    switch (dialogType) {
                        case 1:
                            if (customAlertDialog != null) {
                                customAlertDialog.dismiss();
                                customAlertDialog = null;
                            }
                            break;
                        case 2:
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            break;
                        case 3:
                            if (downloadResourceDialog != null) {
                                downloadResourceDialog.dismiss();
                                downloadResourceDialog = null;
                            }
                            break;
                        case 4:
                            if (downloadAppDialog != null) {
                                downloadAppDialog.dismiss();
                                downloadAppDialog = null;
                            }
                            break;
                    }
                }
            }
        });
    }

    /**
     * Nested runOnUiThread calls run at once on the UI thread, so from there all dialogs are gone
     * when this returns; from another thread the work is posted.
     */
    public void dismissAllDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissMyDialog(1);
                dismissMyDialog(2);
                dismissMyDialog(3);
                dismissMyDialog(4);
                dismissMyDialog(5);
            }
        });
    }

    /**
     * Only the first showing dialog in the order app download, alert, resource download, loading
     * gets its window attributes reapplied. Example: with the alert and the loading dialog both
     * showing, only the alert is adjusted.
     */
    public void resetDialogWindowAttr() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (context != null && !context.isDestroyed() && !context.isFinishing()) {
                    if (downloadAppDialog != null && downloadAppDialog.isShowing()) {
                        downloadAppDialog.setDialogWindowAttr();
                    } else if (customAlertDialog != null && customAlertDialog.isShowing()) {
                        customAlertDialog.setDialogWindowAttr();
                    } else if (downloadResourceDialog != null && downloadResourceDialog.isShowing()) {
                        downloadResourceDialog.setDialogWindowAttr();
                    } else if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.setDialogWindowAttr();
                    }
                }
            }
        });
    }

    /**
     * Each denied entry looks up its tip in permissionTips and opens the rationale dialog. If
     * shouldShowRequestPermissionRationale is false, as after the user chose not to be asked
     * again, state 1 sends them to settings; otherwise state 0 asks again. A granted entry resumes
     * the install when isInstallApp is set, or else reruns checkPermissions. Results whose two
     * arrays differ in length or are empty are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions.length == grantResults.length) {
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        int index = 0;
                        for (int j = 0; j < permissionTips.length; j++) {
                            if (permissions[i].equals(permissionTips[j][0])) {
                                index = j;
                                break;
                            }
                        }
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            showPermissionDialog(permissionTips[index][1], 1);
                        } else {
                            showPermissionDialog(permissionTips[index][1], 0);
                        }
                    } else if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        if (isInstallApp) {
                            onInstallApp();
                        } else {
                            checkPermissions();
                        }
                    }
                }
            }
        }
    }

    /**
     * The single button either asks again or, for state 1, sets permissionState to 1 and opens
     * gotoPermissionSettings. Asking again means the storage permission when an install is
     * pending, otherwise the startup check. The state 1 path relies on onResume to recheck once
     * the user comes back.
     */
    private void showPermissionDialog(String tip, int state) {
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
        normalDialog.setTitle("权限申请");
        normalDialog.setMessage("为了能正常进行游戏, 请开启" + tip);
        normalDialog.setNegativeButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (state == 0) {
                            if (isInstallApp) {
                                checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            } else {
                                checkPermissions();
                            }
                        } else {
                            MainActivity.this.permissionState = 1;
                            gotoPermissionSettings();
                        }
                    }
                });
        normalDialog.show();
    }

    /**
     * Tries settings screens in turn until one starts. First come the launch intents of two vendor
     * security packages, then three vendor permission-editor intents. Each intent is tried in its
     * own try, so an ActivityNotFoundException moves on to the next. Last is the platform's app
     * details screen for this package. An exception escaping the chain is printed and the user
     * stays here.
     */
    private void gotoPermissionSettings() {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.iqoo.secure");
            if (intent != null) {
                context.startActivity(intent);
            } else {
                intent = context.getPackageManager().getLaunchIntentForPackage("com.oppo.safe");
                if (intent != null) {
                    context.startActivity(intent);
                } else {
                    Intent miuiIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                    ComponentName componentName = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                    miuiIntent.setComponent(componentName);
                    miuiIntent.putExtra("extra_pkgname", context.getPackageName());
                    try {
                        context.startActivity(miuiIntent);
                    } catch (Exception e) {
                        Intent meizuIntent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
                        meizuIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        meizuIntent.putExtra("packageName", context.getPackageName());
                        try {
                            context.startActivity(meizuIntent);
                        } catch (Exception meizuException) {
                            Intent huaweiIntent = new Intent();
                            huaweiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ComponentName comp = new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");
                            huaweiIntent.setComponent(comp);
                            try {
                                context.startActivity(huaweiIntent);
                            } catch (Exception huaweiException) {
                                Intent detailsIntent = new Intent();
                                detailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // On API 9 and above the standard application details action is
                                // used with a package URI; the other branch targets older releases
                                // through the InstalledAppDetails class and its package-name
                                // extra.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                                    detailsIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                    detailsIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
                                } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                                    detailsIntent.setAction(Intent.ACTION_VIEW);
                                    detailsIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                                    detailsIntent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
                                }
                                context.startActivity(detailsIntent);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //使用FileProvider安装App
    public void onInstallApp() {
        // Cleared first so later permission results return to the startup flow, even if the
        // install fails below.
        isInstallApp = false;
        // The downloaded APK is copied to shentu/Download on external storage under appFileName.
        // Each failed step logs and returns without starting the installer.
        String path = Environment.getExternalStorageDirectory() + "/shentu/Download/";
        File dirFile = FileUtil.createDir(path);
        if (dirFile == null) {
            Tools.log("app dir create failure");
            return;
        }
        String filePath = path + appFileName;
        if (!FileUtil.saveFile(appFile, filePath)) {
            Tools.log("app file save failure");
            return;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            Tools.log("app file not exist");
            return;
        }
        try {
            Uri.fromFile(file);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri apkUri = null;
            // From API 24 a file URI handed to another app throws FileUriExposedException. So the
            // installer gets a content URI from the FileProvider whose authority is the package
            // name plus ".provider", with temporary read access granted on the intent.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                Tools.log("install app use FileProvider");
                apkUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                Tools.log("install app not use FileProvider");
                apkUri = Uri.fromFile(file);
            }
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            startActivity(intent);
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
        }
    }

    /**
     * Storage gate for installs: it installs at once when the permission is granted, otherwise
     * requests it with the same request code 1 as the startup flow. onRequestPermissionsResult
     * tells the two flows apart only through isInstallApp.
     */
    public void checkPermissions(String permissionStr) {
        if (checkSelfPermission(permissionStr) == PackageManager.PERMISSION_GRANTED) {
            onInstallApp();
        } else {
            requestPermissions(new String[]{permissionStr}, 1);
        }
    }

    /**
     * Records the file and name for onInstallApp and marks an install as pending; below API 23
     * storage access needs no runtime grant, so the install starts immediately.
     */
    public void installApp(File successfile, String fileName) {
        appFile = successfile;
        appFileName = fileName;
        isInstallApp = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onInstallApp();
        } else {
            checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Unregistering stops EventBus delivery to a destroyed activity, and cancelling the timer ends
     * its ping thread.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Double press to exit: the app exits only if the second press comes within 2000 ms of the
     * first. Presses at 10000 and 11500 ms have a gap of 1500, so exitApp runs. Presses at 10000
     * then 13000 have a gap of 3000, so clickBackTime resets and the later press starts a new
     * pair. A gap of exactly 2000 only clears the pending press. The default back action never
     * runs.
     */
    @Override
    public void onBackPressed() {
        long curTime = System.currentTimeMillis();
        if (curTime - clickBackTime > 2000) {
            clickBackTime = 0;
        }
        if (clickBackTime == 0) {
            clickBackTime = curTime;
        } else {
            if (curTime - clickBackTime < 2000) {
                MainApplication.getInstance().exitApp();
            } else {
                clickBackTime = 0;
            }
        }
    }

    /**
     * Only ACTION_DOWN is forwarded to the registered listeners. The activity receives a touch
     * here only when no view consumed it, and the super result is returned unchanged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                for (STTouchListener listener : stTouchListeners) {
                    listener.onTouchEvent(ev);
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

}
