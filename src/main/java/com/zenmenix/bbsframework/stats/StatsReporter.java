package com.zenmenix.bbsframework.stats;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps count of the app's started screens. The count drops to 0 when the app goes to the
 * background and rises from 0 when it comes back; moving between the app's own screens never lets
 * it reach 0, because the next screen starts before the last one stops.
 */
public class StatsReporter {

	/**
	 * The screens started and not yet stopped; a screen started twice counts once.
	 */
	private static final Set<Activity> started = new HashSet<Activity>();

	/**
	 * Set when the last started screen stops, so the very first start is not a return.
	 */
	private static boolean inBackground = false;

	/**
	 * Call from each screen's onStart.
	 * 
	 * @return true when this start brings the app back from the background
	 */
	public static boolean onActivityStarted(Activity activity) {
		boolean first = started.isEmpty();
		started.add(activity);
		if (first && inBackground) {
			inBackground = false;
			return true;
		}
		return false;
	}

	/**
	 * Call from each screen's onStop.
	 */
	public static void onActivityStopped(Activity activity) {
		started.remove(activity);
		// A screen rebuilt for a configuration change starts again at once: not a move to the
		// background.
		if (started.isEmpty() && !activity.isChangingConfigurations())
			inBackground = true;
	}
}
