/*
 * Opens the same web view activity, then sets the navigation bar font size to 14 once the base
 * onCreate has built the bar.
 */
package com.zenmenix.bbsframework.activity;

import android.os.Bundle;

import com.zenmenix.bbsframework.widget.BCNavigation;

public class BBSWebViewBrowser extends BBSWebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BCNavigation nav = this.getNavigationBar();
		if(nav != null) {
			nav.setFontSize(14);
		}
	}
}
