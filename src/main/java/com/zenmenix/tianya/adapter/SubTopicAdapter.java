/*
 * Topic list adapter for a board's topic list. It adds nothing to TopicListAdapter.
 */
package com.zenmenix.tianya.adapter;

import android.app.Activity;

import com.zenmenix.bbsframework.adapter.TopicListAdapter;

public class SubTopicAdapter extends TopicListAdapter {
    public SubTopicAdapter(Activity activity) {
        super(activity);
    }
}
