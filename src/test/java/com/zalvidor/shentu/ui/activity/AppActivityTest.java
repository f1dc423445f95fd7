/*
 * Starts AppActivity under Robolectric with a prebuilt native library and checks its startup
 * effects and WeChat handling. WeChat is not installed in the test environment, so the SDK refuses
 * every request, and the tests count those refusals from its log. Answers are injected either by
 * building WXEntryActivity and calling onResp, or by broadcasting the auth action with a
 * serialized response. setUp resets TestHost before each test, and the static helpers are public.
 */
package com.zalvidor.shentu.ui.activity;

import static com.zalvidor.shentu.PlatformSDK.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.*;
import android.view.View;

import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.*;
import com.zalvidor.shentu.*;
import com.zalvidor.shentu.db.*;
import com.zalvidor.shentu.kuangbaostab.wxapi.WXEntryActivity;
import com.zalvidor.shentu.wxapi.WechatDelegate;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    // starts the game as the launcher does: the game library where SoInfo keeps it, on Wi-Fi
    public static AppActivity startGame() throws Exception {
        File so = new File(SoInfo.getInstance().getSoPath());
        so.getParentFile().mkdirs();
        // Files.copy without REPLACE_EXISTING throws if a library is already at this path, so the
        // path must be empty when this is called.
        Files.copy(new File("target/native/libcocos2dcpp.so").toPath(), so.toPath());
        TestHost.wifi(true);
        // setup() takes the activity through create, start and resume with an empty intent.
        return Robolectric.buildActivity(AppActivity.class, new Intent()).setup().get();
    }

    public static void idle(long ms) {
        // Runs the main looper's tasks that fall due within the given time; idle(0) runs only
        // those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static long logs(String tag, String text) {
        // Counts the log entries under the tag whose message contains the text.
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    public static boolean logged(String text) {
        return logs("shentu", text) > 0;
    }

    // requests the WeChat SDK refused (WeChat is not installed)
    public static long wxRefusals() {
        return logs("MicroMsg.SDK.WXApiImplV10", "sendReq failed");
    }

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so no state from an earlier test's launch carries over.
        TestHost.reset();
    }

    // library, crash data, battery, immersive mode, SDKs (Yidun beats after 1 s)
    @Test
    public void gameStartLoadsLibraryAndStartsTheSdks() throws Exception {
        AppActivity game = startGame();
        assertTrue(MainApplication.getInstance().getLoadSo());
        assertEquals("so exist " + SoInfo.getInstance().getSoPath(), CrashReport.getUserData(game, "soPath"));
        // Level 30 on a scale of 50 is 30 / 50 = 60 percent, which getBatteryLevel must report;
        // the status marks the battery as charging.
        game.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // Lets the registered receiver handle the broadcast before the values are read.
        idle(0);
        assertEquals(60, getBatteryLevel());
        assertTrue(batteryIsCharging());

        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        View decor = game.getWindow().getDecorView();
        assertEquals(immersive, decor.getSystemUiVisibility() & immersive);
        // The flags are cleared and the change is dispatched as if the system bars came back;
        // within one second the immersive flags must be set again.
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0); // bars back
        idle(1000);
        assertEquals(immersive, decor.getSystemUiVisibility() & immersive);
        // The same one-second wait also lets the delayed Yidun log appear.
        assertTrue(logged("yidun encrypt info"));
    }

    // sign-in and the three shares go to WeChat; its answers come back through WXEntryActivity
    @Test
    public void wechatSignInAndShareAnswerThroughWXEntryActivity() throws Exception {
        AppActivity game = startGame();
        wxSignIn();
        // Sign-in produces exactly one refused request.
        assertEquals(1, wxRefusals());
        SendAuth.Resp auth = new SendAuth.Resp();
        // The response carries the state stored by WechatDelegate, so it matches; after success
        // the stored state is cleared to null.
        auth.state = authState();
        answer(auth);
        assertTrue(logged("wx auth success"));
        assertNull(authState());

        File shot = new File(game.getFilesDir(), "s.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // A 200 by 120 PNG in the files directory is the image for the capture share.
            Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        wxShareText(1, "hi");
        wxShareCapture(2, shot.getPath());
        wxShareWebpage(1, "http://127.0.0.1/", "t", "d");
        // The three shares add three refusals to the earlier one, making four.
        assertEquals(4, wxRefusals());
        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        share.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        answer(share);
        assertTrue(logged("wechat share false"));
        share.errCode = BaseResp.ErrCode.ERR_OK;
        answer(share);
        assertTrue(logged("wechat share success"));
    }

    // a cancelled or forged sign-in never succeeds; a game not loaded hears nothing
    @Test
    public void wechatAuthRejectsCancelAndMismatch() throws Exception {
        startGame();
        wxSignIn();
        String state = authState();
        // -2 is a cancel and a "forged" state is a mismatch; neither may log success.
        authBroadcast(-2, state); // cancelled
        authBroadcast(0, "forged");
        assertTrue(logged("wx auth state mismatch"));
        // With the library marked as not loaded, even a valid state reaches only the "not load so"
        // log.
        MainApplication.getInstance().setLoadSo(false);
        authBroadcast(0, state);
        assertTrue(logged("not load so"));
        assertFalse(logged("wx auth success"));
    }

    private static String authState() throws Exception {
        // Reads the private static field by reflection; it is null once an auth has succeeded.
        return (String) TestHost.field(WechatDelegate.class, "mAuthState").get(null);
    }

    private static void answer(BaseResp resp) {
        // A new WXEntryActivity is built for each answer, and it must finish itself after handling
        // the response.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
        // Runs work posted by the handler so that its log lines exist before the caller checks
        // them.
        idle(0);
    }

    private static void authBroadcast(int errCode, String state) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.state = state;
        Bundle bundle = new Bundle();
        // The response is written into a Bundle through the SDK's toBundle and sent as an
        // application-wide broadcast on the auth action.
        resp.toBundle(bundle);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.zalvidor.shentu.wechat.auth").putExtras(bundle));
        idle(0);
    }
}
