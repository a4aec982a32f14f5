/*
 * Base screen for browsing forum areas and topics, which switches between two pull-to-refresh
 * lists placed in R.id.container. loadArea and loadTopics each set mode, replace currentRequest
 * with a fresh createRequest(), hide the other list and inflate their own list on first use. A
 * pull calls n(), and refreshByType then picks the work by mode. Mode 0 reloads areas through
 * AreaLoadTask, mode 2 loads topics through TopicLoadTask only when none are held, and mode 1 only
 * calls finishTopicRefresh. Each task runs the request's loadAreas or loadTopics and reports
 * through onAreaTaskDone or onTopicTaskDone, which copy the results into the lists the adapters
 * hold.
 */
package com.zenmenix.bbsframework.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.zenmenix.bbsframework.R;
import com.zenmenix.bbsframework.adapter.AreaTopicAdapter;
import com.zenmenix.bbsframework.adapter.TopicFavorAdapter;
import com.zenmenix.bbsframework.data.model.Area;
import com.zenmenix.bbsframework.data.model.FavoriteManager;
import com.zenmenix.bbsframework.data.model.ThemeManager;
import com.zenmenix.bbsframework.data.model.Topic;
import com.zenmenix.bbsframework.data.source.TopicQuery;
import com.zenmenix.bbsframework.data.task.AsyncLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

