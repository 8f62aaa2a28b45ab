// Stand-in for Google Mobile Ads (AdMob), which no registry here serves: an ad request that holds
// the test devices it was built with.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only a test device list, while the real AdRequest also carries keywords and other
 * targeting.
 */
public class AdRequest {

	/** No ad server can be reached, so a load can only fail. */
	public static final int ERROR_CODE_NETWORK_ERROR = 2;

	private final List<String> testDevices;

	private AdRequest(List<String> testDevices) {
		this.testDevices = testDevices;
	}

	public static class Builder {
		private final List<String> testDevices = new ArrayList<String>();

		public Builder addTestDevice(String deviceId) {
			testDevices.add(deviceId);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(new ArrayList<String>(testDevices));
		}
	}
}
