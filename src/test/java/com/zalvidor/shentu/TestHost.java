package com.zalvidor.shentu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.hzyotoy.base.util.UIUtil;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.db.SharedPreference;
import com.zalvidor.shentu.ui.activity.MainActivity;
import com.zalvidor.shentu.ui.dialog.CustomAlertDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.greenrobot.eventbus.EventBus;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

/** What the tests share: the update server on a copy of the built server files, a fresh app state, the launch. */
public final class TestHost {
    /**
     * Each class must declare a static field named exactly "instance", or reset throws. Names are
     * relative to com.zalvidor.shentu.
     */
    private static final String[] SINGLETONS = {
            "db.AgentList", "db.AppInfo", "db.FavoriteAgentList", "db.GameStartSetting",
            "db.OEMServerList", "db.RecentLoginAgentList", "db.RecentLoginServerList", "db.ServerList",
            "db.SharedPreference", "db.SoInfo", "db.TestSoInfo", "db.UpdateInfo", "manager.DataManager",
            "manager.DialogManager", "manager.DownloadManager", "manager.TrackingManager",
            "sdk.bangcle.BangcleDelegate", "ui.fragment.STFragmentFactory", "util.DownloadUtil", "util.OkHttpUtil"};

    private TestHost() {
    }

    /**
     * The rule of the tests that talk to the update server: a temp folder, a fresh app state (reset()), a copy of
     * the server files served from the folder; the server stops after the test, then the folder goes.
     */
    public static class Host extends ExternalResource {
        private final TemporaryFolder folder = new TemporaryFolder();
        private UpdateServer server;

        @Override
        public Statement apply(Statement base, Description description) {
            // The folder wraps this rule, so it exists before before() and is deleted only after
            // after() has stopped the server.
            return folder.apply(super.apply(base, description), description);
        }

        @Override
        protected void before() throws Throwable {
            // The state is reset before serving, so the server starts against a fresh app.
            reset();
            server = serve(folder.getRoot());
        }

        @Override
        protected void after() {
            server.stop();
        }

        public UpdateServer server() {
            return server;
        }

        /** The folder served: change files here after start for checksum mismatches, before a restart for data. */
        public File folder() {
            return folder.getRoot();
        }

        public File file(String relativePath) {
            return new File(folder.getRoot(), relativePath);
        }

        /** Serves a fresh copy of the server files again (after the test stopped the server). */
        public UpdateServer restartServer() throws IOException {
            server.stop();
            server = serve(folder.getRoot());
            return server;
        }
    }

    /** Copies the built server files into dir and serves them on the port config.xml names. */
    public static UpdateServer serve(File dir) throws IOException {
        // Relative to the working directory, so tests must run from the module root.
        Path from = new File("target/server-files").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk lists a directory before its entries, so every target directory exists
            // before files are copied into it. The root maps to dir itself.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = dir.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        UpdateServer server = new UpdateServer(dir, UpdateServer.DEFAULT_PORT);
        server.start();
        return server;
    }

    /** Forgets the singletons, the event bus and the global status an earlier test left in this sandbox. */
    public static void reset() throws Exception {
        for (String name : SINGLETONS) {
            // With null, the next getInstance builds a fresh object.
            setStatic(Class.forName("com.zalvidor.shentu." + name), "instance", null);
        }
        // Drops subscribers registered by activities of earlier tests.
        setStatic(EventBus.class, "defaultInstance", null);
        GlobalStatus.sServerID = 0;
        GlobalStatus.sServerName = "";
        GlobalStatus.sGameID = "";
        GlobalStatus.sGroupAppID = "";
        GlobalStatus.sResourceType = "";
        GlobalStatus.selectServer = null;
        GlobalStatus.sEnterGame = false;
        GlobalStatus.sNetworkCanUse = true;
        GlobalStatus.sNetworkDelay = 0;
        GlobalStatus.sCheckFailureErrorMessage = "";
        GlobalStatus.isWXMiniProgram = false;
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        field(c, name).set(null, value);
    }

