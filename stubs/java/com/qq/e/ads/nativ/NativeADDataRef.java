// Stand-in for Tencent GDT's com.qq.e.ads.nativ.NativeADDataRef, which no registry serves; one
// native ad's texts and image, and the exposure and click reports. The stand-in NativeAD never
// hands one out.
package com.qq.e.ads.nativ;

import android.view.View;

public interface NativeADDataRef {
	String getTitle();

	String getDesc();

	String getImgUrl();

	void onExposured(View view);

	void onClicked(View view);
}
