// Stand-in for Tencent GDT's com.qq.e.ads.nativ.NativeAD, which no registry serves; every load
// answers "no ad" through the listener on the main looper, as the real service does when none is
// available. Nothing is shown or sent.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

import java.util.List;

public class NativeAD {
	/** GDT's code for a request that found no ad to fill. */
	private static final int NO_AD = 5004;

	private final NativeAdListener listener;

	public NativeAD(Context context, String appId, String posId, NativeAdListener listener) {
		this.listener = listener;
	}

	public void loadAD(int count) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onNoAD(new AdError(NO_AD, "no ad"));
			}
		});
	}

	public interface NativeAdListener {
		void onADLoaded(List<NativeADDataRef> ads);

		void onNoAD(AdError error);

		void onADStatusChanged(NativeADDataRef adData);

		void onADError(NativeADDataRef adData, AdError error);
	}
}
