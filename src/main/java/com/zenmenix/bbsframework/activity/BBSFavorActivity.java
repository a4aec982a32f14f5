/*
 * A favorites screen that keeps all of BBSTopicActivity's behavior unchanged.
 */
package com.zenmenix.bbsframework.activity;

import android.os.Bundle;

public class BBSFavorActivity extends BBSTopicActivity {


	@Override
    protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
