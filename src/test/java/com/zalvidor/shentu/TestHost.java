package com.zalvidor.shentu;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.hzyotoy.base.util.UIUtil;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.ui.activity.MainActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import updateserver.UpdateServer;

/** What the tests share: the update server on a copy of the built server files, a fresh app state, the launch. */
public final class TestHost {
    private static final String[] SINGLETONS = {
            "db.AgentList", "db.AppInfo", "db.Config", "db.FavoriteAgentList", "db.GameStartSetting",
            "db.OEMServerList", "db.RecentLoginAgentList", "db.RecentLoginServerList", "db.ServerList",
            "db.SharedPreference", "db.SoInfo", "db.TestSoInfo", "db.UpdateInfo", "manager.DataManager",
            "manager.DialogManager", "manager.DownloadManager", "manager.TrackingManager",
            "sdk.bangcle.BangcleDelegate", "ui.fragment.STFragmentFactory", "util.DownloadUtil", "util.OkHttpUtil"};

    private TestHost() {
    }

    /** Copies the built server files into dir and serves them on the port config.xml names. */
    public static UpdateServer serve(File dir) throws IOException {
        Path from = new File("target/server-files").toPath();
        try (Stream<Path> files = Files.walk(from)) {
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
            setStatic(Class.forName("com.zalvidor.shentu." + name), "instance", null);
        }
        setStatic(EventBus.class, "defaultInstance", null);
        GlobalStatus.sServerID = 0;
        GlobalStatus.sServerName = "";
        GlobalStatus.sGameID = "";
        GlobalStatus.sGroupAppID = "";
        GlobalStatus.sResourceType = "";
        GlobalStatus.selectServer = null;
        GlobalStatus.sEnterGame = false;
        GlobalStatus.sNetworkCanUse = true;
        GlobalStatus.sNetworkDalay = 0;
        GlobalStatus.sCheckFailureErrorMessage = "";
        GlobalStatus.isWXMiniProgram = false;
    }

    private static void setStatic(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static void wifi(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    /** Launches MainActivity as the launcher does, on Wi-Fi, with the runtime permissions granted. */
    public static MainActivity launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        wifi(true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until done holds (the downloads run on worker threads), at most 30 s. */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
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

    @SuppressWarnings("unchecked")
    public static <T extends View> T view(Activity activity, String name) {
        return (T) activity.findViewById(UIUtil.getViewId(activity, name));
    }

    /** The server list screen is up with its servers. */
    public static boolean serverListShown(Activity activity) {
        android.widget.GridView grid = view(activity, "GvServer");
        return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
    }
}
