// Stand-in for Tencent GDT's com.qq.e.ads.banner.ADSize, which no registry serves; the banner sizes
// the code asks for.
package com.qq.e.ads.banner;

public enum ADSize {
	BANNER
}
