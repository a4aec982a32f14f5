// Stand-in for Tencent GDT's com.qq.e.ads.splash.SplashADListener, which no registry serves; the
// callbacks a splash ad makes to the screen that shows it.
package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

public interface SplashADListener {
	void onADDismissed();

	void onNoAD(AdError error);

	void onADPresent();

	void onADClicked();

	void onADTick(long millisUntilFinished);

	void onADExposure();
}
