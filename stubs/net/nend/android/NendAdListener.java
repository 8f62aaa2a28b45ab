// Stand-in for the nend SDK, which no registry here serves: the banner listener AdUnit implements.
package net.nend.android;

public interface NendAdListener {
	void onClick(NendAdView nendAdView);

	void onDismissScreen(NendAdView nendAdView);

	void onFailedToReceiveAd(NendAdView nendAdView);

	void onReceiveAd(NendAdView nendAdView);
}
