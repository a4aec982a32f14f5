/*
 * Hot posts tab: a single-column topic list fed by HotDataProvider through a HotAdapter, with no
 * channel names. Tapping a post opens TianyaThreadActivity, and each resume sets the shared
 * navigation bar title. The list ad, the interstitial ad ids and the topic page url reach the base
 * class through overrides.
 */
package com.zenmenix.tianya.activity;

import android.content.Intent;
import android.os.Bundle;

import com.zenmenix.bbsframework.activity.BBSTopicActivity;
import com.zenmenix.bbsframework.adapter.TopicListAdapter;
import com.zenmenix.bbsframework.data.model.BBSPost;
import com.zenmenix.bbsframework.data.source.TopicSource;
import com.zenmenix.tianya.R;
import com.zenmenix.tianya.adapter.HotAdapter;
import com.zenmenix.tianya.data.provider.HotDataProvider;

import java.util.ArrayList;

public class TianyaHotActivity extends BBSTopicActivity {

    @Override
    protected void onLoadFailed() {
    }

    @Override
    public void showSplash() {
        super.showSplash();
        SplashActivity.launch(this);
    }

    @Override
    protected boolean openPost(BBSPost item) {
        // A null item returns false and opens nothing. Otherwise the post goes to the thread
        // screen as "BBSItem".
        if (item != null) {
            Intent intent = new Intent(this, TianyaThreadActivity.class);
            intent.putExtra("BBSItem", item);
            startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    protected TopicListAdapter createAdapter() {
        return new HotAdapter(this);
    }

    @Override
    protected TopicSource createTopicSource() {
        return new HotDataProvider();
    }

    @Override
    protected ArrayList<String> getChannelNames() {
        // Returns null rather than an empty list, so the base class gets no channel names for this
        // tab.
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rewritten on each resume because the other tabs change the same shared bar.
        TianyaActivity.navigationBar.setTitle("天涯热帖");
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
    protected String getAdAppId() {
        return "YOUR_GDT_APP_ID";
    }

    @Override
    protected String getAdPlacementId() {
        return "YOUR_GDT_LIST_POS_ID";
    }

    @Override
    public String getInterstitialAppId() {
        return getString(R.string.google_app_id);
    }

    @Override
    public String getInterstitialUnitId() {
        return getString(R.string.ad_unit_id1);
    }

    @Override
    public String getTopicUrl() {
        return "http://bbs.tianya.cn/hotArticle.jsp";
    }
}