public class BBSListActivity extends BBSActivity implements AdapterView.OnItemClickListener,
		ExpandableListView.OnChildClickListener, PullToRefreshBase.b {

	/**
	 * Taken from ThemeManager in onCreate. showAreas refills this same list in place, so the
	 * shared list and the adapter see new data.
	 */
	private ArrayList<Area> areas;
	/**
	 * The same list object that loadTopics hands to the adapter outside mode 1.
	 */
	private ArrayList<Topic> topics;
	/**
	 * Replaced on every loadArea and loadTopics call, with the previous request cancel()ed first.
	 * Both tasks receive whatever it holds when they start.
	 */
	private TopicQuery currentRequest;
	/**
	 * In mode 0 a pull skips reloading and only calls finishAreaRefresh while this is true and
	 * areas is non-empty. loadArea and startAreaTask set it to false.
	 */
	private boolean loadMoreEnabled = true;

	/**
	 * Static, so it reaches the activity only through the parameter AsyncLoader passes to each
	 * hook.
	 */
	private static class AreaLoadTask extends AsyncLoader<TopicQuery, Void, ArrayList<Area>, BBSListActivity> {

		public AreaLoadTask(BBSListActivity activity) {
			super(activity);
		}

		@Override
		protected ArrayList<Area> doInBackground(BBSListActivity activity, TopicQuery... arg0) {

			// Only the first argument is used. startAreaTask always passes currentRequest.
			TopicQuery request = arg0[0];
			return request.loadAreas();
		}

		@Override
		protected void onPreExecute(BBSListActivity activity) {
			// Read by refreshByType so that a second pull cannot start another area task while
			// this one runs.
			activity.loadingAreas = true;
		}

		@Override
		protected void onPostExecute(BBSListActivity activity, ArrayList<Area> areas) {

			// Cleared before the callback, so code reacting to the result may start a new load.
			activity.loadingAreas = false;
			activity.onAreaTaskDone(this, areas);
		}
	}

	/**
	 * Mirrors AreaLoadTask for topics, guarded by loadingTopics.
	 */
	private static class TopicLoadTask extends AsyncLoader<TopicQuery, Void, ArrayList<Topic>, BBSListActivity> {

		public TopicLoadTask(BBSListActivity activity) {
			super(activity);
		}

		@Override
		protected ArrayList<Topic> doInBackground(BBSListActivity activity, TopicQuery... args) {

			TopicQuery request = args[0];
			return request.loadTopics();
		}

		@Override
		protected void onPreExecute(BBSListActivity activity) {
			activity.loadingTopics = true;
		}

		@Override
		protected void onPostExecute(BBSListActivity activity, ArrayList<Topic> topics) {
			activity.loadingTopics = false;
			activity.onTopicTaskDone(this, topics);
		}
	}

	/**
	 * Inflated lazily by loadArea. It stays null until then, which is why onDestroy, applyTheme
	 * and finishAreaRefresh check it.
	 */
	private PullToRefreshExpandableListView areaListView;
	private ExpandableListView areaExpandableList;
	/**
	 * Inflated lazily by loadTopics, with the same null checks elsewhere.
	 */
	private PullToRefreshListView topicListView;
	private ListView topicListViewInner;

	private AreaTopicAdapter areaAdapter;
	private TopicFavorAdapter topicAdapter;

	private boolean loadingAreas;
	private boolean loadingTopics;
	private AreaLoadTask areaTask;
	private TopicLoadTask topicTask;
	/**
	 * 0 shows areas, 1 shows FavoriteManager's favorites, and 2 shows loaded topics. This follows
	 * how refreshByType and onItemClick branch on it.
	 */
	private int mode;

	/**
	 * groupPos indexes the area and childPos a topic within it. Both index straight into
	 * ArrayLists.
	 */
	public Topic getTopic(int groupPos, int childPos) {
		return this.areas.get(groupPos).getTopics().get(childPos);
	}

	public int getMode() {
		return mode;
	}

	/**
	 * The type is ignored here, so every mode shows the same shared areas list.
	 */
	protected ArrayList<Area> getAreas(int type) {
		//subclass should implement this
		return areas;
	}

	public void setupViews() {
	}

	protected void onAreaTaskDone(AreaLoadTask task, ArrayList<Area> areas) {
		showAreas(areas);
	}

	protected void onTopicTaskDone(TopicLoadTask task, ArrayList<Topic> topics) {
		showTopics(topics);
	}

	public void onTopicClick(Topic t) {
		//subclass override this
		Log.i("BBSListActivity", t.getTitle());
	}

	/**
	 * Subclasses must return a real request before any load task runs, since doInBackground
	 * calls methods on it.
	 */
	protected TopicQuery createRequest() {
		return null;
	}

	/**
	 * Pull-to-refresh callback; this activity registers itself on both lists. It refreshes
	 * whatever the current mode shows.
	 */
	@Override
	public void n() {
		refreshByType(mode);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View arg1, int groupPos, int childPos, long arg4) {

		Topic t = getTopic(groupPos, childPos);
		onTopicClick(t);
		// Returning true marks the click as handled.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.listpage);

		this.topics = new ArrayList<Topic>();
		this.areas = ThemeManager.getInstance().getAreas();
		// setupViews runs before loadDefaultArea inflates the area list, and applyTheme runs last
		// so that list gets themed too.
		setupViews();
		loadDefaultArea();
		applyTheme();
	}

	@Override
	protected void onDestroy() {
		
		// Each listener is detached before its view reference is dropped, and both tasks are
		// cancelled.
		super.onDestroy();
		currentRequest = null;
		
		areaAdapter = null;
		topicAdapter = null;

		areas = null;
		topics = null;
		

		if (areaListView != null) {
			areaListView.setOnRefreshListener((PullToRefreshBase.b) null);
			areaListView = null;
		}

		if (areaExpandableList != null) {
			areaExpandableList.setOnChildClickListener(null);
			areaExpandableList = null;
		}

		if (topicListView != null) {
			topicListView.setOnRefreshListener((PullToRefreshBase.b) null);
			topicListView = null;
		}

		if (topicListViewInner != null) {
			topicListViewInner.setOnItemClickListener(null);
			topicListViewInner = null;
		}

		if (topicTask != null) {
			topicTask.cancel(true);
			topicTask = null;
		}

		if (areaTask != null) {
			areaTask.cancel(true);
			areaTask = null;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		// In mode 1 the favorites are read live from FavoriteManager, matching what loadTopics
		// gave the adapter. Tapping the first topic gives pos 1, which maps to items.get(0).
		ArrayList<Topic> items = mode == 1 ? FavoriteManager.getInstance().getFavorites() : topics;
		// the list view's first row is the pull-to-refresh header
		Topic t = items.get(pos - 1);
		onTopicClick(t);
	}

	protected void setLoadMoreEnabled(boolean val) {
		loadMoreEnabled = val;
	}

	protected void loadDefaultArea() {
		loadArea(0);
	}

	/**
	 * Results only apply while mode is still 0, so an area result arriving after a switch to
	 * topics leaves the lists alone. A null or empty result calls d() and keeps the old areas.
	 */
	protected void showAreas(ArrayList<Area> areas) {

		if (getMode() == 0) {
			if (areas != null && areas.size() > 0) {

				this.areas.clear();
				this.areas.addAll(areas);
				// Also stores the newly loaded list in ThemeManager.
				ThemeManager.getInstance().setAreas(areas);
				refreshAreaViews();

			} else {
				areaListView.d();
			}
		}
	}

	protected void loadArea(int mode) {

		this.mode = mode;
		// The old request is cancelled before being replaced, so only one request is live at a
		// time.
		if (currentRequest != null) {
			currentRequest.cancel();
			currentRequest = null;
		}
		currentRequest = createRequest();

		if (topicListView != null) {
			topicListView.setVisibility(View.GONE);
			topicListView.d();
		}

		ArrayList<Area> areaList = getAreas(mode);
		// Built only on the first call. Later calls reuse the view and just swap the adapter's
		// data.
		if (areaListView == null) {
			areaListView = (PullToRefreshExpandableListView) getLayoutInflater().inflate(R.layout.arealistview, null);
			areaListView.setOnRefreshListener(this);
			areaListView.setHeaderTextColor(ThemeManager.getInstance().getHeaderTextColor());
			areaExpandableList = areaListView.getRefreshableView();
			areaExpandableList.setOnChildClickListener(this);
			areaExpandableList.setDivider(getResources().getDrawable(R.drawable.divider));
			areaExpandableList.setDividerHeight(4);
			areaExpandableList.setHeaderDividersEnabled(false);
			areaExpandableList.setSelector(getResources().getDrawable(R.drawable.item_select));
			areaExpandableList.setChildDivider(getResources().getDrawable(R.drawable.divider_sub));
			areaAdapter = new AreaTopicAdapter(this);
			areaAdapter.setAreas(areaList);
			areaExpandableList.setAdapter(areaAdapter);
			ViewGroup v = (ViewGroup) findViewById(R.id.container);
			v.addView(areaListView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			areaAdapter.setAreas(areaList);
			areaListView.setVisibility(View.VISIBLE);
		}

		// An empty list calls e() on the view. Otherwise loadMoreEnabled goes false, so the next
		// pull in mode 0 goes to startAreaTask.
		if (areaList.size() < 1) {
			areaListView.e();
		} else {
			loadMoreEnabled = false;
			areaExpandableList.invalidateViews();
		}
	}

	protected void refreshAreaViews() {
		areaExpandableList.invalidateViews();
		areaListView.d();
	}

	@Override
	public void initView() {
		super.initView();
	}

	/**
	 * Unlike showAreas this does not check mode. A null or empty result only calls d() and keeps
	 * the current topics.
	 */
	protected void showTopics(ArrayList<Topic> topics) {

		if (topics != null && topics.size() > 0) {

			this.topics.clear();
			// Updated in place rather than replaced, so the list object handed to setItems in
			// loadTopics stays the same one.
			this.topics.addAll(topics);
			refreshTopicViews();
		} else {
			topicListView.d();
		}
	}

	@Override
	public void refreshViews() {
		super.refreshViews();
	}

	@Override
	public void releaseResources() {
		super.releaseResources();
		if (currentRequest != null) {
			currentRequest.cancel();
			currentRequest = null;
		}
		if (areaAdapter != null) {
			areaAdapter.release();
			areaAdapter = null;
		}
		if (topicAdapter != null) {
			topicAdapter.release();
			topicAdapter = null;
		}
	}

	/**
	 * Any earlier area task is cancelled first, so only the newest one is referenced.
	 */
	protected void startAreaTask() {
		setLoadMoreEnabled(false);
		if (areaTask != null) {
			areaTask.cancel(true);
			areaTask = null;
		}
		areaTask = new AreaLoadTask(this);
		areaTask.execute(currentRequest);
	}

	/**
	 * Mirrors loadArea for the topic list, hiding the area list instead.
	 */
	protected void loadTopics(int mode) {

		this.mode = mode;
		if (currentRequest != null) {
			currentRequest.cancel();
			currentRequest = null;
		}
		currentRequest = createRequest();

		if (areaListView != null) {
			areaListView.d();
			areaListView.setVisibility(View.GONE);
		}

		if (topicListView == null) {
			topicListView = (PullToRefreshListView) getLayoutInflater().inflate(R.layout.topiclistview, null);
			topicListView.setOnRefreshListener(this);
			topicListView.setHeaderTextColor(ThemeManager.getInstance().getHeaderTextColor());
			topicListViewInner = topicListView.getRefreshableView();
			topicListViewInner.setOnItemClickListener(this);
			topicListViewInner.setDivider(getResources().getDrawable(R.drawable.divider_sub));
			topicListViewInner.setDividerHeight(4);
			topicListViewInner.setHeaderDividersEnabled(false);
			topicListViewInner.setSelector(getResources().getDrawable(R.drawable.item_select));
			topicAdapter = new TopicFavorAdapter(this);
			topicListViewInner.setAdapter(topicAdapter);
			ViewGroup v = (ViewGroup) findViewById(R.id.container);
			v.addView(topicListView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			topicListView.setVisibility(View.VISIBLE);
		}
		// Runs on every entry, whether the view was just inflated or reused.
		topicListView.d();

		// Favorites go straight to the adapter with no empty check. Other modes get the shared
		// topics list, and e() is called when it is empty.
		if (mode == 1) {
			topicAdapter.setItems(FavoriteManager.getInstance().getFavorites());
		} else {
			topicAdapter.setItems(topics);
			if (topics.size() < 1) {
				topicListView.e();
			}else{
				topicListViewInner.invalidateViews();
			}
		}
	}

	protected void refreshTopicViews() {
		topicListViewInner.invalidateViews();
		topicListView.d();
	}

	/**
	 * Mode 2 with no topics and no task running starts a TopicLoadTask. With topics present it
	 * only calls d(), so a pull does not reload topics already shown. Mode 0 starts an area task
	 * unless loadMoreEnabled is true and areas is non-empty. Any other mode does nothing.
	 */
	public void refreshByType(int mode) {

		switch (mode) {
		case 1:
			finishTopicRefresh();
			break;
		case 2:
			if(this.topics.size()<1){
				if(!loadingTopics){
					if(topicTask!=null){
						topicTask.cancel(true);
						topicTask = null;
					}
					topicTask = new TopicLoadTask(this);
					topicTask.execute(currentRequest);
				}
			}else{
				topicListView.d();
			}
			break;
		case 0:
			if (areas.size() < 1 || !loadMoreEnabled) {
				if (!loadingAreas) {
					loadMoreEnabled = false;
					startAreaTask();
				}
			} else {
				finishAreaRefresh();
			}
			break;
		}
	}

	public void finishAreaRefresh() {
		if (areaListView != null) {
			areaListView.d();
		}
	}

	public void finishTopicRefresh() {
		if (topicListView != null) {
			topicListView.d();
		}
	}

	/**
	 * Exceptions are swallowed, so a layout without R.id.listcontainer just skips the background
	 * color. The list views are themed only if they have been inflated.
	 */
	protected void applyTheme() {

		ThemeManager t = ThemeManager.getInstance();
		try {
			findViewById(R.id.listcontainer).setBackgroundColor(t.getBackgroundColor());
		} catch (Exception e) {
		}
		if (areaListView != null) {
			areaListView.setHeaderTextColor(ThemeManager.getInstance().getHeaderTextColor());
			areaExpandableList.setDivider(getResources().getDrawable(R.drawable.divider));
			areaExpandableList.setChildDivider(getResources().getDrawable(R.drawable.divider_sub));
			areaExpandableList.setDividerHeight(4);
			areaExpandableList.invalidateViews();
		}
		if (topicListView != null) {
			topicListView.setHeaderTextColor(ThemeManager.getInstance().getHeaderTextColor());
			topicListViewInner.setDivider(getResources().getDrawable(R.drawable.divider_sub));
			topicListViewInner.setDividerHeight(4);
			topicListViewInner.invalidateViews();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reapplied on every resume, so the colors follow ThemeManager's current values when the
		// screen returns.
		applyTheme();
	}
}
