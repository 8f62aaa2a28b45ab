/*
 * Shows one banner ad inside a RelativeLayout and chooses an exit-dialog ad source. The
 * constructor picks source lists by lang and shuffles them. After the ID setters, start walks the
 * banner list through createNextAd. A source with no key, or whose first load fails, hands over to
 * the next one, and the in-house banner drawn from a bundled bitmap ends the chain. The first view
 * to load becomes view and is added hidden; run, posted through handler, shows and aligns it for
 * location. Interstitials and the exit dialog depend on lang and on the exit source chosen at
 * start.
 */
package jp.dorrevex.escape.catcafe;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.purplebrain.adbuddiz.sdk.AdBuddiz;

import java.util.ArrayList;

import jp.live_aid.aid.AdController;

import net.app_c.cloud.sdk.AppCCloud;
import net.nend.android.NendAdInterstitial;
import net.nend.android.NendAdListener;
import net.nend.android.NendAdView;

/**
 * 広告出すやつ
 *
 */
public class AdUnit extends RelativeLayout implements NendAdListener, Runnable {

	/** デフォルト広告URL */
	static private final String DEFAULT_AD_JP_URL = "http://escape-games.example/";
	/**
	 * Used for every lang other than "ja"; readSetting copies one of the two URLs into adUrl,
	 * which the in-house banner opens when tapped.
	 */
	static private final String DEFAULT_AD_URL = "http://escape-games.example/sp_en/";
	/**
	 * Banner sources in the order createNextAd tries them. readSetting shuffles these static
	 * arrays in place, so each new AdUnit starts from the order the previous shuffle left.
	 */
	static private final AD DEFAULT_AD_JP_LIST[] = {
		AD.ADMOB,AD.NEND,AD.DORREVEX,
	};
	static private final AD DEFAULT_AD_EN_LIST[] = {
		AD.ADMOB,AD.DORREVEX,
	};
	/**
	 * start calls createNextExit once, so only the first entry after the shuffle is used: for "ja"
	 * that is AID or APPC, and otherwise DORREVEX.
	 */
	static private final EXIT DEFAULT_EXIT_JP_LIST[] = {
			EXIT.AID,EXIT.APPC,EXIT.DORREVEX,
	};
	static private final EXIT DEFAULT_EXIT_EN_LIST[] = {
			EXIT.DORREVEX,
	};
	
	/** 広告位置の設定：隠す、左上、上、右上、左下、下、右下 */
	public static final int LOCATION_HIDE = 0;
	/**
	 * run maps each value to alignment rules. A value other than these seven shows the view and
	 * leaves its current LayoutParams unchanged.
	 */
	public static final int LOCATION_TOP_LEFT = 1;
	public static final int LOCATION_TOP = 2;
	public static final int LOCATION_TOP_RIGHT = 3;
	public static final int LOCATION_BOTTOM_LEFT = 4;
	public static final int LOCATION_BOTTOM = 5;
	public static final int LOCATION_BOTTOM_RIGHT = 6;
	
	/** 現在の状態 */
	private String adUrl;
	/**
	 * Wrap-content size given to every LayoutParams that run builds.
	 */
	private int WC = LayoutParams.WRAP_CONTENT;
	private String adMobId;
	private String nendApiKey,nendInterstitialApiKey;
	private int nendSpotId,nendInterstitialSpotId;
	private String aidMediaCode;
	private String adBuddizPublisherKey;
	/**
	 * Added to each AdMob request built in createAdMob, so IDs must be added before start to take
	 * effect.
	 */
	private ArrayList<String> adMobTestIds = new ArrayList<String>();
	/**
	 * The single banner child. It is null until a source succeeds, and the null checks in the
	 * listeners keep later callbacks from replacing it or adding it again.
	 */
	private View view;

	/** アプリcontext */
	private Activity activity;
	private String lang;
	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so the constructor must
	 * run on a Looper thread. Placement and third-party ad calls are posted there.
	 */
	private Handler handler = new Handler();
	
	private AD[] bannerList;
	private EXIT[] exitList;
	/**
	 * Both start at -1 so that the first advance moves to entry 0.
	 */
	private int bannerIndex = -1;
	private int exitIndex = -1;

