/*
 * Bookmarks tab with two sections, picked in a channel view placed in the main navigation bar.
 * Section 0 lists posts from TopicStateHelper and section 1 lists posts from DraftCache. The
 * channel view is built on the first resume, reused on later resumes and released on destroy. Each
 * resume and each section change reloads the list, and tapping a post opens TianyaThreadActivity.
 */
package com.zenmenix.tianya.activity;

import android.content.Intent;
import android.os.Bundle;

import com.zenmenix.bbsframework.activity.BBSFavorActivity;
import com.zenmenix.bbsframework.data.model.BBSPost;
import com.zenmenix.bbsframework.data.model.DraftCache;
import com.zenmenix.bbsframework.data.model.TopicStateHelper;
import com.zenmenix.bbsframework.widget.BCChanelView;

import java.util.ArrayList;

public class TianyaFavorActivity extends BBSFavorActivity {
    private BCChanelView chanelView;
    /**
     * Index of the chosen section. A rebuilt channel view takes its highlight from this value.
     */
    private int selectedSection = 0;

    @Override
    protected boolean openPost(BBSPost item) {
        // Returns false for a null item, and true once the thread screen has been started with the
        // post as the "BBSItem" extra.
        if (item != null) {
            Intent intent = new Intent(this, TianyaThreadActivity.class);
            intent.putExtra("BBSItem", item);
            startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    public void onSectionSelected(int section) {
        // Called back by the channel view when the user picks a section.
        selectedSection = section;
        loadItems();
    }

    @Override
    public void showSplash() {
        super.showSplash();
        SplashActivity.launch(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (chanelView != null) {
            // Clearing the listener drops the view's reference to this activity before the view
            // itself is dropped.
            chanelView.setSectionListener(null);
            chanelView = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (chanelView == null) {
            // Built with the application context and placed in the navigation bar owned by
            // TianyaActivity, not in this activity's layout.
            chanelView = new BCChanelView(getApplicationContext());
            chanelView.setShowLine(false);
            chanelView.setSectionListener(this);
            ArrayList<String> items = new ArrayList<String>();
            items.add("历史记录");
            items.add("我的收藏");
            chanelView.setItems(items);
            chanelView.setSelect(selectedSection);
        }
        // Reattached on every resume because the bar is shared by all tabs, and the other tabs
        // replace its title with their own.
        TianyaActivity.navigationBar.setTitleView(chanelView);
        // Reloading on each resume picks up posts read or saved on other screens.
        loadItems();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedSection = 0;
    }

    private void loadItems() {
        ArrayList<BBSPost> posts;
        if (selectedSection == 0) {
            posts = TopicStateHelper.getInstance().getAll();
        } else if (selectedSection == 1) {
            posts = DraftCache.getInstance().getAll();
        } else {
            // Any other index leaves the current list unchanged.
            return;
        }
        setTopics(posts);
    }

}
