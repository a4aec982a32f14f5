package com.zenmenix.bbsframework.core.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links outside the app.
 */
public class LinkOpener {

	/**
	 * Opens url in the system browser.
	 */
	public static void open(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
	}
}
