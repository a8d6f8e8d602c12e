/*
 * Hosts a web page that links the currently signed-in game account to a platform account and hands
 * the result back to a caller. start stores the caller's callback in a static field and launches
 * the activity, and onCreate loads the server's link page with the app and user ids. The page
 * reports back through the JavaScript object named sdk. Its handlers act only while the WebView is
 * on the login server's host, and then they finish the activity and call the stored callback. The
 * callback is dropped when the activity is finally destroyed.
 */
package com.evvodor.gpassport;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvodor.SDKAgent;
import com.evvodor.utils.ResUtil;
import com.evvodor.utils.Util;

/**
 * 通过已登录的游戏账号连接已登录的平台账号
 */

public class GumpLoginActivity extends AppCompatActivity{
    private WebView webView;
    private volatile String currentPageUrl;

    /**
     * The callback lives in a static field because an Intent cannot carry it; a second start
     * before the first activity finishes replaces it.
     */
    public static void start(Activity activity, LoginCallback callback) {
        pendingCallback = callback;
        activity.startActivity(new Intent(activity, GumpLoginActivity.class));
    }

    /**
     * Debug settings choose the development host, and otherwise the production host is used; both
     * share the same link path.
     */
    private String getLoginUrl() {
        String serverUrl;
        boolean debug = SDKAgent.getSettings().isDebug();
        if (debug)
            serverUrl = "https://dev.passport-sdk.example/";
        else
            serverUrl = "https://api.passport-sdk.example/";
        String urlSuffix = "v6/account/link/index.do";
        serverUrl += urlSuffix;
        return serverUrl;
    }

    /**
     * Only the scheme and host are compared, ignoring case, so any path on the login server
     * counts. A page on another host, or a null URL before any page has started, returns false.
     */
    private boolean isLoginServerPage(String url) {
        if (url == null)
            return false;
        Uri page = Uri.parse(url);
        Uri login = Uri.parse(getLoginUrl());
        return login.getScheme() != null && login.getScheme().equalsIgnoreCase(page.getScheme())
                && login.getHost() != null && login.getHost().equalsIgnoreCase(page.getHost());
    }

    private static LoginCallback pendingCallback;

    public interface LoginCallback {
        void onLoginSucceeded(GamePlayer player);
        void onLoginFailed(Throwable e);
    }

    private void initWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        WebSettings settings = webView.getSettings();
        //开启本地DOM存储
        settings.setDomStorageEnabled(true);
        //隐藏webview滚动条
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        //不保存密码
        webView.getSettings().setSavePassword(false);
        //允许webView打开新的窗口
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setUserAgentString(getUserAgent());
        //debug模式下允许调试网页
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && SDKAgent.getSettings().isDebug()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recorded so the JavaScript handlers can check which page is showing when they
                // are called.
                currentPageUrl = url;
                super.onPageStarted(view, url, favicon);
            }

            // Returning true means the WebView never loads a link on its own. http and https links
            // are loaded in this same view, and other schemes go to the system as a view intent.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        //没有应用能打开此链接，留在当前页
                    }
                }
                return true;
            }

            // Gives the same handling on devices older than Lollipop, where only this string
            // overload is called.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        //没有应用能打开此链接，留在当前页
                    }
                }
                return true;
            }
        });

        // Exposed to page scripts as the sdk object, whose onResult is SdkJsCallback.onResult.
        webView.addJavascriptInterface(new SdkJsCallback() {

            @Override
            public void onClose() {
                finish();
            }

            @Override
            public void onLinked(String gumpId, int playerType) {
                // Results that arrive while another site is shown are ignored, so only the login
                // server's pages can report a link.
                if (!isLoginServerPage(currentPageUrl))
                    return;
                GamePlayer gumpLogined = new GamePlayer();
                gumpLogined.setId(gumpId);
                // Marked GumpPlayer, the type that Passport.link saves so that the next sign-in
                // verifies this id.
                gumpLogined.setPlayerType(PlayerType.GumpPlayer);

                // finish does not destroy the activity at once, so pendingCallback is still set
                // when the callback below runs.
                finish();

                if(null != pendingCallback)
                    pendingCallback.onLoginSucceeded(gumpLogined);
            }

            @Override
            public void onLinkException(Throwable e) {
                if (!isLoginServerPage(currentPageUrl))
                    return;
                finish();

                if(null != pendingCallback)
                    pendingCallback.onLoginFailed(e);
            }

        }, "sdk");

    }


    /**
     * Fills the fixed mobile browser template with the OS release, device model and build id, so
     * the page sees an ordinary mobile browser string.
     */
    private String getUserAgent() {
        String userAgent = "Mozilla/5.0 (Linux; Android %s; %s Build/%s) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.132 Mobile Safari/537.36";
        String systemVersion = Build.VERSION.RELEASE;
        String systemModel = Build.MODEL;
        String buildVersion = Build.ID;

        userAgent = String.format(userAgent, systemVersion, systemModel, buildVersion);

        return userAgent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtil.getLayoutId(this, "activity_gump_login"));

        webView = findViewById(ResUtil.getId(this,"content"));
        initWebView();
        // Appends ?appId=<appId>&userId=<uid> from SDKAgent's current values to the link URL;
        // Passport.link refuses to start without a uid.
        StringBuilder url = new StringBuilder(getLoginUrl());
        url.append("?appId");
        url.append("=" + SDKAgent.appId);
        url.append("&userId");
        url.append("=" + SDKAgent.uid);
        webView.loadUrl(url.toString());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //release pendingCallback, unless the page is only recreated (e.g. rotated)
        if (isFinishing())
            pendingCallback = null;

        Util.clearFacebookCookies(getApplicationContext());
    }
}
