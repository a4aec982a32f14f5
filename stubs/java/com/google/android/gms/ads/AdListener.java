// Stand-in for Google AdMob's com.google.android.gms.ads.AdListener, which no registry serves
// here; the ad callbacks, each doing nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLeftApplication() {
	}

	public void onAdOpened() {
	}

	public void onAdLoaded() {
	}

	public void onAdClicked() {
	}

	public void onAdImpression() {
	}
}
