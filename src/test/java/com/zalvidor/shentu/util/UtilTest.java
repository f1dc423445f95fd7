/*
 * Tests of two file-based helpers: ServerList saved encrypted and parsed back, and
 * OfficialFileData building a list of changed files from a catalogue. Both work under
 * MainApplication's writable path. The diff test first writes files there and sets the resource
 * type, then calls DataManager.initResourcePath, because the comparison uses those paths.
 */
package com.zalvidor.shentu.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.TestHost;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.db.OfficialFileData;
import com.zalvidor.shentu.db.ServerList;
import com.zalvidor.shentu.manager.DataManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Rule
    public TestHost.Host host = new TestHost.Host();
    private String root;

    @Before
    public void setUp() {
        root = MainApplication.getInstance().getWritablePath();
    }

    /**
     * Creates any missing parent folders first, so tests can write into deep paths in one call.
     */
    private static File write(String path, String text) throws Exception {
        new File(path).getParentFile().mkdirs();
        return Files.write(new File(path).toPath(), text.getBytes("UTF-8")).toFile();
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    // ServerList.xml saved as YPK1 + base64(RC4) parses back to what was saved
    @Test
    public void rc4RoundTripThroughServerList() throws Exception {
        // Entries use the form name|ip|port|id.
        ServerList.getInstance().getServerInfos().add("怀旧一区|127.0.0.1|9001|101");
        ServerList.getInstance().changeMapValue("m_AgentID", "1001");
        ServerList.getInstance().saveXml();
        String saved = read(root + "/res/Setting/ServerList.xml");
        // The saved file must start with YPK1 and show no field name in plain text, which proves
        // the body is encrypted.
        assertTrue(saved.startsWith("YPK1") && !saved.contains("m_AgentID"));
        // The reset makes parseXml read the file back from disk, not the values still held in
        // memory.
        TestHost.reset();
        ServerList.getInstance().parseXml();
        assertEquals("[怀旧一区|127.0.0.1|9001|101] 1001",
                ServerList.getInstance().getServerInfos() + " " + ServerList.getInstance().getMapValue("m_AgentID"));
    }

    // getDirMD5 keys are catalogue paths: a first start skips files on disk with that md5, other types, bgm
    @Test
    public void dirMd5KeysAsOfficialFileDataUsesThem() throws Exception {
        write(root + "/zip/res/resource3/a.txt", "a");
        write(root + "/res/resource3/d.txt", "a");
        // The resource type must be set before initResourcePath, so catalogue paths under
        // resource3 are checked against these files.
        GlobalStatus.sResourceType = "resource3";
        DataManager.getInstance().initResourcePath();
        String a = "|0cc175b9c0f1b6a831c399e269772661|1\n"; // md5 of "a"
        String other = "|00000000000000000000000000000000|1\n";
        OfficialFileData data = new OfficialFileData();
        // a.txt matches its md5 and is skipped, d.txt matches with an uppercase md5 and is
        // skipped, b.txt is missing from disk, and the resource2 and BGM.bank entries are skipped,
        // so only b.txt is left.
        data.calcDiffFileList(write(host.folder() + "/full.txt", "/res/resource3/a.txt" + a + "/res/resource3/d.txt"
                + a.toUpperCase() + "/res/resource3/b.txt" + other + "/res/resource2/c.txt" + other + "/res/bank/BGM.bank" + other));
        assertEquals("/res/resource3/b.txt", data.getDiffFilePath());
        // Removing the one remaining item must leave the diff list empty.
        data.removeItemFromDiffList();
        assertTrue(data.isDiffListEmpty());
    }
}
