/*
 * Shows topics as rows with a title and a favourite icon, taking each item and the activity from
 * the inherited list adapter. A row's icon reflects FavoriteManager at bind time, and tapping the
 * icon toggles that topic's favourite state there and swaps the icon on the spot. Rows are
 * recycled through a TopicHolder kept in the view's tag.
 */
package com.zenmenix.bbsframework.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmenix.bbsframework.R;
import com.zenmenix.bbsframework.data.model.FavoriteManager;
import com.zenmenix.bbsframework.data.model.ThemeManager;
import com.zenmenix.bbsframework.data.model.Topic;

public class TopicFavorAdapter extends ActivityListAdapter<Topic> {

	public TopicFavorAdapter(Activity activity) {
		super(activity);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Activity ctx = getActivity();
		TopicHolder holder;
		if (convertView == null) {
			convertView = ctx.getLayoutInflater().inflate(R.layout.topicrow, null);
			holder = new TopicHolder();
			holder.favorView = (ImageView) convertView.findViewById(R.id.bbs_topic_favor);
			holder.titleView = (TextView) convertView.findViewById(R.id.bbs_topic_title);
			convertView.setTag(holder);
		} else {
			holder = (TopicHolder) convertView.getTag();
		}
		// convertView is never null here; a recycled view whose tag is null gives a null holder,
		// and that row is returned without binding.
		if (convertView == null || holder == null) {
			return convertView;
		}
		final Topic topic = (Topic) getItem(position);
		// Sampled at bind time for the icon. The click handler asks FavoriteManager again, so a
		// second tap before a rebind undoes the first.
		final boolean favored = FavoriteManager.getInstance().isFavorite(topic);
		// A null topic, as getItem may return, clears the title instead of showing text left from
		// the row's previous use.
		if (topic != null) {
			holder.titleView.setText(topic.getTitle());
		} else {
			holder.titleView.setText(null);
		}
		holder.favorView.setImageResource(favored ? R.drawable.topic_btn_favor : R.drawable.topic_btn_unfavor);
		holder.titleView.setTextColor(ThemeManager.getInstance().getTextColor());

		// Captured by the click listener, so the icon changes on the row that was bound for this
		// topic.
		final TopicHolder clickedHolder = holder;
		holder.favorView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The icon switches at once to the opposite of the current state, and the
				// favourite is then added or removed to match.
				boolean favored = FavoriteManager.getInstance().isFavorite(topic);
				clickedHolder.favorView.setImageResource(!favored ? R.drawable.topic_btn_favor : R.drawable.topic_btn_unfavor);
				if (!favored)
					FavoriteManager.getInstance().addFavorite(topic);
				else
					FavoriteManager.getInstance().removeFavorite(topic);
			}
		});
		return convertView;
	}

	/**
	 * Per-row view cache stored in the row's tag so that recycled rows skip findViewById.
	 */
	static class TopicHolder {
		ImageView favorView;
		TextView titleView;
	}

}
