package com.zalvidor.shentu.ui.dialog;

import static java.nio.charset.StandardCharsets.UTF_8;
import static com.zalvidor.shentu.TestHost.idleUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.widget.TextView;

import com.hzyotoy.base.util.UIUtil;
import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.TestHost;
import com.zalvidor.shentu.constants.Constants.AlertDialogType;
import com.zalvidor.shentu.constants.Constants.ErrorCode;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.db.SharedPreference;
import com.zalvidor.shentu.ui.activity.MainActivity;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadErrorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        server = TestHost.serve(tmp.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // job 8: a file whose MD5 no longer matches: retry alert with its error code, error report to the
    // tracking URL, details on the clipboard; the alert's exit button ends the launcher
    @Test
    public void md5MismatchAlertsReportsAndCopies() throws Exception {
        Path notice = tmp.getRoot().toPath().resolve("extra/101/notice.txt");
        Files.write(notice, new String(Files.readAllBytes(notice), UTF_8).replace("101", "909").getBytes(UTF_8));
        MainActivity a = screen();
        start(a);
        Dialog alert = alert();
        int code = ErrorCode.EXTRA_MD5.ordinal();
        assertTrue(text(alert, "TvContent").contains("错误码: " + code));
        assertTrue(text(alert, "BtnOk").equals("重  试"));
        assertTrue(idleUntil(() -> !server.getReports().isEmpty()));
        assertTrue(server.getReports().get(0).contains("type=downloaderror&subtype=" + code + "&agentid=1001"));
        assertTrue(clip().contains("/extra/101/notice.txt") && clip().contains("MD5"));
        click(alert, "BtnCancel");
        assertTrue(a.isFinishing());
    }

    // the ping timer finds the server gone: the failed download's alert says so and is copied;
    // with the server back, retry goes on to the game
    @Test
    public void unreachableServerIsNamedAndRetryGoesOn() throws Exception {
        MainActivity a = screen();
        server.stop();
        assertTrue(idleUntil(() -> !GlobalStatus.sNetworkCanUse));
        start(a);
        Dialog alert = alert();
        String message = text(alert, "TvContent");
        assertTrue(message.contains("错误码:" + ErrorCode.UPDATEINFO_DOWN.ordinal())
                && message.endsWith("当前网络不可用, 请检查您的网络设置"));
        assertTrue(clip().equals(message));
        server = TestHost.serve(tmp.getRoot());
        assertTrue(idleUntil(() -> GlobalStatus.sNetworkCanUse));
        click(alert, "BtnOk");
        assertTrue(idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null));
    }

    // CONTINUE (client version only in the last start's cache) goes on to the server list;
    // DOWNLOAD_NEXT (not on Wi-Fi) goes on to the game
    @Test
    public void continueAndDownloadNextGoOn() throws Exception {
        screen();
        Files.delete(tmp.getRoot().toPath().resolve("ClientVersion.xml"));
        Files.delete(tmp.getRoot().toPath().resolve("shentu/ClientVersion.xml"));
        TestHost.reset();
        MainActivity a = TestHost.launch();
        Dialog alert = alert();
        assertTrue(text(alert, "TvContent").contains("错误码:" + ErrorCode.CLIENT_VERSION_DOWN.ordinal()));
        click(alert, "BtnOk");
        assertTrue(idleUntil(() -> TestHost.serverListShown(a)));

        TestHost.wifi(false);
        start(a);
        alert = alert();
        assertTrue(text(alert, "TvContent").startsWith("当前非wifi状态"));
        click(alert, "BtnOk");
        assertTrue(idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null));
    }

    // NULL's buttons only close it; EXIT's button ends the launcher
    @Test
    public void nullClosesAndExitFinishes() throws Exception {
        MainActivity a = screen();
        for (String button : new String[]{"BtnOk", "BtnCancel"}) {
            a.showAlertDialog(AlertDialogType.NULL, "x");
            Dialog alert = alert();
            click(alert, button);
            assertFalse(alert.isShowing() || a.isFinishing());
        }
        a.showAlertDialog(AlertDialogType.EXIT, "x");
        click(alert(), "BtnOk");
        assertTrue(a.isFinishing());
    }

    private static MainActivity screen() throws Exception {
        MainActivity a = TestHost.launch();
        assertTrue(idleUntil(() -> TestHost.serverListShown(a)));
        return a;
    }

    private static void start(MainActivity a) {
        SharedPreference.getInstance().setAcceptUserProtocol(a, true);
        TestHost.view(a, "BtnStartGame").performClick();
    }

    private static Dialog alert() throws Exception {
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomAlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, String name) {
        return ((TextView) d.findViewById(UIUtil.getViewId(d.getContext(), name))).getText().toString();
    }

    private static void click(Dialog d, String name) {
        d.findViewById(UIUtil.getViewId(d.getContext(), name)).performClick();
    }

    private static String clip() {
        return MainApplication.getInstance().getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString();
    }
}
