/*
 * Keeps favourite agents in one shared instance, loaded from and saved to FavoriteAgentList.xml in
 * the writable directory through the AgentList read and save helpers. An agent counts as saved
 * when one with the same game ID is already present, so addAgent never adds a second copy. Changes
 * stay in memory until saveXml.
 */
package com.zalvidor.shentu.db;

import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.model.Agent;

import java.util.ArrayList;

// 收藏的代理
public class FavoriteAgentList {
    private static FavoriteAgentList instance = null;
    private ArrayList<Agent> agents = new ArrayList<Agent>();

    private FavoriteAgentList() {}

    public static FavoriteAgentList getInstance() {
        if (instance == null) {
            instance = new FavoriteAgentList();
        }
        return instance;
    }

    private String getFilePath() {
        return MainApplication.getInstance().getWritablePath() + "/FavoriteAgentList.xml";
    }

    public void parseXml() {
        // Replaces the whole in-memory list with what AgentList reads from the file.
        agents = AgentList.readAgents(getFilePath());
    }

    public void saveXml() {
        AgentList.saveAgents(getFilePath(), agents);
    }

    public boolean isSaved(Agent agent) {
        for (Agent a : agents) {
            // Only game IDs are compared; other agent fields do not matter.
            if (a.getGameID().equals(agent.getGameID())) {
                return true;
            }
        }
        return false;
    }

    public void addAgent(Agent agent) {
        if (!isSaved(agent)) {
            agents.add(agent);
        }
    }

    public void removeAgent(Agent agent) {
        AgentList.removeAgent(agents, agent);
    }
}
