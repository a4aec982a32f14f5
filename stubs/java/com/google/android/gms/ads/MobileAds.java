// Stand-in for Google AdMob's com.google.android.gms.ads.MobileAds, which no registry serves here;
// there is no ad service to set up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	private MobileAds() {
	}

	public static void initialize(Context context, String appId) {
	}
}
