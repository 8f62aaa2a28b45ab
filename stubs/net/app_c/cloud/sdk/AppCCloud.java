// Stand-in for the AppC SDK, which no registry here serves: its cut-in ad shows nothing, as no ad
// server can be reached, so isCutinView answers false.
package net.app_c.cloud.sdk;

import android.app.Activity;

public class AppCCloud {

	public final Ad Ad = new Ad();

	public AppCCloud(Activity activity) {}

	public AppCCloud start() {
		return this;
	}

	public void finish() {}

	public class Ad {
		public void initCutin() {}

		public void callCutinFinish() {}

		public boolean isCutinView() {
			return false;
		}
	}
}
