/*
 * Two-column topic adapter for the focus tab. It adds nothing to DoubleColumnTopicAdapter and only
 * forwards the activity and the click listener.
 */
package com.zenmenix.tianya.adapter;

import android.app.Activity;

import com.zenmenix.bbsframework.adapter.DoubleColumnTopicAdapter;
import com.zenmenix.bbsframework.listener.DoubleItemListener;

public class FocusAdapter extends DoubleColumnTopicAdapter {
    public FocusAdapter(Activity activity, DoubleItemListener clickListener) {
        super(activity, clickListener);
    }
}
