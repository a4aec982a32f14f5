package com.zenmenix.bbsframework.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmenix.bbsframework.ActivityStack;
import com.zenmenix.bbsframework.R;
import com.zenmenix.bbsframework.stats.StatsReporter;

/**
 * Base activity that tracks resume state, reports start/stop to StatsReporter and exposes empty
 * lifecycle hooks for subclasses.
 */
public class BBSActivity extends Activity {
	private boolean resumed = false;
	private Boolean started;

	/**
	 * Show a floating hint, does not disturb user operation
	 *
	 * @param hint text to show
	 */
	protected void showToast(String hint) {
		LayoutInflater inflater = getLayoutInflater();
		if (inflater != null) {
			// The root of the alert layout must be a RelativeLayout, or this cast throws
			// ClassCastException.
			RelativeLayout contentView = (RelativeLayout) inflater.inflate(R.layout.alert, null);
			if (contentView != null) {
				TextView toastText = (TextView) contentView.findViewById(R.id.toast_text);
				toastText.setText(hint);

				Toast toast = new Toast(getApplicationContext());
				// Pins the toast to the top edge, stretched across the full width, with no offset.
				toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(contentView);
				toast.show();
			}
		}
	}

	/**
	 * True only between onResume and onPause.
	 */
	protected boolean isActivityResumed() {
		return resumed;
	}

	public void initView() {
	}

	public void releaseResources() {
	}

	public void afterDestroy() {
	}

	/**
	 * Runs first in onDestroy, before releaseResources.
	 */
	public void beforeDestroy() {
	}

	/**
	 * Called from onStart when the user comes back to the app from outside it, not on moves
	 * between the app's own screens. Screens that relaunch the splash override it.
	 */
	public void showSplash() {
	}

	protected void onDataReady() {
	}

	public void refreshViews() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().pushActivity(this);

		// initView runs once per creation, right after the platform setup.
		initView();
	}

	@Override
	protected void onDestroy() {
		// releaseResources runs before the platform teardown and afterDestroy runs after it.
		beforeDestroy();
		releaseResources();
		super.onDestroy();
		started = false;
		ActivityStack.getInstance().removeActivity(this);
		afterDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		started = true;
		if (StatsReporter.onActivityStarted(this))
			showSplash();
	}

	@Override
	protected void onStop() {
		super.onStop();
		started = false;
		StatsReporter.onActivityStopped(this);
	}

}