	/** adv */
	private AdView adv;
	private NendAdView nendAdView;
	private AdController aid;
	private AppCCloud appC;
	
	/**
	 * Stays DORREVEX unless createAid or createAppC builds a new controller, and then
	 * showExitDialog returns false without showing anything.
	 */
	private EXIT exitType = EXIT.DORREVEX;

	/** 位置 */
	private int location = LOCATION_HIDE;
	
	/** 終了状態 */
	private volatile boolean isShowEnd;
	
	public enum AD {
		DORREVEX,
		ADMOB,
		NEND,
	}
	
	public enum EXIT {
		DORREVEX,
		AID,
		APPC,
	}
	
	/**
	 * コンストラクタ
	 */
	public AdUnit(Activity activity,String lang) {
		super(activity);
		this.activity = activity;
		this.lang = lang;
		// readSetting calls lang.equals, so lang must not be null. The lists are set here so that
		// start can walk them once the IDs are in.
		readSetting();
	}
	
	/**
	 * For "ja" this shows the nend interstitial preloaded by setNendInterstitialId. Otherwise it
	 * shows AdBuddiz, which setAdBuddizId caches, so the matching setter must run first.
	 */
	public void showInterstitial(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				if("ja".equals(lang)){
					NendAdInterstitial.showAd(activity);
				}else{
					AdBuddiz.showAd(activity);
				}
			}
		});
	}
	
	/**
	 * 終了ダイアログ
	 */
	public boolean showExitDialog(){
		// For AID and APPC the SDK call is posted to handler while this thread polls isShowEnd
		// every 100 ms. The loop ends only once the handler's thread has run the posted runnable.
		if(exitType == EXIT.DORREVEX){
			return false;
		}else if(exitType == EXIT.AID){
			// Reset before posting so that a true left by an earlier call cannot end this wait
			// early.
			isShowEnd = false;
			handler.post(new Runnable() {
				@Override
				public void run() {
					try{
						aid.showDialog(AdController.DialogType.ON_EXIT);
					}catch(Exception e){}
					// Set after the catch, so a throwing SDK call still ends the wait.
					isShowEnd = true;
				}
			});
			while(!isShowEnd){
				try{
					Thread.sleep(100);
				}catch(InterruptedException ex){}
			}
			return aid.isDialogShown();
		}else if(exitType == EXIT.APPC){
			isShowEnd = false;
			handler.post(new Runnable() {
				@Override
				public void run() {
					try{
						//インタースティシャル広告を表示
						appC.Ad.callCutinFinish();
					}catch(Exception e){}
					isShowEnd = true;
				}
			});
			while(!isShowEnd){
				try{
					Thread.sleep(100);
				}catch(InterruptedException ex){}
			}
			return appC.Ad.isCutinView();
		}
		
		return false;
	}
	
	public void setAidId(String mediaCode){
		aidMediaCode = mediaCode;
	}
	
	public void setNendBannerId(String api_key,int spotID){
		this.nendApiKey = api_key;
		this.nendSpotId = spotID;
	}
	
	public void setNendInterstitialId(String api_key,int spotID){
		this.nendInterstitialApiKey = api_key;
		this.nendInterstitialSpotId = spotID;
		// Preloaded only for "ja", which is the only case in which showInterstitial uses nend.
		if("ja".equals(lang)){
			NendAdInterstitial.loadAd(
					activity.getApplicationContext(), 
					nendInterstitialApiKey, 
					nendInterstitialSpotId);
		}
	}
	
	public void setAdBuddizId(String publisherKey){
		adBuddizPublisherKey = publisherKey;
		// AdBuddiz is set up only outside "ja", matching showInterstitial.
		if(!"ja".equals(lang)){
			AdBuddiz.setPublisherKey(adBuddizPublisherKey);
			AdBuddiz.cacheAds(activity);
		}
	}
	
	public void setAdMobId(String id){
		this.adMobId = id;
	}
	
	/**
	 * テストID追加
	 * @param id
	 */
	public void addAdMobTestId(String id){
		adMobTestIds.add(id);
	}
	
	/**
	 * 広告の読み込み開始
	 */
	public void start(){
		// createAdMob, createNend and createAid read the IDs set earlier, and a missing AdMob or
		// nend key moves straight to the next banner source.
		createNextAd();
		createNextExit();
	}
	
	/**
	 * 再開
	 */
	public void resume(){
		if(adv != null){
			adv.resume();
		}
		if(aid != null){
			aid.startPreloading();
		}
		if(appC != null){
			appC.Ad.initCutin();
		}
	}
	
	/**
	 * 停止
	 */
	public void pause(){
		if(adv != null){
			adv.pause();
		}
		if(aid != null){
			aid.stopPreloading();
		}
	}
	
	/**
	 * 完全終了
	 */
	public void end(){
		// After this, bannerList, handler and adMobTestIds are null, so start and the setters that
		// use them must not be called again.
		activity = null;
		
		if(adv != null){
			adv.destroy();
			adv.setAdListener(null);
			adv = null;
		}
		if(nendAdView != null){
			nendAdView.setListener(null);
			nendAdView = null;
		}
		if(aid != null){
			aid = null;
		}
		if(appC != null){
			appC.finish();
			appC = null;
		}
		adMobTestIds.clear();
		adMobTestIds = null;
		handler = null;
		view = null;
		bannerList = null;
	}
	
	/**
	 * 位置変更
	 * @param loc
	 */
	public void setLocation(int loc){
		// A post happens only once a view exists. Before that, the code that adopts the view posts
		// run itself and reads the new location.
		if(location != loc){
			location = loc;
			if(view != null){
				// 表示中のを移動
				handler.post(this);
			}
		}
	}
	
	/**
	 * 広告ビューを現在の位置に配置する
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Every case builds fresh LayoutParams, so alignment rules from an earlier location never
		// carry over.
		if(view != null){
			if(location == LOCATION_HIDE){
				view.setVisibility(GONE);
			}else{
				view.setVisibility(VISIBLE);
			}
			if(location == LOCATION_TOP_LEFT){
				LayoutParams p = new LayoutParams(WC,WC);
				p.addRule(ALIGN_PARENT_LEFT);
				p.addRule(ALIGN_PARENT_TOP);
				view.setLayoutParams(p);
			}
			if(location == LOCATION_TOP){
				LayoutParams p = new LayoutParams(WC,WC);
				p.addRule(ALIGN_PARENT_TOP);
				view.setLayoutParams(p);
			}
			if(location == LOCATION_TOP_RIGHT){
				LayoutParams p = new LayoutParams(WC,WC);
				p.addRule(ALIGN_PARENT_RIGHT);
				p.addRule(ALIGN_PARENT_TOP);
				view.setLayoutParams(p);
			}
			if(location == LOCATION_BOTTOM_LEFT){
				LayoutParams p = new LayoutParams(WC,WC);
				p.addRule(ALIGN_PARENT_LEFT);
				p.addRule(ALIGN_PARENT_BOTTOM);
				view.setLayoutParams(p);
			}
			if(location == LOCATION_BOTTOM){
				LayoutParams p = new LayoutParams(WC,WC);
				p.addRule(ALIGN_PARENT_BOTTOM);
				view.setLayoutParams(p);
			}
			if(location == LOCATION_BOTTOM_RIGHT){
				LayoutParams p = new LayoutParams(WC,WC);
				p.addRule(ALIGN_PARENT_RIGHT);
				p.addRule(ALIGN_PARENT_BOTTOM);
				view.setLayoutParams(p);
			}
		}
	}

	@Override
	public void onClick(NendAdView nendView) {}

	@Override
	public void onDismissScreen(NendAdView nendView) {
		// Adopts the nend view like onReceiveAd but posts no placement, so the banner stays hidden
		// until setLocation changes location.
		if(view == null){
			view = nendAdView;
			addView(view);
			view.setVisibility(GONE);
		}
	}

	@Override
	public void onFailedToReceiveAd(NendAdView nendView) {
		// Only a failure before any view exists moves on to the next source; a failure after that
		// keeps the current banner.
		if(view == null){
			createNextAd();
		}		
	}

	@Override
	public void onReceiveAd(NendAdView nendView) {
		// The view is added hidden and then placed through handler, unless location is
		// LOCATION_HIDE.
		if(view == null){
			view = nendAdView;
			addView(view);
			view.setVisibility(GONE);
			// おわり
			if(location != LOCATION_HIDE){
				handler.post(this);
			}
		}
	}
	
	/**
	 * リスナー
	 */
    AdListener adMobListener = new AdListener() {
		@Override
		public void onAdClosed() {
			// Adopts the AdMob view hidden, without posting a placement, as onDismissScreen does
			// for nend.
			if(view == null){
				view = adv;
				addView(view);
				view.setVisibility(GONE);
			}
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			// As with nend, only a first load falls through; a failed refresh keeps the banner shown.
			if(view == null){
				// 失敗した広告を破棄
				adv.destroy();
				adv.setAdListener(null);
				adv = null;
				// 次の広告に進める
				createNextAd();
			}
		}
		@Override
		public void onAdLeftApplication() {}

		@Override
		public void onAdLoaded() {
			// AdUnit.this is needed here because a bare this would be the listener.
			if(view == null){
				view = adv;
				addView(view);
				view.setVisibility(GONE);
				// おわり
				if(location != LOCATION_HIDE){
					handler.post(AdUnit.this);
				}
			}
		}

		@Override
		public void onAdOpened() {}
	};
	
	/**
	 * 設定読み込み、使う広告網と順番も決める
	 * 日本語以外なら海外の広告設定を読み込む
	 */
	private void readSetting(){
		// The static arrays are assigned by reference, so the shuffle below reorders the shared
		// arrays.
		if(lang.equals("ja")){
			adUrl = DEFAULT_AD_JP_URL;
			bannerList = DEFAULT_AD_JP_LIST;
			exitList = DEFAULT_EXIT_JP_LIST;
		}else{
			adUrl = DEFAULT_AD_URL;
			bannerList = DEFAULT_AD_EN_LIST;
			exitList = DEFAULT_EXIT_EN_LIST;
		}

		// ランダムに並び変え
		for(int i = 0;i < bannerList.length - 2;i++){
			// idx ranges over 0..length-2 and i stops before length-2, so the last entry never
			// moves and lists of two or fewer keep their order. For the JP banner list only i=0
			// runs, and ADMOB swaps with itself or NEND; DORREVEX stays last.
			int idx = (int)(Math.random() * (bannerList.length - 1));
			AD tmp = bannerList[i];
			bannerList[i] = bannerList[idx];
			bannerList[idx] = tmp;
		}

		// ランダムに並び変え
		for(int i = 0;i < exitList.length - 2;i++){
			// JP exit list: AID swaps with itself or APPC, and DORREVEX stays last. The EN list
			// has one entry and is untouched.
			int idx = (int)(Math.random() * (exitList.length - 1));
			EXIT tmp = exitList[i];
			exitList[i] = exitList[idx];
			exitList[idx] = tmp;
		}
	}
	
	/**
	 * 次に使う広告を進める
	 */
	private void createNextAd(){
		// 次のがあるなら進める
		if(bannerIndex + 1 < bannerList.length){
			// The checks below read bannerList[bannerIndex] again after each create call, and
			// those calls may advance bannerIndex through createNextAd.
			bannerIndex++;
			if(bannerList[bannerIndex] == AD.DORREVEX){
				createDorrevex();
			}
			if(bannerList[bannerIndex] == AD.ADMOB){
				createAdMob();
			}
			if(bannerList[bannerIndex] == AD.NEND){
				createNend();
			}
		}else{
			// ファイナルアンサー
			createDorrevex();
		}
	}
	
	/**
	 * nend
	 */
	private void createNend(){
		// Only the key is checked; the spot ID is passed through as it is. nend gets the
		// application context, while AdMob gets the activity.
		if(nendApiKey != null && !"".equals(nendApiKey)){
			nendAdView = new NendAdView(
					activity.getApplicationContext(), 
					nendSpotId, 
					nendApiKey);
			nendAdView.setListener(this);
			nendAdView.loadAd();
		}else{
			createNextAd();
		}
	}
	
	/**
	 * 広告ビューを作って登録
	 */
	private void createAdMob(){
		if(adMobId != null && !"".equals(adMobId)){
			adv = new AdView(activity);
			adv.setAdSize(AdSize.BANNER);
			adv.setAdUnitId(adMobId);
			adv.setAdListener(adMobListener);
			AdRequest.Builder builder = new AdRequest.Builder();
			for(String id : adMobTestIds){
				builder.addTestDevice(id);
			}
			AdRequest adReq = builder.build();
			adv.loadAd(adReq);
		}else{
			createNextAd();
		}
	}
	
	/**
	 * 自社広告
	 */
	private void createDorrevex(){
		// 320x50 dp is converted to pixels, so a density of 2.0 gives 640x100 px.
		LinearLayout layout = new LinearLayout(activity);
		layout.addView(new AdDorrevex(),new LinearLayout.LayoutParams(
				(int)(320 * getResources().getDisplayMetrics().density),
				(int)(50 * getResources().getDisplayMetrics().density)));
		view = layout;
		addView(view);
		view.setVisibility(GONE);
		// おわり
		if(location != LOCATION_HIDE){
			handler.post(this);
		}
	}
	
	/**
	 * イグジット系
	 */
	private void createNextExit(){
		// 次のがあるなら進める
		if(exitIndex + 1 < exitList.length){
			// An DORREVEX entry means no third-party exit dialog.
			exitIndex++;
			if(exitList[exitIndex] == EXIT.DORREVEX){
				exitType = EXIT.DORREVEX;
			}
			if(exitList[exitIndex] == EXIT.AID){
				createAid();
			}
			if(exitList[exitIndex] == EXIT.APPC){
				createAppC();
			}
		}else{
			// ファイナルアンサー
			exitType = EXIT.DORREVEX;
		}
	}
	
	/**
	 * AID
	 */
	private void createAid(){
		if(aid == null){
			// aidMediaCode is read here, so setAidId must precede start.
			aid = new AdController(aidMediaCode, activity);
			exitType = EXIT.AID;
		}
	}
	
	/**
	 * appC
	 */
	private void createAppC(){
		if(appC == null){
			//AppC設定
			appC = new AppCCloud(activity).start();
			exitType = EXIT.APPC;
		}
	}
	
	/**
	 * In-house banner: a black fill with the bundled bitmap stretched over it, which opens adUrl
	 * in a viewer when tapped.
	 */
	private class AdDorrevex extends View{
		
		private Paint paint;
		private Bitmap baner;
		private Rect src = new Rect();
		private Rect dst = new Rect();
		
		/**
		 * コンストラクタ
		 */
		public AdDorrevex() {
			super(activity);
			// The same 320x50 dp size that createDorrevex passes to addView.
			this.setLayoutParams(new LinearLayout.LayoutParams(
					(int)(320 * getResources().getDisplayMetrics().density),
					(int)(50 * getResources().getDisplayMetrics().density)));
			paint = new Paint();
			paint.setColor(Color.argb(255, 0, 0, 0));
			paint.setStyle(Paint.Style.FILL);
			// decodeResource can return null, which draw checks before drawing the bitmap.
			baner = BitmapFactory.decodeResource(
					this.getResources(), R.drawable.ad_baner);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// The URL opens only on a release inside the view's bounds, so a drag that ends
			// outside does nothing. Returning true for every event, including ACTION_DOWN, is what
			// makes the view receive the ACTION_UP.
			if(event.getAction() == MotionEvent.ACTION_UP){
				if(event.getX() >= 0 && event.getX() <= getWidth()){
					if(event.getY() >= 0 && event.getY() <= getHeight()){
						if(adUrl != null){
							Uri uri = Uri.parse(adUrl);
							Intent i = new Intent(Intent.ACTION_VIEW, uri);
							activity.startActivity(i);
						}
					}
				}
			}
			return true;
		}

		@Override
		public void draw(Canvas canvas) {
			// src spans the whole bitmap and dst the whole view, so the image is stretched without
			// keeping its aspect ratio. The black fill shows only where the bitmap is missing or
			// transparent.
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
			if(baner != null){
				src.left = 0;
				src.top = 0;
				src.right = baner.getWidth();
				src.bottom = baner.getHeight();
				dst.left = 0;
				dst.top = 0;
				dst.right = getWidth();
				dst.bottom = getHeight();
				canvas.drawBitmap(baner, src, dst, paint);
			}
		}
	}
}
