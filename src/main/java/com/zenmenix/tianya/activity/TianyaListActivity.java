/*
 * Boards tab with three sections, chosen from a channel view in the shared navigation bar. Section
 * 0 loads the default area, and sections 1 and 2 call loadTopics with that index. The channel view
 * is built on the first resume, which also loads the selected section, and later picks reload
 * through onSectionSelected. BoardDataProvider supplies the queries, and a tapped board opens
 * TianyaSubTopicActivity for a result.
 */
package com.zenmenix.tianya.activity;

import android.content.Intent;
import android.os.Bundle;

import com.zenmenix.bbsframework.activity.BBSListActivity;
import com.zenmenix.bbsframework.data.model.Topic;
import com.zenmenix.bbsframework.data.source.TopicQuery;
import com.zenmenix.bbsframework.widget.BCChanelView;
import com.zenmenix.bbsframework.widget.listener.SectionListener;
import com.zenmenix.tianya.data.provider.BoardDataProvider;

import java.util.ArrayList;

public class TianyaListActivity extends BBSListActivity implements SectionListener {
    private BCChanelView chanelView;
    /**
     * Kept so that a rebuilt channel view both highlights and reloads the last chosen section.
     */
    private int selectedSection = 0;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (chanelView != null) {
            chanelView.setSectionListener(null);
            chanelView = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (chanelView == null) {
            chanelView = new BCChanelView(getApplicationContext());
            chanelView.setShowLine(false);
            chanelView.setSectionListener(this);
            ArrayList<String> items = new ArrayList<String>();
            items.add("所有版块");
            items.add("我的收藏");
            items.add("热门板块");
            chanelView.setItems(items);
            chanelView.setSelect(selectedSection);
            // Loads only when the view is first built. Later resumes keep the list already shown.
            loadSection(selectedSection);
        }
        // Reattached each resume because the other tabs replace the shared title view.
        TianyaActivity.navigationBar.setTitleView(chanelView);
    }

    @Override
    protected TopicQuery createRequest() {
        return new BoardDataProvider();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onTopicClick(Topic item) {
        if (item != null) {
            Intent intent = new Intent(this, TianyaSubTopicActivity.class);
            intent.putExtra("BBSTopic", item);
            // The board goes to the sub topic screen as the "BBSTopic" extra, with request code 1.
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onSectionSelected(int section) {
        selectedSection = section;
        loadSection(selectedSection);
    }

    @Override
    public void showSplash() {
        super.showSplash();
        SplashActivity.launch(TianyaListActivity.this);
    }

    private void loadSection(int index) {
        // Indexes outside 0 to 2 match no case and load nothing.
        switch (index) {
            case 0:
                loadDefaultArea();
                break;
            case 1:
                // Sections 1 and 2 pass their own index straight to loadTopics.
                loadTopics(1);
                break;
            case 2:
                loadTopics(2);
                break;
        }
    }
}
