/*
 * Keeps recently used servers, newest first, as string maps whose keys are the entries of KEYS.
 * The list is loaded from and saved to RecentLoginServerList.xml, one server element per entry
 * with one attribute per key. parseXml and toMap store "" for any missing or null value, so maps
 * they build hold all nine keys with non-null values. addMap puts a new entry first, updateMap
 * replaces one found by ID and name in place, and AdjustIndexToFirst moves one to the front.
 * Nothing is written until saveXml.
 */
package com.zalvidor.shentu.db;

import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.util.FileUtil;
import com.zalvidor.shentu.util.Tools;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// 最近登录的区服, 最近的在前: <root><server GameID=".." ... GroupAppID=".."/></root>
public class RecentLoginServerList {
    /**
     * This order is the attribute order in the file and the argument order that toMap expects.
     */
    private static final String[] KEYS = {"GameID", "Group", "StartTime", "GroupID", "OEMID", "ServerID", "ServerName", "Res", "GroupAppID"};
    private static RecentLoginServerList instance = null;
    private ArrayList<Map<String, String>> arrayList = new ArrayList<Map<String, String>>();

    private RecentLoginServerList() {}

    public static RecentLoginServerList getInstance() {
        if (instance == null) {
            instance = new RecentLoginServerList();
        }
        return instance;
    }

    private String getFilePath() {
        return MainApplication.getInstance().getWritablePath() + "/RecentLoginServerList.xml";
    }

    public void parseXml() {
        // Cleared first, so a missing file leaves an empty list.
        arrayList.clear();
        File file = new File(getFilePath());
        if (!file.exists()) {
            return;
        }
        try {
            InputStream is = new FileInputStream(file);
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(is, "UTF-8");
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("server")) {
                    Map<String, String> map = new HashMap<String, String>();
                    for (String key : KEYS) {
                        String value = parser.getAttributeValue(null, key);
                        // Absent attributes become "", which keeps the equals calls in
                        // getServerIndex from seeing null.
                        map.put(key, value == null ? "" : value);
                    }
                    arrayList.add(map);
                }
            }
            is.close();
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
        }
    }

    public void saveXml() {
        try {
            File file = FileUtil.createFile(getFilePath());
            FileOutputStream os = new FileOutputStream(file);
            XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
            serializer.setOutput(os, "utf-8");
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, "root");
            for (Map<String, String> map : arrayList) {
                serializer.startTag(null, "server");
                for (String key : KEYS) {
                    // Values are written exactly as stored in each map.
                    serializer.attribute(null, key, map.get(key));
                }
                serializer.endTag(null, "server");
            }
            serializer.endTag(null, "root");
            serializer.endDocument();
            os.flush();
            os.close();
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
        }
    }

    public ArrayList<Map<String, String>> getArrayList() {
        // The live list is returned, so a caller's changes go into the next saveXml.
        return arrayList;
    }

    public boolean hasRecentServer() {
        return !arrayList.isEmpty();
    }

    public int getServerIndex(String serverId) {
        for (int i = 0; i < arrayList.size(); i++) {
            // The search starts at the front, so the newest match wins; -1 means not found.
            if (arrayList.get(i).get("ServerID").equals(serverId)) {
                return i;
            }
        }
        return -1;
    }

    public int getServerIndex(String serverId, String serverName) {
        for (int i = 0; i < arrayList.size(); i++) {
            // Both ID and name must match; the same ID under another name does not count.
            if (arrayList.get(i).get("ServerID").equals(serverId) && arrayList.get(i).get("ServerName").equals(serverName)) {
                return i;
            }
        }
        return -1;
    }

    public void deleteMap(int index) {
        if (index >= 0 && index < arrayList.size()) {
            arrayList.remove(index);
        }
    }

    private static Map<String, String> toMap(String... values) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < KEYS.length; i++) {
            // The values are matched to KEYS by position. Fewer than nine throws
            // ArrayIndexOutOfBoundsException, and extra values are ignored.
            map.put(KEYS[i], values[i] == null ? "" : values[i]);
        }
        return map;
    }

    // 新登录的区服放在最前
    public void addMap(String gameId, String group, String startTime, String groupId, String oemId,
                       String serverId, String serverName, String res, String groupAppId) {
        // An existing entry for the same server is not removed, so adding it twice gives two
        // entries.
        arrayList.add(0, toMap(gameId, group, startTime, groupId, oemId, serverId, serverName, res, groupAppId));
    }

    public void updateMap(String gameId, String group, String startTime, String groupId, String oemId,
                          String serverId, String serverName, String res, String groupAppId) {
        int index = getServerIndex(serverId, serverName);
        if (index != -1) {
            // The entry keeps its position; if no entry matches, nothing changes.
            arrayList.set(index, toMap(gameId, group, startTime, groupId, oemId, serverId, serverName, res, groupAppId));
        }
    }

    public void AdjustIndexToFirst(int index) {
        // Index 0 is already first and out-of-range indexes are ignored. Example: [A, B, C] with
        // index 2 becomes [C, A, B].
        if (index > 0 && index < arrayList.size()) {
            arrayList.add(0, arrayList.remove(index));
        }
    }
}
