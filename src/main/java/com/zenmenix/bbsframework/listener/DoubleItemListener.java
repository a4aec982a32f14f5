package com.zenmenix.bbsframework.listener;

import android.widget.ListView;

import com.zenmenix.bbsframework.activity.BBSTopicActivity;

/**
 * Click on one part of a list row: colPos is the column of a two-column row, or 0 for the title
 * and 1 for the author of a single-column row.
 */
public interface DoubleItemListener {
	public void onItemClick(BBSTopicActivity activity, ListView listView, int position, int colPos);
}
