// Stand-in for the nend SDK, which no registry here serves: a plain View whose load reports its
// failure to the listener on the main thread, as no ad server can be reached.
package net.nend.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class NendAdView extends View {

	private NendAdListener listener;

	/**
	 * spotId and apiKey are dropped here, while the real NendAdView uses them to request its ads.
	 */
	public NendAdView(Context context, int spotId, String apiKey) {
		super(context);
	}

	public void setListener(NendAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onFailedToReceiveAd(NendAdView.this);
				}
			}
		});
	}
}
