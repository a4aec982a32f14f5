/*
 * Drives framework widgets and services through the app's screens under Robolectric and checks
 * views, dialogs, toasts, log entries or recorded start intents. Each test builds its own
 * activities with the Screens helpers. Steps that wait on network work use the shared server and
 * waitUntil from AppTestBase, polling until an asynchronous result lands instead of assuming it is
 * already there. Several tests set process-wide state before building the screen that reads it,
 * such as ThemeManager's fast-scroll mode, the http.proxyPort property and the ImageLoader caches.
 * The private helpers at the end search view trees by type and settings rows by tag.
 */
package com.zenmenix.tianya;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;
import com.zenmenix.bbsframework.activity.BBSImagePagerActivity;
import com.zenmenix.bbsframework.core.util.UpdateChecker;
import com.zenmenix.bbsframework.data.form.FormItem;
import com.zenmenix.bbsframework.data.model.ThemeManager;
import com.zenmenix.bbsframework.widget.BCChanelView;
import com.zenmenix.bbsframework.widget.BCNavigation;
import com.zenmenix.bbsframework.widget.PageDialog;
import com.zenmenix.tianya.activity.SplashActivity;
import com.zenmenix.tianya.activity.TianyaActivity;
import com.zenmenix.tianya.activity.TianyaFavorActivity;
import com.zenmenix.tianya.activity.TianyaFocusActivity;
import com.zenmenix.tianya.activity.TianyaHelpActivity;
import com.zenmenix.tianya.activity.TianyaHotActivity;
import com.zenmenix.tianya.activity.TianyaListActivity;
import com.zenmenix.tianya.activity.TianyaSettingActivity;
import com.zenmenix.tianya.activity.TianyaThreadActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.time.Duration;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.zenmenix.tianya.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Framework parts as the app uses them: title bar and section rows, page dialog and scroll handle, update check, help row, image Referer, crash report, splash on return. */
public class FrameworkHooksTest extends AppTestBase {
    /**
     * The URL that thread1() hands to the thread screen; the image pager must send it as the
     * Referer of its image request.
     */
    private static final String THREAD = "http://bbs.tianya.cn/post-free-10001-1.shtml";

    /**
     * Every tab is started with main as its parent, so each one writes into the single navigation
     * bar found on main, and title() reads whichever TextView child of that bar is visible.
     */
    @Test
    public void titleBarShowsEachTabAndSectionRowsSwitchSections() {
        TianyaActivity main = Robolectric.buildActivity(TianyaActivity.class).setup().get();
        BCNavigation bar = (BCNavigation) main.findViewById(R.id.navbar);
        tab(main, TianyaHotActivity.class);
        assertEquals("天涯热帖", title(bar));
        tab(main, TianyaFocusActivity.class);
        assertEquals("天涯聚焦", title(bar));
        tab(main, TianyaSettingActivity.class);
        assertEquals("偏好设置", title(bar));

        // boards: all boards (areas) / hot boards (topics)
        TianyaListActivity boards = tab(main, TianyaListActivity.class);
        // The board list replaces the text title with a section row, so no direct TextView child
        // of the bar is visible and title() returns null.
        assertNull(title(bar));
        BCChanelView sections = find(bar, BCChanelView.class);
        // The section row's third child carries the hot-boards label, and the clicks below use
        // index 2 for that list and index 0 for the all-boards list.
        assertEquals("热门板块", ((TextView) sections.getChildAt(2)).getText());
        ViewGroup container = (ViewGroup) boards.findViewById(R.id.container);
        // A section click swaps which of the container's two pull-to-refresh lists is visible:
        // index 2 shows the flat list, index 0 the expandable one.
        sections.getChildAt(2).performClick();
        assertEquals(View.VISIBLE, find(container, PullToRefreshListView.class).getVisibility());
        assertEquals(View.GONE, find(container, PullToRefreshExpandableListView.class).getVisibility());
        sections.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, find(container, PullToRefreshExpandableListView.class).getVisibility());
        assertEquals(View.GONE, find(container, PullToRefreshListView.class).getVisibility());

        // bookmarks: history / saved threads
        tab(main, TianyaFavorActivity.class);
        // The bookmarks screen puts up its own section row, so the row is looked up again instead
        // of reusing the board list's.
        assertEquals("历史记录", ((TextView) find(bar, BCChanelView.class).getChildAt(0)).getText());

