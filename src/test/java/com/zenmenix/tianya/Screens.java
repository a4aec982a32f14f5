package com.zenmenix.tianya;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenmenix.bbsframework.adapter.ActivityListAdapter;
import com.zenmenix.bbsframework.data.model.BBSPost;
import com.zenmenix.tianya.activity.TianyaActivity;
import com.zenmenix.tianya.activity.TianyaThreadActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.zenmenix.tianya.AppTestBase.waitUntil;
import static org.robolectric.Shadows.shadowOf;

/** What the tests do on the app's screens as a person would: open, read lists, follow links. */
final class Screens {
    private Screens() {
    }

    /** The main tab screen; the tabs' screens share its navigation bar. */
    static TianyaActivity main() {
        return Robolectric.buildActivity(TianyaActivity.class).setup().get();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The topic list of a list screen (one header row before the adapter's rows). */
    static ListView list(Activity screen) {
        return ((PullToRefreshListView) screen.findViewById(R.id.topic_listview)).getRefreshableView();
    }

    static ActivityListAdapter<?> rows(ListView list) {
        return (ActivityListAdapter<?>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** How many rows the adapter shows besides the load-more row. */
    static int shownCount(ActivityListAdapter<?> rows) {
        return rows.getCount() - (rows.isLoadMoreEnabled() ? 1 : 0);
    }

    /** Waits until the list holds at least n rows besides the load-more row. */
    static ActivityListAdapter<?> waitForRows(Activity screen, int n) {
        ListView list = list(screen);
        waitUntil(() -> list.getAdapter() != null && shownCount(rows(list)) >= n);
        return rows(list);
    }

    /** Starts a tab's screen as the tab host would, with the main screen as its parent. */
    static <T extends Activity> T tab(Activity main, Class<T> cls) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, new Intent(main, cls));
        shadowOf(controller.get()).setParent(main);
        return controller.setup().get();
    }

    /** The stand-in site's first thread, as a list hands it to the thread screen. */
    static Intent thread1() {
        BBSPost post = new BBSPost();
        post.setUrl("http://bbs.tianya.cn/post-free-10001-1.shtml");
        post.setTitle("我在小城开了十年面馆");
        return new Intent(RuntimeEnvironment.getApplication(), TianyaThreadActivity.class).putExtra("BBSItem", post);
    }

    static Intent nextStarted(Activity screen) {
        return shadowOf(screen).getNextStartedActivity();
    }

    static WebView webView(TianyaThreadActivity thread) {
        return (WebView) thread.findViewById(R.id.webView);
    }

    /** Opens the thread screen; its page template finishing loading starts the first page load. */
    static TianyaThreadActivity openThread(Intent intent, int expectedPage) {
        TianyaThreadActivity thread = open(TianyaThreadActivity.class, intent);
        WebView web = webView(thread);
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        waitForPage(thread, expectedPage);
        return thread;
    }

    /** Waits until the thread screen's footer shows the page as loaded. */
    static void waitForPage(TianyaThreadActivity thread, int page) {
        WebView web = webView(thread);
        waitUntil(() -> {
            String last = shadowOf(web).getLastLoadedUrl();
            return last != null && last.startsWith("javascript:setSection('foot_block'") && last.contains("第" + page + "页");
        });
    }
}
