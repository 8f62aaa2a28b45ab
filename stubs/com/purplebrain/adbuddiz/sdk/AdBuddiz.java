// Stand-in for the AdBuddiz SDK, which no registry here serves: its interstitial shows nothing,
// as no ad server can be reached.
package com.purplebrain.adbuddiz.sdk;

import android.app.Activity;

public class AdBuddiz {
	public static void setPublisherKey(String publisherKey) {}

	public static void cacheAds(Activity activity) {}

	public static void showAd(Activity activity) {}
}
