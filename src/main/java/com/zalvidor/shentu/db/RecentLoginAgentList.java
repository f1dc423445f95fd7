/*
 * Keeps the agents the user logged in with, newest first, in one shared instance stored in
 * RecentLoginAgentList.xml through the AgentList helpers. Changes stay in memory until saveXml.
 */
package com.zalvidor.shentu.db;

import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.model.Agent;

import java.util.ArrayList;

// 最近登录的代理, 最近的在前
public class RecentLoginAgentList {
    private static RecentLoginAgentList instance = null;
    private ArrayList<Agent> agents = new ArrayList<Agent>();

    private RecentLoginAgentList() {}

    public static RecentLoginAgentList getInstance() {
        if (instance == null) {
            instance = new RecentLoginAgentList();
        }
        return instance;
    }

    private String getFilePath() {
        return MainApplication.getInstance().getWritablePath() + "/RecentLoginAgentList.xml";
    }

    public void parseXml() {
        agents = AgentList.readAgents(getFilePath());
    }

    public void saveXml() {
        AgentList.saveAgents(getFilePath(), agents);
    }

    public void addAgent(Agent agent) {
        // Any entry AgentList.removeAgent matches is dropped before inserting at the front, so
        // logging in again moves the agent to the top instead of listing it twice.
        AgentList.removeAgent(agents, agent);
        agents.add(0, agent);
    }
}