    /** A field of c made accessible, private or not. */
    public static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        // getDeclaredField finds only fields declared on c itself, not inherited ones.
        // setAccessible lets private fields be read and set.
        f.setAccessible(true);
        return f;
    }

    public static void wifi(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        // A connected network of the chosen type, so NetUtil.getNetType reports 1 for Wi-Fi and 2
        // for mobile.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    /** Launches MainActivity as the launcher does, on Wi-Fi, with the runtime permissions granted. */
    public static MainActivity launch() {
        return launch(true);
    }

    /** Launches MainActivity as the launcher does, on Wi-Fi or else a mobile network, with the permissions granted. */
    public static MainActivity launch(boolean onWifi) {
        // Granted before the activity is built, so no permission prompt appears during setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        wifi(onWifi);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Launches MainActivity on Wi-Fi and runs the main looper until the server list screen is up. */
    public static MainActivity launchToServerList() throws InterruptedException {
        MainActivity activity = launch();
        assertTrue(idleUntil(() -> serverListShown(activity)));
        return activity;
    }

    /** Taps the launcher's screen (five taps show or hide the test servers). */
    public static void tapScreen(MainActivity activity, int times) {
        for (int i = 0; i < times; i++) {
            // Each ACTION_DOWN counts as one tap.
            activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        }
    }

    /** Accepts the user protocol and presses start game. */
    public static void pressStartGame(MainActivity activity) {
        SharedPreference.getInstance().setAcceptUserProtocol(activity, true);
        view(activity, "BtnStartGame").performClick();
    }

    /** Runs the main looper until done holds (the downloads run on worker threads), at most 30 s. */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms. Each round first runs what worker threads posted to the main looper,
        // such as download and HTTP callbacks. Returns false after 30 s, so callers assert on it.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    public static <T extends View> T view(Activity activity, String name) {
        // Ids are resolved by name at runtime. The result is null when the view isn't in the
        // layout.
        return activity.findViewById(UIUtil.getViewId(activity, name));
    }

    /** The server list screen is up with its servers. */
    public static boolean serverListShown(Activity activity) {
        android.widget.GridView grid = view(activity, "GvServer");
        // An adapter with no items counts as not shown.
        return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
    }

    /** The launcher's alert (a CustomAlertDialog) when it is the dialog on top and showing, else null. */
    public static Dialog shownAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked, so an alert under another dialog gives null.
        return dialog instanceof CustomAlertDialog && dialog.isShowing() ? dialog : null;
    }

    /** Runs the main looper until the launcher's alert shows, and returns it. */
    public static Dialog awaitAlert() throws InterruptedException {
        assertTrue(idleUntil(() -> shownAlert() != null));
        return shownAlert();
    }

    /** The text of the launcher's alert when it is the dialog on top, else "". */
    public static String alertText() {
        Dialog alert = shownAlert();
        return alert == null ? "" : text(alert, "TvContent");
    }

    public static String text(Dialog dialog, String viewName) {
        return ((TextView) dialog.findViewById(UIUtil.getViewId(dialog.getContext(), viewName))).getText().toString();
    }

    public static void click(Dialog dialog, String viewName) {
        dialog.findViewById(UIUtil.getViewId(dialog.getContext(), viewName)).performClick();
    }

    /** The text of the launcher's latest toast (its own layout: the text is in TextMessage). */
    public static String latestToastText() {
        View view = ShadowToast.getLatestToast().getView();
        // Matches ToastUtil's layout, where the text lives in TextMessage.
        return ((TextView) view.findViewById(UIUtil.getViewId(view.getContext(), "TextMessage"))).getText().toString();
    }

    public static String clipboardText() {
        // Expects a clip to have been set.
        return MainApplication.getInstance().getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString();
    }
}
