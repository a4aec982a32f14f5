/*
 * A concrete list adapter for forum posts. getView draws the load-more footer on the last row when
 * load-more is enabled, showing its spinner only while the state is loading more. Every other row
 * is bound through an ItemViewHolder. bindView fills the title, author, date and others views from
 * the post. For a post that carries a native ad, it shows the ad's description and reports an
 * exposure instead. Subclasses customize layouts and lookups through the create and find hooks and
 * the clickable flags. onTitleClick and onAuthorClick pass a position to the action handler along
 * with 0 or 1.
 */
package com.zenmenix.bbsframework.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenmenix.bbsframework.R;
import com.zenmenix.bbsframework.activity.BBSTopicActivity;
import com.zenmenix.bbsframework.data.model.BBSPost;
import com.zenmenix.bbsframework.data.model.TopicStateHelper;
import com.zenmenix.bbsframework.data.model.ThemeManager;
import com.zenmenix.bbsframework.listener.DoubleItemListener;
import com.qq.e.ads.nativ.NativeADDataRef;

public class TopicListAdapter extends ActivityListAdapter<BBSPost> {
	private LoadState loadState;
	
	public TopicListAdapter(Activity activity) {
		super(activity);
	}
	
	public TopicListAdapter(Activity activity, DoubleItemListener clickHandler) {
		super(activity, clickHandler);
	}

