/*
 * A topic list variant that lays out two posts side by side in each row. Each item is cast to
 * TopicGroup. Its first post fills the left column, with title and date, and its second post fills
 * the right column, using the author and others views. Each column container gets a text tag
 * holding the row position, with this adapter as its click listener. onClick parses the position
 * back out of the tag and calls onTitleClick for the left column or onAuthorClick for the right
 * one.
 */
package com.zenmenix.bbsframework.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.zenmenix.bbsframework.R;
import com.zenmenix.bbsframework.data.model.BBSPost;
import com.zenmenix.bbsframework.data.model.TopicGroup;
import com.zenmenix.bbsframework.data.model.TopicStateHelper;
import com.zenmenix.bbsframework.data.model.ThemeManager;
import com.zenmenix.bbsframework.listener.DoubleItemListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DoubleColumnTopicAdapter extends TopicListAdapter
	implements View.OnClickListener {

	public DoubleColumnTopicAdapter(Activity activity, DoubleItemListener listener) {
		super(activity, listener);
	}

	@Override
	protected void bindView(int position, View convertView, ViewGroup parent
			, ItemViewHolder viewHolder) {
		// Positions at or past the count are ignored, so nothing is bound for them.
		if (position >= getCount()) return;
		
		// The list must hold TopicGroup objects, or this cast throws.
		TopicGroup group = (TopicGroup)getItem(position);
		BBSPost leftPost = null, rightPost = null;
		// A group with one post fills the left column and clears the right one.
		if (group.size() >= 1) {
			leftPost = group.get(0);
			if (group.size() >= 2) {
				rightPost = group.get(1);
			} 
		}
		
		// The left title is drawn in the read color once TopicStateHelper marks the post as read.
		if (leftPost != null) {
			if (viewHolder.titleView != null) {
				viewHolder.titleView.setText(leftPost.getTitle());
				if (TopicStateHelper.isRead(leftPost))
					viewHolder.titleView.setTextColor(ThemeManager.getInstance().getReadTextColor());
				else
					viewHolder.titleView.setTextColor(ThemeManager.getInstance().getTextColor());
			}
			
			if (viewHolder.dateView != null) viewHolder.dateView.setText(leftPost.getDate());
		}
		
		if (rightPost != null) {
			if (viewHolder.authorView != null) {
				viewHolder.authorView.setText(rightPost.getTitle());
				if (TopicStateHelper.isRead(rightPost))
					viewHolder.authorView.setTextColor(ThemeManager.getInstance().getReadTextColor());
				else
					viewHolder.authorView.setTextColor(ThemeManager.getInstance().getTextColor());
			}
			
			if (viewHolder.othersView != null) viewHolder.othersView.setText(rightPost.getDate());
		} else {
			// A recycled row keeps no right post from the group it showed before.
			if (viewHolder.authorView != null) viewHolder.authorView.setText("");
			if (viewHolder.othersView != null) viewHolder.othersView.setText("");
		}
		
		// At position 3 the left container is tagged "title-3", and onClick turns that tag back
		// into a title click at 3.
		if (viewHolder != null && isTitleClickable() && viewHolder.titleView != null) {
			String tag = String.format("title-%d", position);
			viewHolder.leftContainer.setTag(tag);
			viewHolder.leftContainer.setOnClickListener(this);
		}
		
		if (viewHolder != null && isAuthorClickable() && viewHolder.authorView != null) {
			String tag = String.format("author-%d", position);
			viewHolder.rightContainer.setTag(tag);
			viewHolder.rightContainer.setOnClickListener(this);
		}
		
	}
	
	@Override
	protected View createItemView(Activity activity) {
		return inflateView(R.layout.item_double_row);
	}
	
	@Override
	protected View createTopicView(Activity activity) {
		// Unlike the base version, this also finds the two column containers, which the click
		// wiring below depends on.
		View topicView = createItemView(activity);
		
		topicView.setClickable(false);
		((ViewGroup)topicView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		
		ItemViewHolder viewHolder = new ItemViewHolder();
		viewHolder.titleView = findTitleView(topicView);
		viewHolder.authorView = findAuthorView(topicView);
		viewHolder.dateView = findDateView(topicView);
		viewHolder.othersView = findOthersView(topicView);
		
		viewHolder.leftContainer = findLeftContainer(topicView);
		viewHolder.rightContainer = findRightContainer(topicView);
		
		topicView.setTag(viewHolder);
		return topicView;
	}
	
	@Override
	protected boolean isTitleClickable() {
		return true;
	}
	
	@Override
	protected boolean isAuthorClickable() {
		return true;
	}
	
	// container tags look like "title-<position>" or "author-<position>"
	@Override
	public void onClick(View v) {
		Object obj = v.getTag();
		
		// Any tag that is not a String, such as a holder object, is ignored.
		if (obj == null || obj.getClass() != String.class) return;
		
		String tag = (String)obj;
		try {
			// For "author-12" the first digit run is "12", so pos is 12, and since the tag has no
			// "title" it goes to onAuthorClick(12).
			Matcher m = Pattern.compile("(\\d+)").matcher(tag);
			if (!m.find()) return;

			String dig = m.group();
			if (dig == null ) return;
			int pos = -1;
			try {
				// If the number cannot be parsed, pos stays -1 and the click is dropped by the
				// check below.
				pos = Integer.valueOf(dig);
			} catch (Exception ex) {
			}

			if (pos < 0) return;
			
			if (tag.contains("title")) onTitleClick(pos);
			else if (tag.contains("author")) onAuthorClick(pos);
				
		} catch (Exception ex) {
		}
	}
}
