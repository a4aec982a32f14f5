/*
 * Shows a single topic with a navigation bar for favouriting it and going back. The topic is taken
 * from the intent's "BBSTopic" extra before the base activity's onCreate runs, and
 * getSelectedChannel falls back to it when the base has no selection. Each favourite tap flips
 * FavoriteManager's state and the button image. Leaving by the back button or by system back first
 * saves favourites and returns the topic as RESULT_OK.
 */
package com.zenmenix.bbsframework.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenmenix.bbsframework.R;
import com.zenmenix.bbsframework.data.model.FavoriteManager;
import com.zenmenix.bbsframework.data.model.ThemeManager;
import com.zenmenix.bbsframework.data.model.Topic;
import com.zenmenix.bbsframework.widget.BCNavigation;

public class BBSSubTopicActivity extends BBSTopicActivity implements View.OnClickListener {

	private ImageButton favorButton;
	private TextView titleView;
	private Topic topic;

	private void setupNavBar() {
		boolean favored = FavoriteManager.getInstance().isFavorite(topic);
		titleView = (TextView) findViewById(R.id.bbs_nav_title);
		favorButton = (ImageButton) findViewById(R.id.bbs_nav_favor);
		// The icon reflects the topic's favourite state at the moment the activity opens.
		favorButton.setImageResource(favored ? R.drawable.topic_btn_favor : R.drawable.topic_btn_unfavor);

		favorButton.setOnClickListener(this);
		titleView.setText(topic.getTitle());
		findViewById(R.id.bbs_nav_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTopicResult();
				finish();
			}
		});
	}

	private void readTopicFromIntent() {
		Intent intent = getIntent();
		topic = (Topic) intent.getExtras().get("BBSTopic");
	}

	private void setTopicResult() {
		// Saving here persists any favourite toggles made on this screen before the result is
		// returned.
		FavoriteManager.getInstance().save();
		Intent backIntent = new Intent();
		backIntent.putExtra("BBSTopic", topic);
		setResult(Activity.RESULT_OK, backIntent);
	}

	/************View Flow**********/
	@Override
	public void initView() {
		super.initView();
	}

	@Override
	public void releaseResources() {
		super.releaseResources();
	}

	@Override
	public void afterDestroy() {
		super.afterDestroy();
		titleView = null;
		favorButton = null;
		topic = null;
	}

	@Override
	protected Topic getSelectedChannel() {
		Topic node = super.getSelectedChannel();
		// A selection from the base activity takes priority, and the intent's topic is used only
		// when that is null.
		return node != null ? node : topic;
	}

	@Override
	int getLayoutId() {
		return R.layout.subtopicpage;
	}

	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed finishes the activity, so the caller
		// receives it.
		setTopicResult();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		boolean favored = FavoriteManager.getInstance().isFavorite(topic);
		// The image is set for the state after the toggle, the opposite of the one just read.
		favorButton.setImageResource(favored ? R.drawable.topic_btn_unfavor : R.drawable.topic_btn_favor);

		if (!favored)
			FavoriteManager.getInstance().addFavorite(topic);
		else
			FavoriteManager.getInstance().removeFavorite(topic);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reading the topic first means it is already set during the base onCreate, and
		// setupNavBar, which looks views up by id, runs after the base has finished.
		readTopicFromIntent();

		super.onCreate(savedInstanceState);
		setupNavBar();
	}

	@Override
	public void onResume() {
		super.onResume();
		BCNavigation navBar = (BCNavigation) findViewById(R.id.subtopic_navbar);
		navBar.applyTheme();
		TextView txtTitle = (TextView) findViewById(R.id.bbs_nav_title);
		txtTitle.setTextColor(ThemeManager.getInstance().getTextColor());

	}

}
