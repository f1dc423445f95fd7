package com.zalvidor.shentu.manager;

import com.zalvidor.shentu.db.Config;
import com.zalvidor.shentu.db.OEMServerList;
import com.zalvidor.shentu.util.OkHttpUtil;
import com.zalvidor.shentu.util.Tools;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// 数据上报: 以表单 POST 到服务器列表中的 datatrackurl, 在 OkHttp 的线程里异步发送, 失败只记日志
public class TrackingManager {
    private static TrackingManager instance = null;
    private OkHttpClient client = OkHttpUtil.getInstance().getClient();

    private TrackingManager() {}

    public static TrackingManager getInstance() {
        if (instance == null) {
            instance = new TrackingManager();
        }
        return instance;
    }

    // 下载出错上报
    public void uploadDownloadErrorInfo(String subType, String agent, String group, String gamenode,
                                        String errorUrl, String errorDesc) {
        post(form("downloaderror")
                .add("subtype", value(subType))
                .add("agentid", value(agent))
                .add("groupid", value(group))
                .add("gamenode", value(gamenode))
                .add("errorurl", value(errorUrl))
                .add("errordesc", value(errorDesc)));
    }

    // 多游戏模式: 启动上报
    public void uploadMultiAppStart() {
        post(multiForm("multiappstart"));
    }

    // 多游戏模式: 推广员上报
    public void uploadMultiPromoterID() {
        post(multiForm("multipromoterid"));
    }

    private FormBody.Builder form(String type) {
        return new FormBody.Builder().add("type", type);
    }

    private FormBody.Builder multiForm(String type) {
        return form(type)
                .add("agentid", value(OEMServerList.getInstance().getMapInfo("agentid")))
                .add("subagentid", value(Config.getInstance().getSubAgentID()));
    }

    private static String value(String s) {
        return s == null ? "" : s;
    }

    private void post(FormBody.Builder body) {
        String url = OEMServerList.getInstance().getMapInfo("datatrackurl");
        if (url == null || url.isEmpty()) {
            Tools.log("TrackingManager: datatrackurl 未设置, 不上报");
            return;
        }
        try {
            Request request = new Request.Builder().url(url).post(body.build()).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Tools.log("TrackingManager 上报失败: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    Tools.log("TrackingManager 上报结果: " + response.code());
                    response.close();
                }
            });
        }
        catch (Exception e) {
            Tools.printExceptionInfo(e);
        }
    }
}
