// Stand-in for Tencent GDT's com.qq.e.ads.splash.SplashAD, which no registry serves; like the real
// one it fetches as soon as it is created, and here it always answers "no ad": nothing is shown or
// sent.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

public class SplashAD {
	/** GDT's code for a request that found no ad to fill. */
	private static final int NO_AD = 5004;

	public SplashAD(Activity activity, ViewGroup adContainer, View skipContainer, String appId, String posId,
			final SplashADListener listener, int fetchDelay) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onNoAD(new AdError(NO_AD, "no ad"));
			}
		});
	}
}
