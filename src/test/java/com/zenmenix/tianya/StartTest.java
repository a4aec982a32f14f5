package com.zenmenix.tianya;

import android.content.Intent;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenmenix.bbsframework.data.model.BBSPost;
import com.zenmenix.tianya.activity.SplashActivity;
import com.zenmenix.tianya.activity.TianyaActivity;
import com.zenmenix.tianya.activity.TianyaHotActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import forumstub.ForumData;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The start: the launcher hands over to the main tab screen, whose hot tab lists the hot posts. */
public class StartTest extends AppTestBase {

    @Test
    public void splashHandsOverToMainScreenWithHotPosts() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // After three simulated seconds the splash must have started the main screen.
        assertEquals(TianyaActivity.class.getName(), next.getComponent().getClassName());

        TianyaActivity main = Robolectric.buildActivity(TianyaActivity.class, next).setup().get();
        TabWidget tabs = main.getTabWidget();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++)
            titles.add(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.title)).getText().toString());
        assertEquals(List.of("热帖", "聚焦", "书签", "版块", "设置"), titles);

        TianyaHotActivity hot = Robolectric.buildActivity(TianyaHotActivity.class,
                new Intent(main, TianyaHotActivity.class)).setup().get();
        // The pull-to-refresh wrapper holds the real ListView, whose adapter includes its one
        // header row.
        ListView list = ((PullToRefreshListView) hot.findViewById(R.id.topic_listview)).getRefreshableView();
        // The count includes the one header row, so this waits until more than four rows follow
        // it.
        waitUntil(() -> list.getAdapter().getCount() > 1 + 4);
        // ListView wraps its adapter in a HeaderViewListAdapter once a header view is added, so
        // the app's own adapter is reached through getWrappedAdapter.
        HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
        List<ForumData.Thread> hotThreads = server.data().flagged("hot");
        for (int i = 0; i < 4; i++)
            assertEquals(hotThreads.get(i).title, ((BBSPost) rows.getWrappedAdapter().getItem(i)).getTitle());
    }
}
