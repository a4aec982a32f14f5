/*
 * Shows one thread loaded by ThreadDataProvider and runs the reply flow. A reply click starts a
 * ReplyTask, which calls TianyaAppState.prepareReply in the background. The result code then opens
 * the reply, shows ThreadOptionsDialog to collect a code that starts another task, or shows the
 * stored error. Login state, user agent, referer and cookies all come from the TianyaAppState
 * singleton. shouldSkipReply can open the mobile reply web page instead.
 */
package com.zenmenix.tianya.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import com.zenmenix.bbsframework.activity.BBSThreadActivity;
import com.zenmenix.bbsframework.data.task.AsyncLoader;
import com.zenmenix.bbsframework.listener.ThreadOptionListener;
import com.zenmenix.bbsframework.util.StringUtils;
import com.zenmenix.tianya.application.TianyaAppState;
import com.zenmenix.tianya.data.provider.ThreadDataProvider;
import com.zenmenix.tianya.dialog.ThreadOptionsDialog;

import cz.msebera.android.httpclient.cookie.Cookie;

import java.util.List;

public class TianyaThreadActivity extends BBSThreadActivity {
    /**
     * Static nested class, so it keeps no implicit reference to the activity, and AsyncLoader
     * hands the activity to each callback as context. It takes a String input, reports no progress
     * and returns an Integer result code.
     */
    private static class ReplyTask extends AsyncLoader<String, Void, Integer, TianyaThreadActivity> {
        /**
         * Only valid between onPreExecute and onPostExecute of the same task.
         */
        private ProgressDialog progressDialog;

        public ReplyTask(TianyaThreadActivity activity) {
            super(activity);
        }

        @Override
        protected Integer doInBackground(TianyaThreadActivity context, String... params) {
            // Only the first parameter is read, and any extra parameters are ignored.
            String text = params[0];
            // The int code from TianyaAppState is boxed into the Integer that onPostExecute
            // receives.
            return TianyaAppState.getInstance().prepareReply(text);
        }

        @Override
        protected void onPostExecute(TianyaThreadActivity context, Integer result) {
            super.onPostExecute(context, result);
            progressDialog.dismiss();
            // 0 opens the reply, 1 asks for input through the dialog, anything else shows the error
            if (result == 0) {
                context.openReply();
            } else if (result == 1) {
                // Mode 0 makes the dialog's text start a new ReplyTask. The cycle repeats until
                // prepareReply returns 0 or an error code.
                context.askForVerifyCode(0);
            } else {
                context.onReplyFailed();
            }
        }

        @Override
        protected void onPreExecute(TianyaThreadActivity context) {
            super.onPreExecute(context);
            // A new dialog is made for each run. onPostExecute relies on this having run first.
            progressDialog = new ProgressDialog(context);
            progressDialog.show();
        }
    }

    /**
     * mode decides what the entered text is used for. Only mode 0 acts, and any other mode ignores
     * the result.
     */
    private void askForVerifyCode(final int mode) {
        ThreadOptionsDialog dialog = new ThreadOptionsDialog(this);
        dialog.setListener(new ThreadOptionListener() {

            @Override
            public void onResult(String text) {
                if (mode == 0) {
                    // The entered text becomes the code argument of a new task.
                    startReplyTask(text);
                }
            }
        });
        dialog.show();
    }

    private void startReplyTask(String code) {
        // Each call runs a separate task. The code is null on the first attempt.
        ReplyTask replyTask = new ReplyTask(this);
        replyTask.execute(code);
    }

    @Override
    protected String getBannerPosId() {
        return "YOUR_GDT_BANNER_POS_ID";
    }

    @Override
    protected boolean isLoggedIn() {
        // The user counts as logged in only while TianyaAppState reports its stored cookie as
        // valid.
        return TianyaAppState.getInstance().isCookieValid();
    }

    @Override
    protected void onReplyClicked() {
        // Null marks the first attempt, made before any code has been entered.
        startReplyTask(null);
    }

    @Override
    protected Class<?> getLoginClass() {
        // The login screen checks its result cookies through TianyaAppState.verifyAndApplyCookie.
        return TianyaWebLogin.class;
    }

    @Override
    protected void onReplyFailed() {
        // Shows whatever getErrorMessage returns at the moment the task finishes.
        Toast.makeText(this, TianyaAppState.getInstance().getErrorMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    protected com.zenmenix.bbsframework.data.source.ThreadLoader createThreadLoader() {
        return new ThreadDataProvider();
    }

    @Override
    public void showSplash() {
        super.showSplash();
        SplashActivity.launch(this);
    }

    @Override
    protected String getAppId() {
        return "YOUR_GDT_APP_ID";
    }

    @Override
    protected String getNativePosId() {
        return "YOUR_GDT_NATIVE_POS_ID";
    }

    @Override
    public String getUserAgent() {
        return TianyaAppState.getInstance().getUserAgent();
    }

    @Override
    public String getRefererUrl() {
        return TianyaAppState.getInstance().getReferer();
    }

    @Override
    public List<Cookie> getCookies() {
        return TianyaAppState.getInstance().getCookies();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Class<?> getReplyClass() {
        // Returns null, so no separate reply class is given to the base class.
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected Boolean shouldSkipReply(String content) {
        // For "post-abc-123-4.shtml", group 1 gives board "abc", group 2 gives threadId "123" and the
        // page pattern gives "4".
        String board = StringUtils.find(currentUrl, "post-(\\S+)-(\\S+)-", 1);
        String threadId = StringUtils.find(currentUrl, "post-(\\S+)-(\\S+)-", 2);
        // The page pattern takes the digits just before .shtml.
        String pageNumber = StringUtils.find(currentUrl, "-(\\d+).shtml", 1);
        // A missing or empty page number falls back to page 1. For example, a url ending in
        // post-abc-123.shtml gives page "1".
        if (pageNumber == null || pageNumber.isEmpty()) {
            pageNumber = "1";
        }

        // Returns true only when both board and threadId were found. The reply web page then opens on
        // the mobile post url with the stored cookies.
        if (board != null && threadId != null) {
            // With board "abc", threadId "123" and page "4", this gives the mobile url ending in
            // m/post-abc-123-4.shtml.
            String url = String.format("https://bbs.tianya.cn/m/post-%s-%s-%s.shtml", board, threadId, pageNumber);
            // Uses the mobile user agent rather than getUserAgent, together with the cookies from
            // getCookies. The remaining arguments are passed as null.
            openReplyPage(url, getCookies(), null, TianyaAppState.getMobileUserAgent(), null, null);
            return true;
        }

        return false;
    }

    @Override
    protected Class<?> getWebViewClass() {
        // Names the reply web view activity handed to the base class.
        return TianyaWebViewReply.class;
    }
}
