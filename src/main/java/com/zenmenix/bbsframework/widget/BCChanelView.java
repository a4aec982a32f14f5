package com.zenmenix.bbsframework.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmenix.bbsframework.core.display.DisplayUtils;
import com.zenmenix.bbsframework.data.model.ThemeManager;
import com.zenmenix.bbsframework.widget.listener.SectionListener;

import java.util.List;

/**
 * A row of section names. A tap selects a section and tells the listener; setSelect only marks
 * one. The selected name takes the highlight colour and, with setShowLine, a line under it.
 */
public class BCChanelView extends LinearLayout implements View.OnClickListener {

	private SectionListener sectionListener;
	private int selected = -1;
	private boolean showLine = false;
	private final Paint linePaint = new Paint();

	public BCChanelView(Context context) {
		super(context);
		init();
	}

	public BCChanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	public void setSectionListener(SectionListener listener) {
		sectionListener = listener;
	}

	public void setShowLine(boolean show) {
		showLine = show;
		invalidate();
	}

	/**
	 * Replaces the sections with one name view each. Nothing is selected until setSelect.
	 */
	public void setItems(List<String> items) {
		removeAllViews();
		selected = -1;
		int pad = DisplayUtils.toPixels(10);
		for (int i = 0; i < items.size(); i++) {
			TextView tv = new TextView(getContext());
			tv.setText(items.get(i));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tv.setGravity(Gravity.CENTER);
			tv.setPadding(pad, DisplayUtils.toPixels(6), pad, DisplayUtils.toPixels(6));
			tv.setTag(i);
			tv.setOnClickListener(this);
			addView(tv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		updateTheme();
	}

	/**
	 * Marks the section at index as selected without telling the listener.
	 */
	public void setSelect(int index) {
		selected = index;
		updateTheme();
	}

	@Override
	public void onClick(View v) {
		int index = (Integer) v.getTag();
		setSelect(index);
		if (sectionListener != null)
			sectionListener.onSectionSelected(index);
	}

	/**
	 * Colours the names for the current day/night setting, the selected one highlighted.
	 */
	public void updateTheme() {
		ThemeManager tm = ThemeManager.getInstance();
		for (int i = 0; i < getChildCount(); i++) {
			TextView tv = (TextView) getChildAt(i);
			tv.setTextColor(i == selected ? tm.getHighlightColor() : tm.getTextColor());
		}
		linePaint.setColor(tm.getHighlightColor());
		invalidate();
	}

	/**
	 * Drops the listener and the section views.
	 */
	public void release() {
		sectionListener = null;
		removeAllViews();
		selected = -1;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (showLine && selected >= 0 && selected < getChildCount()) {
			View v = getChildAt(selected);
			canvas.drawRect(v.getLeft(), getHeight() - DisplayUtils.toPixels(2), v.getRight(), getHeight(), linePaint);
		}
	}
}
