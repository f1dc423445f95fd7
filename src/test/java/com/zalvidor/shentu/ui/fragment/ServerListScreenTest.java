/*
 * Robolectric tests of the server list screen: how the OEM list is downloaded, decrypted, cached
 * and shown, the tab red dots, recent logins, the hidden test group and the checks before start
 * game. Tests that need a different list rewrite the served OemServerList.xml before launching,
 * then reach the screen with launchToServerList. They look up views by resource name through
 * UIUtil.getViewId in the helpers at the end, and read the chosen server and group from
 * GlobalStatus.
 */
package com.zalvidor.shentu.ui.fragment;

import static java.nio.charset.StandardCharsets.UTF_8;
import static com.zalvidor.shentu.TestHost.launchToServerList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.hzyotoy.base.util.UIUtil;
import com.zalvidor.shentu.TestHost;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.db.OEMServerList;
import com.zalvidor.shentu.db.RecentLoginServerList;
import com.zalvidor.shentu.db.SharedPreference;
import com.zalvidor.shentu.ui.activity.MainActivity;
import com.zalvidor.shentu.ui.dialog.UserProtocolDialog;
import com.zalvidor.shentu.util.RC4;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerListScreenTest {
    /**
     * The visible groups in left-list order; the hidden test group is not among them.
     */
    private static final List<String> GROUPS = Arrays.asList("神途怀旧版", "神途经典版");
    @Rule
    public TestHost.Host host = new TestHost.Host();
    private Path list;

    @Before
    public void setUp() {
        // Only the path is resolved here, because tests edit this served file before they launch.
        list = host.file("shentu/OemServerList.xml").toPath();
    }

    // the OEM server list is downloaded, parsed and shown, its first server chosen
    @Test
    public void serverListIsDownloadedAndShown() throws Exception {
        assertShowsTheList(launchToServerList().getWindow());
        // 101 is the id of the first server, 怀旧一区, which is selected after the list loads.
        assertEquals(101, GlobalStatus.sServerID);
    }

    // notice, version labels, copyright, protocol dialog accepted, service centre contacts
    @Test
    public void screenShowsLabelsProtocolAndServiceCentre() throws Exception {
        MainActivity a = launchToServerList();
        Window w = a.getWindow();
        assertEquals("神途怀旧版", text(w, "TvNotice"));
        assertEquals("App v1.0.0", text(w, "TvAppVersion"));
        assertEquals("Nav v1.0.1", text(w, "TvSoVersion"));
        assertTrue(text(w, "TvCopyRight").startsWith("审批文号"));
        // The protocol dialog shows by itself on this screen because the protocol has not been
        // accepted yet.
        Dialog protocol = ShadowDialog.getLatestDialog();
        assertTrue(protocol instanceof UserProtocolDialog && protocol.isShowing());
        v(protocol.getWindow(), "BtnAcceptUserProtocol").performClick();
        // Accepting must both close the dialog and save the acceptance in SharedPreference.
        assertTrue(!protocol.isShowing() && SharedPreference.getInstance().getAcceptUserProtocol(a));

        // Btn4 opens the service centre dialog, so w is switched to that dialog's window for the
        // contact fields.
        v(w, "Btn4").performClick();
        w = ShadowDialog.getLatestDialog().getWindow();
        assertEquals("客服电话: 400-000-0000 客服微信: shentu_kefu 客服QQ: 10000",
                text(w, "TvContactPhone") + " " + text(w, "WXContent") + " " + text(w, "QQContent"));
    }

    // a YPK1 list (RC4 with OEMServerList's key, then Base64) is read like the plain one
    @Test
    public void encryptedListIsParsedLikeThePlainOne() throws Exception {
        // ${BASE} is replaced with the running server's URL before encrypting, so the encrypted
        // list carries real addresses.
        byte[] plain = new String(Files.readAllBytes(list), UTF_8).replace("${BASE}", host.server().getBaseUrl()).getBytes(UTF_8);
        byte[] rc4 = RC4.RC4Base(plain, "OEM_RC4_KEY_PLACEHOLDER");
        // Base64.DEFAULT breaks lines every 76 characters, so the parser must cope with
        // line-wrapped Base64 after the YPK1 prefix.
        Files.write(list, ("YPK1" + Base64.encodeToString(rc4, Base64.DEFAULT)).getBytes(UTF_8));
        assertShowsTheList(launchToServerList().getWindow());
    }

    // no list on the server: the next start shows the one cached by the first
    @Test
    public void cachedListIsUsedWhenTheServerHasNone() throws Exception {
        launchToServerList();
        // The first launch has cached the list; after the served file is deleted and TestHost is
        // reset, only that cache can supply it.
        Files.delete(list);
        TestHost.reset();
        assertShowsTheList(launchToServerList().getWindow());
    }

    // a tab's red dot shows until its text was read (MD5 kept); none for a group without that text
    @Test
    public void redDotShowsUntilTheTabWasRead() throws Exception {
        MainActivity a = launchToServerList();
        Window w = a.getWindow();
        // All four tab dots show before anything is read.
        assertEquals("1111", tips(w));
        // Opening tab 1 of group 0 marks its edition text as read: that dot goes, and the text's
        // MD5 is stored under key "1-1".
        v(w, "Btn1").performClick();
        assertTrue(text(w, "TvEditionContent").contains("新增怀旧副本"));
        assertEquals("1011", tips(w));
        assertEquals(OEMServerList.getInstance().getServerGroup(0).getEditionMd5(1),
                SharedPreference.getInstance().getEditionMd5(a, "1-1"));
        // In group 1, tab 1's text is unread again, and tab 2 has no text for that group, so it
        // shows no dot, giving 1101.
        click(w, "LvLeftBottom", 1);
        assertEquals("1101", tips(w));
        // Going back to group 0 brings back 1011, so the read state of group 0's tab 1 was kept.
        click(w, "LvLeftBottom", 0);
        assertEquals("1011", tips(w));
    }

    // a list with no group to show: an edition tab asks for one
    @Test
    public void editionTabWithoutGroupsAsksForOne() throws Exception {
        // Setting clientno to 1 on every group leaves no group to show; launchToServerList is not
        // used, so the test polls until Btn0 exists.
        Files.write(list, new String(Files.readAllBytes(list), UTF_8).replace("clientno=\"0\"", "clientno=\"1\"").getBytes(UTF_8));
        MainActivity a = TestHost.launch();
        assertTrue(TestHost.idleUntil(() -> TestHost.view(a, "Btn0") != null));
        TestHost.<View>view(a, "Btn0").performClick();
        assertEquals("请先选择版本", TestHost.latestToastText());
    }

    // recent logins come first; choosing one selects that server and its group
    @Test
    public void recentLoginSelection() throws Exception {
        RecentLoginServerList recent = RecentLoginServerList.getInstance();
        // Only the sixth and seventh arguments, server id and name, are filled in; saveXml writes
        // them so the launch reads them back.
        recent.addMap("", "", "", "", "", "102", "怀旧二区", "", "");
        recent.addMap("", "", "", "", "", "202", "经典二区", "", "");
        recent.saveXml();
        Window w = launchToServerList().getWindow();
        // Recent logins are listed newest first, the reverse of the order they were added.
        assertEquals(Arrays.asList("经典二区", "怀旧二区"), items(w, "GvServer"));
        assertEquals("0000", tips(w));
        // The newest recent login, 202, is selected, and its group's app id 1002 is set with it.
        assertEquals(202, GlobalStatus.sServerID);
        assertEquals("1002", GlobalStatus.sGroupAppID);
        click(w, "GvServer", 1);
        assertEquals(102, GlobalStatus.sServerID);
        assertEquals("1001", GlobalStatus.sGroupAppID);
    }

    // five taps show the hidden test servers' group, five more hide it again
    @Test
    public void fiveTapsToggleTheTestServers() throws Exception {
        MainActivity a = launchToServerList();
        Window w = a.getWindow();
        // Four taps are not enough; the fifth adds 测试版 at the end, and five more remove it again.
        TestHost.tapScreen(a, 4);
        assertEquals(GROUPS, items(w, "LvLeftBottom"));
        TestHost.tapScreen(a, 1);
        assertEquals(Arrays.asList("神途怀旧版", "神途经典版", "测试版"), items(w, "LvLeftBottom"));
        TestHost.tapScreen(a, 5);
        assertEquals(GROUPS, items(w, "LvLeftBottom"));
    }

    // start game asks for the protocol first, then for a chosen server
    @Test
    public void startNeedsProtocolAndServer() throws Exception {
        MainActivity a = launchToServerList();
        Window w = a.getWindow();
        // The protocol is checked before anything else, so this press only gives the protocol
        // toast.
        v(w, "BtnStartGame").performClick();
        assertEquals("请勾选同意下方的服务协议, 才可进入游戏哦", TestHost.latestToastText());
        SharedPreference.getInstance().setAcceptUserProtocol(a, true);
        // With no recent logins, the recent view selects nothing, so the next press fails on the
        // missing version.
        v(w, "BtnRecentLogin").performClick(); // no recent logins: nothing chosen
        v(w, "BtnStartGame").performClick();
        assertEquals("请先选择一个游戏版本", TestHost.latestToastText());
    }

    private static void assertShowsTheList(Window w) {
        assertEquals(GROUPS, items(w, "LvLeftBottom"));
        assertEquals(Arrays.asList("怀旧一区", "怀旧二区"), items(w, "GvServer"));
    }

    /**
     * Returns null when the name matches no view in this window, which makes the callers' casts
     * and clicks throw.
     */
    private static View v(Window w, String name) {
        return w.getDecorView().findViewById(UIUtil.getViewId(w.getContext(), name));
    }

    private static String text(Window w, String name) {
        return ((TextView) v(w, name)).getText().toString();
    }

    /**
     * Assumes the adapter's items are Strings; any other item type makes the cast throw.
     */
    private static List<String> items(Window w, String name) {
        Adapter adapter = ((AdapterView<?>) v(w, name)).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.add((String) adapter.getItem(i));
        }
        return out;
    }

    /**
     * Passes no view and uses the position as the item id, which is enough for listeners that read
     * only the position.
     */
    private static void click(Window w, String name, int position) {
        ((AdapterView<?>) v(w, name)).performItemClick(null, position, position);
    }

    // red dots of the four tabs, 1 = shown
    private static String tips(Window w) {
        // Reads imageTip0 to imageTip3 in tab order; for example 1011 means only tab 1's dot is
        // hidden.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            s.append(v(w, "imageTip" + i).getVisibility() == View.VISIBLE ? '1' : '0');
        }
        return s.toString();
    }
}
