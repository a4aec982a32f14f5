/*
 * Topic list adapter for the hot tab. It adds nothing to TopicListAdapter.
 */
package com.zenmenix.tianya.adapter;

import android.app.Activity;

import com.zenmenix.bbsframework.adapter.TopicListAdapter;

public class HotAdapter extends TopicListAdapter {

    public HotAdapter(Activity activity) {
        super(activity);
    }

}
