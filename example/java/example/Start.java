/*
 * Runs the app under Robolectric from the command line. start() brings up the update server on a
 * folder of files, sets the emulated device state (permissions, battery, Wi-Fi), builds the
 * launcher activity and pumps the main looper until the server list fills or a CustomAlertDialog
 * shows, then prints what the screen holds. The taps and calls properties are then replayed in
 * order through tap() and call(). tap() returns the activity that is current afterwards, so each
 * later tap acts on whatever screen the one before opened. text(), items(), dialogTexts() and
 * collect() read visible text out of views, resolving every view by resource name through UIUtil.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.hzyotoy.base.util.UIUtil;
import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.PlatformSDK;
import com.zalvidor.shentu.ui.dialog.CustomAlertDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

/**
 * The start: does Android's part and no more. It starts the update-server stand-in on a folder of
 * server files (-Dserver.files, default target/server-files), lets Robolectric create the application and
 * launch the manifest's launcher activity on Wi-Fi with the runtime permissions granted, runs the main
 * looper until the server list screen is up (or an alert waits for the user), and prints what it shows.
 * With -Dtaps=Name,Name#index,BACK,... it then taps those views as a user would (a view of the screen, else
 * of the dialog in front; Name#index taps an item of a list; BACK presses back) and prints what each tap
 * brings: a toast, the dialog in front, an activity started (which it starts, as Android would); SCREEN
 * taps the screen outside the views. With
 * -Dcalls=name(arg;arg),... it then calls PlatformSDK as the game's native code does and prints the answers.
 * -Ddeny=true denies the first permission the launcher asks for; -Dlog=true prints the app's log.
 * Run: mvn -q test-compile surefire:test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 * (not one of the tests: `mvn test` leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        File files = new File(System.getProperty("server.files", "target/server-files"));
        UpdateServer server = new UpdateServer(files, UpdateServer.DEFAULT_PORT);
        // Started outside the try: if start() throws, there is no server for the finally block to
        // stop.
        server.start();
        try {
            // Boolean.getBoolean reads a system property and is true only for the text "true"
            // (case ignored); an unset property means false.
            if (Boolean.getBoolean("log")) {
                ShadowLog.stream = System.out;
            }
            Application app = RuntimeEnvironment.getApplication();
            boolean deny = Boolean.getBoolean("deny");
            // Permissions are granted before the activity is built, so its startup code already
            // finds them granted; with deny they stay ungranted, which is what lets the launcher
            // ask for one.
            if (!deny) {
                shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            // the battery as Android reports it: 80%, charging
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                    .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
            // the device is on Wi-Fi
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The launcher's class is taken from the component of the manifest's launch intent and
            // loaded by reflection; asSubclass throws ClassCastException if that class is not an
            // Activity.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() drives the activity through create, start, postCreate, resume and visible,
            // so its startup code, including any permission request, has run before the next line.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            if (deny) {
                // the user denies the permission the launcher asks for
                String asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
                // Only the first permission of the last request is answered, with a denial, under
                // request code 1.
                activity.onRequestPermissionsResult(1, new String[]{asked}, new int[]{PackageManager.PERMISSION_DENIED});
                ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
                System.out.println("拒绝 " + asked + ": " + dialog.getTitle() + " " + dialog.getMessage());
                // Ends the run here with no taps or calls; the finally block still stops the
                // server.
                return;
            }

            // until the server list screen is up, or an alert waits for the user
            AdapterView<?> servers = null;
            // A 60 second wall-clock limit. Each round idles the main looper, which runs the work
            // posted so far, then sleeps 50 ms so other threads can finish and post more.
            long end = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < end && !alertShown()) {
                shadowOf(Looper.getMainLooper()).idle();
                // Looked up again each round, because the list view or its adapter may only appear
                // after later looper work.
                servers = activity.findViewById(UIUtil.getViewId(activity, "GvServer"));
                if (servers != null && servers.getAdapter() != null && servers.getAdapter().getCount() > 0) {
                    break;
                }
                Thread.sleep(50);
            }
            // The same test again after the loop, because the loop also ends on timeout or on an
            // alert.
            if (servers != null && servers.getAdapter() != null && servers.getAdapter().getCount() > 0) {
                System.out.println("== 服务器列表 (" + files + ") ==");
                System.out.println("分组: " + items(activity.findViewById(UIUtil.getViewId(activity, "LvLeftBottom"))));
                System.out.println("服务器: " + items(servers));
                List<String> editions = new ArrayList<>();
                // Btn0 to Btn4, five buttons; text() gives "" for any that is missing or not a
                // TextView.
                for (int i = 0; i <= 4; i++) {
                    editions.add(text(activity, "Btn" + i));
                }
                System.out.println("版本按钮: " + editions);
                System.out.println("最近登录: " + text(activity, "BtnRecentLogin") + " | 开始: " + text(activity, "BtnStartGame"));
                System.out.println("公告: " + text(activity, "TvNotice"));
                System.out.println("版本号: " + text(activity, "TvAppVersion") + " / " + text(activity, "TvSoVersion"));
                System.out.println("版权: " + text(activity, "TvCopyRight"));
            } else if (!alertShown()) {
                throw new AssertionError("the server list screen did not come up from " + files);
            }
            System.out.println("对话框: " + dialogTexts());
            String taps = System.getProperty("taps", "");
            // An empty property must give no taps: "".split(",") would give one empty string
            // instead.
            for (String tap : taps.isEmpty() ? new String[0] : taps.split(",")) {
                // A tap may start a new activity, so the returned activity replaces the current
                // one for the next tap.
                activity = tap(activity, tap.trim());
            }
            String calls = System.getProperty("calls", "");
            for (String call : calls.isEmpty() ? new String[0] : calls.split(",")) {
                call(call.trim());
            }
        } finally {
            server.stop();
        }
    }

    // a call of the game's native code: PlatformSDK.name(arguments separated by ';')
    private static void call(String call) throws Exception {
        // Example: "setBatteryLevel(50)" gives name setBatteryLevel, inner "50" and args ["50"];
        // without a parenthesis the whole text is the name and there are no args.
        String name = call.contains("(") ? call.substring(0, call.indexOf('(')) : call;
        String inner = call.contains("(") ? call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')) : "";
        String[] args = inner.isEmpty() ? new String[0] : inner.split(";");
        // getMethods lists only public methods, inherited ones included. The first one with the
        // right name and argument count that is not native is called, so between overloads with
        // equal counts the choice follows getMethods' order, which is unspecified.
        for (Method m : PlatformSDK.class.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length && !Modifier.isNative(m.getModifiers())) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    Class<?> t = m.getParameterTypes()[i];
                    // Each text is converted by the parameter's type: int, long and float are
                    // parsed (a bad number throws NumberFormatException), boolean is true only for
                    // "true", and any other type gets the string as is.
                    values[i] = t == int.class ? Integer.valueOf(args[i]) : t == long.class ? Long.valueOf(args[i])
                            : t == float.class ? Float.valueOf(args[i]) : t == boolean.class ? Boolean.valueOf(args[i]) : args[i];
                }
                // Invoked with a null target, which works only for static methods; an instance
                // method would throw NullPointerException.
                Object result = m.invoke(null, values);
                // answers come on the main looper, from worker threads and timers (heartbeats): let time pass
                for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
                    // Two seconds of wall time in rounds of a 100 ms idleFor plus a 20 ms sleep.
                    // idleFor also moves the emulated clock, so with up to about 100 rounds,
                    // delayed posts and timers up to roughly 10 emulated seconds ahead come due.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(20);
                }
                // void methods print only the call; the others also print the value returned.
                System.out.println("调用 " + call + (m.getReturnType() == void.class ? "" : " -> " + result));
                return;
            }
        }
        // Reached only when no public, non-native method matches both the name and the argument
        // count.
        throw new AssertionError("PlatformSDK has no " + name + " with " + args.length + " arguments");
    }

    /**
     * Returns the activity that is current after the tap: the same one, or one built from an
     * intent with a component that the tap started.
     */
    private static Activity tap(Activity activity, String tap) throws Exception {
        if (tap.equals("SCREEN")) {
            // A down event at (0,0) is given to the activity itself rather than to any view,
            // standing for a touch outside the views; the left list is printed afterwards to show
            // its state.
            activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("-- 点击屏幕, 分组: " + items(activity.findViewById(UIUtil.getViewId(activity, "LvLeftBottom"))));
            return activity;
        }
        if (tap.equals("BACK")) {
            // isFinishing tells whether the activity chose to close in response to back.
            activity.onBackPressed();
            System.out.println("-- 返回键: " + (activity.isFinishing() ? "退出" : "未退出"));
            return activity;
        }
        // "GvServer#2" gives name GvServer; without # the whole tap is the name.
        String name = tap.contains("#") ? tap.substring(0, tap.indexOf('#')) : tap;
        // The activity is searched first. Only if it lacks the view is the newest dialog searched,
        // and only while that dialog shows; the id is resolved against the activity's package in
        // both cases.
        View v = activity.findViewById(UIUtil.getViewId(activity, name));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (v == null && dialog != null && dialog.isShowing()) {
            v = dialog.findViewById(UIUtil.getViewId(activity, name));
        }
        if (v == null) {
            throw new AssertionError("no view " + name + " to tap");
        }
        // The newest toast before the click, kept to compare by identity afterwards.
        Toast toast = ShadowToast.getLatestToast();
        if (v instanceof AdapterView) {
            // Only list views use the index, passed as both position and id with a null item view;
            // a list tap without # has indexOf -1, so the whole text is parsed and throws
            // NumberFormatException.
            int index = Integer.parseInt(tap.substring(tap.indexOf('#') + 1));
            ((AdapterView<?>) v).performItemClick(null, index, index);
        } else {
            v.performClick();
        }
        Intent started = null;
        // Polls up to 5 seconds for a started activity, idling the looper between checks; it ends
        // at the first start that is not a permission request.
        for (long end = System.currentTimeMillis() + 5000; started == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
            // A permission request shows up as a started activity with ACTION_REQUEST_PERMISSIONS;
            // it is answered and cleared so the polling goes on for a real start.
            if (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                // the user grants what the app asks for
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                // new int[n] holds only zeros and PERMISSION_GRANTED is 0, so every requested
                // permission is reported granted.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
                System.out.println("授予权限: " + String.join(" ", request.requestedPermissions));
                started = null;
            }
            Thread.sleep(20);
        }
        System.out.println("-- 点击 " + tap);
        // A toast shown by the tap is a different object from the one saved before it.
        if (ShadowToast.getLatestToast() != toast) {
            List<String> texts = new ArrayList<>();
            collect(ShadowToast.getLatestToast().getView(), texts);
            System.out.println("提示: " + texts);
        }
        System.out.println("对话框: " + dialogTexts());
        AdapterView<?> servers = activity.findViewById(UIUtil.getViewId(activity, "GvServer"));
        // Server screen details are printed only when the tap left the server list on screen and
        // started no activity.
        if (servers != null && started == null) {
            List<Integer> dots = new ArrayList<>();
            // Collects which of imageTip0 to imageTip3 are visible, for example [0, 2].
            for (int i = 0; i < 4; i++) {
                if (activity.findViewById(UIUtil.getViewId(activity, "imageTip" + i)).getVisibility() == View.VISIBLE) {
                    dots.add(i);
                }
            }
            System.out.println("服务器: " + items(servers) + " | 红点: " + dots + " | 版本内容: " + text(activity, "textTitle") + " " + text(activity, "TvEditionContent"));
        }
        // An intent without a component is only printed. One with a component names an activity
        // class, which is built and set up here as Android would start it, and becomes the current
        // activity.
        if (started != null && started.getComponent() == null) {
            System.out.println("启动: " + started.getAction() + " " + started.getData() + " " + started.getType());
        } else if (started != null) {
            Class<? extends Activity> c = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(c, started).setup().get();
            // getLoadSo reports the flag set through MainApplication.setLoadSo.
            System.out.println("启动界面: " + c.getSimpleName() + " (游戏库已加载: " + MainApplication.getInstance().getLoadSo() + ")");
        }
        return activity;
    }

    /**
     * Only a CustomAlertDialog counts; any other kind of dialog does not stop the wait.
     */
    private static boolean alertShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof CustomAlertDialog && dialog.isShowing();
    }

    /**
     * Text of the newest dialog, gathered from its whole window, if it is still showing; an empty
     * list otherwise.
     */
    private static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /**
     * "" when the view is missing or is not a TextView.
     */
    private static String text(Activity activity, String name) {
        View v = activity.findViewById(UIUtil.getViewId(activity, name));
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    /**
     * Each item's view is built fresh from the adapter with no view to reuse, and its visible
     * texts are joined by spaces into one entry; a null list gives an empty result.
     */
    private static List<String> items(AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getAdapter().getView(i, null, list), texts);
            out.add(String.join(" ", texts));
        }
        return out;
    }

    /**
     * Depth first, in child order. A visible, non-empty TextView (buttons included) is taken whole
     * and not descended into; invisible or empty TextViews are skipped. A ViewGroup's own
     * visibility is not checked, so texts inside a hidden group still count.
     */
    private static void collect(View v, List<String> texts) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).length() > 0) {
            texts.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
