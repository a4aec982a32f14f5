// Stand-in for Google AdMob's com.google.android.gms.ads.AdRequest, which no registry serves here;
// a request carries nothing, since the stand-in ads never fetch anything.
package com.google.android.gms.ads;

public class AdRequest {
	private AdRequest() {
	}

	public static class Builder {
		/** Test devices only matter to a real ad server. */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
