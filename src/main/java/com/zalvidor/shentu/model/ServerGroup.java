package com.zalvidor.shentu.model;

import com.zalvidor.shentu.sdk.bangcle.BangcleCallBack;

import org.xmlpull.v1.XmlPullParser;

import java.security.MessageDigest;

// 区服分组 (版本), 带四个版本说明: 开合区计划, 版本更新记录, 玩家封号规则, 版本与攻略
public class ServerGroup {
    private int id;
    private String name;
    private String appId;
    private String[] editionContents = {"", "", "", ""};

    public ServerGroup(XmlPullParser p) {
        id = Server.toInt(Server.attr(p, "id"));
        name = Server.attr(p, "name");
        appId = Server.attr(p, "appid");
    }

    public void setEditionContent(int index, String content) {
        if (index >= 0 && index < editionContents.length && content != null) {
            editionContents[index] = content.trim();
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAppID() {
        return appId;
    }

    public String getEditionContent(int index) {
        return (index >= 0 && index < editionContents.length) ? editionContents[index] : "";
    }

    // 说明内容的 md5 用于小红点提示, 内容变了就重新提示; 没有内容时为 ""
    public String getEditionMd5(int index) {
        String content = getEditionContent(index);
        if (content.isEmpty()) {
            return "";
        }
        try {
            return BangcleCallBack.bytesToHexString(MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8")));
        } catch (Exception e) {
            return "";
        }
    }
}
