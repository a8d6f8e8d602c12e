/*
 * Holds a player as the listener receives it: an account id and a player type, both null until
 * set.
 */
package com.evvodor.gpassport;

/**
 * 登录后的玩家：账号id与玩家类型
 */
public class GamePlayer {
    private String id;
    private PlayerType playerType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public PlayerType getPlayerType() {
        return playerType;
    }

    public void setPlayerType(PlayerType playerType) {
        this.playerType = playerType;
    }
}
