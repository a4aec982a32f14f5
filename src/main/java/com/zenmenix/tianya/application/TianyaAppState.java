package com.zenmenix.tianya.application;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenmenix.bbsframework.WebSession;
import com.zenmenix.bbsframework.data.model.ThemeManager;
import com.zenmenix.bbsframework.util.StringUtils;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.protocol.HttpClientContext;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * The app's session with the forum site, one instance. Pages are fetched through the session's
 * http client and cookie store, so they carry the login cookies.
 */
public class TianyaAppState extends WebSession {
    private static TianyaAppState instance;

    private String errorMessage;
    // board and id of the thread page last loaded, the one a reply goes to
    private String threadBoard;
    private String threadId;

    public static synchronized TianyaAppState getInstance() {
        if (instance == null) {
            instance = new TianyaAppState();
        }
        return instance;
    }

    // Called from WebSession's constructor, so these return constants rather than fields.
    @Override
    public String getPageUrl() {
        return "http://bbs.tianya.cn/m/home.jsp";
    }

    @Override
    public String getCookieDomain() {
        return ".tianya.cn";
    }

    /**
     * The forum's own pages: a login has finished once the web view lands on one of them.
     */
    @Override
    public String[] getLoginFailMarkers() {
        return new String[]{"bbs.tianya.cn"};
    }

    @Override
    public String[] getLoginSuccessMarkers() {
        return new String[]{"user=", "sid="};
    }

    /**
     * The page the site sends to after a logout.
     */
    @Override
    public String[] getErrorMarkers() {
        return new String[]{"from=logout"};
    }

    /**
     * The login page; the thread screen opens it when a reply needs a login.
     */
    @Override
    public String getReferer() {
        return "http://passport.tianya.cn/login.jsp";
    }

    @Override
    public String getSiteName() {
        return "天涯社区";
    }

    @Override
    public String getVerifyCodeUrl() {
        return "http://bbs.tianya.cn/api/verifycode.jsp";
    }

    /**
     * Type 0 downloads with the desktop user agent, any other type with the mobile one.
     */
    @Override
    public Bitmap fetchVerifyCode(String url, int useragentType) {
        byte[] data = download(url, useragentType == 0 ? userAgent : mobileUserAgent);
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * The page's text, or null when it can't be had.
     */
    public String fetchPage(String url) {
        byte[] data = download(url, userAgent);
        try {
            return data == null ? null : new String(data, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    private byte[] download(String url, String agent) {
        if (url == null) {
            return null;
        }
        HttpGet get = new HttpGet(url);
        get.setHeader("User-Agent", agent);
        // A child of the session's context: it reads the shared cookie store, while each request's
        // own attributes stay apart.
        HttpClientContext context = HttpClientContext.adapt(new BasicHttpContext(httpContext));
        try {
            CloseableHttpResponse response = httpClient.execute(get, context);
            try {
                HttpEntity entity = response.getEntity();
                if (response.getStatusLine().getStatusCode() != 200 || entity == null) {
                    return null;
                }
                return EntityUtils.toByteArray(entity);
            } finally {
                response.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Where the version file is.
     */
    public String getUpdateUrl() {
        return "http://app.zenmenix.com/tianya/version.txt";
    }

    /**
     * Settings are written as they change; they are read again so every screen and loader sees
     * the stored values.
     */
    public void saveSettings() {
        ThemeManager.getInstance().reload();
    }

    /**
     * Drops what is held in memory; the login stays.
     */
    public void clearCache() {
        errorMessage = null;
        threadBoard = null;
        threadId = null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Set by the thread loader for each page it loads.
     */
    public void setOpenThread(String board, String id) {
        threadBoard = board;
        threadId = id;
    }

    /**
     * Asks the site whether this session may reply to the open thread. 0 yes, 1 the site wants
     * the verification code first (text carries it on the next try), anything else an error
     * whose message getErrorMessage gives.
     */
    public int prepareReply(String text) {
        errorMessage = null;
        if (threadBoard == null || threadId == null) {
            errorMessage = "没有打开的帖子";
            return -1;
        }
        String url = String.format("http://bbs.tianya.cn/api/replycheck.jsp?item=%s&artId=%s", threadBoard, threadId);
        try {
            if (text != null) {
                url += "&vcode=" + URLEncoder.encode(text, "UTF-8");
            }
        } catch (IOException e) {
            return -1;
        }
        String answer = fetchPage(url);
        String code = StringUtils.find(answer, "\"code\":(-?\\d+)", 1);
        if (code == null) {
            errorMessage = "无法连接论坛，请稍后再试。";
            return -1;
        }
        errorMessage = StringUtils.find(answer, "\"message\":\"([^\"]*)\"", 1);
        return Integer.parseInt(code);
    }
}
