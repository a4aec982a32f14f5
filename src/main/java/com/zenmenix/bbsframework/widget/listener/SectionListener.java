package com.zenmenix.bbsframework.widget.listener;

/**
 * Told when the user taps a section of a BCChanelView.
 */
public interface SectionListener {
	public void onSectionSelected(int index);
}
