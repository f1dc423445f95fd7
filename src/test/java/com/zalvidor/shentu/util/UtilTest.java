package com.zalvidor.shentu.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.TestHost;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.db.OfficialFileData;
import com.zalvidor.shentu.db.ServerList;
import com.zalvidor.shentu.manager.DataManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

    private static File write(String path, String text) throws Exception {
        new File(path).getParentFile().mkdirs();
        return Files.write(new File(path).toPath(), text.getBytes("UTF-8")).toFile();
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    // standard RC4; ServerList.xml saved as YPK1 + base64(RC4) parses back to what was saved
    @Test
    public void rc4RoundTripThroughServerList() throws Exception {
        assertEquals("bbf316e8d940af0ad3", new BigInteger(1, RC4.RC4Base("Plaintext".getBytes(), "Key")).toString(16));
        ServerList.getInstance().getServerInfos().add("怀旧一区|127.0.0.1|9001|101");
        ServerList.getInstance().changeMapValue("m_AgentID", "1001");
        ServerList.getInstance().saveXml();
        String saved = read(root + "/res/Setting/ServerList.xml");
        assertTrue(saved.startsWith("YPK1") && !saved.contains("m_AgentID"));
        TestHost.reset();
        ServerList.getInstance().parseXml();
        assertEquals("[怀旧一区|127.0.0.1|9001|101] 1001",
                ServerList.getInstance().getServerInfos() + " " + ServerList.getInstance().getMapValue("m_AgentID"));
    }

    // a real zip to a directory (nothing outside it; a missing zip fails) and from a stream on a worker thread
    @Test
    public void unzipBothForms() throws Exception {
        File zip = host.file("ui.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[] {"ui/", "ui/a.txt", "../evil.txt"}) {
                z.putNextEntry(new ZipEntry(name));
                z.write(name.endsWith("/") ? new byte[0] : "a".getBytes());
            }
        }
        assertTrue(UnzipUtil.unZip(zip.getPath(), host.folder() + "/GUIRes", true));
        assertEquals("a", read(host.folder() + "/GUIRes/ui/a.txt"));
        assertFalse(host.file("evil.txt").exists());
        assertFalse(UnzipUtil.unZip(host.folder() + "/none.zip", root, false));

        String[] got = new String[1];
        UnzipUtil.unZip(new FileInputStream(zip), root + "/", "res.zip", new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got[0] = msg.what + " " + msg.obj;
            }
        });
        assertTrue(TestHost.idleUntil(() -> got[0] != null));
        assertEquals("1 res.zip a", got[0] + " " + read(root + "/ui/a.txt"));
    }

    // from the update server: progress to the full size, success with it, on the main thread; a 404 fails
    @Test
    public void downloadListenerPaths() throws Exception {
        String url = host.server().getBaseUrl() + "/apk/";
        File apk = host.file("shentu.apk");
        StringBuilder got = new StringBuilder();
        DownloadUtil.OnDownloadListener listener = new DownloadUtil.OnDownloadListener() {
            public void onSuccess(long size) {
                got.append(Looper.myLooper() == Looper.getMainLooper() ? " ok " + size : "?");
            }

            public void onProcess(long current, long total) {
                got.setLength(0);
                got.append(current + "/" + total);
            }

            public void onFailed(String u, String error) {
                got.append(" " + u + " " + error);
            }
        };
        DownloadUtil.getInstance().downlod(url + "shentu.apk", apk, listener);
        assertTrue(TestHost.idleUntil(() -> got.indexOf(" ok ") > 0));
        long size = host.file("apk/shentu.apk").length();
        assertEquals(size + "/" + size + " ok " + size + " " + size, got + " " + apk.length());

        DownloadUtil.getInstance().downlod(url + "none.apk", apk, listener);
        assertTrue(TestHost.idleUntil(() -> got.indexOf("404") > 0));
        assertTrue(got.toString(), got.toString().endsWith(" " + url + "none.apk java.io.IOException: HTTP 404"));
        assertEquals(size, apk.length()); // kept
    }

    // getDirMD5 keys are catalogue paths: a first start skips files on disk with that md5, other types, bgm
    @Test
    public void dirMd5KeysAsOfficialFileDataUsesThem() throws Exception {
        write(root + "/zip/res/resource3/a.txt", "a");
        write(root + "/res/resource3/d.txt", "a");
        GlobalStatus.sResourceType = "resource3";
        DataManager.getInstance().initResourcePath();
        String a = "|0cc175b9c0f1b6a831c399e269772661|1\n"; // md5 of "a"
        String other = "|00000000000000000000000000000000|1\n";
        OfficialFileData data = new OfficialFileData();
        data.calcDiffFileList(write(host.folder() + "/full.txt", "/res/resource3/a.txt" + a + "/res/resource3/d.txt"
                + a.toUpperCase() + "/res/resource3/b.txt" + other + "/res/resource2/c.txt" + other + "/res/bank/BGM.bank" + other));
        assertEquals("/res/resource3/b.txt", data.getDiffFilePath());
        data.removeItemFromDiffList();
        assertTrue(data.isDiffListEmpty());
    }
}
