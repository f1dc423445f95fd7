/*
 * Base fragment for the launcher screens that moves the user from picking a server to downloading
 * game resources. startGame checks that the user protocol is accepted and a server is picked, then
 * looks the server up in OEMServerList. If the server is not listed, getAfterMergeServerID asks
 * the game server API for the server it was merged into and replaces GlobalStatus.sServerID with
 * that id. startDownloadResource then sets global state, switches DownloadManager to that server,
 * hides the layout and opens the download dialog. All methods share the static GlobalStatus fields
 * and the activity set in onAttach, so onAttach must run before any of them.
 */
package com.zalvidor.shentu.ui.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hzyotoy.base.util.ScreenUtil;
import com.hzyotoy.base.util.UIUtil;
import com.zalvidor.shentu.constants.Constants;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.db.Config;
import com.zalvidor.shentu.db.OEMServerList;
import com.zalvidor.shentu.db.SharedPreference;
import com.zalvidor.shentu.eventbus.ChangeFragmentEvent;
import com.zalvidor.shentu.manager.DataManager;
import com.zalvidor.shentu.manager.DownloadManager;
import com.zalvidor.shentu.model.Server;
import com.zalvidor.shentu.ui.activity.MainActivity;
import com.zalvidor.shentu.ui.dialog.UserProtocolDialog;
import com.zalvidor.shentu.util.OkHttpUtil;
import com.zalvidor.shentu.util.Tools;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.json.JSONTokener;

public class STBaseFragment extends Fragment {

