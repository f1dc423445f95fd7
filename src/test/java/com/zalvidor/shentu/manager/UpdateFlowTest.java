/*
 * Covers the launcher's startup update sequence against the TestHost server. This includes the
 * client version check and APK download, falling back to a cached ClientVersion.xml, downloading
 * and MD5-checking the game library, continuing after failures, and unzipping base resources once.
 * Each test edits or deletes served fixtures before launch. It then answers each dialog with ok()
 * after idleUntil has seen the expected alert text. The helpers at the end give the writable root,
 * UTF-8 file reading and writing, and the APK dialog's progress text.
 */
package com.zalvidor.shentu.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.TestHost;
import com.zalvidor.shentu.db.SharedPreference;
import com.zalvidor.shentu.db.SoInfo;
import com.zalvidor.shentu.ui.activity.MainActivity;
import com.zalvidor.shentu.ui.dialog.DownloadApkDialog;
import com.zalvidor.shentu.util.MD5Util;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    @Rule
    public TestHost.Host host = new TestHost.Host();

    // the first URL has no ClientVersion.xml, the second a higher VersionCode: the prompt's confirm
    // downloads the APK with progress and installs it through the FileProvider
    @Test
    public void higherVersionCodeDownloadsAndInstallsTheApk() throws Exception {
        File second = host.file("shentu/ClientVersion.xml");
        // Depends on the fixture containing "<VersionCode>1<". If it does not, the replace does
        // nothing, no prompt appears and idleUntil times out.
        write(second, read(second).replace("<VersionCode>1<", "<VersionCode>2<"));
        // With the first URL's file gone, the version check has to fall through to the second URL.
        assertTrue(host.file("ClientVersion.xml").delete());
        // Granted up front because the APK is saved under external storage, as checked below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = TestHost.launch();

        assertTrue(TestHost.idleUntil(() -> TestHost.alertText().startsWith("检测到最新的游戏客户端")));
        ok();
        assertTrue(TestHost.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent install = shadowOf(activity).getNextStartedActivity();
        Uri uri = install.getData();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", uri.getScheme());
        // The URI comes from a FileProvider under the package name plus ".provider", and the read
        // grant lets the installer open it.
        assertEquals(activity.getPackageName() + ".provider", uri.getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The downloaded file must match the served APK byte for byte.
        assertArrayEquals(Files.readAllBytes(host.file("apk/shentu.apk").toPath()), Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "shentu/Download/shentu.apk").toPath()));
        assertEquals("100%", apkProgress());
    }

    // no ClientVersion.xml on either URL: retry alert without a cache; with a cache, continue on it to the server list
    @Test
    public void clientVersionFallsBackToTheCache() throws Exception {
        // A copy of the first URL's content, with ${BASE} replaced by the live server address, is
        // kept before deletion so it can serve as the cache later.
        String xml = read(host.file("ClientVersion.xml")).replace("${BASE}", host.server().getBaseUrl());
        assertTrue(host.file("ClientVersion.xml").delete() && host.file("shentu/ClientVersion.xml").delete());
        MainActivity activity = TestHost.launch();

        assertTrue(TestHost.idleUntil(() -> TestHost.alertText().equals("客户端版本文件下载失败, 错误码:2.")));
        // The cache is written only after the first failure and before the retry, so the first
        // attempt has no cache and the retry finds one.
        write(new File(root() + "/cache/ClientVersion.xml"), xml);
        ok();   // 重试: both URLs again, then the cache
        assertTrue(TestHost.idleUntil(() -> TestHost.alertText().contains("错误码:2.是否继续游戏?")));
        ok();   // 继续
        assertTrue(TestHost.idleUntil(() -> TestHost.serverListShown(activity)));
    }

    // SoVersion.xml, not on Wi-Fi the size prompt, then the library downloaded with progress, checked, saved
    @Test
    public void gameLibraryIsDownloadedCheckedAndSaved() throws Exception {
        // Launching with false leads to the non-Wi-Fi size prompt expected next.
        MainActivity activity = TestHost.launch(false);
        assertTrue(TestHost.idleUntil(() -> TestHost.alertText().startsWith("当前非wifi状态, 需要更新")));
        ok();
        assertTrue(TestHost.idleUntil(() -> TestHost.serverListShown(activity)));

        File so = new File(SoInfo.getInstance().getSoPath());
        assertArrayEquals(Files.readAllBytes(host.file("so/libcocos2dcpp.so").toPath()), Files.readAllBytes(so.toPath()));
        // Once the library is saved at its final path, no copy remains at the cache path.
        assertFalse(new File(SoInfo.getInstance().getSoCachePath()).exists());
        assertEquals("1", SharedPreference.getInstance().getSoVersion(activity));
        assertEquals(MD5Util.getFileMD5(so), SharedPreference.getInstance().getSoMD5(activity));
        // The size is stored as a decimal string of the file length.
        assertEquals(String.valueOf(so.length()), SharedPreference.getInstance().getSoSize(activity));
        assertEquals("100%", apkProgress());
    }

    // a served library whose MD5 no longer matches: retry alert with no good library, else continue on the last good one
    @Test
    public void badLibraryMd5FallsBackToTheLastGoodLibrary() throws Exception {
        byte[] lib = Files.readAllBytes(host.file("so/libcocos2dcpp.so").toPath());
        // Flips the lowest bit of the middle byte, for example 0x40 becomes 0x41. The length is
        // unchanged, so only the MD5 check can catch it.
        lib[lib.length / 2] ^= 1;   // same size, other MD5 than SoVersion.xml announces
        Files.write(host.file("so/libcocos2dcpp.so").toPath(), lib);
        MainActivity activity = TestHost.launch();
        assertTrue(TestHost.idleUntil(() -> TestHost.alertText().equals("so文件MD5校验失败, 错误码: 8")));

        // A last good library is planted after the first failure, with its size and MD5 recorded
        // in preferences. The retry can then find a library that matches its own records.
        File last = new File(SoInfo.getInstance().getSoPath());
        write(last, "last good library");
        SharedPreference.getInstance().setSoSize(activity, String.valueOf(last.length()));
        SharedPreference.getInstance().setSoMD5(activity, MD5Util.getFileMD5(last));
        ok();   // 重试
        assertTrue(TestHost.idleUntil(() -> TestHost.alertText().startsWith("so文件MD5校验失败, 是否继续游戏?")));
        ok();   // 继续
        assertTrue(TestHost.idleUntil(() -> TestHost.serverListShown(activity)));
        // The bad download must not overwrite the library, and its version 1 must not be recorded.
        assertEquals("last good library", read(last));
        assertNotEquals("1", SharedPreference.getInstance().getSoVersion(activity));
    }

    // no new client and no library on any mirror: continue goes on each time, on the last good library, to the server list
    @Test
    public void failedDownloadsContinueToTheServerList() throws Exception {
        File version = host.file("ClientVersion.xml");
        write(version, read(version).replace("<VersionCode>1<", "<VersionCode>2<"));
        // Both deletions must succeed, so the APK download and every library download fail.
        assertTrue(host.file("apk/shentu.apk").delete() && host.file("so/libcocos2dcpp.so").delete());
        MainActivity activity = TestHost.launch();
        assertTrue(TestHost.idleUntil(() -> TestHost.alertText().startsWith("检测到最新的游戏客户端")));
        ok();
        assertTrue(TestHost.idleUntil(() -> TestHost.alertText().contains("错误码")));
        // Written directly at root/so/armeabi-v7a rather than through SoInfo.
        File last = new File(root() + "/so/armeabi-v7a/libcocos2dcpp.so");
        write(last, "last good library");
        SharedPreference.getInstance().setSoSize(activity, String.valueOf(last.length()));
        SharedPreference.getInstance().setSoMD5(activity, MD5Util.getFileMD5(last));
        ok();   // 继续
        // The second alert carries no error code and ends with the warning text; confirming it
        // goes on to the server list.
        assertTrue(TestHost.idleUntil(() -> TestHost.alertText().endsWith("游戏可能有异常") && !TestHost.alertText().contains("错误码")));
        ok();   // 继续
        assertTrue(TestHost.idleUntil(() -> TestHost.serverListShown(activity)));
    }

    // res.zip from the assets is unzipped on the first launch only
    @Test
    public void baseResourcesAreUnzippedOnce() throws Exception {
        MainActivity first = TestHost.launchToServerList();
        File unzipped = new File(root() + "/res/Setting/BaseSetting.txt");
        assertTrue(unzipped.exists() && new File(root() + "/res/resource3/base.txt").exists());
        // Deleting one unzipped file shows whether the archive is unzipped again on the next
        // launch.
        assertTrue(unzipped.delete());
        // The first activity is finished before reset, so the relaunch is a new start.
        first.finish();

        TestHost.reset();
        TestHost.launchToServerList();
        // The file stays absent, so the second launch did not unzip res.zip again.
        assertFalse(unzipped.exists());
    }

    private static String root() {
        return MainApplication.getInstance().getWritablePath();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    private static void write(File f, String text) throws Exception {
        // Creates missing parent directories first, so cache and library paths can be written
        // before the app has made them.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    private static void ok() {
        // Always acts on the most recently shown dialog, so callers wait for its text before
        // clicking.
        TestHost.click(ShadowDialog.getLatestDialog(), "BtnOk");
    }

    private static String apkProgress() {
        // Searches every dialog shown so far for the APK download dialog. If none was shown it
        // returns an empty string, which makes a "100%" check fail.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof DownloadApkDialog) {
                return TestHost.text(d, "TvProcess");
            }
        }
        return "";
    }
}
