package com.zalvidor.shentu.model;

import org.xmlpull.v1.XmlPullParser;

import java.math.BigInteger;
import java.security.MessageDigest;

// 区服分组 (版本), 带四个版本说明: 开合区计划, 版本更新记录, 玩家封号规则, 版本与攻略
public class ServerGroup {
    private int id;
    private String name;
    private String appId;
    private String[] editionContents = {"", "", "", ""};
    private String[] editionMd5s = {"", "", "", ""};

    public ServerGroup(XmlPullParser p) {
        id = Server.toInt(Server.attr(p, "id"));
        name = Server.attr(p, "name");
        appId = Server.attr(p, "appid");
    }

    // 说明内容的 md5 用于小红点提示, 内容变了就重新提示
    public void setEditionContent(int index, String content) {
        if (index < 0 || index >= editionContents.length || content == null) {
            return;
        }
        editionContents[index] = content.trim();
        editionMd5s[index] = "";
        if (!editionContents[index].isEmpty()) {
            try {
                byte[] digest = MessageDigest.getInstance("MD5").digest(editionContents[index].getBytes("UTF-8"));
                editionMd5s[index] = String.format("%032x", new BigInteger(1, digest));
            } catch (Exception e) {
                editionMd5s[index] = "";
            }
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

    public String getEditionMd5(int index) {
        return (index >= 0 && index < editionMd5s.length) ? editionMd5s[index] : "";
    }
}