    //自定义的MainActiity
    protected MainActivity activity;
    protected int touchCount;
    protected long touchTime;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not a MainActivity.
        this.activity = (MainActivity)context;
    }

    /**
     * Empty here, so it does nothing unless a subclass overrides it.
     */
    public void initView() {

    }

    public void updateUI(){

    }

    /*
     * 获取合服后目标服ID
     */
    protected void getAfterMergeServerID() {

        // The request carries the current sServerID, which is the id that was not found in the
        // local server list.
        String url = Config.getInstance().getGameServerApi() + "?mod=gameserverapi&act=getmergetoserverid&GameServerID="
                + GlobalStatus.sServerID;

        OkHttpUtil.getInstance().get(url, new OkHttpUtil.OnOkHttpListener() {
            @Override
            public void onSuccess(long t, String msg) {
                Tools.log("111 get merged server id :" + msg);

                try {

                    JSONTokener jsonParser = new JSONTokener(msg);
                    // A reply that is not a JSON object fails this cast; the catch below treats
                    // that as a lookup failure.
                    JSONObject result = (JSONObject) jsonParser.nextValue();

                    // Only state "1" carries a target id. Any other state, or a missing key that
                    // makes getString throw, shows the merged-server dialog instead.
                    String state = result.getString("state");
                    if (state.equals("1")) {
                        String afterMergedID;
                        afterMergedID = result.getString("mergetoserverid");
                        Tools.log("2222 get merged server id :" + afterMergedID);
                        if (afterMergedID != null) {
                            // For example, "mergetoserverid":"12" sets sServerID to 12. A
                            // non-numeric value throws NumberFormatException and is handled by the
                            // catch.
                            GlobalStatus.sServerID = Integer.parseInt(afterMergedID);
                            Tools.log("3333 get merged server id :" + GlobalStatus.sServerID);
                            // startDownloadResource then looks up the new id in OEMServerList.
                            startDownloadResource();
                        }

                    } else {
                        Tools.log("get merged server id failure");
                        getMergedServerIDFailure();
                    }

                } catch (Exception e) { //异常处理
                    Tools.printExceptionInfo(e);
                    getMergedServerIDFailure();
                }
            }

            @Override
            public void onProcess(long currentLen, long totalLen) {
            }

            @Override
            public void onFailed(String url, String errorMsg) {
                // A network failure is reported the same way as a reply saying the server has no
                // merge target.
                getMergedServerIDFailure();
            }
        });
    }

    /*
     * 获取合服后目标服ID失败弹出提示框
     */
    protected void getMergedServerIDFailure() {

        if (activity != null) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Clears the saved recent server before the user is told to pick again.
                    DataManager.getInstance().deleteRecentServer();

                    if (activity != null) {
                        activity.showAlertDialog(Constants.AlertDialogType.NULL, "该区已经被合并至其他区, 请在右侧服务器列表重新选区");
                    }
                }
            });
        }
    }

    protected void startDownloadResource() {

        // The result is stored globally. If it is null, the flow stops here with an error dialog.
        GlobalStatus.selectServer = OEMServerList.getInstance().getServerById(GlobalStatus.sServerID);
        if (GlobalStatus.selectServer == null) {
            activity.showAlertDialog(Constants.AlertDialogType.NULL, "该区服信息出错");
            return;
        }

        if (activity != null) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Everything below runs on the UI thread because it touches views and posts
                    // layout changes.
                    GlobalStatus.sEnterGame = true;

                    //更改当前服资源下载情况
                    DownloadManager.getInstance().setServerId(GlobalStatus.sServerID);
                    // The order matters: the id is set first, then changeServerID applies it, then
                    // the step is reset to UPDATEINFO.
                    DownloadManager.getInstance().changeServerID();

                    DownloadManager.getInstance().setDownloadStep(Constants.DownloadStep.UPDATEINFO);

                    if (activity != null) {

                        // LayoutType.NO is posted so the current layout gives way to the download
                        // dialog.
                        EventBus.getDefault().post(new ChangeFragmentEvent(Constants.LayoutType.NO));

                        activity.showDownloadResourceDialog();
                        // Both progress values start at 0 and are updated later through this same
                        // method.
                        activity.updateDownloadResourceDialog(
                                "正在下载版本文件", "进度:", 0,
                                "更新阶段: 更新官方资料", "进度:", 0);
                    }
                }
            });
        }
    }

    protected void showScrollBarImage(ImageView iv, int itemHeightDp, int sumNum) {

        int oneItemHeightPx = ScreenUtil.dp2px(getContext(), itemHeightDp);

        // For example, a 500px view with 120px items gives ceil(4.17) = 5 visible rows, so 5 items
        // hide the bar and 6 show it. Before layout the measured height is 0, so showItems is 0
        // and any positive count shows the bar.
        int showItems = (int) Math.ceil((double) iv.getMeasuredHeight() / oneItemHeightPx);
        if (sumNum <= showItems) {
            iv.setVisibility(View.INVISIBLE);
        } else {
            iv.setVisibility(View.VISIBLE);
        }
    }

    public void closeUserProtocol() {

    }

    public void setCopyRight() {

        // The view id is looked up by name, so the method does nothing if the layout has no
        // TvCopyRight view.
        TextView tv = activity.findViewById(UIUtil.getViewId(this.getContext(), "TvCopyRight"));
        if (tv != null) {
            tv.setText(Config.getInstance().getCopyRight());
        }
    }

    protected void checkAgreedUserProtocol() {

        // The dialog appears only when a protocol text is configured and the user has not accepted
        // it yet.
        if (!Config.getInstance().getUserProtocol().isEmpty() && !SharedPreference.getInstance().getAcceptUserProtocol(activity)) {
            UserProtocolDialog userProtocolDialog = new UserProtocolDialog(activity);
            userProtocolDialog.setTitle("用户服务协议");
            userProtocolDialog.setContent(Config.getInstance().getUserProtocol());
            userProtocolDialog.setDialogWindowAttr();
            userProtocolDialog.show();
        }
    }

    /*
     * 进入游戏
     */
    protected void startGame() {

        // This check runs before any server logic, so nothing is fetched or downloaded until the
        // protocol is accepted.
        if (!SharedPreference.getInstance().getAcceptUserProtocol(activity)) {
            activity.showToast("请勾选同意下方的服务协议, 才可进入游戏哦");
            return;
        }

        Tools.log("点击的区ID :" + GlobalStatus.sServerID);

        //服务器ID为0表示未选区
        if (GlobalStatus.sServerID == 0) {

            activity.showToast("请先选择一个游戏版本");

        } else {

            Server server = OEMServerList.getInstance().getServerById(GlobalStatus.sServerID);
            // A null server means the id is not in the local list, so the merge API is asked for
            // the id it moved to.
            if (server == null) {

                //该区是不是合服后的目标服
                getAfterMergeServerID();

            } else {
                startDownloadResource();
            }
        }
    }
}
