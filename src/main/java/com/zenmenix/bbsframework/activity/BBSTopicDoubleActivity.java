/*
 * Turns the topic list into a multi-column grid. The adapter is a DoubleColumnTopicAdapter built
 * by reflection with a listener, and each of its rows is a TopicGroup of posts. Taps arrive
 * through that listener at onDoubleItemClicked, which picks the post for the tapped column and
 * sends it down the same logTopicSelected path as the single-column list. onTopicItemClicked is
 * emptied, so plain row clicks do nothing.
 */
package com.zenmenix.bbsframework.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.zenmenix.bbsframework.adapter.DoubleColumnTopicAdapter;
import com.zenmenix.bbsframework.adapter.TopicListAdapter;
import com.zenmenix.bbsframework.data.model.TopicGroup;
import com.zenmenix.bbsframework.listener.DoubleItemListener;

import java.lang.reflect.Constructor;

public class BBSTopicDoubleActivity extends BBSTopicActivity {
    protected DoubleColumnTopicAdapter createDoubleColumnAdapter() {
        Class adapterClass = getAdapterClass();
        // Routes each tap to onDoubleItemClicked on the activity that the adapter passes in.
        DoubleItemListener itemListener = new DoubleItemListener() {
            @Override
            public void onItemClick(BBSTopicActivity activity, ListView listView, int position, int colPos) {
                activity.onDoubleItemClicked(position, colPos);
            }
        };

        Constructor con = null;
        try {
            // Uses the public constructor taking the activity and the listener.
            // Returns null if it is missing or fails.
            con = adapterClass.getConstructor(Activity.class, DoubleItemListener.class);
        }catch (Exception e) {
        }
        if (con != null) {
            try {
                return (DoubleColumnTopicAdapter)con.newInstance(this, itemListener);
            }catch (Exception e) {
            }
        }
        return null;
    }

    @Override
    public void onTopicItemClicked(int position) {

    }

    @Override
    public void onDoubleItemClicked(int position, int colPos) {
        DoubleColumnTopicAdapter adapter = (DoubleColumnTopicAdapter)getAdapter();
        if (adapter != null) {
            TopicGroup item = (TopicGroup) adapter.getItem(position);
            // A tap on a column that the group holds no post for is ignored.
            if (item != null && item.size() > colPos) {
                logTopicSelected(item.get(colPos));
            }
        }
    }

    @Override
    protected Class getAdapterClass() {
        return DoubleColumnTopicAdapter.class;
    }

    @Override
    protected TopicListAdapter createAdapter() {
        return createDoubleColumnAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
