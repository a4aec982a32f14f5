/*
 * Login page shown in a web view. After each page finishes loading, it reads the cookies for that
 * URL and passes them, with the URL, to checkLoginResult. When that returns true, loading stops
 * and the activity finishes with RESULT_OK and a weblogin extra of 1. The base check always
 * returns false, so a subclass decides what a completed login looks like.
 */
package com.zenmenix.bbsframework.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

public class BBSWebLogin extends BBSWebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void handlePageFinished(WebView webView, String url) {
        super.handlePageFinished(webView, url);
        try {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(url);
        Log.d("wc:", String.format("url: %s", url));
        boolean finished = false;
        // When the URL has no cookies, the login counts as unfinished.
        if (cookies != null)
            finished = checkLoginResult(url, cookies);
        if (finished) {
            webView.stopLoading();
            Intent intent = new Intent();
            intent.putExtra("weblogin", 1);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        } catch (Exception e) {
            Log.e("wc: Exception", e.toString());
        }
    }
    public boolean checkLoginResult(String url, String cookies) {
        return false;
    }
}
