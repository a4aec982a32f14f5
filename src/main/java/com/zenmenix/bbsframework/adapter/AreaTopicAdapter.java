/*
 * An expandable list adapter that shows areas as groups and each area's topics as their children.
 * A group row shows the area title and an arrow icon chosen by the expanded and night-mode state.
 * A child row shows the topic title and a favorite icon whose click toggles the topic in
 * FavoriteManager. Both row kinds are recycled through holder objects stored in the view tag. Text
 * colors come from ThemeManager each time a row is bound.
 */
package com.zenmenix.bbsframework.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmenix.bbsframework.R;
import com.zenmenix.bbsframework.data.model.Area;
import com.zenmenix.bbsframework.data.model.FavoriteManager;
import com.zenmenix.bbsframework.data.model.ThemeManager;
import com.zenmenix.bbsframework.data.model.Topic;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AreaTopicAdapter extends BaseExpandableListAdapter {
	private WeakReference<Activity> activityRef;
	private ArrayList<Area> areas;
	
	public AreaTopicAdapter(Activity activity) {
		activityRef = new WeakReference<Activity>(activity);
		init();
	}
	
	public void init() {
	}
	
	/**
	 * This does not call notifyDataSetChanged, so the list shows the new areas only once something
	 * else refreshes it.
	 */
	public void setAreas(ArrayList<Area> areas) {
		this.areas = areas;
	}
	
	public void onRecycle() {
	}

	public void release() {
		onRecycle();
		areas = null;
		activityRef = null;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		if (areas == null || areas.size() <= groupPosition) return null;
		
		ArrayList<Topic> topics = areas.get(groupPosition).getTopics();
		if (topics == null || topics.size() <= childPosition) return null;
		
		return topics.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// With 5 groups, child 2 of group 0 gets (0+1)*5+2 = 7, and child 2 of group 1 gets
		// (1+1)*5+2 = 12.
		return (groupPosition + 1) * getGroupCount() + childPosition; 
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View getChildView(final int groupPosition,
			final int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		// The activity is needed only when a new row has to be inflated; recycled rows reuse their
		// tagged holder.
		final Activity activity = activityRef.get();
		
		TopicViewHolder viewHolder = null;
        if (convertView == null) {
            LayoutInflater mInflater = activity.getLayoutInflater();
            convertView = mInflater.inflate(R.layout.topicrow, null);
            viewHolder = new TopicViewHolder();
            viewHolder.favorIcon = (ImageView)convertView.findViewById(R.id.bbs_topic_favor);
            viewHolder.titleView = (TextView)convertView.findViewById(R.id.bbs_topic_title);
            
            convertView.setTag(viewHolder);
        } else {
        	viewHolder = (TopicViewHolder)convertView.getTag();
        }
        
        // The topic is read directly from the group's list, with none of the bounds checks that
        // getChild makes.
        final Topic topic = ((Area)getGroup(groupPosition)).getTopics().get(childPosition);
		viewHolder.titleView.setTextColor(ThemeManager.getInstance().getTextColor());
		viewHolder.titleView.setText(topic.getTitle());
        // The favorite state is read when the row is bound for the icon, and again by the click
        // listener below on each tap.
        final boolean favored = FavoriteManager.getInstance().isFavorite(topic);
        viewHolder.favorIcon.setImageResource(favored ? R.drawable.topic_btn_favor
        		: R.drawable.topic_btn_unfavor);
        // The listener needs a final reference, and viewHolder is reassigned above, so it is
        // copied into one.
        final TopicViewHolder holder = viewHolder;
        // A new listener is set on every bind, so a recycled row always toggles the topic it
        // currently shows and not the one it showed before.
        viewHolder.favorIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The icon flips at once to the opposite of the current state, then the favorite
				// store is updated to match.
				boolean favored = FavoriteManager.getInstance().isFavorite(topic);
				holder.favorIcon.setImageResource(favored ? R.drawable.topic_btn_unfavor
		        		: R.drawable.topic_btn_favor);
				
				if (!favored) FavoriteManager.getInstance().addFavorite(topic);
				else FavoriteManager.getInstance().removeFavorite(topic);
			}
		});
		
        return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		if (areas == null || areas.size() <= groupPosition) return 0;
		
		ArrayList<Topic> topics = areas.get(groupPosition).getTopics();
		if (topics == null) return 0;
		
		return topics.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		if (areas == null || areas.size() <= groupPosition) return null;
		
		return areas.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		if (areas == null) return 0;
		
		return areas.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final boolean nightMode = ThemeManager.getInstance().isNightMode();
		final Activity activity = activityRef.get();
		
		AreaViewHolder viewHolder = null;
        if (convertView == null) {
            LayoutInflater mInflater = activity.getLayoutInflater();
            convertView = mInflater.inflate(R.layout.arearow, null);
            viewHolder = new AreaViewHolder();
            viewHolder.title = (TextView)convertView.findViewById(R.id.bbs_area_title);
            
            convertView.setTag(viewHolder);
        } else {
        	viewHolder = (AreaViewHolder)convertView.getTag();
        }
        
        // The indicator is looked up on each bind instead of being kept in the holder, and it is
        // null-checked so layouts without it still work.
        ImageView indicator = (ImageView)convertView.findViewById(R.id.bbs_area_indicator);
        if (indicator != null) {
        	// When expanded the row shows the down arrow, otherwise the left arrow, and each uses
        	// its _nt variant in night mode.
        	indicator.setImageResource(isExpanded ? nightMode ? R.drawable.topic_btn_down_nt 
        			: R.drawable.topic_btn_down : nightMode ? R.drawable.topic_btn_left_nt
        			: R.drawable.topic_btn_left);
        }
        
        final Area area = (Area)getGroup(groupPosition);
        if (area != null) {
        	viewHolder.title.setText(area.getTitle());
        	viewHolder.title.setTextColor(ThemeManager.getInstance().getTextColor());
        }
  
        return convertView;
	}

	/**
	 * This reports stable ids, which the view relies on to match rows to the ids from getGroupId
	 * and getChildId.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	static class AreaViewHolder {
		TextView title;
	}
	
	static class TopicViewHolder {
		ImageView favorIcon;
		TextView titleView;
	}
}
