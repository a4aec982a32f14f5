package com.zenmenix.bbsframework.core.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Reads the installed app's version.
 */
public class VersionUtil {

	/**
	 * The versionName of the app that context belongs to, or "" when it cannot be read.
	 */
	public static String getVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (info.versionName != null)
				return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "";
	}
}
