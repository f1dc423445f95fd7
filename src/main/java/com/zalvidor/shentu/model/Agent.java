package com.zalvidor.shentu.model;

// 多游戏模式的代理 (游戏)
public class Agent {
    private String gameId;
    private String name;

    public Agent(String gameId, String name) {
        this.gameId = gameId == null ? "" : gameId;
        this.name = name == null ? "" : name;
    }

    public String getGameID() {
        return gameId;
    }

    public String getName() {
        return name;
    }
}
