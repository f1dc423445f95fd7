/*
 * Tests of the alerts shown when the pre-game download fails, and of what each alert button does.
 * Each test first reaches the server list with launchToServerList, then causes a fault by editing
 * a file the host serves, stopping the host's server or switching off Wi-Fi. It then presses start
 * game and takes the alert with awaitAlert. The tests read the alert's views by resource name,
 * check the error report the host's server received and the clipboard, and click buttons to see
 * whether the launcher exits, closes the alert or starts the next activity.
 */
package com.zalvidor.shentu.ui.dialog;

import static java.nio.charset.StandardCharsets.UTF_8;
import static com.zalvidor.shentu.TestHost.awaitAlert;
import static com.zalvidor.shentu.TestHost.click;
import static com.zalvidor.shentu.TestHost.clipboardText;
import static com.zalvidor.shentu.TestHost.idleUntil;
import static com.zalvidor.shentu.TestHost.launchToServerList;
import static com.zalvidor.shentu.TestHost.pressStartGame;
import static com.zalvidor.shentu.TestHost.text;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.zalvidor.shentu.TestHost;
import com.zalvidor.shentu.constants.Constants.AlertDialogType;
import com.zalvidor.shentu.constants.Constants.ErrorCode;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.ui.activity.MainActivity;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadErrorTest {
    @Rule
    public TestHost.Host host = new TestHost.Host();

    // a file whose MD5 no longer matches: retry alert with its error code, error report to the
    // tracking URL, details on the clipboard; the alert's exit button ends the launcher
    @Test
    public void md5MismatchAlertsReportsAndCopies() throws Exception {
        // Replacing 101 with 909 in the served notice text changes its bytes, so its MD5 no longer
        // matches.
        Path notice = host.file("extra/101/notice.txt").toPath();
        Files.write(notice, new String(Files.readAllBytes(notice), UTF_8).replace("101", "909").getBytes(UTF_8));
        MainActivity a = launchToServerList();
        pressStartGame(a);
        Dialog alert = awaitAlert();
        // The error code shown and reported is the enum ordinal, so reordering ErrorCode changes
        // both the alert text and the report's subtype.
        int code = ErrorCode.EXTRA_MD5.ordinal();
        // This alert puts a space after the colon, but the network alert below does not.
        assertTrue(text(alert, "TvContent").contains("错误码: " + code));
        assertTrue(text(alert, "BtnOk").equals("重  试"));
        // The report is sent in the background, so the test polls until the server has recorded
        // one.
        assertTrue(idleUntil(() -> !host.server().getReports().isEmpty()));
        assertTrue(host.server().getReports().get(0).contains("type=downloaderror&subtype=" + code + "&agentid=1001"));
        assertTrue(clipboardText().contains("/extra/101/notice.txt") && clipboardText().contains("MD5"));
        // On this alert BtnOk is the retry, so the exit is on BtnCancel.
        click(alert, "BtnCancel");
        assertTrue(a.isFinishing());
    }

    // the ping timer finds the server gone: the failed download's alert says so and is copied;
    // with the server back, retry goes on to the game
    @Test
    public void unreachableServerIsNamedAndRetryGoesOn() throws Exception {
        MainActivity a = launchToServerList();
        host.server().stop();
        // The test waits for the ping timer to clear the flag; a press before that would not meet
        // the unreachable-server path.
        assertTrue(idleUntil(() -> !GlobalStatus.sNetworkCanUse));
        pressStartGame(a);
        Dialog alert = awaitAlert();
        String message = text(alert, "TvContent");
        assertTrue(message.contains("错误码:" + ErrorCode.UPDATEINFO_DOWN.ordinal())
                && message.endsWith("当前网络不可用, 请检查您的网络设置"));
        // The whole alert message, not just its details, is what lands on the clipboard.
        assertTrue(clipboardText().equals(message));
        host.restartServer();
        // The flag must be true again before retrying, otherwise the retry would fail the same
        // way.
        assertTrue(idleUntil(() -> GlobalStatus.sNetworkCanUse));
        click(alert, "BtnOk");
        // peekNextStartedActivity does not consume the intent, so the test polls until the launch
        // of the game appears.
        assertTrue(idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null));
    }

    // DOWNLOAD_NEXT (not on Wi-Fi) goes on to the game
    @Test
    public void downloadNextGoesOn() throws Exception {
        MainActivity a = launchToServerList();
        // Wi-Fi is switched off only after the list is shown, so the warning comes from the
        // download step.
        TestHost.wifi(false);
        pressStartGame(a);
        Dialog alert = awaitAlert();
        assertTrue(text(alert, "TvContent").startsWith("当前非wifi状态"));
        click(alert, "BtnOk");
        assertTrue(idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null));
    }

    // NULL's buttons only close it; EXIT's button ends the launcher
    @Test
    public void nullClosesAndExitFinishes() throws Exception {
        MainActivity a = launchToServerList();
        // A fresh NULL alert is shown for each button, so each button is checked on its own.
        for (String button : new String[]{"BtnOk", "BtnCancel"}) {
            a.showAlertDialog(AlertDialogType.NULL, "x");
            Dialog alert = awaitAlert();
            click(alert, button);
            // Passes only if the alert has closed and the activity is not finishing.
            assertFalse(alert.isShowing() || a.isFinishing());
        }
        a.showAlertDialog(AlertDialogType.EXIT, "x");
        click(awaitAlert(), "BtnOk");
        assertTrue(a.isFinishing());
    }
}
