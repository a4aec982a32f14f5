package com.zenmenix.bbsframework.activity;

import android.widget.AbsListView;

/**
 * Base for image screens built on a list or grid. Subclasses assign gridView after setting their
 * layout.
 */
public class BBSAbsListViewBaseActivity extends BBSImageBaseActivity {

	protected AbsListView gridView;
}
