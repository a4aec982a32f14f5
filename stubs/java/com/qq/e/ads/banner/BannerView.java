// Stand-in for Tencent GDT's com.qq.e.ads.banner.BannerView, which no registry serves; an empty
// view whose loads answer "no ad" through the listener on the main looper, as the real service
// does when none is available. Nothing is shown or sent.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

public class BannerView extends FrameLayout {
	/** GDT's code for a request that found no ad to fill. */
	private static final int NO_AD = 5004;

	private AbstractBannerADListener listener;

	public BannerView(Activity activity, ADSize size, String appId, String posId) {
		super(activity);
	}

	/** Seconds between automatic reloads; the stand-in has nothing to reload. */
	public void setRefresh(int seconds) {
	}

	public void setADListener(AbstractBannerADListener listener) {
		this.listener = listener;
	}

	public void loadAD() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onNoAD(new AdError(NO_AD, "no ad"));
				}
			}
		});
	}
}
