package com.zenmenix.bbsframework.core.display;

import android.content.res.Resources;

/**
 * Unit conversions against the device's display metrics.
 */
public class DisplayUtils {

	/**
	 * Converts density-independent pixels to pixels, rounded to the nearest pixel.
	 */
	public static int toPixels(float dp) {
		float density = Resources.getSystem().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
}
