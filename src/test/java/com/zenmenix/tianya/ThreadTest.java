/*
 * Opens the first hot post, moves it to page two, closes it, and checks that the reading history
 * holds the thread with page two as its last URL and reopens it there. The page indicator is read
 * from the web view's last loaded URL, which carries the page's content.
 */
package com.zenmenix.tianya;

import android.content.Intent;

import com.zenmenix.bbsframework.data.model.BBSPost;
import com.zenmenix.tianya.activity.TianyaActivity;
import com.zenmenix.tianya.activity.TianyaFavorActivity;
import com.zenmenix.tianya.activity.TianyaHotActivity;
import com.zenmenix.tianya.activity.TianyaThreadActivity;

import org.junit.Test;

import static com.zenmenix.tianya.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A thread opened from the hot tab: its pages, and reopening it from the reading history. */
public class ThreadTest extends AppTestBase {

    @Test
    public void threadOpensAtPageOneGoesToPageTwoAndReopensThere() {
        TianyaActivity main = main();
        TianyaHotActivity hot = open(TianyaHotActivity.class, new Intent(main, TianyaHotActivity.class));
        waitForRows(hot, 1);
        // List position 1 is the first post, one past the header row.
        list(hot).performItemClick(null, 1, 0);
        TianyaThreadActivity thread = openThread(nextStarted(hot), 1);
        assertTrue("the page is filled in through scripts", webView(thread).getSettings().getJavaScriptEnabled());
        String page1 = shadowOf(webView(thread)).getLastLoadedUrl();
        // Page 1 of 3 must appear in what the web view loaded.
        assertTrue(page1, page1.contains("第1页 | 共3页"));

        thread.findViewById(R.id.next).performClick();
        // Waits for page two before exit, so the history records page two.
        waitForPage(thread, 2);
        thread.findViewById(R.id.exit).performClick();
        assertTrue(thread.isFinishing());

        TianyaFavorActivity history = open(TianyaFavorActivity.class, new Intent(main, TianyaFavorActivity.class));
        // Row 0 of the history is the thread just read.
        BBSPost read = (BBSPost) rows(list(history)).getItem(0);
        assertEquals("我在小城开了十年面馆", read.getTitle());
        // The last URL ends in -2.shtml, page two of the thread whose page-one URL ends in
        // -1.shtml.
        assertEquals("http://bbs.tianya.cn/post-free-10001-2.shtml", read.getLastUrl());
        list(history).performItemClick(null, 1, 0);
        // A thread opened from the history must start on page two, not page one.
        TianyaThreadActivity again = openThread(nextStarted(history), 2);
        String reopened = shadowOf(webView(again)).getLastLoadedUrl();
        assertTrue(reopened, reopened.contains("第2页 | 共3页"));
    }
}
