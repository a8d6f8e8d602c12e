/*
 * Holds string keys shared across the SDK, here the player id key.
 */
package com.evvodor;

public class Constants {

    public static class Keys {
        public static final String PLAYER_ID = "playerId";
    }
}
