/*
 * Robolectric tests of how MainActivity starts up: it registers as the current activity, asks for
 * runtime permissions one at a time, starts the DownloadManager update check only once every
 * permission is granted, and handles the double-back exit. The tests mostly read shared singletons
 * such as MainApplication, DownloadManager and the default EventBus rather than return values. So
 * each assertion checks state the activity left behind. The permission test drives the flow by
 * hand, passing each result through answer and also granting the permission on the shadow
 * application.
 */
package com.zalvidor.shentu.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.TestHost;
import com.zalvidor.shentu.constants.Constants;
import com.zalvidor.shentu.manager.DownloadManager;
import com.zalvidor.shentu.sdk.umeng.UmengDelegate;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TestHost.Host host = new TestHost.Host();

    // the app starts with its config, the launcher asks nothing when granted and the update check begins
    @Test
    public void startWithPermissionsBeginsTheUpdateCheck() throws Exception {
        MainActivity activity = TestHost.launch();
        assertEquals("YOUR_UMENG_APP_KEY", UmengDelegate.appKey);
        assertEquals(activity, MainApplication.getInstance().getCurrentActivity());
        // A null last request means the activity never called requestPermissions during this
        // launch.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Any step other than NULL shows the update check has begun, unlike the denial test below,
        // where the step stays NULL until the last grant.
        assertNotEquals(Constants.DownloadStep.NULL, DownloadManager.getInstance().getDownloadStep());
        // The check writes ClientVersion.xml under the writable path's cache folder in the
        // background, so the test polls with idleUntil instead of checking the file once.
        File cache = new File(MainApplication.getInstance().getWritablePath() + "/cache/ClientVersion.xml");
        assertTrue(TestHost.idleUntil(cache::exists));
    }

    // permissions are asked one at a time; a denial shows the dialog and holds the update check until all are granted;
    // destroyed, the launcher leaves the event bus
    @Test
    public void deniedPermissionShowsTheDialogAndHoldsTheUpdateCheck() {
        TestHost.wifi(true);
        // The activity is built straight through Robolectric, not TestHost.launch, so the
        // controller is kept for the destroy at the end, and nothing is granted before the first
        // request.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The denial is fed in as if the system dialog had answered, and it must produce the
        // rationale alert while the download step stays NULL.
        answer(activity, Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_DENIED);
        assertEquals("为了能正常进行游戏, 请开启访问设备识别码和状态权限",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(Constants.DownloadStep.NULL, DownloadManager.getInstance().getDownloadStep());

        // The grant goes on the shadow application as well as into the callback, so any later
        // permission check the activity makes agrees with the answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        answer(activity, Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
        // The location request appears only after phone state was granted, which shows the
        // requests are made one per round.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(Constants.DownloadStep.NULL, DownloadManager.getInstance().getDownloadStep());

        // Coarse location is granted on the application even though the callback below names only
        // fine location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        answer(activity, Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
        // CLIENT_VERSION is the step reached once the last permission is granted.
        assertEquals(Constants.DownloadStep.CLIENT_VERSION, DownloadManager.getInstance().getDownloadStep());
        controller.destroy();
        // Destroying through the controller must unregister the activity from the default
        // EventBus.
        assertFalse(EventBus.getDefault().isRegistered(activity));
    }

    /**
     * Always answers request code 1 with a single permission and its result, matching the
     * one-at-a-time requests.
     */
    private static void answer(MainActivity activity, String permission, int result) {
        activity.onRequestPermissionsResult(1, new String[]{permission}, new int[]{result});
    }

    // back twice within two seconds exits; once, or twice further apart, does not
    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        MainActivity activity = TestHost.launch();
        // The first press only arms the exit.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        Thread.sleep(2100);     // the launcher reads the real clock
        // This press comes 2.1 s after the first, outside the two-second window, so it only arms
        // the exit again.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // This press comes right after the previous one, inside the window, so the activity
        // finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
