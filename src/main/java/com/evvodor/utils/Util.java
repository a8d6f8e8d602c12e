/*
 * Expires every WebView cookie stored for the Facebook addresses by writing each one back with an
 * empty value and Max-Age=0, then flushes the change to storage; cookies of other hosts are left
 * alone.
 */
package com.evvodor.utils;

import android.content.Context;
import android.webkit.CookieManager;

public class Util {

    private static final String[] FACEBOOK_URLS = {
            "https://facebook.com", "https://www.facebook.com", "https://m.facebook.com"};

    /**
     * 让WebView里Facebook域名下的cookie过期，下次打开关联页时Facebook是未登录状态
     */
    public static void clearFacebookCookies(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        for (String url : FACEBOOK_URLS) {
            String cookies = cookieManager.getCookie(url);
            if (cookies == null)
                continue;
            for (String cookie : cookies.split(";")) {
                // getCookie returns a string such as "a=1; b=2", so splitting it yields pieces
                // like " b=2", and the trimmed part before '=' gives the name "b".
                String name = cookie.split("=")[0].trim();
                cookieManager.setCookie(url, name + "=; Domain=.facebook.com; Max-Age=0");
            }
        }
        cookieManager.flush();
    }
}
