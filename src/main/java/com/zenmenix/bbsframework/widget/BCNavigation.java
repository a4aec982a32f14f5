package com.zenmenix.bbsframework.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmenix.bbsframework.R;
import com.zenmenix.bbsframework.core.display.DisplayUtils;
import com.zenmenix.bbsframework.data.model.ThemeManager;

/**
 * Title bar. A layout may give it buttons and a bbs_nav_title text; without one the bar adds its
 * own centred title. A view set by setTitleView takes the title's place until the next setTitle.
 * A thin line along the bottom shows page load progress.
 */
public class BCNavigation extends RelativeLayout {

	private TextView titleText;
	private View titleView;
	private ProgressBar progressBar;

	public BCNavigation(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setMax(100);
		progressBar.setVisibility(View.GONE);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.toPixels(3));
		params.addRule(ALIGN_PARENT_BOTTOM);
		addView(progressBar, params);
	}

	/**
	 * The layout's bbs_nav_title when it has one, else a centred text added on first use.
	 */
	private TextView getTitleText() {
		if (titleText == null) {
			titleText = (TextView) findViewById(R.id.bbs_nav_title);
			if (titleText == null) {
				titleText = new TextView(getContext());
				titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				titleText.setSingleLine(true);
				titleText.setEllipsize(TextUtils.TruncateAt.END);
				titleText.setGravity(Gravity.CENTER);
				titleText.setPadding(DisplayUtils.toPixels(60), 0, DisplayUtils.toPixels(60), 0);
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				addView(titleText, params);
				titleText.setTextColor(ThemeManager.getInstance().getTextColor());
			}
		}
		return titleText;
	}

	/**
	 * Shows the text as the title, taking away any view set by setTitleView.
	 */
	public void setTitle(String title) {
		if (titleView != null) {
			removeView(titleView);
			titleView = null;
		}
		TextView tv = getTitleText();
		tv.setText(title);
		tv.setVisibility(View.VISIBLE);
	}

	/**
	 * Puts the view, centred, in the title's place. A view still held by another parent is moved.
	 */
	public void setTitleView(View view) {
		if (titleView != null && titleView != view) {
			removeView(titleView);
		}
		if (view.getParent() != this) {
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			params.addRule(CENTER_IN_PARENT);
			addView(view, params);
		}
		titleView = view;
		getTitleText().setVisibility(View.GONE);
	}

	/**
	 * Shows the load progress (0 to 100); the line hides once the page is complete.
	 */
	public void setProgressValue(int value) {
		progressBar.setProgress(value);
		progressBar.setVisibility(value < 100 ? View.VISIBLE : View.GONE);
	}

	public void setFontSize(int size) {
		getTitleText().setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	/**
	 * Back to a fresh bar for a new page: no progress shown, current theme.
	 */
	public void initialize() {
		progressBar.setProgress(0);
		progressBar.setVisibility(View.GONE);
		applyTheme();
	}

	/**
	 * Day or night background and title colour.
	 */
	public void applyTheme() {
		ThemeManager tm = ThemeManager.getInstance();
		setBackgroundResource(tm.isNightMode() ? R.drawable.toolbarbg_night : R.drawable.toolbarbg);
		getTitleText().setTextColor(tm.getTextColor());
		if (titleView instanceof BCChanelView) {
			((BCChanelView) titleView).updateTheme();
		}
	}

	/**
	 * Re-applies the theme, which may have changed on another screen, and redraws.
	 */
	public void refresh() {
		applyTheme();
		invalidate();
	}
}
