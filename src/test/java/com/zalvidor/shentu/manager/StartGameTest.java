package com.zalvidor.shentu.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.TestHost;
import com.zalvidor.shentu.db.RecentLoginServerList;
import com.zalvidor.shentu.db.SharedPreference;
import com.zalvidor.shentu.ui.activity.AppActivity;
import com.zalvidor.shentu.ui.activity.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class StartGameTest {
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

    // job 7: start game downloads what the server needs, writes the setting files and opens the game activity
    @Test
    public void startGameWritesSettingsAndOpensTheGame() throws Exception {
        MainActivity activity = TestHost.launch();
        assertTrue(TestHost.idleUntil(() -> TestHost.serverListShown(activity)));
        SharedPreference.getInstance().setAcceptUserProtocol(activity, true);

        ((Button) TestHost.view(activity, "BtnStartGame")).performClick();
        assertTrue(TestHost.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));

        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), game.getComponent().getClassName());
        String root = MainApplication.getInstance().getWritablePath();
        assertTrue(new File(root + "/res/Setting/GameStartSetting.xml").exists());
        String serverList = new String(Files.readAllBytes(new File(root + "/res/Setting/ServerList.xml").toPath()));
        assertTrue(serverList.startsWith("YPK1"));
        assertEquals(0, RecentLoginServerList.getInstance().getServerIndex("101"));
    }
}
