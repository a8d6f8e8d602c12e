/*
 * Stand-in for the passport server (the maker's backend, which cannot be had here): a small HTTP
 * server on 127.0.0.1 that keeps its accounts in memory and answers ApiHelper's login and verify
 * requests with {code, userId, playerType}. Point SDKAgent.getSettings().setBaseUrl at getBaseUrl().
 */
package com.evvodor.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PassportServer {

    static final int CODE_SUCCESS = 100000;
    static final int CODE_OTHER_ACCOUNT = 100011;
    static final int CODE_NO_APP = 100001;
    static final int CODE_UNKNOWN_USER = 100002;

    private final HttpServer server;
    private final Set<String> accounts = new HashSet<>();
    /** playerId -> the account that it is bound to */
    private final Map<String, String> players = new HashMap<>();
    private int nextId = 10001;

    private PassportServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v6/account/login.do", exchange -> answer(exchange, true));
        server.createContext("/v6/account/verify.do", exchange -> answer(exchange, false));
    }

    public static PassportServer start() throws IOException {
        PassportServer passportServer = new PassportServer();
        passportServer.server.start();
        return passportServer;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, boolean login) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        Map<String, Object> result;
        synchronized (this) {
            if (query.get("appId").isEmpty())
                result = result(CODE_NO_APP, null, 0);
            else if (login)
                result = login(query.get("playerId"), query.get("userId"));
            else if (accounts.contains(query.get("userId")))
                result = result(CODE_SUCCESS, query.get("userId"), 3);
            else
                result = result(CODE_UNKNOWN_USER, null, 0);
        }
        byte[] body = new Gson().toJson(result).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, Object> login(String playerId, String userId) {
        boolean known = accounts.contains(userId);
        if (playerId.isEmpty())
            return result(CODE_SUCCESS, known ? userId : newAccount(), 1);
        String holder = players.get(playerId);
        if (holder == null) {
            holder = known ? userId : newAccount();
            players.put(playerId, holder);
        } else if (!userId.isEmpty() && !holder.equals(userId)) {
            return result(CODE_OTHER_ACCOUNT, holder, 2);
        }
        return result(CODE_SUCCESS, holder, 2);
    }

    private String newAccount() {
        String id = String.valueOf(nextId++);
        accounts.add(id);
        return id;
    }

    private static Map<String, Object> result(int code, String userId, int playerType) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", code);
        result.put("userId", userId);
        result.put("playerType", playerType);
        return result;
    }

    /** Query parameters; a missing one reads as empty. */
    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                return getOrDefault(key, "");
            }
        };
        if (rawQuery == null)
            return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }
}
