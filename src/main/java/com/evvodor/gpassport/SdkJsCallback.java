/*
 * Parses the JSON result that the linking web page sends back and routes it to one of three
 * abstract handlers, which the hosting activity implements.
 */
package com.evvodor.gpassport;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

/**
 * 网页通过 JS 接口回传账号关联结果
 */
public abstract class SdkJsCallback {

    class ResultCode {
        static final int CODE_SUCCESS = 100000;
        static final int CODE_ERROR_A = 200001;
        static final int CODE_ERROR_B = 200002;
    }

    class LinkResult {
        @Expose
        int code;
        @Expose
        int action;
        @Expose
        String userId;
        @Expose
        int playerType;
    }

    /**
     * Empty input or an action of 1 closes the page. Otherwise code 100000 reports the userId and
     * playerType as linked, and any other code becomes an exception carrying that code. Gson
     * throws on malformed JSON.
     */
    @JavascriptInterface
    public void onResult(String jsonResult) {

        if(TextUtils.isEmpty(jsonResult)) {
            onClose();

            return;
        }

        Gson gson = new Gson();
        LinkResult result = gson.fromJson(jsonResult, LinkResult.class);

        if(result.action == 1) {
            //点了关闭按钮
            onClose();
        } else {

            if(result.code == ResultCode.CODE_SUCCESS) {
                onLinked(result.userId, result.playerType);
            } else {
                onLinkException(new Exception("error code:" + result.code));
            }
        }
    }

    public abstract void onClose();
    public abstract void onLinked(String gumpId, int playerType);
    public abstract void onLinkException(Throwable e);
}
