// Stand-in for Google Mobile Ads (AdMob), which no registry here serves: a plain View whose load
// reports its failure to the listener on the main thread, as no ad server can be reached.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {

	private AdListener listener;

	public AdView(Context context) {
		super(context);
	}

	/**
	 * Size and unit id are ignored here, while the real AdView needs both set before loadAd.
	 */
	public void setAdSize(AdSize size) {}

	public void setAdUnitId(String id) {}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
				}
			}
		});
	}

	public void resume() {}

	public void pause() {}

	public void destroy() {}
}
