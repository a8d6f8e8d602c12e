/*
 * The Gson target for the passport server's JSON answers: a result code, an account id and a
 * numeric player type.
 */
package com.evvodor.http;

public class Response {
    private int code;
    private String userId;
    private int playerType;

    public int getCode() {
        return code;
    }

    public String getUserId() {
        return userId;
    }

    public int getPlayerType() {
        return playerType;
    }
}
