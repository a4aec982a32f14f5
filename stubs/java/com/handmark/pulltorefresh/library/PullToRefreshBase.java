// Stand-in for the pull-to-refresh library's com.handmark.pulltorefresh.library.PullToRefreshBase,
// in the build with short member names that the code calls, which no registry serves; a vertical
// layout holding the list, whose one header row shows the refresh state.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends ListView> extends LinearLayout {

	/**
	 * Refresh listener: n() is called when a refresh starts.
	 */
	public interface b {
		void n();
	}

	private final T refreshableView;
	private final TextView headerText;
	private b listener;
	private boolean refreshing;
	/** Where a touch that began with the list at its top went down; -1 otherwise. */
	private float downY = -1;
	private final float pullDistance;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		float density = getResources().getDisplayMetrics().density;
		pullDistance = 60 * density;

		// The header row stays in the list; hiding its text folds it to no height, so list
		// positions are always adapter positions plus one.
		FrameLayout header = new FrameLayout(context);
		headerText = new TextView(context);
		headerText.setGravity(Gravity.CENTER);
		headerText.setPadding(0, (int) (12 * density), 0, (int) (12 * density));
		headerText.setVisibility(GONE);
		header.addView(headerText, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		refreshableView = createRefreshableView(context);
		refreshableView.addHeaderView(header, null, false);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context);

	/**
	 * Watches every touch on its way to the list, so a pull that starts on a clickable row counts
	 * too; the event goes on unchanged.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		onListTouch(event);
		return super.dispatchTouchEvent(event);
	}

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(b listener) {
		this.listener = listener;
	}

	public void setHeaderTextColor(int color) {
		headerText.setTextColor(color);
	}

	/**
	 * Starts a refresh: the header shows it and the listener's n() runs.
	 */
	public void e() {
		refreshing = true;
		showHeader("正在刷新…");
		if (listener != null) {
			listener.n();
		}
	}

	/**
	 * Ends a refresh and folds the header away.
	 */
	public void d() {
		refreshing = false;
		headerText.setVisibility(GONE);
	}

	private void showHeader(String text) {
		headerText.setText(text);
		headerText.setVisibility(VISIBLE);
	}

	/**
	 * A drag down by pullDistance from the list's top shows "release to refresh"; letting go
	 * there starts a refresh.
	 */
	private void onListTouch(MotionEvent event) {
		if (refreshing) {
			downY = -1;
			return;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = isAtTop() ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (downY >= 0) {
				if (event.getY() - downY >= pullDistance)
					showHeader("松开刷新");
				else
					headerText.setVisibility(GONE);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (downY >= 0 && event.getY() - downY >= pullDistance)
				e();
			downY = -1;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (downY >= 0)
				headerText.setVisibility(GONE);
			downY = -1;
			break;
		}
	}

	private boolean isAtTop() {
		return refreshableView.getFirstVisiblePosition() == 0
				&& (refreshableView.getChildCount() == 0 || refreshableView.getChildAt(0).getTop() >= 0);
	}
}
