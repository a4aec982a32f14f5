/*
 * A base list adapter that holds a list of items, weak references to the host activity and its
 * list view, the activity's layout inflater and an optional click handler. Both constructors
 * capture the inflater and then call the init hook. release calls the onRecycle hook and then
 * drops every reference. getCount adds one extra row when load-more is enabled, so subclasses can
 * draw a footer at the last position in their own getView.
 */
package com.zenmenix.bbsframework.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.zenmenix.bbsframework.listener.DoubleItemListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class ActivityListAdapter<T> extends BaseAdapter {
	private WeakReference<Activity> activityRef;
	private WeakReference<ListView> listViewRef;
	private ArrayList<T> items;
	private boolean loadMoreEnabled;
	private LayoutInflater inflater;
	private DoubleItemListener actionHandler;

	public ActivityListAdapter(Activity activity) {
		// A null activity leaves the inflater unset, so inflateView then returns null instead of a
		// view.
		if (activity != null) {
			activityRef = new WeakReference<Activity>(activity);
			inflater = activity.getLayoutInflater();
		}
		init();
	}

	public ActivityListAdapter(Activity activity, DoubleItemListener actionHandler) {
		if (activity != null) {
			activityRef = new WeakReference<Activity>(activity);
			inflater = activity.getLayoutInflater();
		}

		if (actionHandler != null) this.actionHandler = actionHandler;
		init();
	}

	public View inflateView(int layoutResource) {
		if (inflater == null) return null;
		return inflater.inflate(layoutResource, null);
	}

	/**
	 * This hook runs inside the superclass constructor, before any subclass field initializers
	 * have run, so an override cannot rely on fields assigned in the subclass.
	 */
	public void init() {
	}

	public void onRecycle() {
	}

	public void setListView(ListView listView) {
		listViewRef = new WeakReference<ListView>(listView);
	}

	public void setItems(ArrayList<T> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public void setLoadMoreEnabled(boolean flag) {
		loadMoreEnabled = flag;
	}

	/**
	 * onRecycle runs first, while the items and references are still reachable, and only then are
	 * they cleared.
	 */
	public void release() {
		onRecycle();

		actionHandler = null;
		activityRef = null;
		inflater = null;
		listViewRef = null;
		items = null;
	}

	public DoubleItemListener getActionHandler() {
		return actionHandler;
	}

	public Activity getActivity() {
		if (activityRef == null) return null;

		return activityRef.get();
	}

	public ListView getListView() {
		if (listViewRef == null) return null;

		return listViewRef.get();
	}

	public boolean isLoadMoreEnabled() {
		return loadMoreEnabled;
	}

	// one extra row for the load-more footer when enabled
	@Override
	public int getCount() {
		// For example, 10 items with load-more enabled give a count of 11, and position 10 is the
		// footer.
		if (items != null) {
			if (loadMoreEnabled)
				return items.size() + 1;
			else
				return items.size();
		}

		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (items == null || position < 0) return null;

		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
