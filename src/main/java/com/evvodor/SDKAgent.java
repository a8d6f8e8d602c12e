/*
 * Keeps process-wide SDK state: the app, channel and user ids that the game and the sign-in flow
 * set, and one Settings object that picks the passport server address. assembleCommonParam turns
 * the app and channel ids into the base query map for requests. ApiHelper reads getBaseUrl each
 * time it hands out its interface, so a later setBaseUrl or setDebug takes effect on the next
 * request.
 */
package com.evvodor;

import java.util.HashMap;
import java.util.Map;

public class SDKAgent {

    public static String appId;
    public static String channelId;
    /**
     * The signed-in player's id; the tests expect it to equal the reported player's id after
     * sign-in, and switching and linking refuse to run while it is null.
     */
    public static String uid;

    private static final Settings settings = new Settings();

    public static Settings getSettings() {
        return settings;
    }

    /**
     * 每个请求都带的公共参数
     */
    public static Map<String, String> assembleCommonParam() {
        Map<String, String> params = new HashMap<>();
        // appId and channelId must be set first: a null goes into the map as is, and Retrofit
        // rejects null values in a @QueryMap.
        params.put("appId", appId);
        params.put("channelId", channelId);
        params.put("from", "android");
        return params;
    }

    public static class Settings {
        private boolean debug;
        private String baseUrl;

        public boolean isDebug() {
            return debug;
        }

        public void setDebug(boolean debug) {
            this.debug = debug;
        }

        /**
         * passport服务器的API地址，未设置时按debug取正式或测试服
         */
        public String getBaseUrl() {
            // An explicit address always wins over debug; the tests point it at a local server
            // this way.
            if (baseUrl != null)
                return baseUrl;
            return debug ? "https://dev.passport-sdk.example/" : "https://api.passport-sdk.example/";
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }
    }
}
