/*
 * Drives a server-picker screen with a group list, a two-column server grid, four edition-info
 * tabs and a recent-login view. onStart calls initView to bind adapters and click handlers, then
 * updateUI to choose between recent-login mode and group mode. Selections flow through
 * selectServerGroup and selectServer into the static GlobalStatus fields (server id, name,
 * resource type, group app id), after which the data and download managers are told about the
 * change. A group index of -1 together with isShowRecent marks recent-login mode, and both must be
 * set before a list refresh because each refresh calls selectServer. A five-tap gesture toggles
 * test servers.
 */
package com.zalvidor.shentu.ui.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hzyotoy.base.util.ScreenUtil;
import com.hzyotoy.base.util.UIUtil;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.db.AppInfo;
import com.zalvidor.shentu.db.Config;
import com.zalvidor.shentu.db.OEMServerList;
import com.zalvidor.shentu.db.RecentLoginServerList;
import com.zalvidor.shentu.db.SharedPreference;
import com.zalvidor.shentu.db.SoInfo;
import com.zalvidor.shentu.manager.DataManager;
import com.zalvidor.shentu.manager.DownloadManager;
import com.zalvidor.shentu.model.Server;
import com.zalvidor.shentu.model.ServerGroup;
import com.zalvidor.shentu.ui.activity.MainActivity;
import com.zalvidor.shentu.ui.adapter.ServerGroupList3Adapter;
import com.zalvidor.shentu.ui.adapter.ServerListAdapter3;
import com.zalvidor.shentu.ui.dialog.ServiceCenterDialog;
import com.zalvidor.shentu.ui.widget.MarqueeTextView;
import com.zalvidor.shentu.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class STServerListStyle3Fragment extends STBaseFragment {

    /**
     * Decides which source selectServer reads: true means the recent-login list, false means the
     * servers of the group at selectServerGroupIndex.
     */
    private boolean isShowRecent = false;

    /**
     * Index into OEMServerList's groups; -1 means recent-login mode, in which no group row is
     * highlighted and all edition tips are hidden.
     */
    private int selectServerGroupIndex = 0;

    /**
     * Stays null when the layout has no LvLeftBottom list, so every user of it checks for null
     * first.
     */
    private ServerGroupList3Adapter serverGroupListAdapter;

    /**
     * Stays null when the layout has no GvServer grid; both refresh methods then do nothing.
     */
    private ServerListAdapter3 serverListAdapter;

    private Button btnRecentLogin;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(UIUtil.getLayoutId(getContext(), "st_fragment_single_server_list3"), container, false);
        if (getActivity() != null) {
            ((MainActivity) getActivity()).registerSTTouchListener(new STTouchListener() {
                @Override
                public void onTouchEvent(MotionEvent ev) {
                    long curTime = System.currentTimeMillis();
                    if ((curTime - touchTime) < 1500 || touchTime == 0) {
                        touchCount++;
                        touchTime = curTime;
                    } else {
                        touchCount = 1;
                        touchTime = 0;
                    }
                    if (touchCount >= 5) {
                        touchCount = 0;
                        touchTime = 0;
                        boolean isDebug = OEMServerList.getInstance().getShowTestServer();
                        OEMServerList.getInstance().setShowTestServer(isDebug ? false : true);
                        refreshServerGroupList();
                        // Group 0 is reselected because the group list changes when test servers
                        // are shown or hidden, so the old index may point at another group.
                        selectServerGroup(0);
                    }
                }
            });
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so adapters and listeners are rebuilt each time before updateUI
        // fills them.
        initView();
        updateUI();
    }

    @Override
    public void initView() {
        RelativeLayout rl = activity.findViewById(UIUtil.getViewId(getContext(), "RLMain"));
        com.zalvidor.shentu.util.UIUtil.setRelativeLayoutBackground(getContext(), rl, UIUtil.getDrawableId(getContext(), "st_image_099"));

        RelativeLayout leftRelative = activity.findViewById(UIUtil.getViewId(getContext(), "RL"));
        // Both side panels get the same size: 18% and 82% of the real screen width, as width and
        // height.
        setViewPercent(leftRelative,0.18,0.82);

        RelativeLayout rightRelative = activity.findViewById(UIUtil.getViewId(getContext(), "RR"));
        setViewPercent(rightRelative,0.18,0.82);

        RelativeLayout layout = activity.findViewById(UIUtil.getViewId(getContext(), "RLC"));

        ImageView iv = activity.findViewById(UIUtil.getViewId(getContext(), "IvTitleBg"));
        UIUtil.setImageViewBackground(getContext(), iv, UIUtil.getDrawableId(getContext(), "st_image_085"));

        ListView lv = activity.findViewById(UIUtil.getViewId(getContext(), "LvLeftBottom"));
        if (lv != null) {
            serverGroupListAdapter = new ServerGroupList3Adapter(getContext());
            lv.setAdapter(serverGroupListAdapter);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectServerGroup(position);
                }
            });
        }

        GridView gv = activity.findViewById(UIUtil.getViewId(getContext(), "GvServer"));
        if (gv != null) {
            serverListAdapter = new ServerListAdapter3(getContext());
            gv.setAdapter(serverListAdapter);
            serverListAdapter.clear();

            gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectServer(position);
                }
            });
            gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
        }

        Button btn = activity.findViewById(UIUtil.getViewId(getContext(), "BtnStartGame"));
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickStartGameBtn();
                }
            });
        }

        // Btn0 to Btn3 each open one edition tab; title and index are copied into final locals so
        // each listener keeps its own values.
        String[] titles = new String[]{"开合区计划", "版本更新记录", "玩家封号规则", "版本与攻略"};
        for (int i = 0; i < 4; i++) {
            final String title = titles[i];
            final int index = i;
            final Button btn1 = activity.findViewById(UIUtil.getViewId(getContext(), "Btn" + i));
            if (btn1 != null) {
                btn1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showEditionContent(title, index);
                    }
                });
            }
        }
        // Puts all four tabs back to their normal background before any tab is chosen.
        clearEditionBtn();

        Button btn1 = activity.findViewById(UIUtil.getViewId(getContext(), "Btn4"));
        if (btn1 != null) {
            btn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ServiceCenterDialog serviceCenterDialog = new ServiceCenterDialog(getContext());
                    serviceCenterDialog.setDialogWindowAttr();
                    serviceCenterDialog.show();
                }
            });

            // INVISIBLE keeps the button's space in the layout while hiding it.
            if (!Config.getInstance().showContactUsBtn()) {
                btn1.setVisibility(View.INVISIBLE);
            }
        }

        btnRecentLogin = activity.findViewById(UIUtil.getViewId(getContext(), "BtnRecentLogin"));
        if (btnRecentLogin != null) {
            btnRecentLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switches to recent-login mode: clears the server and game selection,
                    // unhighlights every group and shows the server panel instead of the edition
                    // panel.
                    clearEditionBtn();
                    // 重置标志
                    GlobalStatus.sServerID = 0;
                    GlobalStatus.sGameID = "";
                    selectServerGroupIndex = -1;
                    if (serverGroupListAdapter != null) {
                        serverGroupListAdapter.setSelectItem(-1);
                        serverGroupListAdapter.notifyDataSetChanged(); // 通知更新左侧
                    }

                    UIUtil.setBtnBackground(getContext(), btnRecentLogin, UIUtil.getDrawableId(getContext(), "st_image_102"));

                    RelativeLayout relative = activity.findViewById(UIUtil.getViewId(getContext(), "RC"));
                    if (relative != null) {
                        relative.setVisibility(View.VISIBLE);
                        RelativeLayout rl = activity.findViewById(UIUtil.getViewId(getContext(), "RLC"));
                        rl.setVisibility(View.INVISIBLE);
                    }
                    // Must be set before the refresh, since refreshRecentLoginServerList calls
                    // selectServer, which branches on this flag.
                    isShowRecent = true;
                    refreshRecentLoginServerList();
                }
            });

        }

        setCopyRight();
    }

    /**
     * Sizes a view from the real screen width alone, even for height. Example: with a width of
     * 2000 px and ratios 0.18 and 0.82 the view becomes 360 by 1640 px. While the width is still 0
     * the layout is left unchanged.
     */
    private void setViewPercent(View v, double ratioX, double ratioY) {
        if (v != null) {
            // The cast requires the view to sit inside a RelativeLayout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
            if(ScreenUtil.sRealPixelWidth != 0) {
                params.width = (int)(ScreenUtil.sRealPixelWidth * ratioX);
                params.height = (int)(ScreenUtil.sRealPixelWidth * ratioY);
                v.setLayoutParams(params);
            }
        }
    }

    @Override
    public void updateUI() {
        // Rebuilding the group list first also resets the highlight to row 0 and the recent-login
        // button to its normal image; the branch below then overrides these when recent servers
        // exist.
        refreshServerGroupList();

        // 先判断有没有最近登录
        if (RecentLoginServerList.getInstance().hasRecentServer()) {
            selectServerGroupIndex = -1;
            if (serverGroupListAdapter != null) {
                serverGroupListAdapter.setSelectItem(-1);
                serverGroupListAdapter.notifyDataSetChanged(); // 通知更新左侧
            }

            UIUtil.setBtnBackground(getContext(), btnRecentLogin, UIUtil.getDrawableId(getContext(), "st_image_102"));

            RelativeLayout relative = activity.findViewById(UIUtil.getViewId(getContext(), "RC"));
            if (relative != null) {
                relative.setVisibility(View.VISIBLE);
                RelativeLayout rl = activity.findViewById(UIUtil.getViewId(getContext(), "RLC"));
                rl.setVisibility(View.INVISIBLE);
            }

            isShowRecent = true;
            refreshRecentLoginServerList();
        } else {
            refreshServerList();
            selectServerGroup(0);
        }
        showOrHideTips();

        // version
        TextView tv = activity.findViewById(UIUtil.getViewId(getContext(), "TvAppVersion"));
        if (tv != null) {
            tv.setText("App v" + AppInfo.getInstance().getVersionName());
        }
        tv = activity.findViewById(UIUtil.getViewId(getContext(), "TvSoVersion"));
        if (tv != null) {
            // Shows the name returned by SoInfo, prefixed with "Nav v".
            tv.setText("Nav v" + SoInfo.getInstance().getName());
        }

        // Runs after the screen is filled, so the protocol check sees the finished UI.
        super.checkAgreedUserProtocol();
    }

    /**
     * Switches to group mode for the given group: shows the server panel, resets the server and
     * game ids, records the group's app id, fills the grid and selects its first server. Negative
     * indexes are ignored.
     */
    public void selectServerGroup(int selectIndex) {

        RelativeLayout relative = activity.findViewById(UIUtil.getViewId(getContext(), "RC"));
        if (relative != null) {
            relative.setVisibility(View.VISIBLE);
            RelativeLayout rl = activity.findViewById(UIUtil.getViewId(getContext(), "RLC"));
            rl.setVisibility(View.INVISIBLE);
        }

        if (selectIndex >= 0 && (serverGroupListAdapter == null || serverGroupListAdapter.getCount() >= selectIndex)) {
            if (serverGroupListAdapter != null) {
                serverGroupListAdapter.setSelectItem(selectIndex);
                serverGroupListAdapter.notifyDataSetInvalidated();
            }
            GlobalStatus.sServerID = 0;
            GlobalStatus.sGameID = "";
            selectServerGroupIndex = selectIndex;

            // 记录所选组的 AppID
            ArrayList<ServerGroup> serverGroups = OEMServerList.getInstance().getServerGroups();
            if (serverGroups != null && serverGroups.size() > selectIndex) {
                ServerGroup sGroup = serverGroups.get(selectIndex);
                if (sGroup != null) {
                    GlobalStatus.sGroupAppID = sGroup.getAppID();
                }
            }

            // Cleared before refreshServerList so that the selectServer calls it triggers read
            // this group's servers and not the recent list.
            isShowRecent = false;
            refreshServerList();
            selectServer(0);

            UIUtil.setBtnBackground(getContext(), btnRecentLogin, UIUtil.getDrawableId(getContext(), "st_image_101"));

            clearEditionBtn();
            showOrHideTips();

            // The marquee shows the selected group's name.
            if (selectServerGroupIndex >= 0) {
                ServerGroup sg = OEMServerList.getInstance().getServerGroup(selectServerGroupIndex);
                if (sg != null) {
                    showNotice(sg.getName());
                }
            } else {
                showNotice("");
            }
        }
    }

    // 刷新服务器组列表
    public void refreshServerGroupList() {
        // Rebuilds the left list from OEMServerList's groups, skipping null entries, and
        // highlights row 0. With an empty group list the scroll bar image is hidden; otherwise the
        // base class sizes it from 40 and the group count.
        if (serverGroupListAdapter != null) {
            serverGroupListAdapter.clear();

            ArrayList<ServerGroup> serverGroups = OEMServerList.getInstance().getServerGroups();
            for (int i = 0; i < serverGroups.size(); i++) {
                ServerGroup group = serverGroups.get(i);
                if (group != null) {
                    serverGroupListAdapter.addTitle(group.getName());
                }
            }
            serverGroupListAdapter.setSelectItem(0);
            serverGroupListAdapter.notifyDataSetChanged();

            UIUtil.setBtnBackground(getContext(), btnRecentLogin, UIUtil.getDrawableId(getContext(), "st_image_101"));

            ImageView iv = activity.findViewById(UIUtil.getViewId(getContext(), "IvServerGroupListScrollBar"));
            if (serverGroups.size() > 0) {
                super.showScrollBarImage(iv, 40, serverGroups.size());
            } else {
                iv.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Resets the selected server, then fills GlobalStatus from either the recent-login entry or
     * the current group's server at this index. An index beyond the list leaves sServerID at 0 and
     * sServerName empty. The grid highlight is moved to the index in every case where a list was
     * available.
     */
    public void selectServer(int serverIndex) {
        // 先重置当前选中的服务器
        GlobalStatus.sServerID = 0;
        GlobalStatus.sServerName = "";

        // 如果选中了最近登录的服务器，那么覆盖到 GlobalStatus.sServerID
        if (isShowRecent) {
            ArrayList<Map<String, String>> loginList = RecentLoginServerList.getInstance().getArrayList();
            // With no recent list at all the method returns before the managers are told or the
            // grid highlight changes.
            if (loginList == null)
                return;

            if (serverIndex < loginList.size()) {
                // Each recent entry is a map whose "ServerID" value must parse as an int;
                // Integer.parseInt throws NumberFormatException otherwise.
                GlobalStatus.sServerID = Integer.parseInt(loginList.get(serverIndex).get("ServerID"));
                GlobalStatus.sServerName = loginList.get(serverIndex).get("ServerName");

                // The resource type and group app id are only updated when the id still matches a
                // known server and its group.
                Server server = OEMServerList.getInstance().getServerById(GlobalStatus.sServerID);
                if (server != null) {
                    GlobalStatus.sResourceType = server.getResType();
                    ServerGroup serverGroup = OEMServerList.getInstance().getServerGroupById(server.getGroupId());
                    if (serverGroup != null) {
                        GlobalStatus.sGroupAppID = serverGroup.getAppID();
                    }
                }
            }
        } else {
            // The list is fetched before the -1 index is replaced below, so in that case it is
            // looked up with -1.
            List<Server> servers = OEMServerList.getInstance().getServerListByGroupIndex(selectServerGroupIndex);
            if (servers != null && servers.size() > serverIndex) {
                Server server = servers.get(serverIndex);
                if (server == null) {
                    return;
                }
                GlobalStatus.sServerID = server.getAreaId();
                GlobalStatus.sServerName = server.getName();
                GlobalStatus.sResourceType = server.getResType();
            }

            // Leaving recent mode through a server click highlights group 0.
            if (selectServerGroupIndex == -1) {
                selectServerGroupIndex = 0;
            }
            if (serverGroupListAdapter != null) {
                serverGroupListAdapter.setSelectItem(selectServerGroupIndex);
                serverGroupListAdapter.notifyDataSetInvalidated();
            }
        }
        // Both managers are called only after GlobalStatus holds the new selection.
        DataManager.getInstance().initResourcePath();
        DownloadManager.getInstance().changeServerID();

        if (serverListAdapter != null) {
            serverListAdapter.setSelectItem(serverIndex);
            serverListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows one edition tab of the current group as HTML in the content panel, swapping it in for
     * the server panel. When no group is found for the current index a toast asks the user to
     * choose one and nothing changes.
     */
    public void showEditionContent(String title, int index) {
        if (OEMServerList.getInstance().getServerGroup(selectServerGroupIndex) == null) {
            activity.showToast("请先选择版本");
        } else {

            RelativeLayout relative = activity.findViewById(UIUtil.getViewId(getContext(), "RC"));
            if (relative != null) {
                relative.setVisibility(View.INVISIBLE);
                RelativeLayout rl = activity.findViewById(UIUtil.getViewId(getContext(), "RLC"));
                rl.setVisibility(View.VISIBLE);
            }

            String content = OEMServerList.getInstance().getServerGroup(selectServerGroupIndex).getEditionContent(index);
            TextView tv = activity.findViewById(UIUtil.getViewId(getContext(), "TvEditionContent"));
            if (tv != null) {
                tv.setText(Html.fromHtml(content));
            }
            tv = activity.findViewById(UIUtil.getViewId(getContext(), "textTitle"));
            if (tv != null) {
                tv.setText(title);
            }

            // 按钮背景设置
            clearEditionBtn();
            Button btn = activity.findViewById(UIUtil.getViewId(getContext(), "Btn" + String.valueOf(index)));
            if (btn != null) {
                UIUtil.setBtnBackground(getContext(), btn, UIUtil.getDrawableId(getContext(), "st_image_095"));
            }

            // Saving the tab's MD5 before refreshing the tips hides this tab's red dot at once.
            saveTipsMD5(index);
            showOrHideTips();
        }
    }

    // 刷新最近登录
    public void refreshRecentLoginServerList() {
        // Fills the grid with recent servers whose ids still resolve in OEMServerList, using the
        // stored name and the live server's new, status and recommend flags. Entries whose id is
        // unknown are dropped from the grid, so grid positions can differ from positions in the
        // recent list, which selectServer indexes directly.
        if (serverListAdapter != null) {
            serverListAdapter.clear();

            ArrayList<Map<String, String>> loginList = RecentLoginServerList.getInstance().getArrayList();
            if (loginList != null) {
                for (int i = 0; i < loginList.size(); i++) {
                    int serverId = Integer.parseInt(loginList.get(i).get("ServerID"));

                    Server server = OEMServerList.getInstance().getServerById(serverId);
                    if (server != null) {
                        serverListAdapter.addTitle(loginList.get(i).get("ServerName"), server.getIsNew(), server.getStatus(), server.getIsRecommand());
                    }
                }
                serverListAdapter.notifyDataSetChanged();

                if (loginList.size() > 0) {
                    selectServer(0);
                    showNotice("最近登录");
                }

                ImageView iv = activity.findViewById(UIUtil.getViewId(getContext(), "IvServerListScrollBar"));
                if (loginList.size() <= 0) {
                    iv.setVisibility(View.INVISIBLE);
                } else {
                    // Two servers per row, so the row count is rounded up: 5 servers give
                    // ceil(2.5) = 3 rows.
                    int size = (int) (Math.ceil(loginList.size() / 2.0)); // 一行显示两个
                    super.showScrollBarImage(iv, 40, size);
                }
            }
        }
    }

    // 显示或隐藏小红点
    public void showOrHideTips() {
        // Each tab's red dot is shown only when the tab has content and a non-empty MD5 from the
        // server that differs from the one stored for key "groupId-index", e.g. "7-2" for tab 2 of
        // group 7.
        if (selectServerGroupIndex == -1) {
            // 最近登录 全部隐藏
            for (int i = 0; i < 4; i++) {
                ImageView iv = activity.findViewById(UIUtil.getViewId(getContext(), "imageTip" + String.valueOf(i)));
                if (iv != null) {
                    iv.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            ServerGroup sg = OEMServerList.getInstance().getServerGroup(selectServerGroupIndex);
            if (sg == null)
                return;

            String groupId = String.valueOf(sg.getId());
            for (int i = 0; i < 4; i++) {
                ImageView iv = activity.findViewById(UIUtil.getViewId(getContext(), "imageTip" + String.valueOf(i)));
                if (iv != null) {
                    if (sg.getEditionContent(i).isEmpty()) {
                        iv.setVisibility(View.INVISIBLE);
                    } else {
                        String key = groupId + "-" + String.valueOf(i);
                        // The context is cast to Activity, so this requires the fragment to be
                        // attached to an activity.
                        String saveMd5 = SharedPreference.getInstance().getEditionMd5((Activity) getContext(), key);
                        String serverMd5 = sg.getEditionMd5(i);
                        if (serverMd5 != null && !serverMd5.isEmpty()) {
                            if (saveMd5.equals(serverMd5)) {
                                iv.setVisibility(View.INVISIBLE);
                            } else {
                                iv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            iv.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }

        }
    }

    // 保存小红点md5
    public void saveTipsMD5(int index) {
        // Stores the current MD5 of one tab under the same "groupId-index" key that showOrHideTips
        // reads, which marks that tab as seen until the server MD5 changes. Nothing is stored in
        // recent-login mode.
        if (selectServerGroupIndex >= 0) {
            ServerGroup sg = OEMServerList.getInstance().getServerGroup(selectServerGroupIndex);
            if (sg != null) {
                String md5 = sg.getEditionMd5(index);
                String key = sg.getId() + "-" + index;
                SharedPreference.getInstance().setEditionMD5((Activity) getContext(), key, md5);
            }
        }
    }


    // 刷新服务器列表
    public void refreshServerList() {
        // Rebuilds the grid from the servers of the group at selectServerGroupIndex, skipping null
        // entries, and selects the first server when the list is not empty. When the group lookup
        // returns null the grid stays cleared and only a log line is written.
        if (serverListAdapter != null) {
            serverListAdapter.clear();

            List<Server> servers = OEMServerList.getInstance().getServerListByGroupIndex(selectServerGroupIndex);
            if (servers != null) {
                for (int j = 0; j < servers.size(); j++) {
                    Server server = servers.get(j);
                    if (server != null) {
                        serverListAdapter.addTitle(server.getName(), server.getIsNew(), server.getStatus(), server.getIsRecommand());
                    }
                }
                serverListAdapter.notifyDataSetChanged();

                if (servers.size() > 0) {
                    selectServer(0);
                }

                ImageView iv = activity.findViewById(UIUtil.getViewId(getContext(), "IvServerListScrollBar"));
                if (servers.size() <= 0) {
                    iv.setVisibility(View.INVISIBLE);
                } else {
                    int size = (int) (Math.ceil(servers.size() / 2.0)); // 一行显示两个
                    super.showScrollBarImage(iv, 40, size);
                }
            } else {
                Tools.log("servers = null");
            }
        }
    }

    // 开始游戏
    public void clickStartGameBtn() {
        // All start logic lives in the base class; this only forwards the button press.
        super.startGame();
    }

    // 重置版本内容按钮的背景
    private void clearEditionBtn() {
        for (int i = 0; i < 4; i++) {
            Button btn = activity.findViewById(UIUtil.getViewId(getContext(), "Btn" + i));
            if (btn != null) {
                UIUtil.setBtnBackground(getContext(), btn, UIUtil.getDrawableId(getContext(), "st_image_094"));
            }
        }
    }

    // 显示滚动公告板
    private void showNotice(String notice) {
        // Null or empty text clears the marquee; anything else is rendered as HTML, and scrolling
        // is enabled either way.
        MarqueeTextView tv = activity.findViewById(UIUtil.getViewId(getContext(), "TvNotice"));
        if (tv != null) {
            tv.setMarqueeEnable(true);
            if (notice != null && !notice.isEmpty())
                tv.setText(Html.fromHtml(notice));
            else
                tv.setText("");
        }
    }
}
