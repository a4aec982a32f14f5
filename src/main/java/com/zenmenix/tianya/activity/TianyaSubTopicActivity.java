/*
 * Topic list for one board, opened from TianyaListActivity with the board as the "BBSTopic" extra.
 * It lists posts through a SubTopicAdapter and a SubTopicDataProvider, and opens a tapped post in
 * TianyaThreadActivity. showSplash relaunches the splash, and the list and interstitial ad ids go
 * to the base class.
 */
package com.zenmenix.tianya.activity;

import android.content.Intent;

import com.zenmenix.bbsframework.activity.BBSSubTopicActivity;
import com.zenmenix.bbsframework.adapter.TopicListAdapter;
import com.zenmenix.bbsframework.data.model.BBSPost;
import com.zenmenix.bbsframework.data.source.TopicSource;
import com.zenmenix.tianya.R;
import com.zenmenix.tianya.adapter.SubTopicAdapter;
import com.zenmenix.tianya.data.provider.SubTopicDataProvider;

public class TianyaSubTopicActivity extends BBSSubTopicActivity {

    @Override
    protected String getAdAppId() {
        return "YOUR_GDT_APP_ID";
    }

    @Override
    protected String getAdPlacementId() {
        return "YOUR_GDT_LIST_POS_ID";
    }

    @Override
    public void showSplash() {
        super.showSplash();
        SplashActivity.launch(this);
    }

    @Override
    protected boolean openPost(BBSPost item) {
        // A null item returns false. Otherwise the post is sent as "BBSItem" to the thread screen.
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
        return new SubTopicAdapter(this);
    }

    @Override
    protected TopicSource createTopicSource() {
        return new SubTopicDataProvider();
    }

    @Override
    public String getInterstitialAppId() {
        return getString(R.string.google_app_id);
    }

    @Override
    public String getInterstitialUnitId() {
        // Uses the third ad unit resource, separate from the hot and focus tabs.
        return getString(R.string.ad_unit_id3);
    }

}
