/*
 * Web view screen for mobile Tianya pages. Url loading is left to the base class. When a mobile
 * post page finishes loading, a script clicks the element with id textAreaContainer.
 */
package com.zenmenix.tianya.activity;

import android.webkit.WebView;

import com.zenmenix.bbsframework.activity.BBSWebViewActivity;
import com.zenmenix.bbsframework.util.StringUtils;

public class TianyaWebViewReply extends BBSWebViewActivity {
    @Override
    public int resolveUrlLoading(WebView view, String location) {
        // Both branches are empty, so every url ends up in the base handling below.
        if (location.contains("bbs.tianya.cn/m/post")) {

        } else if (location.contains("bbs.tianya.cn/m/list")) {

        }
        return super.resolveUrlLoading(view, location);
    }

    @Override
    public void handlePageFinished(WebView view, String location) {
        // Base page handling runs before the script is injected.
        super.handlePageFinished(view, location);
        // The null check comes first, so matches is never called with a null location. A mobile
        // post url such as one containing m/post-abc-123 matches the pattern.
        if (location == null || location.isEmpty()) {

        } else if (StringUtils.matches(location, "bbs.tianya.cn/m/post-\\S+-\\d+")) {
            // Opens the reply box on mobile post pages
            view.loadUrl("javascript:document.getElementById('textAreaContainer').click()");
        }


    }
}
