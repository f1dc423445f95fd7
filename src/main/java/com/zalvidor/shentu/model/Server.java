package com.zalvidor.shentu.model;

import org.xmlpull.v1.XmlPullParser;

// 区服, 来自 OEM 服务器列表的 <server .../>
public class Server {
    private int areaId;
    private String name;
    private int groupId;
    private int ipId;
    private int jumpIpId;
    private String jumpName;
    private int jumpAreaId;
    private String resType;
    private String userResourceId;
    private String clientNo;
    private boolean isNew;
    private int status;
    private boolean isRecommand;

    public Server(XmlPullParser p) {
        areaId = toInt(attr(p, "areaid"));
        name = attr(p, "name");
        groupId = toInt(attr(p, "groupid"));
        ipId = toInt(attr(p, "ipid"));
        jumpIpId = toInt(attr(p, "jumpipid"));
        jumpName = attr(p, "jumpname");
        jumpAreaId = toInt(attr(p, "jumpareaid"));
        resType = attr(p, "restype");
        userResourceId = attr(p, "userresourceid");
        clientNo = attr(p, "clientno").isEmpty() ? "0" : attr(p, "clientno");
        isNew = attr(p, "isnew").equals("1");
        status = toInt(attr(p, "status"));
        isRecommand = attr(p, "recommend").equals("1");
    }

    static String attr(XmlPullParser p, String name) {
        String value = p.getAttributeValue(null, name);
        return value == null ? "" : value.trim();
    }

    static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getAreaId() {
        return areaId;
    }

    public String getName() {
        return name;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getIpId() {
        return ipId;
    }

    public int getJumpIpID() {
        return jumpIpId;
    }

    public String getJumpName() {
        return jumpName;
    }

    public int getJumpAreaID() {
        return jumpAreaId;
    }

    public String getResType() {
        return resType;
    }

    public String getUserResourceId() {
        return userResourceId;
    }

    public String getClientNo() {
        return clientNo;
    }

    public boolean getIsNew() {
        return isNew;
    }

    public int getStatus() {
        return status;
    }

    public boolean getIsRecommand() {
        return isRecommand;
    }
}
