// Stand-in for Google Mobile Ads (AdMob), which no registry here serves: an empty ad request.
package com.google.android.gms.ads;

public class AdRequest {

	/** No ad server can be reached, so a load can only fail. */
	public static final int ERROR_CODE_NETWORK_ERROR = 2;

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
