// Stand-in for Google Mobile Ads (AdMob), which no registry here serves: the listener AdUnit
// hands an AdView.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() {}

	public void onAdFailedToLoad(int errorCode) {}

	public void onAdLeftApplication() {}

	public void onAdLoaded() {}

	public void onAdOpened() {}
}
