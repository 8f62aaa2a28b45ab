// Stand-in for the nend SDK, which no registry here serves: its interstitial shows nothing, as no
// ad server can be reached.
package net.nend.android;

import android.app.Activity;
import android.content.Context;

public class NendAdInterstitial {
	public static void loadAd(Context context, String apiKey, int spotId) {}

	public static void showAd(Activity activity) {}
}
