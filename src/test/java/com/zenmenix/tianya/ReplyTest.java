/*
 * Takes the thread screen's reply action through the login screen, the verification-code dialog
 * and the site's refusal, with the network answered by the shared server. Each test starts logged
 * out. The static helpers are also used by other tests: postLogin sends the login form and copies
 * its Set-Cookie headers into CookieManager under the redirect target, logIn then hands those
 * cookies to TianyaAppState, and chooseReply and waitForReplyPage drive the thread menu and check
 * the intent it produces.
 */
package com.zenmenix.tianya;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;

import com.zenmenix.bbsframework.WebSession;
import com.zenmenix.tianya.activity.TianyaThreadActivity;
import com.zenmenix.tianya.activity.TianyaWebLogin;
import com.zenmenix.tianya.activity.TianyaWebViewReply;
import com.zenmenix.tianya.application.TianyaAppState;
import com.zenmenix.tianya.dialog.ThreadOptionsDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static com.zenmenix.tianya.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The thread menu's reply: login, the reply page, the verification code, the site's refusal. */
public class ReplyTest extends AppTestBase {
    /**
     * The mobile page the reply screen must open; the login cookie has to be readable for this URL
     * too.
     */
    private static final String MOBILE_URL = "https://bbs.tianya.cn/m/post-free-10001-1.shtml";

    /**
     * Login state is held both in the app session and in the web view's cookies, so both are
     * cleared.
     */
    @Before
    public void loggedOut() {
        TianyaAppState.getInstance().clearSession();
        CookieManager.getInstance().removeAllCookies(null);
    }

    /** Logs in on the stand-in's login page; its cookies go where the web view keeps them. */
    static String postLogin(String user, String password) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://passport.tianya.cn/login.jsp").openConnection();
        // Redirects are not followed, so the 302 itself, its Location and its Set-Cookie headers
        // can be read.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("username=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, c.getResponseCode());
        String home = c.getHeaderField("Location");
        // Header names are compared case-insensitively; the status-line entry has a null key,
        // which equalsIgnoreCase rejects.
        for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet())
            if ("Set-Cookie".equalsIgnoreCase(h.getKey()))
                for (String cookie : h.getValue()) CookieManager.getInstance().setCookie(home, cookie);
        return home;
    }

    /** Logs in the way the login screen's finished page does. */
    static void logIn(String user, String password) throws IOException {
        String home = postLogin(user, password);
        // verifyAndApplyCookie must accept the cookies stored for the home URL, as it would after
        // the login page finishes.
        assertTrue(TianyaAppState.getInstance().verifyAndApplyCookie(home, CookieManager.getInstance().getCookie(home)));
    }

    static void chooseReply(TianyaThreadActivity thread) {
        thread.findViewById(R.id.menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tool_ex_reply).performClick();
    }

    static Intent waitForReplyPage(TianyaThreadActivity thread) {
        // The start happens asynchronously, so the intent is peeked without being consumed until
        // it appears, then taken.
        waitUntil(() -> shadowOf(thread).peekNextStartedActivity() != null);
        Intent reply = nextStarted(thread);
        assertEquals(TianyaWebViewReply.class.getName(), reply.getComponent().getClassName());
        assertEquals(MOBILE_URL, reply.getStringExtra("url"));
        return reply;
    }

    @Test
    public void replyAsksToLogInAndThenOpensTheMobileReplyPage() throws Exception {
        TianyaThreadActivity thread = openThread(thread1(), 1);
        chooseReply(thread);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("你尚未登录论坛，是否现在登录?", shadowOf(ask).getMessage().toString());
        // In this dialog the negative button is the one that leads to the login screen.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> shadowOf(thread).peekNextStartedActivity() != null);
        Intent toLogin = nextStarted(thread);
        assertEquals(TianyaWebLogin.class.getName(), toLogin.getComponent().getClassName());

        TianyaWebLogin login = open(TianyaWebLogin.class, toLogin);
        WebView loginView = (WebView) login.findViewById(R.id.i_webView);
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, loginView.getSettings().getMixedContentMode());
        // The login form finishing its own load must leave the screen open; only the page reached
        // after the POST closes it.
        shadowOf(loginView).getWebViewClient().onPageFinished(loginView, toLogin.getStringExtra("url"));
        assertFalse("the login form itself is no login", login.isFinishing());
        String home = postLogin("alice", "alice123");
        shadowOf(loginView).getWebViewClient().onPageFinished(loginView, home);
        assertTrue("a finished login closes the login screen", login.isFinishing());
        // No log entry under the wc: tag may contain the session cookie.
        assertTrue(ShadowLog.getLogsForTag("wc:").stream().noneMatch(log -> log.msg.contains("sid=")));
        assertTrue(TianyaAppState.getInstance().isCookieValid());

        // The login screen's result is handed back to the thread screen by hand, since the two
        // were built separately.
        shadowOf(thread).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        AlertDialog replyNow = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("登陆成功, 是否回复本帖？", shadowOf(replyNow).getMessage().toString());
        replyNow.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent reply = waitForReplyPage(thread);
        Map<?, ?> headers = (Map<?, ?>) reply.getSerializableExtra("additionalHttpHeaders");
        assertEquals(WebSession.getMobileUserAgent(), headers.get("User-Agent"));
        // The login cookie must also be readable for the mobile reply URL.
        assertTrue(CookieManager.getInstance().getCookie(MOBILE_URL).contains("sid="));

        TianyaWebViewReply page = open(TianyaWebViewReply.class, reply);
        WebView pageView = (WebView) page.findViewById(R.id.i_webView);
        shadowOf(pageView).getWebViewClient().onPageFinished(pageView, MOBILE_URL);
        // Once the page finishes, the screen loads a javascript: URL that clicks the text-area
        // container.
        assertEquals("javascript:document.getElementById('textAreaContainer').click()", shadowOf(pageView).getLastLoadedUrl());
        // a second web page opened and closed over it leaves this page its own bar
        Robolectric.buildActivity(TianyaWebViewReply.class, reply).setup().destroy();
        assertEquals(page.findViewById(R.id.navbar), page.getNavigationBar());
    }

    /**
     * For bob the server asks for a code: the test waits for the options dialog and the code the
     * server issued, types it in and submits, and only then does the reply page open.
     */
    @Test
    public void replyAsksForTheCodeWhenTheSiteWantsIt() throws Exception {
        logIn("bob", "bob123");
        TianyaThreadActivity thread = openThread(thread1(), 1);
        chooseReply(thread);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ThreadOptionsDialog && server.lastVerifyCode() != null);
        Dialog code = ShadowDialog.getLatestDialog();
        ((EditText) code.findViewById(R.id.vc)).setText(server.lastVerifyCode());
        code.findViewById(R.id.btn_submit).performClick();
        waitForReplyPage(thread);
    }

    /**
     * For carol the site refuses the reply: its message appears as a toast, and no screen is
     * started.
     */
    @Test
    public void replyShowsTheSitesErrorWhenItRefuses() throws Exception {
        logIn("carol", "carol123");
        TianyaThreadActivity thread = openThread(thread1(), 1);
        chooseReply(thread);
        waitUntil(() -> "您的账号已被禁言，暂时不能回帖".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(thread).getNextStartedActivity());
    }
}
