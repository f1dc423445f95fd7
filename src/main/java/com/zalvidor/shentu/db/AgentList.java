/*
 * Singleton holding the downloaded agent list as groups of agents read with a pull parser, with
 * lookup by group index and by game id. The same reader, and an XML writer, serve package-level
 * helpers that load, deduplicate and save flat agent lists at a given path.
 */
package com.zalvidor.shentu.db;

import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.model.Agent;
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

// 多游戏模式的代理列表: <root><group name=".."><agent gameid=".." name=".."/></group></root>
public class AgentList {
    private static AgentList instance = null;
    private ArrayList<ArrayList<Agent>> groups = new ArrayList<ArrayList<Agent>>();

    private AgentList() {}

    public static AgentList getInstance() {
        if (instance == null) {
            instance = new AgentList();
        }
        return instance;
    }

    // 下载的代理列表的快照
    public String getPath() {
        // Built from getWritablePath, so MainApplication must already have been created.
        return MainApplication.getInstance().getWritablePath() + "/cache/AgentList2.xml";
    }

    public void parseXml(File file) {
        // Clearing first makes each parse replace the earlier groups rather than add to them; a
        // missing file leaves the list empty.
        groups.clear();
        read(file, groups);
    }

    public ArrayList<Agent> getArrayList(int groupIndex) {
        // Any index out of range, negative included, gives null rather than throwing.
        return (groupIndex >= 0 && groupIndex < groups.size()) ? groups.get(groupIndex) : null;
    }

    /**
     * Groups are searched in order and the first match wins, so a game id listed twice returns its
     * first occurrence; null if there is none.
     */
    public Agent getAgentByGameID(String gameId) {
        for (ArrayList<Agent> agents : groups) {
            for (Agent agent : agents) {
                if (agent.getGameID().equals(gameId)) {
                    return agent;
                }
            }
        }
        return null;
    }

    // 每个 <group> 一个列表, 不在 <group> 里的 <agent> 归入第一个列表
    private static void read(File file, ArrayList<ArrayList<Agent>> groups) {
        // A missing file is not an error: the target list is simply left as it was.
        if (!file.exists()) {
            return;
        }
        try (InputStream is = new FileInputStream(file)) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(is, "UTF-8");
            // Only start tags matter. Each <group> opens a new list, even an empty one, and each
            // <agent> goes to the newest list. Example: one agent, then a group with two agents,
            // gives two lists, [agent] and [two agents].
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("group")) {
                    groups.add(new ArrayList<Agent>());
                } else if (parser.getName().equals("agent")) {
                    if (groups.isEmpty()) {
                        groups.add(new ArrayList<Agent>());
                    }
                    // A missing gameid or name attribute becomes null in the Agent.
                    groups.get(groups.size() - 1).add(new Agent(parser.getAttributeValue(null, "gameid"), parser.getAttributeValue(null, "name")));
                }
            }
        } catch (Exception e) {
            // Any read or parse error is printed and stops the reading; lists built so far are
            // kept.
            Tools.printExceptionInfo(e);
        }
    }

    // 收藏和最近登录的代理: <root><agent gameid=".." name=".."/></root>
    static ArrayList<Agent> readAgents(String path) {
        ArrayList<ArrayList<Agent>> lists = new ArrayList<ArrayList<Agent>>();
        read(new File(path), lists);
        // A flat file yields one list; a file with <group> tags gives only its first list. A
        // missing or empty file gives a new empty list.
        return lists.isEmpty() ? new ArrayList<Agent>() : lists.get(0);
    }

    // 去掉列表中同 gameid 的代理
    static void removeAgent(ArrayList<Agent> agents, Agent agent) {
        // Walks backwards so a removal does not shift entries still to be checked; every match is
        // removed, not only the first.
        for (int i = agents.size() - 1; i >= 0; i--) {
            if (agents.get(i).getGameID().equals(agent.getGameID())) {
                agents.remove(i);
            }
        }
    }

    static void saveAgents(String path, ArrayList<Agent> agents) {
        // Writes one root element with an agent element per entry, in list order, so readAgents
        // reads the entries back in the same order.
        try (FileOutputStream os = new FileOutputStream(FileUtil.createFile(path))) {
            XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
            serializer.setOutput(os, "utf-8");
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, "root");
            for (Agent agent : agents) {
                serializer.startTag(null, "agent");
                serializer.attribute(null, "gameid", agent.getGameID());
                serializer.attribute(null, "name", agent.getName());
                serializer.endTag(null, "agent");
            }
            serializer.endTag(null, "root");
            serializer.endDocument();
            os.flush();
        } catch (Exception e) {
            // Errors are printed and not rethrown.
            Tools.printExceptionInfo(e);
        }
    }
}