	/**
	 * The FooterViewHolder tag lets getView tell a recycled footer apart from a recycled item row.
	 */
	protected View createFooterView(Activity activity) {
		View footerView = createMoreView(activity);
		// 禁止列表点击
		footerView.setClickable(false);
		((ViewGroup)footerView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		
		FooterViewHolder viewHolder = new FooterViewHolder();
		viewHolder.moreText = findMoreTextView(footerView);
		viewHolder.spinner = findSpinner(footerView);
				
		footerView.setTag(viewHolder);
		return footerView;
	}
	
	protected View createItemView(Activity activity) {
		return inflateView(R.layout.itemrow);
	}
	
	/**
	 * The base rows attach no click listeners; subclasses return true to have bindView wire up the
	 * containers.
	 */
	protected boolean isTitleClickable() {
		return false;
	}
	
	protected boolean isAuthorClickable() {
		return false;
	}
	
	/**
	 * The activity is cast to BBSTopicActivity, so the hosting activity has to be one whenever a
	 * handler is set.
	 */
	public void onTitleClick(int position) {
		if (getActionHandler() != null) getActionHandler().onItemClick((BBSTopicActivity)getActivity()
				, getListView(), position, 0);
	}
	
	public void onAuthorClick(int position) {
		if (getActionHandler() != null) getActionHandler().onItemClick((BBSTopicActivity)getActivity()
				, getListView(), position, 1);
	}

	/**
	 * The convertView argument is the view getView received, which can be null even after a fresh
	 * row was built, so only viewHolder is used here.
	 */
	protected void bindView(int position, View convertView, ViewGroup parent, ItemViewHolder viewHolder) {
		if (position >= getCount()) return;
		
		BBSPost post = (BBSPost)getItem(position);
		String title = null, author = null, date = null, others = null;
		if (post.getNativeAd() == null) {
			title = post.getTitle();
			author = post.getAuthor();
			date = post.getDate();
			others = post.getOthers();
			
			if (TopicStateHelper.isRead(post)) {
				viewHolder.titleView.setTextColor(ThemeManager.getInstance().getReadTextColor());
			} else {
				viewHolder.titleView.setTextColor(ThemeManager.getInstance().getTextColor());
			}
		} else {
			// native ad row
			NativeADDataRef adItem = (NativeADDataRef)post.getNativeAd();
			// An exposure is reported every time the ad row is bound, including each time it
			// scrolls back into view.
			adItem.onExposured(getListView());

			title = adItem.getDesc();
			author = "推广";
			date = "";
			others = "";
		}
		
		if (viewHolder.titleView != null) viewHolder.titleView.setText(title);
		if (viewHolder.authorView != null) viewHolder.authorView.setText(author);
		// The date view shows the date when the post has one, otherwise its extra info, otherwise
		// blank; for example, a post with no date but with extra info shows that info.
		if (viewHolder.dateView != null) {
			if (post.getDate() != null) viewHolder.dateView.setText(date);
			else if (post.getExtraInfo() != null) viewHolder.dateView.setText(post.getExtraInfo());
			else viewHolder.dateView.setText("");
		}
		if (viewHolder.othersView != null) viewHolder.othersView.setText(others);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Activity activity = getActivity();
		
		// the last row is the load-more footer
		if (isLoadMoreEnabled() && position == getCount() - 1) {
			// A recycled view may be an item row, so a new footer is built unless the tag is
			// already a FooterViewHolder.
			if (convertView == null || !(convertView.getTag() instanceof FooterViewHolder)) {
				convertView = createFooterView(activity);
			}
			
			FooterViewHolder footerHolder = (FooterViewHolder)convertView.getTag();
			// setLoadState has to be called before the first footer is drawn, because the field
			// starts null and a switch on null throws NullPointerException.
			switch(loadState) {
			case Adapter_Normal:
			case Adapter_Refreshing: {
				footerHolder.spinner.setVisibility(View.INVISIBLE);
				break;
			}
			case Adapter_LoadingMore: {
				footerHolder.spinner.setVisibility(View.VISIBLE);
				break;
			}
			default:
				break;
			}
			
			footerHolder.moreText.setTextColor(ThemeManager.getInstance().getTextColor());
			
		} else {
			View rowView;
			ItemViewHolder viewHolder;
			// A recycled footer has a FooterViewHolder tag, so only views tagged with an
			// ItemViewHolder are reused as item rows.
			if (convertView != null && convertView.getTag() instanceof ItemViewHolder) {
				rowView = convertView;
				viewHolder = (ItemViewHolder)rowView.getTag();
			} else {
				rowView = createTopicView(activity);
				viewHolder = (ItemViewHolder)rowView.getTag();
			}
			
			bindView(position, convertView, parent, viewHolder);
			// The returned view is the reused or newly built row, not the convertView that was
			// passed in.
			convertView = rowView;
		}
		
		return convertView;
	}
	
	/**
	 * The normal and refreshing states hide the footer spinner, and loading more shows it.
	 */
	public enum LoadState {
		Adapter_Normal,
		Adapter_Refreshing,
		Adapter_LoadingMore,
	}
	
	public TopicListAdapter.LoadState getLoadState() {
		return loadState;
	}
	
	public void setLoadState(TopicListAdapter.LoadState loadState) {
		this.loadState = loadState;
	}
	
	static class FooterViewHolder {
		TextView moreText;
		ProgressBar spinner;
	}
	
	static class ItemViewHolder {
		LinearLayout leftContainer;
		LinearLayout rightContainer;
		TextView titleView;
		TextView authorView;
		TextView dateView;
		TextView othersView;
	}
	
	protected View createMoreView(Activity activity) {
		return inflateView(R.layout.morerow);
	}
	
	protected TextView findMoreTextView(View footerView) {
		return (TextView)footerView.findViewById(R.id.bbs_more);
	}
	
	protected ProgressBar findSpinner(View footerView) {
		return (ProgressBar)footerView.findViewById(R.id.load_spinner);
	}
	
	protected LinearLayout findLeftContainer(View baseView) {
		return (LinearLayout)baseView.findViewById(R.id.left_container);
	}
	
	protected LinearLayout findRightContainer(View baseView) {
		return (LinearLayout)baseView.findViewById(R.id.right_container);
	}
	
	protected TextView findTitleView(View baseView) {
		return (TextView)baseView.findViewById(R.id.bbs_title);
	}
	
	protected TextView findAuthorView(View baseView) {
		return (TextView)baseView.findViewById(R.id.bbs_author);
	}
	
	protected TextView findDateView(View baseView) {
		return (TextView)baseView.findViewById(R.id.bbs_date);
	}
	
	protected TextView findOthersView(View baseView) {
		return (TextView)baseView.findViewById(R.id.bbs_others);
	}
	/**
	 * The left and right containers are not looked up here, so they stay null; subclasses that
	 * wire container clicks override this method.
	 */
	protected View createTopicView(Activity activity) {
		View topicView = createItemView(activity);
		// 禁止列表点击
		topicView.setClickable(false);
		((ViewGroup)topicView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		
		ItemViewHolder viewHolder = new ItemViewHolder();
		viewHolder.titleView = findTitleView(topicView);
		viewHolder.authorView = findAuthorView(topicView);
		viewHolder.dateView = findDateView(topicView);
		viewHolder.othersView = findOthersView(topicView);
		topicView.setTag(viewHolder);	
		return topicView;
	}
}
