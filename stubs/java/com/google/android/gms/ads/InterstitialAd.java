// Stand-in for Google AdMob's com.google.android.gms.ads.InterstitialAd, which no registry serves
// here; every load answers "no ad" through the listener on the main looper, as the real service
// does when none is available, so an ad is never loaded, shown or sent for.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	/** AdMob's code for a request that found no ad to fill. */
	private static final int ERROR_CODE_NO_FILL = 3;

	private AdListener listener;
	private boolean loading;

	public InterstitialAd(Context context) {
	}

	/** The unit only matters to a real ad server. */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public boolean isLoading() {
		return loading;
	}

	public boolean isLoaded() {
		return false;
	}

	public void loadAd(AdRequest request) {
		loading = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				loading = false;
				if (listener != null) {
					listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	/** Like the real one called before an ad has loaded: nothing is shown. */
	public void show() {
	}
}
