/*
 * Holds the OEM server list: info values, server groups, servers and server IPs read from an XML
 * file that may be encrypted. decryptOemServerList turns the file into a plain XML stream.
 * parseXML resets every collection and fills it from that stream, and the getters answer lookups
 * afterwards. Update-info and update-server urls come from the "updateinfo" and "updateserver"
 * info entries. showTestServer decides whether test servers count in group and server lookups; it
 * does not affect getServerGroupById or getServerIpById.
 */
package com.zalvidor.shentu.db;

import android.util.Base64;

import com.zalvidor.shentu.model.Server;
import com.zalvidor.shentu.model.ServerGroup;
import com.zalvidor.shentu.model.ServerIP;
import com.zalvidor.shentu.util.FileUtil;
import com.zalvidor.shentu.util.RC4;
import com.zalvidor.shentu.util.Tools;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// OEM 服务器列表: <info name=".." value=".."/>, <group> (含 <edition index="0..3">), <server .../>, <serverip .../>
public class OEMServerList {
    private static OEMServerList instance = null;
    private Map<String, String> mapInfo = new HashMap<String, String>();
    private ArrayList<ServerGroup> groups = new ArrayList<ServerGroup>();
    private ArrayList<Server> servers = new ArrayList<Server>();
    private ArrayList<ServerIP> serverIps = new ArrayList<ServerIP>();
    private ArrayList<String> updateInfoUrlList = new ArrayList<String>();
    private ArrayList<String> updateServerUrlList = new ArrayList<String>();
    private boolean showTestServer = false;

    private OEMServerList() {}

    public static OEMServerList getInstance() {
        if (instance == null) {
            instance = new OEMServerList();
        }
        return instance;
    }

    public Map<String, String> getOemServerListHttpHeader() {
        Map<String, String> headers = new HashMap<String, String>();
        // Standard HTTP header telling caches not to answer with a stored copy without checking
        // with the server.
        headers.put("Cache-Control", "no-cache");
        return headers;
    }

    // 以 YPK1 开头的是加密的列表: Base64 后 RC4, 其余是明文 XML
    public InputStream decryptOemServerList(File file) {
        try {
            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            FileUtil.copy(fis, bos);
            fis.close();
            // The whole file is read into memory and decoded as UTF-8 so its prefix can be tested.
            String content = bos.toString("UTF-8");
            if (content.startsWith("YPK1")) {
                Tools.log("decrypt oem server list");
                String rc4Key = "OEM_RC4_KEY_PLACEHOLDER";
                // Drops the 4-character prefix and all line breaks and tabs, then Base64-decodes
                // the rest and hands the decrypted bytes out as the XML stream.
                String xmlContent = content.substring(4).replace("\n", "").replace("\r", "").replace("\t", "");
                return new ByteArrayInputStream(RC4.RC4Base(Base64.decode(xmlContent, Base64.DEFAULT), rc4Key));
            }
            // Without the prefix, the original bytes are returned unchanged.
            return new ByteArrayInputStream(bos.toByteArray());
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
            // Null on any failure; parseXML then reports no servers.
            return null;
        }
    }

    // 没有解析出区服时返回 false
    public boolean parseXML(InputStream is) {
        // Everything is cleared before the null check, so a failed load leaves nothing from an
        // earlier list.
        mapInfo.clear();
        groups.clear();
        servers.clear();
        serverIps.clear();
        updateInfoUrlList.clear();
        updateServerUrlList.clear();
        if (is == null) {
            return false;
        }
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(is, "UTF-8");
            ServerGroup group = null;
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if (tag.equals("info")) {
                    // A repeated info name keeps its last value.
                    mapInfo.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "value"));
                } else if (tag.equals("group")) {
                    // Edition tags that follow are attached to the most recent group; an edition
                    // before any group is ignored.
                    group = new ServerGroup(parser);
                    groups.add(group);
                } else if (tag.equals("edition") && group != null) {
                    // The index is passed on as written; a non-numeric index throws and ends the
                    // parse through the catch below.
                    int index = Integer.parseInt(parser.getAttributeValue(null, "index"));
                    group.setEditionContent(index, parser.nextText());
                } else if (tag.equals("server")) {
                    servers.add(new Server(parser));
                } else if (tag.equals("serverip")) {
                    serverIps.add(new ServerIP(parser));
                }
            }
            is.close();
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
            // On error only servers are cleared, so the method returns false, while info and
            // groups read so far stay.
            servers.clear();
        }
        // The url lists are built even after a failed parse, from whatever info entries were read.
        Tools.splitUrlToList(mapInfo.get("updateinfo"), updateInfoUrlList);
        Tools.splitUrlToList(mapInfo.get("updateserver"), updateServerUrlList);
        return servers.size() > 0;
    }

    // 没有的键返回 null
    public String getMapInfo(String key) {
        return mapInfo.get(key);
    }

    public String getUpdateInfoUrl(int index) {
        return index < updateInfoUrlList.size() ? updateInfoUrlList.get(index) : "";
    }

    public int getUpdateInfoNum() {
        return updateInfoUrlList.size();
    }

    public String getUpdateServerUrl(int index) {
        return index < updateServerUrlList.size() ? updateServerUrlList.get(index) : "";
    }

    public int getUpdateServerNum() {
        return updateServerUrlList.size();
    }

    public boolean getShowTestServer() {
        return showTestServer;
    }

    public void setShowTestServer(boolean show) {
        showTestServer = show;
    }

    // 测试服 (clientno 不为 "0") 只在打开显示测试服后可见
    private boolean isVisible(Server server) {
        // Servers with clientno "0" are always visible.
        return showTestServer || server.getClientNo().equals("0");
    }

    private ArrayList<Server> getServerList(int groupId) {
        ArrayList<Server> list = new ArrayList<Server>();
        for (Server server : servers) {
            if (server.getGroupId() == groupId && isVisible(server)) {
                list.add(server);
            }
        }
        return list;
    }

    // 有可见区服的分组
    public ArrayList<ServerGroup> getServerGroups() {
        ArrayList<ServerGroup> list = new ArrayList<ServerGroup>();
        for (ServerGroup group : groups) {
            // A group appears only when it has at least one visible server, so group indexes shift
            // when showTestServer changes. Example: group A with only test servers and group B
            // give index 0 = B while test servers are hidden.
            if (!getServerList(group.getId()).isEmpty()) {
                list.add(group);
            }
        }
        return list;
    }

    public ServerGroup getServerGroup(int index) {
        ArrayList<ServerGroup> list = getServerGroups();
        // The index refers to the filtered list from getServerGroups; out of range gives null.
        return (index >= 0 && index < list.size()) ? list.get(index) : null;
    }

    public ServerGroup getServerGroupById(int id) {
        for (ServerGroup group : groups) {
            if (group.getId() == id) {
                return group;
            }
        }
        return null;
    }

    public ArrayList<Server> getServerListByGroupIndex(int index) {
        ServerGroup group = getServerGroup(index);
        // Null when the index is invalid, as opposed to an empty list for a group with no visible
        // servers.
        return group == null ? null : getServerList(group.getId());
    }

    public Server getServerById(int id) {
        for (Server server : servers) {
            // Looks up by area ID; a hidden test server is not found and gives null.
            if (server.getAreaId() == id && isVisible(server)) {
                return server;
            }
        }
        return null;
    }

    public ServerIP getServerIpById(int id) {
        for (ServerIP serverIp : serverIps) {
            if (serverIp.getId() == id) {
                return serverIp;
            }
        }
        return null;
    }
}
