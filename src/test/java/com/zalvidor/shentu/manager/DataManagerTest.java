/*
 * Exercises the DataManager singleton under Robolectric against real files in the application's
 * writable path, with fixtures and a test server supplied by the TestHost rule. setUp loads the
 * OEM server catalogue so that ids such as 102 and 202 resolve. Each test then calls a save method
 * or drives MainActivity, and reads the result back from disk. reread drops a singleton and parses
 * its XML again, so assertions see what was persisted, not what is still held in memory. The tests
 * share static GlobalStatus fields, and each sets them before the call that reads them.
 */
package com.zalvidor.shentu.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.AdapterView;

import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.TestHost;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.db.AgentList;
import com.zalvidor.shentu.db.FavoriteAgentList;
import com.zalvidor.shentu.db.OEMServerList;
import com.zalvidor.shentu.db.RecentLoginServerList;
import com.zalvidor.shentu.db.ServerList;
import com.zalvidor.shentu.db.TestSoInfo;
import com.zalvidor.shentu.model.Agent;
import com.zalvidor.shentu.ui.activity.MainActivity;
import com.zalvidor.shentu.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {
    /**
     * The tests below take their fixture files from host.file and the test server from
     * host.server().
     */
    @Rule
    public TestHost.Host host = new TestHost.Host();
    /**
     * Taken when JUnit constructs the test instance, which is before setUp runs.
     */
    private final DataManager dm = DataManager.getInstance();
    private String root;

    @Before
    public void setUp() throws Exception {
        // Must run before any getServerById lookup or saveServerList call, because both need the
        // OEM catalogue parsed from the fixture.
        OEMServerList.getInstance().parseXML(new FileInputStream(host.file("shentu/OemServerList.xml")));
        root = MainApplication.getInstance().getWritablePath();
    }

    // the singleton as the next start reads it
    private static <T> T reread(Class<T> c) throws Exception {
        // Clearing the static field first forces getInstance to build a new object; without this
        // the cached instance and its in-memory list would come back. The field is found by
        // reflection, so a rename makes this throw.
        TestHost.field(c, "instance").set(null, null);
        T t = c.cast(c.getMethod("getInstance").invoke(null));
        // Needs a public no-argument parseXml on the class, otherwise getMethod throws
        // NoSuchMethodException and the test fails.
        c.getMethod("parseXml").invoke(t);
        return t;
    }

    // ServerList.xml: addresses, jump addresses, OEM values, the server's resource id or else the list's;
    // an empty one left behind is written anew
    @Test
    public void saveServerListWritesTheChosenServer() throws Exception {
        // With id 0 and no ServerList.xml on disk yet, the save reports failure; only the false
        // result is checked.
        assertFalse(dm.saveServerList(0));
        // An empty ServerList.xml is left in place, so the next save has to rewrite it rather than
        // fail on it.
        FileUtil.createFile(root + "/res/Setting/ServerList.xml");
        // The chosen server is put in GlobalStatus before saving, matching the id passed to
        // saveServerList.
        GlobalStatus.selectServer = OEMServerList.getInstance().getServerById(202);
        assertTrue(dm.saveServerList(202));
        ServerList list = reread(ServerList.class);
        // Expected for 202: two addresses (ports 9021 and 9022), each tagged 202. The jump list is
        // read by reflection from mJumpServerInfos and holds the cross server 299. Then come agent
        // id 1001 and resource id 5.
        assertEquals("[经典二区|127.0.0.1|9021|202, 经典二区|127.0.0.1|9022|202] [经典跨服|127.0.0.1|9029|299] 1001 5",
                list.getServerInfos() + " " + TestHost.field(ServerList.class, "mJumpServerInfos").get(list) + " "
                        + list.getMapValue("m_AgentID") + " " + list.getMapValue("m_UserResourceID"));

        // A second save for 102 replaces the earlier content: only 102's single address remains,
        // with resource id 1.
        GlobalStatus.selectServer = OEMServerList.getInstance().getServerById(102);
        assertTrue(dm.saveServerList(102));
        list = reread(ServerList.class);
        assertEquals("[怀旧二区|127.0.0.1|9011|102] 1", list.getServerInfos() + " " + list.getMapValue("m_UserResourceID"));
    }

    // GameStartSetting.xml keeps the official settings and gets the resource type's grid width
    @Test
    public void gameStartSettingKeepsTheOfficialOne() throws Exception {
        File setting = new File(root + "/res/Setting/GameStartSetting.xml");
        // The official fixture is copied in first; FrameRate 30 comes from it and must survive
        // every save in the loop.
        FileUtil.saveFile(host.file("update/official/res/Setting/GameStartSetting.xml"), setting.getPath());
        // Each pair is a resource type and the GridWidth it should produce; resource4 gives 60 and
        // resource2 gives 64, while resource3 gives 48. The saves run one after another on the
        // same file, so each one also rewrites the previous result.
        for (String[] w : new String[][] {{"", "48"}, {"resource3", "48"}, {"resource4", "60"}, {"resource2", "64"}}) {
            GlobalStatus.sResourceType = w[0];
            assertTrue(dm.saveGameStartSetting());
            String xml = new String(Files.readAllBytes(setting.toPath()), "UTF-8");
            // The file content is passed as the failure message, so a mismatch prints the whole
            // written XML.
            assertTrue(xml, xml.contains("<FrameRate>30</FrameRate>") && xml.contains("<GridWidth>" + w[1] + "</GridWidth>"));
        }
    }

    // favourite agents toggle; recent agents latest first, once each; kept in files
    @Test
    public void favouriteAndRecentAgents() throws Exception {
        AgentList.getInstance().parseXml(host.file("AgentList2.xml"));
        // updateFavoriteAgentList(0, 1) below addresses this same agent: list 0, position 1.
        Agent classic = AgentList.getInstance().getArrayList(0).get(1);
        dm.updateFavoriteAgentList(0, 1);
        assertTrue(reread(FavoriteAgentList.class).isSaved(classic));
        // The same indices a second time remove the agent, and reread confirms the removal was
        // written to the favourites file.
        dm.updateFavoriteAgentList(0, 1);
        assertFalse(reread(FavoriteAgentList.class).isSaved(classic));

        // Trace: 1001 gives [1001], 1002 gives [1002, 1001], and the repeated 1001 moves to the
        // front, giving [1001, 1002]. The assertion's size of 2 shows that 999 leaves the list
        // unchanged.
        for (String id : new String[] {"1001", "1002", "1001", "999"}) {
            GlobalStatus.sGameID = id;
            dm.saveRecentAgentList();
        }
        // The recent file is parsed with AgentList's own parser, which replaces what AgentList
        // held from AgentList2.xml.
        AgentList.getInstance().parseXml(new File(root + "/RecentLoginAgentList.xml"));
        List<Agent> recent = AgentList.getInstance().getArrayList(0);
        assertEquals("2 1001 1002", recent.size() + " " + recent.get(0).getGameID() + " " + recent.get(1).getGameID());
    }

    // the game opened (intent taken)
    private static boolean startGame(MainActivity a) throws Exception {
        TestHost.pressStartGame(a);
        // peek leaves the queued intent in place so idleUntil can see it, while the get below
        // removes it. Later getNextStartedActivity calls therefore see only newer starts. If
        // nothing is queued in time, the get returns null and this returns false.
        TestHost.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity() != null;
    }

    // a second start finds both catalogues unchanged; the game opens though the served files are gone
    @Test
    public void secondStartDownloadsNothingNew() throws Exception {
        assertTrue(startGame(TestHost.launchToServerList()));
        // Both deletions must succeed; otherwise the second start could pass by fetching the files
        // again.
        assertTrue(FileUtil.deleteFile(host.file("update/official/res"))
                && FileUtil.deleteFile(host.file("extra/101/notice.txt")));
        // The second launch then runs as a fresh start. Opening the game without the deleted files
        // shows that both catalogues were taken as unchanged.
        TestHost.reset();
        assertTrue(startGame(TestHost.launchToServerList()));
        // The test server must have recorded no reports during the second start.
        assertTrue(host.server().getReports().isEmpty());
    }

    // five taps show the test servers; one (clientno 1) gets the test game library before the game opens
    @Test
    public void testServerDownloadsTheTestLibrary() throws Exception {
        MainActivity a = TestHost.launchToServerList();
        // Five taps reveal the hidden test servers; the item at position 2 of LvLeftBottom is then
        // picked, which must select server 901.
        TestHost.tapScreen(a, 5);
        ((AdapterView<?>) TestHost.view(a, "LvLeftBottom")).performItemClick(null, 2, 2);
        assertEquals(901, GlobalStatus.sServerID);
        assertTrue(startGame(a));
        // The test library is stored at TestSoInfo's path, separate from the normal SoInfo one.
        assertTrue(new File(TestSoInfo.getInstance().getSoPath()).exists());
        // Mode 0 is Context.MODE_PRIVATE; the version is read from the game's own preferences
        // file.
        assertEquals("1", a.getSharedPreferences("Cocos2dxPrefsFile", 0).getString("test_so_version", "")); // game's prefs
    }

    // recent servers not listed: 104 (not merged) dropped with an alert; 103 (merged) starts 101, now first
    @Test
    public void recentServerNotListedGoesThroughMergedLookup() throws Exception {
        RecentLoginServerList recent = RecentLoginServerList.getInstance();
        recent.addMap("", "", "", "", "", "101", "怀旧一区", "resource3", "1001");
        recent.addMap("", "", "", "", "", "103", "怀旧三区", "resource3", "1001");
        recent.addMap("", "", "", "", "", "104", "怀旧四区", "resource3", "1001");
        // The list is written to disk before launch, so the launcher reads all three entries at
        // startup. The last one added, 104, becomes the current server.
        recent.saveXml();
        MainActivity a = TestHost.launch();
        assertTrue(TestHost.idleUntil(() -> GlobalStatus.sServerID == 104));
        TestHost.pressStartGame(a);
        // 104 is neither listed nor merged, so pressing start removes it from the recent list.
        assertTrue(TestHost.idleUntil(() -> recent.getServerIndex("104") == -1));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // An alert is shown and no activity is started for the dropped server.
        assertNull(shadowOf(a).getNextStartedActivity());

        ((AdapterView<?>) TestHost.view(a, "GvServer")).performItemClick(null, 0, 0);
        // After 104 is removed, grid item 0 is 103.
        assertEquals(103, GlobalStatus.sServerID);
        assertTrue(startGame(a));
        // 103 is merged, so the start runs under 101.
        assertEquals(101, GlobalStatus.sServerID);
        RecentLoginServerList saved = reread(RecentLoginServerList.class);
        // "2 0 1" means two entries, with 101 moved to the front and 103 second; 104 is gone.
        assertEquals("2 0 1", saved.getArrayList().size() + " " + saved.getServerIndex("101") + " " + saved.getServerIndex("103"));
    }
}
