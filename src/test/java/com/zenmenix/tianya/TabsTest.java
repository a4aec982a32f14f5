package com.zenmenix.tianya;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenmenix.bbsframework.adapter.ActivityListAdapter;
import com.zenmenix.bbsframework.adapter.TopicListAdapter;
import com.zenmenix.bbsframework.data.model.Area;
import com.zenmenix.bbsframework.data.model.BBSPost;
import com.zenmenix.bbsframework.data.model.ThemeManager;
import com.zenmenix.bbsframework.data.model.Topic;
import com.zenmenix.bbsframework.data.model.TopicGroup;
import com.zenmenix.tianya.activity.TianyaActivity;
import com.zenmenix.tianya.activity.TianyaFocusActivity;
import com.zenmenix.tianya.activity.TianyaHotActivity;
import com.zenmenix.tianya.activity.TianyaListActivity;
import com.zenmenix.tianya.activity.TianyaSubTopicActivity;
import com.zenmenix.tianya.activity.TianyaThreadActivity;

import org.junit.Test;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import forumstub.ForumData;
import forumstub.ForumServer;

import static com.zenmenix.tianya.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's tabs and a board's post list, against the stand-in forum. */
public class TabsTest extends AppTestBase {

    /**
     * Stops at shownCount rather than getCount, because getCount includes the trailing load-more
     * row, the one clicked at list position getCount() below.
     */
    private static List<String> titles(ActivityListAdapter<?> rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < shownCount(rows); i++)
            titles.add(((BBSPost) rows.getItem(i)).getTitle());
        return titles;
    }

    private static List<String> threadTitles(List<ForumData.Thread> threads) {
        List<String> titles = new ArrayList<>();
        for (ForumData.Thread t : threads) titles.add(t.title);
        return titles;
    }

    @Test
    public void hotTabListsHotThreadsAndLoadsTheNextPage() throws Exception {
        TianyaActivity main = main();
        TianyaHotActivity hot = open(TianyaHotActivity.class, new Intent(main, TianyaHotActivity.class));
        ActivityListAdapter<?> rows = waitForRows(hot, 4);
        List<String> expected = threadTitles(server.data().flagged("hot"));
        // Only the first page is shown at first: four hot threads.
        assertEquals(expected.subList(0, 4), titles(rows));
        assertEquals("面馆老周", ((BBSPost) rows.getItem(0)).getAuthor());
        assertTrue(rows.isLoadMoreEnabled());

        ListView list = list(hot);
        // List position 1 is adapter row 0, just past the header.
        TextView date = list.getAdapter().getView(1, null, list).findViewById(R.id.bbs_date);
        assertEquals(((BBSPost) rows.getItem(0)).getDate(), date.getText().toString());

        // a load-more that fails leaves the row ready for another tap, which loads the same page
        int closed = server.port();
        // With the server stopped and the proxy pointed at its old port, nothing is listening
        // there, so the next page load fails.
        server.stop();
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(closed));
        // List position getCount() is adapter row getCount()-1, the load-more row, because of the
        // one-row header offset.
        list.performItemClick(null, rows.getCount(), 0); // the load-more row
        // Adapter_Normal means the row is idle again after the failure and will take another tap.
        waitUntil(() -> ((TopicListAdapter) rows).getLoadState() == TopicListAdapter.LoadState.Adapter_Normal);
        server = ForumServer.start();
        list.performItemClick(null, rows.getCount(), 0);
        // The second tap loads the remaining hot threads until every hot thread is listed.
        waitUntil(() -> titles(rows).size() == expected.size());
        assertEquals(expected, titles(rows));
        assertFalse("the last page has no load-more row", rows.isLoadMoreEnabled());

        // Opens the first post, whose URL is page 1 of thread 10001.
        list.performItemClick(null, 1, 0);
        BBSPost opened = (BBSPost) nextStarted(hot).getSerializableExtra("BBSItem");
        assertEquals("http://bbs.tianya.cn/post-free-10001-1.shtml", opened.getUrl());
    }

    @Test
    public void focusTabShowsThreadsTwoToARow() {
        TianyaActivity main = main();
        TianyaFocusActivity focus = open(TianyaFocusActivity.class, new Intent(main, TianyaFocusActivity.class));
        List<String> expected = threadTitles(server.data().flagged("focus"));
        // Two threads per row, so rows = (n+1)/2; for example 5 threads give (5+1)/2 = 3 rows, the
        // last holding one.
        ActivityListAdapter<?> rows = waitForRows(focus, (expected.size() + 1) / 2);
        assertEquals((expected.size() + 1) / 2, rows.getCount());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            TopicGroup row = (TopicGroup) rows.getItem(i);
            for (int j = 0; j < row.size(); j++) shown.add(row.get(j).getTitle());
        }
        assertEquals(expected, shown);

        View row = rows.getView(0, null, list(focus));
        assertEquals(expected.get(0), ((TextView) row.findViewById(R.id.bbs_title)).getText().toString());
        // The right half's title is shown in the bbs_author view.
        assertEquals(expected.get(1), ((TextView) row.findViewById(R.id.bbs_author)).getText().toString());
        row.findViewById(R.id.right_container).performClick();
        Intent next = nextStarted(focus);
        assertEquals(TianyaThreadActivity.class.getName(), next.getComponent().getClassName());
        // Tapping the right half opens the second thread of the row.
        assertEquals(expected.get(1), ((BBSPost) next.getSerializableExtra("BBSItem")).getTitle());

        // the first row's view recycled for the last row, which holds one thread, keeps no right half
        assertEquals(1, ((TopicGroup) rows.getItem(rows.getCount() - 1)).size());
        rows.getView(rows.getCount() - 1, row, list(focus));
        // Reusing row 0's view for a one-thread row must blank the right half, not leave the
        // second thread's title.
        assertEquals("", ((TextView) row.findViewById(R.id.bbs_author)).getText().toString());

        // a pull that starts on a row's half reloads the list; a tap there still opens its thread
        View pull = focus.findViewById(R.id.topic_listview);
        // Child 0 is the header, so child 1 is the first thread row.
        View half = list(focus).getChildAt(1).findViewById(R.id.left_container);
        int[] from = new int[2], to = new int[2];
        pull.getLocationInWindow(from);
        half.getLocationInWindow(to);
        // Converts the left half's centre into the pull view's coordinates; for example the view
        // at window y 100 and a half at y 150 that is 80 high give y = 150 - 100 + 40 = 90.
        float x = to[0] - from[0] + half.getWidth() / 2f, y = to[1] - from[1] + half.getHeight() / 2f;
        touch(pull, MotionEvent.ACTION_DOWN, x, y);
        touch(pull, MotionEvent.ACTION_UP, x, y);
        // A view posts its click on touch-up, so the looper must run before the thread activity is
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        // A down and up with no movement is a tap: the first thread opens and no refresh starts.
        assertEquals(expected.get(0), ((BBSPost) nextStarted(focus).getSerializableExtra("BBSItem")).getTitle());

        // The first focus thread is removed on the server, so a reload shows a different first
        // thread.
        server.data().threads.values().removeIf(t -> t.title.equals(expected.get(0)));
        touch(pull, MotionEvent.ACTION_DOWN, x, y);
        // A 200 px drag passes the stub's pull distance of 60 × density whenever density is below
        // about 3.33.
        touch(pull, MotionEvent.ACTION_MOVE, x, y + 200);
        touch(pull, MotionEvent.ACTION_UP, x, y + 200);
        waitUntil(() -> ((TopicGroup) rows.getItem(0)).get(0).getTitle().equals(expected.get(1)));
        // A drag that ends in a refresh must not open the row it started on.
        assertEquals(null, nextStarted(focus));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event times are the same moment; metaState is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Each event is recycled once dispatched, since obtain takes it from a pool.
        event.recycle();
    }

    /**
     * Returns the first pull-to-refresh expandable list in the container, or null while none has
     * been added.
     */
    private static ExpandableListView areaList(TianyaListActivity boards) {
        ViewGroup container = (ViewGroup) boards.findViewById(R.id.container);
        for (int i = 0; i < container.getChildCount(); i++)
            if (container.getChildAt(i) instanceof PullToRefreshExpandableListView)
                return (ExpandableListView) ((PullToRefreshExpandableListView) container.getChildAt(i)).getRefreshableView();
        return null;
    }

    private static ExpandableListAdapter areaAdapter(TianyaListActivity boards) {
        return areaList(boards) == null ? null : areaList(boards).getExpandableListAdapter();
    }

    /**
     * Only a visible pull-to-refresh list counts, so a hidden list in the same container is
     * skipped; null when none is visible.
     */
    private static ActivityListAdapter<?> topicAdapter(TianyaListActivity boards) {
        ViewGroup container = (ViewGroup) boards.findViewById(R.id.container);
        for (int i = 0; i < container.getChildCount(); i++)
            if (container.getChildAt(i) instanceof PullToRefreshListView
                    && container.getChildAt(i).getVisibility() == View.VISIBLE)
                return rows(((PullToRefreshListView) container.getChildAt(i)).getRefreshableView());
        return null;
    }

    private static List<String> topicTitles(ActivityListAdapter<?> rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) titles.add(((Topic) rows.getItem(i)).getTitle());
        return titles;
    }

    private TianyaListActivity openBoards(TianyaActivity main) {
        ThemeManager.getInstance().setAreas(new ArrayList<Area>()); // nothing saved from earlier runs
        TianyaListActivity boards = open(TianyaListActivity.class, new Intent(main, TianyaListActivity.class));
        // The null check comes first because the adapter may not be set yet; the wait ends only
        // when the group count matches the server's, which clearing saved areas makes depend on
        // fresh data.
        waitUntil(() -> areaAdapter(boards) != null && areaAdapter(boards).getGroupCount() == server.data().areas.size());
        return boards;
    }

    @Test
    public void boardsTabListsAreasAndHotBoards() {
        TianyaActivity main = main();
        TianyaListActivity boards = openBoards(main);
        ExpandableListAdapter areas = areaAdapter(boards);
        for (int g = 0; g < areas.getGroupCount(); g++) {
            ForumData.Area area = server.data().areas.get(g);
            assertEquals(area.name, ((Area) areas.getGroup(g)).getTitle());
            assertEquals(area.boards.size(), areas.getChildrenCount(g));
            for (int c = 0; c < area.boards.size(); c++)
                assertEquals(area.boards.get(c).name, ((Topic) areas.getChild(g, c)).getTitle());
        }

        // findViewWithTag compares with equals, so the autoboxed Integer 2 matches a tag set as 2;
        // clicking it switches the tab to the hot boards list.
        TianyaActivity.navigationBar.findViewWithTag(2).performClick();
        List<String> hot = new ArrayList<>();
        for (ForumData.Board b : server.data().hotBoards(3)) hot.add(b.name);
        waitUntil(() -> topicAdapter(boards).getCount() == hot.size());
        assertEquals(hot, topicTitles(topicAdapter(boards)));
    }

    @Test
    public void boardOpensItsPostList() {
        TianyaActivity main = main();
        TianyaListActivity boards = openBoards(main);
        ExpandableListView areas = areaList(boards);
        areas.expandGroup(0);
        // The group must be expanded for child (0, 0) to have a flat position; getFlatListPosition
        // already counts header views, so the result can go straight to performItemClick.
        areas.performItemClick(null, areas.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        Intent next = nextStarted(boards);
        assertEquals(TianyaSubTopicActivity.class.getName(), next.getComponent().getClassName());

        TianyaSubTopicActivity board = open(TianyaSubTopicActivity.class, next);
        // The checks below rely on area 0's first board being the one keyed "free".
        ForumData.Board free = server.data().boards.get("free");
        assertEquals(free.name, ((TextView) board.findViewById(R.id.bbs_nav_title)).getText().toString());
        ActivityListAdapter<?> rows = waitForRows(board, 4);
        assertEquals(threadTitles(server.data().boardThreads(free)).subList(0, 4), titles(rows));
        BBSPost first = (BBSPost) rows.getItem(0);
        // The summary reads "点击 " with the view count, two spaces, then "回复 " with the reply
        // count.
        assertEquals("点击 " + first.getViewCount() + "  回复 " + first.getReplyCount(), first.getOthers());
        assertTrue(rows.isLoadMoreEnabled());
    }
}
