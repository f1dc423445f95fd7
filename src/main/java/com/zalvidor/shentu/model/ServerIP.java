package com.zalvidor.shentu.model;

import org.xmlpull.v1.XmlPullParser;

// 区服地址, 来自 OEM 服务器列表的 <serverip id=".." ipports="ip:port;ip:port"/>
public class ServerIP {
    private int id;
    private String ipPorts;

    public ServerIP(XmlPullParser p) {
        id = Server.toInt(Server.attr(p, "id"));
        ipPorts = Server.attr(p, "ipports");
    }

    public int getId() {
        return id;
    }

    public String getIpPorts() {
        return ipPorts;
    }
}
