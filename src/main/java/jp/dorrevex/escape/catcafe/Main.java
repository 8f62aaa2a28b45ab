/*
 * The game's activity. It builds the Canvas and the ad unit, stacks them in a FrameLayout, and
 * forwards each life-cycle step, focus change and the back key to them. It also answers the game's
 * requests for assets, drawable images, screen size, ads, a browser and exit.
 */
package jp.dorrevex.escape.catcafe;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;

/**
 * The activity: the game's Canvas full screen with the AdUnit over it.
 */
public class Main extends Activity {

	/** 広告ID（仮の値） */
	private static final String ADMOB_ID = "admob-banner";
	private static final String NEND_API_KEY = "nend-api-key";
	private static final int NEND_BANNER_SPOT = 1;
	private static final int NEND_INTERSTITIAL_SPOT = 2;
	private static final String AID_MEDIA_CODE = "aid-media-code";
	private static final String ADBUDDIZ_KEY = "adbuddiz-publisher-key";

	private Canvas canvas;
	private AdUnit adUnit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		canvas = new Canvas(this);
		adUnit = new AdUnit(this, Graphics.getLang());
		adUnit.setAdMobId(ADMOB_ID);
		adUnit.setNendBannerId(NEND_API_KEY, NEND_BANNER_SPOT);
		adUnit.setNendInterstitialId(NEND_API_KEY, NEND_INTERSTITIAL_SPOT);
		adUnit.setAidId(AID_MEDIA_CODE);
		adUnit.setAdBuddizId(ADBUDDIZ_KEY);
		FrameLayout layout = new FrameLayout(this);
		// Canvas goes in first so that the ad view, added after it, draws on top; Host finds the
		// Canvas as child 0 of this layout.
		layout.addView(canvas);
		layout.addView(adUnit);
		setContentView(layout);
		// The ad unit gets every id before start, and it starts before the game's start event.
		adUnit.start();
		canvas.fireStartApp();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Ads are resumed before the game here, and paused before it in onPause.
		adUnit.resume();
		canvas.fireResumeApp();
	}

	@Override
	protected void onPause() {
		super.onPause();
		adUnit.pause();
		canvas.firePauseApp();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			canvas.getFocus();
		} else {
			canvas.lostFocus();
		}
	}

	@Override
	protected void onDestroy() {
		// The game's end event runs before the ad unit ends and before the activity is torn down.
		canvas.fireEndApp();
		adUnit.end();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is always consumed and handed to the game as the BACK function, so it
			// never closes the activity by itself; leaving goes through doExit.
			canvas.pressFunction("BACK");
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * null when the asset is missing.
	 */
	public InputStream loadAssets(String name) {
		try {
			return getAssets().open(name);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The drawable of that name, looked up on R as MediaSound looks up R.raw; null when missing.
	 */
	public Image createImage(String name) {
		try {
			// Finds the resource id by reflection on the R.drawable field of that name; a name
			// with no field lands in the NoSuchFieldException branch and gives null.
			int id = R.drawable.class.getField(name).getInt(null);
			return new Image(BitmapFactory.decodeResource(getResources(), id), false, false);
		} catch (NoSuchFieldException e) {
		} catch (IllegalAccessException e) {
		}
		return null;
	}

	public int getScreenWidth() {
		// Physical display pixels, not the game's 800x480.
		return getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight() {
		return getResources().getDisplayMetrics().heightPixels;
	}

	public void setAdLoc(int location) {
		adUnit.setLocation(location);
	}

	public boolean showExitDialog() {
		return adUnit.showExitDialog();
	}

	public void showInterstitial() {
		adUnit.showInterstitial();
	}

	public void showBrowser(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void doExit() {
		finish();
	}
}
