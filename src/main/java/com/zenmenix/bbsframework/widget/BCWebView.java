package com.zenmenix.bbsframework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zenmenix.bbsframework.data.model.ThemeManager;

/**
 * WebView with an optional fast-scroll handle: a view beside it (the caller places it on the left
 * or right) that moves down the side as the page scrolls and scrolls the page when dragged.
 */
public class BCWebView extends WebView {

	private View scrollBar;
	private float dragStartY;
	private float dragStartOffset;

	public BCWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Background for the day/night setting; pages fit the width and zoom by pinch.
	 */
	public void initialize() {
		setBackgroundColor(ThemeManager.getInstance().getBackgroundColor());
		WebSettings settings = getSettings();
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		refreshScrollBar();
	}

	/**
	 * Makes the view the page's scroll handle. It should share this view's parent.
	 */
	public void attachScrollBar(View view) {
		scrollBar = view;
		scrollBar.setVisibility(View.VISIBLE);
		scrollBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onScrollBarTouch(event);
			}
		});
		refreshScrollBar();
	}

	/**
	 * Moves the handle to the place that matches the page's scroll position.
	 */
	public void refreshScrollBar() {
		if (scrollBar == null)
			return;
		int range = getScrollRange();
		int track = getTrackLength();
		float offset = range > 0 ? (float) getScrollY() * track / range : 0;
		placeScrollBar(offset);
	}

	private boolean onScrollBarTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dragStartY = event.getRawY();
			dragStartOffset = scrollBar.getTranslationY() + scrollBar.getTop() - getTop();
			return true;
		case MotionEvent.ACTION_MOVE:
			int track = getTrackLength();
			float offset = Math.max(0, Math.min(track, dragStartOffset + event.getRawY() - dragStartY));
			placeScrollBar(offset);
			if (track > 0)
				scrollTo(getScrollX(), (int) (offset * getScrollRange() / track));
			return true;
		}
		return true;
	}

	/** offset is measured from this view's top edge. */
	private void placeScrollBar(float offset) {
		scrollBar.setTranslationY(getTop() + offset - scrollBar.getTop());
	}

	/** How far the handle can travel. */
	private int getTrackLength() {
		return Math.max(0, getHeight() - scrollBar.getHeight());
	}

	/** How far the page can scroll. */
	private int getScrollRange() {
		return Math.max(0, computeVerticalScrollRange() - computeVerticalScrollExtent());
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		refreshScrollBar();
	}
}
