/*
 * Robolectric tests that drive PlatformSDK's static entry points against a started AppActivity.
 * They cover payment dispatch and results, device and clipboard queries, Reyun analytics events
 * and samplers, and anti-cheat heartbeats. Each test starts from a reset app state and an empty
 * Tracking events list. Tests check that list, logged lines, toasts, dialogs and the activities
 * that were started, using helpers from the static imports.
 */
package com.zalvidor.shentu;

import static com.reyun.tracking.sdk.Tracking.events;
import static com.zalvidor.shentu.PlatformSDK.*;
import static com.zalvidor.shentu.TestHost.field;
import static com.zalvidor.shentu.ui.activity.AppActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.*;
import android.net.wifi.*;
import android.os.*;

import com.ipaynow.plugin.api.IpaynowPlugin;
import com.swiftfintech.pay.activity.UnifiedPay;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.db.SharedPreference;
import com.zalvidor.shentu.kuangbaostab.wxapi.WXEntryActivity;
import com.zalvidor.shentu.sdk.ali.AliPayActivity;
import com.zalvidor.shentu.sdk.reyun.ReyunDelegate;
import com.zalvidor.shentu.sdk.yidun.YiDunDelegate;
import com.zalvidor.shentu.ui.activity.AppActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PlatformSDKTest {
    private AppActivity game;

    /**
     * reset runs before startGame so that singletons, the event bus and GlobalStatus are fresh
     * when the activity starts.
     */
    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        // events is a static list shared across tests. Clearing it makes the counts and indexes
        // below start from zero.
        events.clear();
        game = startGame();
    }

    // ipaynow answers in the game activity, Alipay in its handler (to onPayResult); paid, Reyun hears it
    @Test
    public void payAnswersComeBack() throws Exception {
        umengStartPay("u1", "o1", "gem", "6");
        reyunSetOrder("o1", "nowpay", "CNY", 6f);
        // Makes the ipaynow test double report the payment as paid.
        IpaynowPlugin.setTestPaid(true);
        pay(4, "id%3Do1");
        // Runs the main looper so results posted by the plug-in are delivered.
        idle(0);
        // The order event must come before the payment event.
        assertEquals(List.of("order o1 CNY 6.0", "payment o1 nowpay CNY 6.0"), events);

        // Reflection reads AliPayActivity's static handler so a result can be injected without the
        // real SDK.
        Handler alipay = (Handler) field(AliPayActivity.class, "mHandler").get(null);
        reyunSetOrder("o3", "alipay", "CNY", 1f);
        // A what of 1 with resultStatus "9000" is the message treated as a successful payment.
        alipay.obtainMessage(1, Map.of("resultStatus", "9000")).sendToTarget();
        idle(0);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertTrue(events.contains("payment o3 alipay CNY 1.0"));
    }

    // each platform goes to its plug-in (1 WeChat, 2 Alipay (to its handler), 3 SwiftPass, 4 and 6 ipaynow, 5 WeChat mini
    // program); SwiftPass answers in onActivityResult, WeChat in WXEntryActivity
    @Test
    public void payDispatchesEachPlatform() throws Exception {
        String order = "appid%3Dwx1%26token_id%3Dt1%26mini_programid%3Dgh_1%26orderid%3Do1";
        // Doubling the encoded '&' inserts an empty part. The expected result is a single WeChat
        // refusal.
        pay(1, order.replace("%26", "%26%26")); // an empty part between two '&'
        assertEquals(1, wxRefusals());
        pay(2, order); // the real Alipay SDK: no Alipay app, no network, so unpaid
        // idleUntil polls because the Alipay SDK answers from another thread.
        assertTrue(TestHost.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("支付失败 = ")));
        pay(4, order);
        pay(6, order);
        idle(0);
        // Platforms 4 and 6 each log one cancelled status, 2 in all.
        assertEquals(2, logs("shentu", "交易状态:取消"));

        reyunSetOrder("o2", "wft", "CNY", 3f);
        pay(3, order);
        // Exactly one SwiftPass log line names mini program type 2.
        assertEquals(1, logs("swiftpass", "miniProgramType=2")); // the production mini program
        Intent request = shadowOf(game).getNextStartedActivityForResult().intent;
        Activity plugin = Robolectric.buildActivity(UnifiedPay.class, request).setup().get();
        // The plug-in activity's own result records no payment, so only the order event is there.
        shadowOf(game).receiveResult(request, shadowOf(plugin).getResultCode(), shadowOf(plugin).getResultIntent());
        assertEquals(1, events.size());
        // An OK result whose resultCode is "success" records the payment.
        shadowOf(game).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("resultCode", "success"));
        assertTrue(events.contains("payment o2 wft CNY 3.0"));

        pay(5, order.replace("%26", "%26%26"));
        // Platform 5 also reaches WeChat, bringing the refusal count to 2.
        assertEquals(2, wxRefusals());
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
        // The WeChat mini program flag is still false at the end.
        assertFalse(GlobalStatus.isWXMiniProgram);
    }

    // device data and the utilities the game asks for
    @Test
    public void deviceAndUtilityCalls() throws Exception {
        assertEquals(getUUID(), SharedPreference.getInstance().getUUID(game));
        assertTrue(getDeviceType().startsWith(Build.MANUFACTURER + ":"));
        assertEquals(Build.MODEL, new JSONObject(getDeviceData()).getString("model"));
        // Wi-Fi with a BSSID at 40% signal must give level 2. After switching to mobile the level
        // is 5.
        shadowOf(app().getSystemService(WifiManager.class)).setConnectionInfo(
                new WifiInfo.Builder().setBssid("02:00:00:00:00:01").build());
        ShadowWifiManager.setSignalLevelInPercent(0.4f);
        assertEquals(2, getNetSignalLevel());
        TestHost.wifi(false);
        assertEquals(5, getNetSignalLevel());
        setPasteboardText("c-1");
        assertEquals("c-1", getClipboardText());
        assertTrue(joinQQGroup("4242"));
        // The QQ group key appears URL-encoded at the end of the started activity's data.
        assertTrue(shadowOf(game).getNextStartedActivity().getDataString().endsWith("k%3D4242"));
        assertEquals("com.zalvidor.shentu.kuangbaostab", getAppPackageName());
        // Request 0 asks for RECORD_AUDIO.
        requestPermission(0);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);

        // saving an image asks for storage; refused, it explains and asks once more, refused again it gives up;
        // granted, the copy goes to the media scanner, and with the right already there it says saved
        File shot = new File(game.getFilesDir(), "shot.jpg");
        // Three known bytes, so the copy can be compared byte for byte.
        Files.write(shot.toPath(), new byte[] {1, 2, 3});
        saveImageToSystemMedia(shot.getPath());
        String[] asked = shadowOf(game).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // Request code 1. -1 is PERMISSION_DENIED and 0 (used below) is PERMISSION_GRANTED.
        game.onRequestPermissionsResult(1, asked, new int[] {-1});
        AlertDialog explained = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(explained).getMessage().toString().contains("相册"));
        explained.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        game.onRequestPermissionsResult(1, asked, new int[] {-1});
        // A second refusal shows no new dialog; the latest one is still the explanation.
        assertSame(explained, ShadowAlertDialog.getLatestAlertDialog());
        saveImageToSystemMedia(shot.getPath());
        game.onRequestPermissionsResult(1, asked, new int[] {0});
        // The copy is found through the media-scanner broadcast that points at it.
        Intent scan = shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(scan.getData().getPath()).toPath()));
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission already granted, the call succeeds at once.
        assertTrue(saveImageToSystemMedia(shot.getPath()));
    }

    // Reyun events carry the config's key, an order is paid once, no key no events; the samplers
    // send the battery level (each 30 min) and motion (each 3 min)
    @Test
    public void analyticsEventsAndSamplers() throws Exception {
        // A sticky battery broadcast of 50 out of 100, so the level sent is 0.5.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("scale", 100));
        Class<?> buffer = Class.forName("com.reyun.tracking.stats.EventBuffer");
        // Reflection sets the last sent level to 0.3 and the flush time to 0, so a battery event
        // is due during init.
        field(buffer, "batteryLevel").set(null, 0.3f); // last sent long ago
        field(buffer, "lastFlushTime").set(null, 0L);
        SensorManager sensors = app().getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ReyunDelegate.init(MainApplication.getInstance());
        // Init must produce three events: init, invoke and battery.
        assertTrue(TestHost.idleUntil(() -> events.size() == 3));
        reyunRegister("u1");
        reyunLogin("u1");
        reyunSetEvent("lv10");
        reyunSetOrder("o1", "wx", "CNY", 6f);
        reyunPay();
        // The second reyunPay adds nothing, because the list below holds one payment.
        reyunPay();
        // The battery event is removed first, so the rest can be checked in exact order.
        assertTrue(events.remove("event battery [0.5]"));
        assertEquals(List.of("init _default_", "event invoke", "register u1", "login u1", "event lv10",
                "order o1 CNY 6.0", "payment o1 wx CNY 6.0"), events);
        // The log carries the config's app key in front of the event.
        assertEquals(1, logs("Reyun", "YOUR_REYUN_APP_KEY register u1"));

        SensorEventListener motion = shadowOf(sensors).getListeners().get(0);
        SensorEvent shake = SensorEventBuilder.newBuilder(accelerometer, new float[] {1, 1, 1}).build();
        motion.onSensorChanged(shake);
        // The timestamps are moved back so the next reading counts as due for sampling and upload.
        field(motion.getClass(), "lastSampleTime").set(motion, 1L); // long ago
        field(motion.getClass(), "lastUploadTime").set(motion, 1L);
        shake.values[0] = 2;
        motion.onSensorChanged(shake);
        // The seven events left after the battery removal take indexes 0 to 6, so motion is at
        // index 7.
        assertEquals("event motion [1]", events.get(7));
        // With no key, lv11 is dropped and the size stays at 8.
        ReyunDelegate.hasKey = false;
        reyunSetEvent("lv11");
        assertEquals(8, events.size());
    }

    // Yidun gets role info and ioctl, its heartbeat sets the emulator flag from htpIoctl;
    // Bangcle heartbeats reach the game only after bangcleSetGuid
    @Test
    public void antiCheatHeartbeats() {
        setYidunRoleInfo("r1", "hero", "lv9", "s1", "{}");
        setHTPImpIoctl(1, 2);
        // Both Yidun calls are logged under the HTProtect tag.
        assertEquals(1, logs("HTProtect", "setRoleInfo r1 hero lv9 s1 {}"));
        assertEquals(1, logs("HTProtect", "ImpIoctl"));
        PlatformSDK.emulator = true;
        idle(1000);
        // One second of heartbeat overwrites the emulator flag from htpIoctl, turning true into
        // false.
        assertFalse(isEmulator());
        assertTrue(logged("BangcleCallBack type = SPEED"));
        // The Bangcle SPEED heartbeat arrives, but the seed does not reach the game before
        // bangcleSetGuid.
        assertFalse(logged("SPEED seed"));
        bangcleSetGuid(7L);
        idle(30000);
        assertTrue(logged("SPEED seed"));
        // "ranchu" is the hardware name of the Android emulator. After Yidun init, the heartbeat
        // sets the flag to true.
        ShadowBuild.setHardware("ranchu");
        YiDunDelegate.init(game, "key");
        idle(1000);
        assertTrue(isEmulator());
    }

    /**
     * The Robolectric application, used for system services, broadcasts and permissions.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