        // a tab with a text title takes the section row away again
        tab(main, TianyaHotActivity.class);
        assertEquals("天涯热帖", title(bar));
        // find() searches the whole bar and returns null, so the section row has been removed, not
        // just hidden.
        assertNull(find(bar, BCChanelView.class));
    }

    /**
     * Each fast-scroll mode is set before a new thread screen is opened, so each screen's handle
     * layout reflects the mode in force when it was built: mode 0 puts the handle on the left,
     * mode 2 on the right.
     */
    @Test
    public void pageDialogGoesToChosenPageAndScrollHandleFollowsSetting() {
        ThemeManager.getInstance().setFastScrollMode(0);
        TianyaThreadActivity thread = openThread(thread1(), 1);
        RelativeLayout.LayoutParams handle = (RelativeLayout.LayoutParams) thread.findViewById(R.id.webview_scroll).getLayoutParams();
        assertEquals(View.VISIBLE, thread.findViewById(R.id.webview_scroll).getVisibility());
        // getRules() holds a nonzero value for each rule that is set, so left-alignment set and
        // right-alignment unset means the handle sits on the left edge.
        assertNotEquals(0, handle.getRules()[RelativeLayout.ALIGN_PARENT_LEFT]);
        assertEquals(0, handle.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);

        thread.findViewById(R.id.page).performClick();
        PageDialog dialog = (PageDialog) ShadowDialog.getLatestDialog();
        ListView pages = find(dialog.getWindow().getDecorView(), ListView.class);
        // Thread 1 has three pages, and the dialog starts with position 0, page 1, checked.
        assertEquals(3, pages.getCount());
        assertEquals(0, pages.getCheckedItemPosition());
        // Position 2 is page 3; choosing it closes the dialog, and the thread reloads until its
        // footer names page 3.
        pages.performItemClick(null, 2, 2);
        assertFalse(dialog.isShowing());
        waitForPage(thread, 3);

        ThemeManager.getInstance().setFastScrollMode(2);
        // open() is used instead of openThread(), so only the layout is checked and no page load
        // is awaited.
        TianyaThreadActivity right = open(TianyaThreadActivity.class, thread1());
        handle = (RelativeLayout.LayoutParams) right.findViewById(R.id.webview_scroll).getLayoutParams();
        assertEquals(0, handle.getRules()[RelativeLayout.ALIGN_PARENT_LEFT]);
        assertNotEquals(0, handle.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
    }

    /**
     * A server version code of 2 is above the app's own code, 1 (the crash report below shows
     * 1.0(1)), so building the main screen starts a check that ends in an offer dialog; the check
     * finishes asynchronously, hence the wait.
     */
    @Test
    public void updateCheckOffersNewerVersionAndSaysWhenThereIsNone() {
        server.data().versionCode = 2;
        TianyaActivity main = Robolectric.buildActivity(TianyaActivity.class).setup().get();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(server.data().versionMessage, shadowOf(offer).getMessage().toString());
        // Accepting queues one DownloadManager request; idling the main looper lets work posted by
        // the click run before the count is read.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());

        // With the server's code equal to the app's, the manual check from the settings row tagged
        // 21 ends in the no-update toast instead of a dialog.
        server.data().versionCode = 1;
        settingRow(tab(main, TianyaSettingActivity.class), 21).performClick();
        waitUntil(() -> "没有新的版本可更新！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void helpRowOnSettingsOpensTheHelpScreen() {
        // Under Robolectric the help row's click only records a start intent, so the test builds
        // the help screen from that intent itself.
        settingRow(tab(main(), TianyaSettingActivity.class), 16).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TianyaHelpActivity.class.getName(), open.getComponent().getClassName());
        TianyaHelpActivity help = open(TianyaHelpActivity.class, open);
        assertEquals("file:///android_asset/Help.html", shadowOf((WebView) help.findViewById(R.id.webView1)).getLastLoadedUrl());
        assertEquals("1.0", ((TextView) help.findViewById(R.id.textVersion)).getText().toString());
        // The bar's back button must finish the help screen.
        help.findViewById(R.id.bbs_nav_back).performClick();
        assertTrue(help.isFinishing());
    }

    /**
     * An UpdateChecker built directly, outside any screen, reports only through its listener; the
     * list is synchronized because the callbacks may arrive on another thread.
     */
    @Test
    public void updateCheckReportsAnUnreadableVersionFile() {
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        UpdateChecker checker = new UpdateChecker(RuntimeEnvironment.getApplication());
        checker.setListener(new UpdateChecker.UpdateListener() {
            public void onCheckFinished(int code) { heard.add("finished " + code); }
            public void onUpdateFound(String url, String msg) { heard.add("found " + url); }
            public void onLinkClicked(String url) { heard.add("link " + url); }
        });
        // The server does not serve this file, and the first callback heard must be
        // onCheckFinished with code -1, not onUpdateFound.
        checker.check("http://app.zenmenix.com/tianya/missing.txt");
        waitUntil(() -> heard.size() == 1);
        assertEquals("finished -1", heard.get(0));
    }

    /**
     * openImage(0) only records the pager intent; the test builds the pager itself later, after
     * its own HTTP server is ready to watch the image request.
     */
    @Test
    public void imagePagerSendsTheThreadsReferer() throws Exception {
        TianyaThreadActivity thread = openThread(thread1(), 1);
        thread.openImage(0);
        Intent pager = shadowOf(thread).getNextStartedActivity();
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        // Port 0 picks a free loopback port; the handler records each request's URI and Referer
        // header and answers 404 with no body.
        HttpServer imageHost = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        imageHost.createContext("/", ex -> {
            requests.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Referer"));
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        imageHost.start();
        // Replacing http.proxyPort sends proxied requests to this server, and a request to a proxy
        // carries the absolute URL, which is why the recorded URI is the full image address.
        System.setProperty("http.proxyPort", String.valueOf(imageHost.getAddress().getPort()));
        try {
            // Both caches are cleared so the image has to be fetched again instead of being served
            // from memory or disk.
            ImageLoader.getInstance().clearMemoryCache();
            assertTrue(ImageLoader.getInstance().getDiscCache() instanceof TotalSizeLimitedDiscCache);
            ImageLoader.getInstance().clearDiscCache();
            int toastsBefore = ShadowToast.shownToastCount();
            Robolectric.buildActivity(BBSImagePagerActivity.class, pager).setup();
            waitUntil(() -> requests.contains("http://img.tianya.cn/photo/noodle.png " + THREAD));
            // The failed load posts its toast to the main looper; it must land in this test.
            waitUntil(() -> ShadowToast.shownToastCount() > toastsBefore);
        } finally {
            // Stopped in finally so the port is released even when a wait or assertion fails.
            imageHost.stop(0);
        }
    }

    /**
     * The exception is thrown on its own daemon thread, so it goes to the default
     * uncaught-exception handler instead of failing the test; join returns once that thread has
     * died.
     */
    @Test
    public void uncaughtExceptionOnAScreenWritesCrashReport() throws Exception {
        Robolectric.buildActivity(TianyaActivity.class).setup();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom on screen");
        });
        crashing.setDaemon(true);
        crashing.start();
        crashing.join();
        // The report may be logged after join returns, so the test polls for it; it must start
        // with the version line and include the exception message.
        waitUntil(() -> !ShadowLog.getLogsForTag("BBSAppException--handleException:").isEmpty());
        String report = ShadowLog.getLogsForTag("BBSAppException--handleException:").get(0).msg;
        assertTrue(report, report.startsWith("Version: 1.0(1)\n") && report.contains("Exception: boom on screen\n"));
    }

    /**
     * Returning from a stacked thread screen starts nothing, while a Home press and return
     * relaunches the splash; the two cases differ only in the order of the lifecycle calls below.
     */
    @Test
    public void homeAndBackRelaunchesSplashButOpeningAThreadDoesNot() throws Exception {
        resetStats();
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<TianyaActivity> main = Robolectric.buildActivity(TianyaActivity.class).setup();
        ActivityController<TianyaHotActivity> hot = Robolectric.buildActivity(TianyaHotActivity.class);
        // The parent is set before setup, as tab() does, so the hot list runs as a tab of main.
        shadowOf(hot.get()).setParent(main.get());
        hot.setup();
        waitForRows(hot.get(), 2);
        // Position 1 is the first topic, after the list's single header row.
        list(hot.get()).performItemClick(null, 1, 1);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(TianyaThreadActivity.class.getName(), open.getComponent().getClassName());

        // thread over the tabs, then back to them
        ActivityController<TianyaThreadActivity> thread = Robolectric.buildActivity(TianyaThreadActivity.class, open).setup();
        // Here the tabs restart before the thread stops, so unlike the Home case below the app
        // never has every screen stopped at once, and no start is recorded.
        hot.pause().stop();
        main.pause().stop();
        thread.pause();
        main.restart().resume();
        hot.restart().resume();
        thread.stop().destroy();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Home on a thread, then back into the app
        thread = Robolectric.buildActivity(TianyaThreadActivity.class, open).setup();
        hot.pause().stop();
        main.pause().stop();
        thread.pause().stop();
        // With every screen stopped nothing starts yet; the splash intent appears only when the
        // thread comes back.
        assertNull(shadowOf(app).getNextStartedActivity());
        thread.restart().resume();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());

        // with no ad, the splash closes onto the same thread; no new main screen
        SplashActivity splash = open(SplashActivity.class, next);
        // Advancing the main looper by three seconds runs the splash's posted work, after which it
        // must have finished without starting another screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ---- helpers ----

    /** The settings screen's row with this tag, as its list shows it. */
    private static View settingRow(Activity settings, long tag) {
        // Rows are matched on their FormItem tag instead of their position, and the View returned
        // is one the adapter's getView builds with nothing to recycle; a missing tag fails the
        // test.
        ListView rows = (ListView) settings.findViewById(R.id.setting_listView);
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (((FormItem) rows.getAdapter().getItem(i)).getRowTag() == tag)
                return rows.getAdapter().getView(i, null, rows);
        throw new AssertionError("no row tagged " + tag);
    }

    /** The bar's own title text while it shows, else null. */
    private static String title(BCNavigation bar) {
        // Only direct children are checked, first visible TextView first, so the labels inside a
        // BCChanelView, one level deeper, never count as a title.
        for (int i = 0; i < bar.getChildCount(); i++) {
            View v = bar.getChildAt(i);
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
                return ((TextView) v).getText().toString();
        }
        return null;
    }

    /**
     * Depth-first pre-order search: the root is tested before its children, and each child's
     * subtree is searched in order, so the first match in layout order is returned, or null when
     * none exists.
     */
    private static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root))
            return cls.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls);
                if (found != null)
                    return found;
            }
        return null;
    }
}
