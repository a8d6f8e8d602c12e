/*
 * Names the three kinds of signed-in player and maps each to the integer code that is stored in
 * preferences and returned by the login server.
 */
package com.evvodor.gpassport;

/**
 * 登录后玩家类型
 */

public enum  PlayerType {
    //游戏玩家
    GamePlayer(2),
    //游客
    GuestPlayer(1),
    //平台玩家
    GumpPlayer(3);

    private int type;

    PlayerType(int type) {
        this.type = type;
    }


    /**
     * Returns null for any code other than 1, 2 or 3, and Passport.getGumpId passes that result
     * straight on to the player.
     */
    public static PlayerType parse(int type) {
        switch (type) {
            case 1:
                return GuestPlayer;
            case 2:
                return GamePlayer;
            case 3:
                return GumpPlayer;
        }
        return null;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        switch (type) {
            case 1: return "GuestPlayer";
            case 2: return "GamePlayer";
            case 3: return "GumpPlayer";
        }
        return "PlayerType{" +
                "type=" + type +
                '}';

    }
}
