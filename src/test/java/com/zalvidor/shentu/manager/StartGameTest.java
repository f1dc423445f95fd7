/*
 * Drives MainActivity from the server list through start game under Robolectric. It then checks
 * the setting files written, the recent-server record and the intent for AppActivity. A final
 * DownloadManager report for a server id that is not listed must start nothing.
 */
package com.zalvidor.shentu.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.TestHost;
import com.zalvidor.shentu.constants.Constants;
import com.zalvidor.shentu.db.RecentLoginServerList;
import com.zalvidor.shentu.ui.activity.AppActivity;
import com.zalvidor.shentu.ui.activity.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartGameTest {
    @Rule
    public TestHost.Host host = new TestHost.Host();

    // start game downloads what the server needs, writes the setting files and opens the game activity
    @Test
    public void startGameWritesSettingsAndOpensTheGame() throws Exception {
        MainActivity activity = TestHost.launchToServerList();
        TestHost.pressStartGame(activity);
        assertTrue(TestHost.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));

        // getNextStartedActivity removes this intent from the queue, so the null check at the end
        // reflects only starts made after this point.
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), game.getComponent().getClassName());
        String root = MainApplication.getInstance().getWritablePath();
        assertTrue(new File(root + "/res/Setting/GameStartSetting.xml").exists());
        String serverList = new String(Files.readAllBytes(new File(root + "/res/Setting/ServerList.xml").toPath()));
        // Only the leading YPK1 marker is checked, not the rest of the saved content.
        assertTrue(serverList.startsWith("YPK1"));
        // The started server 101 is recorded at index 0, the front of the recent list.
        assertEquals(0, RecentLoginServerList.getInstance().getServerIndex("101"));

        // the files done for a server the list no longer has: the game is not opened again
        DownloadManager.getInstance().setServerId(0);
        // The server id is set before the step, because it is the step change that reports the
        // extra files as done; id 0 matches no listed server.
        DownloadManager.getInstance().setDownloadStep(Constants.DownloadStep.EXTRA_FILES);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
