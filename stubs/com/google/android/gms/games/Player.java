/*
 * Stand-in for a Google Play Games player (Google Play services, not served here).
 */
package com.google.android.gms.games;

public class Player {

    private final String playerId;

    Player(String playerId) {
        this.playerId = playerId;
    }

    public String getPlayerId() {
        return playerId;
    }
}
