// Stand-in for Google Mobile Ads (AdMob), which no registry here serves: the banner size AdUnit
// asks for.
package com.google.android.gms.ads;

public class AdSize {
	/**
	 * BANNER carries no width or height here, unlike the real 320x50 banner.
	 */
	public static final AdSize BANNER = new AdSize();
}
