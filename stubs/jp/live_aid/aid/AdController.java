// Stand-in for the AID SDK, which no registry here serves: its exit dialog shows nothing, as no
// ad server can be reached, so isDialogShown answers false.
package jp.live_aid.aid;

import android.app.Activity;

public class AdController {

	public enum DialogType {
		ON_EXIT,
	}

	public AdController(String mediaCode, Activity activity) {}

	public void showDialog(DialogType type) {}

	public boolean isDialogShown() {
		return false;
	}

	public void startPreloading() {}

	public void stopPreloading() {}
}
