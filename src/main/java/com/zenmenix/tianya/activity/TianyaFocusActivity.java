/*
 * Focus tab in a two-column layout, fed by FocusDataProvider. Both adapter hooks return a new
 * FocusAdapter, whose click listener passes the tapped position and offset to onDoubleItemClicked.
 * A chosen post opens TianyaThreadActivity. Each resume sets the shared navigation bar title, and
 * the interstitial ad ids come from string resources.
 */
package com.zenmenix.tianya.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.zenmenix.bbsframework.activity.BBSTopicActivity;
import com.zenmenix.bbsframework.activity.BBSTopicDoubleActivity;
import com.zenmenix.bbsframework.adapter.DoubleColumnTopicAdapter;
import com.zenmenix.bbsframework.adapter.TopicListAdapter;
import com.zenmenix.bbsframework.data.model.BBSPost;
import com.zenmenix.bbsframework.data.source.TopicSource;
import com.zenmenix.bbsframework.listener.DoubleItemListener;
import com.zenmenix.tianya.R;
import com.zenmenix.tianya.adapter.FocusAdapter;
import com.zenmenix.tianya.data.provider.FocusDataProvider;

public class TianyaFocusActivity extends BBSTopicDoubleActivity {

    @Override
    protected DoubleColumnTopicAdapter createDoubleColumnAdapter() {
        // Shares createFocusAdapter with createAdapter, so both base class hooks get the same
        // adapter kind.
        return createFocusAdapter();
    }

    protected FocusAdapter createFocusAdapter() {
        DoubleItemListener listener = new DoubleItemListener() {
            @Override
            public void onItemClick(BBSTopicActivity context, ListView view, int position, int offset) {
                // Both values go unchanged to the activity passed in as context.
                context.onDoubleItemClicked(position, offset);
            }
        };
        return new FocusAdapter(this, listener);
    }

    @Override
    protected boolean openPost(BBSPost item) {
        // Returns false for null. Otherwise it starts the thread screen with the post as the
        // "BBSItem" extra and returns true.
        if (item != null) {
            Intent intent = new Intent(this, TianyaThreadActivity.class);
            intent.putExtra("BBSItem", item);
            startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    public void showSplash() {
        super.showSplash();
        SplashActivity.launch(this);
    }

    @Override
    protected TopicListAdapter createAdapter() {
        // Each call builds a new adapter, so the two hooks never share an instance.
        return createFocusAdapter();
    }

    @Override
    protected TopicSource createTopicSource() {
        return new FocusDataProvider();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume because TianyaActivity owns this title bar and every tab writes to
        // it.
        TianyaActivity.navigationBar.setTitle("天涯聚焦");
    }

    @Override
    public String getInterstitialAppId() {
        return getString(R.string.google_app_id);
    }

    @Override
    public String getInterstitialUnitId() {
        // Each list screen reads its own unit id resource: ad_unit_id1 for hot, ad_unit_id2 here,
        // ad_unit_id3 for a board's topics.
        return getString(R.string.ad_unit_id2);
    }

    @Override
    public String getTopicUrl() {
        return "http://focus.tianya.cn";
    }
}
