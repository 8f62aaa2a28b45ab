package jp.dorrevex.escape.catcafe;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Random;

/**
 * Serves as the loop thread's Runnable and receives pad key and touch callbacks as a
 * CATPadListener; all game state lives in the fields of this class and is shared between the
 * callers of the public lifecycle methods and that thread.
 */
public class Canvas extends SurfaceView  implements Runnable, CATPad.CATPadListener {

	/**
	 * Owning activity; it supplies asset streams, image creation, screen size, ad placement, the
	 * browser and exit, and its package name forms the save and memo file paths.
	 */
	private Main main;

	// フレームレート
	private static final int FPS = 15;

	// 待機時のスレッドスリープ時間
	private static final int SLEEP = 66;

	// 前回のスリープ基準時刻
	private long sleepTimeOld;

	// スレッド
	private Thread thread;

	/**
	 * スレッド状態
	 */
	private boolean isActiveThread;

	/**
	 * アプリがロストフォーカスされたとき
	 */
	private boolean isLostFocus;

	/**
	 * アプリがゲットフォーカスしたとき
	 */
	private boolean isGetFocus;

	/**
	 * ポーズ処理中
	 */
	private boolean isPause;

	/**
	 * ポーズ時に生成をキャンセルする
	 */
	private boolean isCancelCreate;

	/**
	 * スタートアプリイベント発火
	 */
	private boolean raiseStartApp;

	/**
	 * レジュームアプリイベント発火
	 */
	private boolean raiseResumeApp;

	// 仮想的な縦横サイズ
	private static final int WIDTH = 800;
	/**
	 * WIDTH and HEIGHT define the virtual 800x480 space that item coordinates, hit tests and
	 * converted touch positions all use; getCanvasScale fits this space to the real screen.
	 */
	private static final int HEIGHT = 480;

	/**
	 * Set on g in initialize before the first repaint, so the loading screen text is measured and
	 * drawn with it.
	 */
	private static final Font FONT = Font.getFont(Font.FACE_MONOSPACE | Font.STYLE_PLAIN | Font.SIZE_TINY);

	// エフェクトのフレーム数
	private static int BLACKOUT_COUNT = 20;

	/**
	 * Obtained from buff in the constructor; drawMC, drawEffect and the loading screen paint
	 * through it, and repaint afterwards copies buff onto the surface.
	 */
	private Graphics g;
	/**
	 * Wraps the surface holder; repaint locks it, draws the scaled buff and the pad, then unlocks
	 * it in a finally block so the surface is released even when drawing throws.
	 */
	private Graphics canvasG;
	/**
	 * Presenter 0 plays background music and presenter 1 plays sound effects; playBgm and playSe
	 * swap the sound on the track before each play.
	 */
	private AudioPresenter bgmTrack;
	private AudioPresenter seTrack;
	/**
	 * Last volumes set by system functions 25 and 26; each is pushed to its track as soon as it is
	 * stored.
	 */
	private int bgmVolume;
	private int seVolume;

	/**
	 * Field initializers, including the one for buff, run before this body, which is why
	 * buff.getGraphics() can be called here. The -1 values mean no view, frame or pending change
	 * yet, and repaint shows the loading screen while currentView is -1.
	 */
	public Canvas(Main m) {
		super(m);
		g = buff.getGraphics();
		currentView = -1;
		nextView = -1;
		nextFrameIndex = -1;
		oldFrameIndex = -1;
		// Dialog stack with room for 10 open dialogs. Each row holds the VIEWDIALOG_SRC,
		// FRAMEINDEX, MODAL, NEXT_FRAMEINDEX and OLD_FRAMEINDEX slots, and showDialog pushes at
		// viewDialogCount.
		viewDialog = new int[10][5];
		// Must be set before initialize creates the sound pool and loads the effects, which
		// happens later on the loop thread.
		MediaSound.context = getContext();
		main = m;
		canvasG = new Graphics(getHolder(), m);
		bgmTrack = AudioPresenter.getAudioPresenter(0);
		seTrack = AudioPresenter.getAudioPresenter(1);
	}

	/**
	 * アプリがゲットフォーカスしたとき
	 */
	public void getFocus() {
		// Raised before waiting so that firePauseApp, which spins while isGetFocus is set, cannot
		// start a pause in the middle of creating the pad or thread; the wait below first lets a
		// pause already in progress finish.
		isGetFocus = true;
		while (isPause) {
			try {
				Thread.sleep(SLEEP);
			} catch (Exception e) {}
		}
		// isCancelCreate is set by firePauseApp and cleared by fireResumeApp, so after a pause
		// nothing is created until a resume has arrived.
		if (isCancelCreate) {
			isGetFocus = false;
		} else {
			// The pad and the memo canvas are built on the first focus only; this canvas and
			// memoCanvas both listen to the same pad, and later focus gains reuse them.
			if (catPad == null) {
				memoCanvas = new MemoCanvas(main);
				catPad = new CATPad(this);
				catPad.addCATPadListener(memoCanvas);
				catPad.addCATPadListener(this);
				// The pad's own layout. Only its function keys are used, each hidden until a
				// script shows it.
				Bitmap funcBase = BitmapFactory.decodeResource(getResources(), R.drawable.od_func_base);
				Bitmap funcHit = BitmapFactory.decodeResource(getResources(), R.drawable.od_func_hit);
				catPad.createODJoypad(funcBase, funcHit, funcBase, funcHit, funcBase, funcHit);
				// Walks ids downward from KEY_JOYSTICK to KEY_FUNC3, so it relies on the numeric
				// order of those constants; system function 46 enables a single function key
				// again.
				for (int id = CATPad.KEY_JOYSTICK; id >= CATPad.KEY_FUNC3; --id) {
					catPad.useButton(id, false);
				}
			}
			// lostFocus nulls thread, so each regained focus starts a fresh thread, and run then
			// decides from the start and resume flags what to do before entering the loop.
			if (thread == null) {
				thread = new Thread(this);
				thread.start();
			}
			isGetFocus = false;
		}
	}
	/**
	 * アプリがロストフォーカスされたとき
	 */
	public void lostFocus() {
		// Makes fireResumeApp wait until this shutdown has completed.
		isLostFocus = true;
		// Nulling thread ends the while loop in run and breaks the busy-wait in sleep, because
		// both test it on every pass.
		thread = null;
		// Blocks the caller until run has left its loop and cleared isActiveThread.
		while (isActiveThread) {
			try {
				Thread.sleep(SLEEP);
			} catch (Exception e) {}
		}
		isLostFocus = false;
	}

	/**
	 * スタートアプリ
	 */
	public void fireStartApp() {
		// Only records the request; run handles it the next time a loop thread starts.
		raiseStartApp = true;
	}
	/**
	 * リスタートアプリ
	 */
	public void fireResumeApp() {
		// Waits for any lostFocus and any pause in progress to finish, then clears isCancelCreate
		// so that initialize and the loop may proceed, and leaves the RESUME_APP script for run to
		// execute.
		while (isLostFocus) {
			try {
				Thread.sleep(SLEEP);
			} catch (Exception e) {}
		}
		while (isPause) {
			try {
				Thread.sleep(SLEEP);
			} catch (Exception e) {}
		}
		isCancelCreate = false;
		raiseResumeApp = true;
	}
	/**
	 * ポーズ
	 */
	public void firePauseApp() {
		// Waits for getFocus to finish creating the pad and thread before flagging the pause.
		while (isGetFocus) {
			try {
				Thread.sleep(SLEEP);
			} catch (Exception e) {}
		}
		// isPause holds back getFocus, fireResumeApp and fireEndApp until the PAUSE_APP script has
		// run. isCancelCreate stays set after this method returns, so initialize stops at its next
		// check and a run that starts while it is set skips the loop.
		isPause = true;
		isCancelCreate = true;
		// globalScripts is null until initialize has read global.dat, so a pause during startup
		// runs no script.
		if (globalScripts != null) {
			doEvent(globalScripts[RAISE_GLOBALEVENT_PAUSE_APP]);
		}
		isPause = false;
	}
	/**
	 * 終了
	 */
	public void fireEndApp() {
		// Waits for any pause and for the loop thread to stop before running END_APP and releasing
		// everything, so no tick touches the tables while they are being dropped.
		while (isPause) {
			try {
				Thread.sleep(SLEEP);
			} catch (Exception e) {}
		}
		while (isActiveThread) {
			try {
				Thread.sleep(SLEEP);
			} catch (Exception e) {}
		}
		if (globalScripts != null) {
			doEvent(globalScripts[RAISE_GLOBALEVENT_END_APP]);
		}

		// Every slot of bgms and ses is dereferenced here, while imgs slots are checked for null
		// because resetViewDatas loads and frees images on demand.
		if (bgms != null) {
			for (int i = 0; i < bgms.length; ++i) {
				bgms[i].dispose();
				bgms[i] = null;
			}
			bgms = null;
		}
		if (ses != null) {
			for (int i = 0; i < ses.length; ++i) {
				ses[i].dispose();
				ses[i] = null;
			}
			ses = null;
		}
		if (imgs != null) {
			for (int i = 0; i < imgs.length; ++i) {
				if (imgs[i] != null) {
					imgs[i].dispose();
					imgs[i] = null;
				}
			}
			imgs = null;
		}

		partss = null;
		buttonNums = null;
		buttonTexts = null;
		buttonBools = null;

		globalVariables = null;
		globalScripts = null;
		paramVariables = null;

		mcNames = null;
		mcVariables = null;
		mcScripts = null;
		mcSceneNums = null;
		mcSceneTexts = null;
		mcSceneBools = null;
		mcKeyNums = null;
		mcKeyMotion = null;
		mcItemNums = null;
		mcItemTexts = null;
		mcItemBools = null;
		mcHitNums = null;
		mcHitTexts = null;
		mcHitBools = null;

		viewNames = null;
		viewVariables = null;
		viewScripts = null;
		viewSceneNums= null;
		viewSceneTexts = null;
		viewSceneBools = null;
		viewKeyNums = null;
		viewKeyMotion = null;
		viewItemNums = null;
		viewItemTexts = null;
		viewItemBools = null;
		viewHitNums = null;
		viewHitTexts = null;
		viewHitBools = null;

		dialogNames = null;
		dialogVariables = null;
		dialogScripts = null;
		dialogSceneNums = null;
		dialogSceneTexts = null;
		dialogSceneBools = null;
		dialogKeyNums = null;
		dialogKeyMotion = null;
		dialogItemNums = null;
		dialogItemTexts = null;
		dialogItemBools = null;
		dialogHitNums = null;
		dialogHitTexts = null;
		dialogHitBools = null;

		strBytes = null;
		motionNums = null;
		motionTexts = null;
		motionBools = null;
		lastTouchPressed = null;
		lastTouchReleased = null;
		touchLoc = null;
		random = null;
		raiseVariables = null;
		raiseScripts = null;
		raiseSceneNums = null;
		raiseSceneBools = null;
		raiseKeyNums = null;
		raiseItemNums = null;
		raiseItemTexts = null;
		raiseItemBools = null;

		// The pad, the save data, the surface wrapper, the off-screen image and both audio
		// presenters each release their resources through dispose; each is checked for null in
		// case this method runs before it was created.
		if (catPad!= null) {
			catPad.dispose();
			catPad = null;
		}
		if (dataPool != null) {
			dataPool.dispose();
			dataPool = null;
		}
		if (canvasG != null) {
			canvasG.dispose();
			canvasG = null;
		}
		if (buff != null) {
			buff.dispose();
			buff = null;
		}
		if (g != null) {
			g.dispose();
			g = null;
		}
		main = null;
		if (bgmTrack != null) {
			bgmTrack.dispose();
			bgmTrack = null;
		}
		if (seTrack != null) {
			seTrack.dispose();
			seTrack = null;
		}
		viewDialog = null;

		// Pairs with MediaSound.createSoundPool(17) in initialize.
		MediaSound.releaseSoundPool();

		System.gc();
	}

	@Override
	public void run() {
		// Set first so that lostFocus and fireEndApp, which wait on this flag, cover the whole
		// run, including initialize.
		isActiveThread = true;
		// The start request is consumed only after a complete initialize and the START_APP script.
		// If a pause cancels creation, main.doExit is called and raiseStartApp stays set.
		if (raiseStartApp) {
			if (isCancelCreate) {
				main.doExit();
			} else {
				initialize();
				if (isCancelCreate) {
					main.doExit();
				} else {
					doEvent(globalScripts[RAISE_GLOBALEVENT_START_APP]);
					raiseStartApp = false;
				}
			}
		}
		// When both flags are set, START_APP runs before RESUME_APP within the same thread start.
		if (!isCancelCreate) {
			if (raiseResumeApp) {
				doEvent(globalScripts[RAISE_GLOBALEVENT_RESUME_APP]);
				raiseResumeApp = false;
			}
			if (!isCancelCreate) {
				// Baseline for the first sleep; ticks then repeat until lostFocus nulls thread.
				sleepTimeOld = System.currentTimeMillis();
				// インタースティシャル広告を表示
				main.showInterstitial();
				while (thread != null) {
					gameLoop();
					sleep(1);
				}
			}
		}
		// Cleared on every way out, so lostFocus and fireEndApp stop waiting.
		isActiveThread = false;
	}

	/**
	 * Busy-waits until 1000 / FPS * frame milliseconds have passed since sleepTimeOld. With FPS 15
	 * the integer division gives 66 ms per frame, so sleep(1) after a 40 ms gameLoop spins about
	 * 26 ms more. A gameLoop longer than 66 ms gets no wait at all, since the baseline is reset
	 * only after the wait. The wait also ends as soon as thread becomes null, and a frame of 0 or
	 * less neither waits nor resets the baseline.
	 */
	public void sleep(int frame) {
		if (frame > 0) {
			do {
				if ((System.currentTimeMillis()) > sleepTimeOld + 1000 / FPS * frame) {
					break;
				}
			} while (thread != null);
		}
		if (thread != null && frame > 0) {
			sleepTimeOld = System.currentTimeMillis();
		}
	}

	/**
	 * Frame advance, input dispatch and frame events run only when no effect is playing and a view
	 * exists. repaint comes next, so changes that scripts request during this tick are applied
	 * after drawing and show on the next tick.
	 */
	public void gameLoop() {
		if (!isShowEffect && currentView != -1) {
			nextFrame();
			raiseFunctionEvent();
			raiseTouchQueue();
			raiseKeyQueue();
			raiseFrameEvent();
		}
		repaint();
		if (!isShowEffect) {
			// ダイアログのシーンチェンジ
			for (int i = 0; i < viewDialogCount; ++i) {
				// Dialogs are visited from the top of the stack down. A pending dialog scene
				// change fires EXIT_SCENE on the old frame and ENTER_SCENE on the new one, and
				// only the topmost dialog decides the ad location.
				int didx = viewDialogCount - 1 - i;
				if (viewDialog[didx][VIEWDIALOG_NEXT_FRAMEINDEX] != -1) {
					raiseIndex = didx;
					canRaiseEvent = true;
					raiseEvent(viewDialog[didx][VIEWDIALOG_SRC], viewDialog[didx][VIEWDIALOG_FRAMEINDEX], RAISE_DIALOGEVENT_EXIT_SCENE, RAISE_MCEVENT_EXIT_SCENE, DIALOG);
					viewDialog[didx][VIEWDIALOG_FRAMEINDEX] = viewDialog[didx][VIEWDIALOG_NEXT_FRAMEINDEX];
					viewDialog[didx][VIEWDIALOG_NEXT_FRAMEINDEX] = -1;
					if (didx == viewDialogCount - 1) {
						changeAd(viewDialog[didx][VIEWDIALOG_SRC], viewDialog[didx][VIEWDIALOG_FRAMEINDEX], dialogSceneNums);
					}
					canRaiseEvent = true;
					raiseEvent(viewDialog[didx][VIEWDIALOG_SRC], viewDialog[didx][VIEWDIALOG_FRAMEINDEX], RAISE_DIALOGEVENT_ENTER_SCENE, RAISE_MCEVENT_ENTER_SCENE, DIALOG);
				}
			}
			// Viewを変更する
			if (!isShowEffect && nextView != -1) {
				// A change requested with an effect is not applied here: isShowEffect switches
				// later ticks into the effect branch, which swaps the views at the effect's
				// midpoint.
				if (nextEffectName != null) {
					isShowEffect = true;
					nextEffectIndex = 0;
					return;
				}
				// The enter scripts of the new view may themselves request another view; this loop
				// applies such a request with another pass within the same tick, without taking
				// the effect path.
				do {
					if (currentView != -1) {
						canRaiseEvent = true;
						raiseEvent(currentView, currentFrameIndex, RAISE_VIEWEVENT_EXIT_SCENE, RAISE_MCEVENT_EXIT_SCENE, VIEW);
						canRaiseEvent = true;
						raiseEvent(currentView, currentFrameIndex, RAISE_VIEWEVENT_EXIT_VIEW, -1, VIEW);
					}
					currentView = nextView;
					currentFrameIndex = nextFrameIndex;
					oldFrameIndex = -1;
					nextView = -1;
					nextFrameIndex = -1;
					nextEffectName = null;
					resetViewDatas();
					canRaiseEvent = true;
					raiseEvent(currentView, currentFrameIndex, RAISE_VIEWEVENT_ENTER_VIEW, -1, VIEW);
					canRaiseEvent = true;
					raiseEvent(currentView, currentFrameIndex, RAISE_VIEWEVENT_ENTER_SCENE, RAISE_MCEVENT_ENTER_SCENE, VIEW);
				} while (nextView != -1);
			}
			// シーンチェンジ
			if (nextFrameIndex != -1) {
				// nextFrameIndex may come from a changeScene call in an enter script above, in
				// which case the new view's scene also changes in this tick. canRaiseEvent is
				// forced on before each dispatch because an earlier script may have cleared it.
				canRaiseEvent = true;
				raiseEvent(currentView, currentFrameIndex, RAISE_VIEWEVENT_EXIT_SCENE, RAISE_MCEVENT_EXIT_SCENE, VIEW);

				currentFrameIndex = nextFrameIndex;
				nextFrameIndex = -1;

				changeAd(currentView, currentFrameIndex, viewSceneNums);

				canRaiseEvent = true;		// フラグをONにする
				raiseEvent(currentView, currentFrameIndex, RAISE_VIEWEVENT_ENTER_SCENE, RAISE_MCEVENT_ENTER_SCENE, VIEW);
			}

			// ビュー上のMCのシーンチェンジ
			for (int i = 0; i < viewKeyNums[currentView].length; ++i) {
				// Applies scene requests stored on MC items placed directly on the current view,
				// using the first keyframe of each layer that covers currentFrameIndex; the stored
				// scene index is turned into a frame through that MC's scene table. Example: a
				// request for scene 2 of an MC whose scene 2 starts at frame 40 sets the item's
				// frame to 40 and resets the request to -1.
				for (int j = 0; j < viewKeyNums[currentView][i].length; ++j) {
					int keyStart = viewKeyNums[currentView][i][j][KEYFRAMENUM_START];
					int keyEnd = viewKeyNums[currentView][i][j][KEYFRAMENUM_END];
					if (currentFrameIndex >= keyStart && currentFrameIndex <= keyEnd) {
						for (int k = 0; k < viewItemNums[currentView][i][j].length; ++k) {
							int itemType = viewItemNums[currentView][i][j][k][ITEMNUM_TYPE];
							if (itemType == ITEMTYPE_MC) {
								int mcIndex = viewItemNums[currentView][i][j][k][ITEMNUM_MC_SRC];
								int nextScene = viewItemNums[currentView][i][j][k][ITEMNUM_MC_NEXT_SCENE];
								if (nextScene != -1) {
									int mcFrameIndex = viewItemNums[currentView][i][j][k][ITEMNUM_MC_FRAMEINDEX];
									canRaiseEvent = true;
									raiseEvent(mcIndex, mcFrameIndex, RAISE_MCEVENT_EXIT_SCENE, -1, MC);
									int mcNextFrameIndex = mcSceneNums[mcIndex][nextScene][SCENENUM_START];
									viewItemNums[currentView][i][j][k][ITEMNUM_MC_FRAMEINDEX] = mcNextFrameIndex;
									viewItemNums[currentView][i][j][k][ITEMNUM_MC_NEXT_SCENE] = -1;
									canRaiseEvent = true;
									raiseEvent(mcIndex, mcNextFrameIndex, RAISE_MCEVENT_ENTER_SCENE, -1, MC);
								}
							}
						}
						break;
					}
				}
			}

		} else {
			// フェイドアウト
			if (isEffectHalf()) {
				// Because nextEffectName stays set, drawEffect keeps drawing the second half of
				// the fade over the newly entered view.
				do {
					if (currentView != -1) {
						canRaiseEvent = true;
						raiseEvent(currentView, currentFrameIndex, RAISE_VIEWEVENT_EXIT_SCENE, RAISE_MCEVENT_EXIT_SCENE, VIEW);
						canRaiseEvent = true;
						raiseEvent(currentView, currentFrameIndex, RAISE_VIEWEVENT_EXIT_VIEW, -1, VIEW);
					}
					currentView = nextView;
					currentFrameIndex = nextFrameIndex;
					oldFrameIndex = -1;
					nextView = -1;
					nextFrameIndex = -1;
					resetViewDatas();
					canRaiseEvent = true;
					raiseEvent(currentView, currentFrameIndex, RAISE_VIEWEVENT_ENTER_VIEW, -1, VIEW);
					canRaiseEvent = true;
					raiseEvent(currentView, currentFrameIndex, RAISE_VIEWEVENT_ENTER_SCENE, RAISE_MCEVENT_ENTER_SCENE, VIEW);
				} while (nextView != -1);
			}
			// For a black or white fade the index runs from 0 to 19: the view swap happens when it
			// reaches 10 and the effect ends at 19. Effect names other than those four make both
			// checks true on the first effect tick, so the swap and the end happen at once.
			if (isEffectEnd()) {
				isShowEffect = false;
				nextEffectName = null;
			} else {
				nextEffectIndex++;
			}
		}
	}

	/**
	 * Every touch goes to the pad, and returning true keeps the view receiving the rest of the
	 * gesture. Before the first getFocus the pad does not exist yet, and the event is dropped.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){
	    if (catPad != null) {
	    	catPad.setTouchEvent(event);
		}
		return true;
	}

	/**
	 * Reused by readString; a string read from an asset file must be at most 1024 bytes before its
	 * terminating zero.
	 */
	private byte[] strBytes = new byte[1024];
	public CATPad catPad;
	public MemoCanvas memoCanvas;

	/**
	 * A function key queues its label, as the BACK key queues "BACK".
	 */
	@Override
	public void keyPressed(CATPad.CATPadEvent ev) {
		// Function key ids run downward from KEY_FUNC0 to KEY_FUNC3, so the range test is
		// inclusive at both ends, with the larger id on the left.
		if (ev.getId() <= CATPad.KEY_FUNC0 && ev.getId() >= CATPad.KEY_FUNC3) {
			pressFunction(catPad.getFunctionLabel(ev.getId()));
		}
	}

	@Override
	public void keyReleased(CATPad.CATPadEvent ev) {
	}

	/**
	 * The memo canvas sees the label first. Only when it does not handle the label is it queued
	 * for raiseFunctionEvent on the next tick, and a second press before that tick replaces the
	 * first.
	 */
	public void pressFunction(String value) {
		if (!memoCanvas.pressFunction(value)) {
			lastFunction = value;
		}
	}

	/**
	 * Only one pointer is tracked. When the event's pointer does not match touchId per isTouchId,
	 * the tracked touch is first ended with a release at this event's position, and the new
	 * pointer then becomes the tracked one with a press.
	 */
	@Override
	public void touchPressed(CATPad.CATPadEvent ev) {
		if (isTouch && !ev.isTouchId(touchId)) {
			isTouch = false;
			processTouchEvent(TOUCH_RELEASED_EVENT, ev.getX(), ev.getY());
		}
		if (!isTouch) {
			isTouch = true;
			touchId = ev.getId();
			processTouchEvent(TOUCH_PRESSED_EVENT, ev.getX(), ev.getY());
		}
	}
	/**
	 * Moves are forwarded only for the tracked pointer.
	 */
	@Override
	public void touchMove(CATPad.CATPadEvent ev) {
		if (isTouch && !ev.isTouchId(touchId)) {
			isTouch = false;
			processTouchEvent(TOUCH_RELEASED_EVENT, ev.getX(), ev.getY());
		}
		if (isTouch && touchId == ev.getId()) {
			processTouchEvent(TOUCH_MOVED_EVENT, ev.getX(), ev.getY());
		}
	}
	/**
	 * A release of the tracked pointer ends tracking, so the next press starts a new touch.
	 */
	@Override
	public void touchReleased(CATPad.CATPadEvent ev) {
		if (isTouch && !ev.isTouchId(touchId)) {
			isTouch = false;
			processTouchEvent(TOUCH_RELEASED_EVENT, ev.getX(), ev.getY());
		}
		if (isTouch && touchId == ev.getId()) {
			isTouch = false;
			processTouchEvent(TOUCH_RELEASED_EVENT, ev.getX(), ev.getY());
		}
	}

	/**
	 * Clamps the screen point to the letterboxed canvas and rescales it to virtual coordinates,
	 * where scale is screen pixels per 1000 virtual pixels. Example on a 1280x720 screen: scale is
	 * min(1600, 1500) = 1500, the canvas is 1200x720 at x 40, and a touch at (640, 360) becomes
	 * ((640-40)*1000/1500, 360*1000/1500) = (400, 240). Only the latest press, release and move
	 * since the last tick are kept, and raiseTouchQueue consumes them.
	 */
	public void processTouchEvent(int eventType, int x, int y) {
		int scale = getCanvasScale();
		int canvasX = getCanvasX();
		int canvasY = getCanvasY();
		int canvasWidth = getCanvasWidth();
		int canvasHeight = getCanvasHeight();
		x = Math.min(Math.max(x, canvasX), canvasX + canvasWidth);
		y = Math.min(Math.max(y, canvasY), canvasY + canvasHeight);
		x = (x - canvasX) * 1000 / scale;
		y = (y - canvasY) * 1000 / scale;
		if (eventType == TOUCH_PRESSED_EVENT) {
			lastTouchPressed[0] = x;
			lastTouchPressed[1] = y;
		}
		if (eventType == TOUCH_RELEASED_EVENT) {
			lastTouchReleased[0] = x;
			lastTouchReleased[1] = y;
		}
		if (eventType == TOUCH_MOVED_EVENT) {
			touchLoc[0] = x;
			touchLoc[1] = y;
		}
	}

	// ただのお試し
	private boolean[] pressButtonBools;
	/**
	 * Name and live select/press flags of the button taken by the last press; moves and releases
	 * update its press flag, and drawMovieItem reads the same array.
	 */
	private String pressButtonStr;

	// タッチのお試し
	private boolean isTouch;
	/**
	 * Pointer id of the single tracked touch; valid while isTouch is set.
	 */
	private int touchId;
	/**
	 * Hit path found by the last raiseTouchEvent, plus the owner kind, dialog stack index, owner
	 * index and frame it was found in; raiseTouchQueue passes all of them to createChild.
	 */
	private String touchStr;
	private int touchType;
	private int touchIndex;
	private int touchSrc;
	private int touchFrame;
	/**
	 * Hit path at the last press; a release raises HIT_RELEASE when it lands on the same path and
	 * HIT_CANCEL otherwise.
	 */
	private String pressStr;
	/**
	 * -1 in both slots marks an empty slot. processTouchEvent clamps to the canvas and therefore
	 * stores coordinates of 0 or more, so the marker cannot be confused with a real position.
	 */
	private int[] lastTouchPressed = new int[] {-1, -1};
	private int[] lastTouchReleased = new int[] {-1, -1};
	private int[] touchLoc = new int[] { -1, -1};
	/**
	 * Shared scratch that createMotionValue fills and drawMC and searchHit read right afterwards;
	 * a motion keyframe can interpolate at most 20 items, each with at most 20 values.
	 */
	private int[][] motionNums = new int[20][20];
	private String[][] motionTexts = new String[20][20];
	private boolean[][] motionBools = new boolean[20][20];
	private Random random = new Random();
	private String lastFunction;

	/**
	 * Off-screen 800x480 image that all drawing goes to before repaint scales it onto the surface.
	 */
	private Image buff = Image.createImage(WIDTH, HEIGHT, false);

	/**
	 * Runs on the loop thread. Assets are read in a fixed order, and isCancelCreate is checked
	 * between stages, so a pause stops loading at the next check. The order matters: readItemBytes
	 * for dialog.dat calls useImg, which reads partss, buttonNums and mcItemNums, so parts,
	 * buttons and MCs must already be loaded and useImgs must exist.
	 */
	public void initialize() {

		memoCanvas.setScreenInfo(getCanvasScale(), getCanvasX(), getCanvasY(), getCanvasWidth(), getCanvasHeight());

		// currentView is still -1, so this repaint draws the loading screen.
		g.setFont(FONT);
		repaint();

		// These six built-in names are searched before the owner's own variables in createVariable
		// and createInt, so they take precedence over owner variables with the same name;
		// raiseFunctionEvent and raiseTouchEvent fill them before dispatching.
		paramVariables = new Variable[6];
		paramVariables[PARAM_FUNCTIONNAME] = new Variable("functionName", "", 0, false);
		paramVariables[PARAM_FRAMEINDEX] = new Variable("frameIndex", 0, 999999, 0, false);
		paramVariables[PARAM_X] = new Variable("x", 0, 999999, 0, false);
		paramVariables[PARAM_Y] = new Variable("y", 0, 999999, 0, false);
		paramVariables[PARAM_HITITEM] = new Variable("hitItem", "", 0, false);
		paramVariables[PARAM_HITNAME] = new Variable("hitName", "", 0, false);


		if (!isCancelCreate) {
			// global.dat holds a count byte, then per variable a type byte, a zero-terminated
			// Shift-JIS name and the values. An int is stored as a little-endian 16-bit magnitude
			// followed by a byte whose signed value multiplies it, so bytes 0x2C 0x01 0xFF give
			// 300 * -1 = -300. Value, max and min are read in that order, and a slot flag byte
			// ends each variable.
			InputStream in = main.loadAssets("global.dat");
			if (in != null) {
				try {
					int size = in.read();
					globalVariables = new Variable[size];
					for (int i = 0; i < size; ++i) {
						int type = in.read();
						String name = readString(in);
						if (type == Variable.INT) {
							int value = in.read() + (in.read() << 8);
							value *= (byte) in.read();
							int max = in.read() + (in.read() << 8);
							max *= (byte) in.read();
							int min = in.read() + (in.read() << 8);
							min *= (byte) in.read();
							boolean isSlot = in.read() == 1;
							globalVariables[i] = new Variable(name, value, max, min, isSlot);
						}
						if (type == Variable.STRING) {
							String value = readString(in);
							int max = in.read() + (in.read() << 8);
							max *= (byte) in.read();
							boolean isSlot = in.read() == 1;
							globalVariables[i] = new Variable(name, value, max, isSlot);
						}
						if (type == Variable.BOOLEAN) {
							boolean value = in.read() == 1;
							boolean isSlot = in.read() == 1;
							globalVariables[i] = new Variable(name, value, isSlot);
						}
					}
					// Next come a count byte and, per global event, a 16-bit little-endian length
					// followed by the script bytes; the array is indexed by the RAISE_GLOBALEVENT_
					// constants.
					int globalEventSize = in.read();
					globalScripts = new byte[globalEventSize][];
					for (int i = 0; i < globalEventSize; ++i) {
						int scriptSize = in.read() + (in.read() << 8);
						globalScripts[i] = new byte[scriptSize];
						for (int j = 0; j < scriptSize; ++j) {
							globalScripts[i][j] = (byte) in.read();
						}
					}
					in.close();
				} catch (IOException e) {
				}
			}
			repaint();
			if (!isCancelCreate) {
				in = main.loadAssets("bgm.dat");
				if (in != null) {
					try {
						bgms = new MediaSound[0];
						for (int i = 0; i < bgms.length; ++i) {
							boolean isLoop = in.read() == 1;
							bgms[i] = MediaManager.getBgm("bgm" + i, isLoop, readString(in));
							bgms[i].use();
						}
						in.close();
					} catch (IOException e) {}
				}
				if (!isCancelCreate) {
					// The effect count is fixed at 17 here to match the pool size, and se.dat is
					// read as that many zero-terminated names.
					MediaSound.createSoundPool(17);
					in = main.loadAssets("se.dat");
					if (in != null) {
						try {
							ses = new MediaSound[17];
							for (int i = 0; i < ses.length; ++i) {
								ses[i] = MediaManager.getSe("se" + i, readString(in));
								ses[i].use();
							}
							in.close();
						} catch (IOException e) {}
					}
					repaint();
					if (!isCancelCreate) {
						// Images are not decoded here. resetViewDatas loads the ones marked in
						// useImgs, whose two columns are USELEVEL_BASE and USELEVEL_SCENE.
						imgs = new Image[208];
						useImgs = new boolean[imgs.length][2];
						in = main.loadAssets("parts.dat");
						if (in != null) {
							try {
								// parts.dat holds a count byte, then per part the image index byte
								// and four little-endian 16-bit values giving the source
								// rectangle's x, y, width and height.
								partss = new int[in.read()][5];
								for (int i = 0; i < partss.length; ++i) {
									partss[i][PARTS_SRC] = in.read();
									partss[i][PARTS_IN_X] = in.read() + (in.read() << 8);
									partss[i][PARTS_IN_Y] = in.read() + (in.read() << 8);
									partss[i][PARTS_IN_W] = in.read() + (in.read() << 8);
									partss[i][PARTS_IN_H] = in.read() + (in.read() << 8);
								}
								in.close();
							} catch (IOException e) {}
						}
						if (!isCancelCreate) {
							in = main.loadAssets("button.dat");
							if (in != null) {
								try {
									// button.dat holds a count byte, then per button four item
									// lists in the order BASE, SELECT, PRESS and HIT, each
									// prefixed by its own count byte.
									int size = in.read();
									buttonNums = new int[size][4][][];
									buttonTexts = new String[size][4][][];
									buttonBools = new boolean[size][4][][];
									for (int i = 0; i < size; ++i) {
										int itemSize0 = in.read();
										buttonNums[i][BUTTON_BASE] = new int[itemSize0][];
										buttonTexts[i][BUTTON_BASE] = new String[itemSize0][];
										buttonBools[i][BUTTON_BASE] = new boolean[itemSize0][];
										readItemBytes(buttonNums[i][BUTTON_BASE], buttonTexts[i][BUTTON_BASE], buttonBools[i][BUTTON_BASE], false, in);

										int itemSize1 = in.read();
										buttonNums[i][BUTTON_SELECT] = new int[itemSize1][];
										buttonTexts[i][BUTTON_SELECT] = new String[itemSize1][];
										buttonBools[i][BUTTON_SELECT] = new boolean[itemSize1][];
										readItemBytes(buttonNums[i][BUTTON_SELECT], buttonTexts[i][BUTTON_SELECT], buttonBools[i][BUTTON_SELECT], false, in);

										int itemSize2 = in.read();
										buttonNums[i][BUTTON_PRESS] = new int[itemSize2][];
										buttonTexts[i][BUTTON_PRESS] = new String[itemSize2][];
										buttonBools[i][BUTTON_PRESS] = new boolean[itemSize2][];
										readItemBytes(buttonNums[i][BUTTON_PRESS], buttonTexts[i][BUTTON_PRESS], buttonBools[i][BUTTON_PRESS], false, in);

										int itemSize3 = in.read();
										buttonNums[i][BUTTON_HIT] = new int[itemSize3][];
										buttonTexts[i][BUTTON_HIT] = new String[itemSize3][];
										buttonBools[i][BUTTON_HIT] = new boolean[itemSize3][];
										readItemBytes(buttonNums[i][BUTTON_HIT], buttonTexts[i][BUTTON_HIT], buttonBools[i][BUTTON_HIT], false, in);
									}
									in.close();
								} catch (IOException e) {}
							}
							if (!isCancelCreate) {
								in = main.loadAssets("mc.dat");
								if (in != null) {
									try {
										// mc.dat, view.dat and dialog.dat share one layout, read
										// by readMCBytes; the caller only sizes the outer arrays
										// from the leading count byte.
										int mcLength = in.read();
										mcNames = new String[mcLength];
										mcVariables = new Variable[mcLength][];
										mcScripts = new byte[mcLength][][][];
										mcSceneNums = new int[mcLength][][];
										mcSceneTexts = new String[mcLength][][];
										mcSceneBools = new boolean[mcLength][][];
										mcKeyNums = new int[mcLength][][][];
										mcKeyMotion = new boolean[mcLength][][];
										mcItemNums = new int[mcLength][][][][];
										mcItemTexts = new String[mcLength][][][][];
										mcItemBools = new boolean[mcLength][][][][];
										mcHitNums = new int[mcLength][][][][];
										mcHitTexts = new String[mcLength][][][][];
										mcHitBools = new boolean[mcLength][][][][];
										readMCBytes(mcNames, mcVariables, mcScripts, mcSceneNums, mcSceneTexts, mcSceneBools, mcKeyNums, mcKeyMotion, mcItemNums, mcItemTexts, mcItemBools, mcHitNums, mcHitTexts, mcHitBools, false, in);
										in.close();
									} catch (IOException e) {
									}
								}
								if (!isCancelCreate) {
									in = main.loadAssets("view.dat");
									if (in != null) {
										try {
											int viewLength = in.read();
											viewNames = new String[viewLength];
											viewVariables = new Variable[viewLength][];
											viewScripts = new byte[viewLength][][][];
											viewSceneNums = new int[viewLength][][];
											viewSceneTexts = new String[viewLength][][];
											viewSceneBools = new boolean[viewLength][][];
											viewKeyNums = new int[viewLength][][][];
											viewKeyMotion = new boolean[viewLength][][];
											viewItemNums = new int[viewLength][][][][];
											viewItemTexts = new String[viewLength][][][][];
											viewItemBools = new boolean[viewLength][][][][];
											viewHitNums = new int[viewLength][][][][];
											viewHitTexts = new String[viewLength][][][][];
											viewHitBools = new boolean[viewLength][][][][];
											readMCBytes(viewNames, viewVariables, viewScripts, viewSceneNums, viewSceneTexts, viewSceneBools, viewKeyNums, viewKeyMotion, viewItemNums, viewItemTexts, viewItemBools, viewHitNums, viewHitTexts, viewHitBools, false, in);
											in.close();
										} catch (IOException e) {
										}
									}
									if (!isCancelCreate) {
										in = main.loadAssets("dialog.dat");
										if (in != null) {
											try {
												int size = in.read();
												dialogNames = new String[size];
												dialogVariables = new Variable[size][];
												dialogScripts = new byte[size][][][];
												dialogSceneNums = new int[size][][];
												dialogSceneTexts = new String[size][][];
												dialogSceneBools = new boolean[size][][];
												dialogKeyNums = new int[size][][][];
												dialogKeyMotion = new boolean[size][][];
												dialogItemNums = new int[size][][][][];
												dialogItemTexts = new String[size][][][][];
												dialogItemBools = new boolean[size][][][][];
												dialogHitNums = new int[size][][][][];
												dialogHitTexts = new String[size][][][][];
												dialogHitBools = new boolean[size][][][][];
												// Only dialogs pass isDialog true, so their images
												// are marked at USELEVEL_BASE and stay loaded across
												// view changes.
												readMCBytes(dialogNames, dialogVariables, dialogScripts, dialogSceneNums, dialogSceneTexts, dialogSceneBools, dialogKeyNums, dialogKeyMotion, dialogItemNums, dialogItemTexts, dialogItemBools, dialogHitNums, dialogHitTexts, dialogHitBools, true, in);
												in.close();
											} catch (IOException e) {
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Collects bytes up to a zero and decodes them as Shift-JIS. A leading zero yields an empty
	 * string, and an IOException returns the empty string set at the start.
	 */
	private String readString(InputStream in) {
		String result = "";
		try {
			int length = 0;
			int value;
			while ((value = in.read()) != 0) {
				strBytes[length++] = (byte) value;
			}
			result = new String(strBytes, 0, length, "Shift-JIS");
		} catch (IOException e) {}
		return result;
	}

	/**
	 * Reads one record per owner, for as many owners as the caller allocated: a name, the
	 * variables, the scenes, then the key layers. Owner variables use the global layout without
	 * the slot byte and are created with isSlot false.
	 */
	private void readMCBytes(String[] mcNames, Variable[][] mcVariables, byte[][][][] mcScripts, int[][][] mcSceneNums, String[][][] mcSceneTexts, boolean[][][] mcSceneBools, int[][][][] mcKeyNums, boolean[][][] mcKeyMotion, int[][][][][] mcItemNums, String[][][][][] mcItemTexts, boolean[][][][][] mcItemBools, int[][][][][] mcHitNums, String[][][][][] mcHitTexts, boolean[][][][][] mcHitBools, boolean isDialog, InputStream in) throws IOException {
		for (int mcIndex = 0; mcIndex < mcSceneNums.length; ++mcIndex) {
			mcNames[mcIndex] = readString(in);

			int mcVariableLength = in.read();
			mcVariables[mcIndex] = new Variable[mcVariableLength];
			for (int i = 0; i < mcVariableLength; ++i) {
				int type = in.read();
				String name = readString(in);
				if (type == Variable.INT) {
					int value = in.read() + (in.read() << 8);
					value *= (byte) in.read();
					int max = in.read() + (in.read() << 8);
					max *= (byte) in.read();
					int min = in.read() + (in.read() << 8);
					min *= (byte) in.read();
					mcVariables[mcIndex][i] = new Variable(name, value, max, min, false);
				}
				if (type == Variable.STRING) {
					String value = readString(in);
					int max = in.read() + (in.read() << 8);
					max *= (byte) in.read();
					mcVariables[mcIndex][i] = new Variable(name, value, max, false);
				}
				if (type == Variable.BOOLEAN) {
					boolean value = in.read() == 1;
					mcVariables[mcIndex][i] = new Variable(name, value, false);
				}
			}

			// Each scene has one-byte start and end frames, so frame numbers fit 0 to 255. These
			// are followed by a name, a loop flag, an ad location byte and the scene's event
			// scripts, which are later indexed by the event type constants.
			int mcSceneLength = in.read();
			mcSceneNums[mcIndex] = new int[mcSceneLength][3];
			mcSceneTexts[mcIndex] = new String[mcSceneLength][1];
			mcSceneBools[mcIndex] = new boolean[mcSceneLength][1];
			mcScripts[mcIndex] = new byte[mcSceneLength][][];
			for (int j = 0; j < mcSceneLength; ++j) {
				mcSceneNums[mcIndex][j][SCENENUM_START] = in.read();
				mcSceneNums[mcIndex][j][SCENENUM_END] = in.read();
				mcSceneTexts[mcIndex][j][SCENETEXT_NAME] = readString(in);
				mcSceneBools[mcIndex][j][SCENEBOOL_LOOP] = in.read() == 1;
				mcSceneNums[mcIndex][j][SCENENUM_ADSENSE] = in.read();

				int eventLength = in.read();
				mcScripts[mcIndex][j] = new byte[eventLength][];
				for (int k = 0; k < eventLength; ++k) {
					int scriptSize = in.read() + (in.read() << 8);
					mcScripts[mcIndex][j][k] = new byte[scriptSize];
					for (int m = 0; m < scriptSize; ++m) {
						mcScripts[mcIndex][j][k][m] = (byte) in.read();
					}
				}
			}

			// Per layer, each keyframe has one-byte start and end frames and a motion flag, then
			// its item list and its hit-area list, both in the readItemBytes layout.
			int mcKeyLayerLength = in.read();
			mcKeyNums[mcIndex] = new int[mcKeyLayerLength][][];
			mcKeyMotion[mcIndex] = new boolean[mcKeyLayerLength][];
			mcItemNums[mcIndex] = new int[mcKeyLayerLength][][][];
			mcItemTexts[mcIndex] = new String[mcKeyLayerLength][][][];
			mcItemBools[mcIndex] = new boolean[mcKeyLayerLength][][][];
			mcHitNums[mcIndex] = new int[mcKeyLayerLength][][][];
			mcHitTexts[mcIndex] = new String[mcKeyLayerLength][][][];
			mcHitBools[mcIndex] = new boolean[mcKeyLayerLength][][][];
			for (int i = 0; i < mcKeyLayerLength; ++i) {
				int mcKeyLength = in.read();
				mcKeyNums[mcIndex][i] = new int[mcKeyLength][2];
				mcKeyMotion[mcIndex][i] = new boolean[mcKeyLength];
				mcItemNums[mcIndex][i] = new int[mcKeyLength][][];
				mcItemTexts[mcIndex][i] = new String[mcKeyLength][][];
				mcItemBools[mcIndex][i] = new boolean[mcKeyLength][][];
				mcHitNums[mcIndex][i] = new int[mcKeyLength][][];
				mcHitTexts[mcIndex][i] = new String[mcKeyLength][][];
				mcHitBools[mcIndex][i] = new boolean[mcKeyLength][][];
				for (int j = 0; j < mcKeyLength; ++j) {
					mcKeyNums[mcIndex][i][j][KEYFRAMENUM_START] = in.read();
					mcKeyNums[mcIndex][i][j][KEYFRAMENUM_END] = in.read();
					mcKeyMotion[mcIndex][i][j] = in.read() == 1;

					int itemLength = in.read();
					mcItemNums[mcIndex][i][j] = new int[itemLength][];
					mcItemTexts[mcIndex][i][j] = new String[itemLength][];
					mcItemBools[mcIndex][i][j] = new boolean[itemLength][];
					readItemBytes(mcItemNums[mcIndex][i][j], mcItemTexts[mcIndex][i][j], mcItemBools[mcIndex][i][j], isDialog, in);

					int hitLength = in.read();
					mcHitNums[mcIndex][i][j] = new int[hitLength][];
					mcHitTexts[mcIndex][i][j] = new String[hitLength][];
					mcHitBools[mcIndex][i][j] = new boolean[hitLength][];
					readItemBytes(mcHitNums[mcIndex][i][j], mcHitTexts[mcIndex][i][j], mcHitBools[mcIndex][i][j], isDialog, in);
				}
			}
		}
	}

	/**
	 * Every item starts with a type byte, a name, x and y in the signed 16-bit form, and a visible
	 * flag, and the type picks the array sizes from ITEM_NUMS, ITEM_TEXTS and ITEM_BOOLS.
	 * Positions and visibility are copied to the DEF slots so that resetMC can restore them.
	 */
	private void readItemBytes(int[][] mcItemNums, String[][] mcItemTexts, boolean[][] mcItemBools, boolean isDialog, InputStream in) {
		try {
			for (int k = 0; k < mcItemNums.length; ++k) {
				int type = in.read();
				mcItemNums[k] = new int[ITEM_NUMS[type]];
				mcItemTexts[k] = new String[ITEM_TEXTS[type]];
				mcItemBools[k] = new boolean[ITEM_BOOLS[type]];
				mcItemNums[k][ITEMNUM_TYPE] = type;
				mcItemTexts[k][ITEMTEXT_NAME] = readString(in);
				mcItemNums[k][ITEMNUM_X] = in.read() + (in.read() << 8);
				mcItemNums[k][ITEMNUM_X] *= (byte) in.read();
				mcItemNums[k][ITEMNUM_Y] = in.read() + (in.read() << 8);
				mcItemNums[k][ITEMNUM_Y] *= (byte) in.read();
				mcItemBools[k][ITEMBOOL_VISIBLE] = in.read() == 1;
				mcItemNums[k][ITEMNUM_DEF_X] = mcItemNums[k][ITEMNUM_X];
				mcItemNums[k][ITEMNUM_DEF_Y] = mcItemNums[k][ITEMNUM_Y];
				mcItemBools[k][ITEMBOOL_DEF_VISIBLE] = mcItemBools[k][ITEMBOOL_VISIBLE];
				// The remaining fields depend on the type; for image, parts, frame, MC and button
				// items in a dialog, useImg marks every image they need at base level.
				if (type == ITEMTYPE_IMAGE) {

					mcItemNums[k][ITEMNUM_IMAGE_SRC] = in.read();
					mcItemNums[k][ITEMNUM_IMAGE_FLIPMODE] = in.read();
					mcItemNums[k][ITEMNUM_IMAGE_ALPHA] = in.read();
					mcItemNums[k][ITEMNUM_IMAGE_SCALE] = in.read() + (in.read() << 8);
					if (isDialog) {
						useImg(mcItemNums[k], USELEVEL_BASE);
					}
				}
				if (type == ITEMTYPE_IMAGEPARTS) {

					mcItemNums[k][ITEMNUM_PARTS_SRC] = in.read();
					mcItemNums[k][ITEMNUM_PARTS_FLIPMODE] = in.read();
					mcItemNums[k][ITEMNUM_PARTS_ALPHA] = in.read();
					mcItemNums[k][ITEMNUM_PARTS_SCALE] = in.read() + (in.read() << 8);
					if (isDialog) {
						useImg(mcItemNums[k], USELEVEL_BASE);
					}
				}
				if (type == ITEMTYPE_IMAGEFRAME) {

					mcItemNums[k][ITEMNUM_FRAME_SRC] = in.read();
					mcItemNums[k][ITEMNUM_FRAME_WIDTH] = in.read() + (in.read() << 8);
					mcItemNums[k][ITEMNUM_FRAME_HEIGHT] = in.read() + (in.read() << 8);
					mcItemNums[k][ITEMNUM_FRAME_ALPHA] = in.read();
					if (isDialog) {
						useImg(mcItemNums[k], USELEVEL_BASE);
					}
				}
				if (type == ITEMTYPE_TEXT) {

					mcItemTexts[k][ITEMTEXT_TEXT_STR] = readString(in);
					mcItemNums[k][ITEMNUM_TEXT_ALIGN] = in.read();
					mcItemNums[k][ITEMNUM_TEXT_R] = in.read();
					mcItemNums[k][ITEMNUM_TEXT_G] = in.read();
					mcItemNums[k][ITEMNUM_TEXT_B] = in.read();
					mcItemNums[k][ITEMNUM_TEXT_ROWS] = in.read();
					mcItemNums[k][ITEMNUM_TEXT_COLS] = in.read();
					mcItemNums[k][ITEMNUM_TEXT_LINEHEIGHT] = in.read();
				}
				if (type == ITEMTYPE_LINE) {

					mcItemNums[k][ITEMNUM_LINE_X2] = in.read() + (in.read() << 8);
					mcItemNums[k][ITEMNUM_LINE_X2] *= (byte) in.read();
					mcItemNums[k][ITEMNUM_LINE_Y2] = in.read() + (in.read() << 8);
					mcItemNums[k][ITEMNUM_LINE_Y2] *= (byte) in.read();
					mcItemNums[k][ITEMNUM_LINE_R] = in.read();
					mcItemNums[k][ITEMNUM_LINE_G] = in.read();
					mcItemNums[k][ITEMNUM_LINE_B] = in.read();
				}
				if (type == ITEMTYPE_RECT) {

					mcItemNums[k][ITEMNUM_RECT_WIDTH] = in.read() + (in.read() << 8);
					mcItemNums[k][ITEMNUM_RECT_HEIGHT] = in.read() + (in.read() << 8);
					mcItemNums[k][ITEMNUM_RECT_FILL_R] = in.read();
					mcItemNums[k][ITEMNUM_RECT_FILL_G] = in.read();
					mcItemNums[k][ITEMNUM_RECT_FILL_B] = in.read();
					mcItemNums[k][ITEMNUM_RECT_BORDER_R] = in.read();
					mcItemNums[k][ITEMNUM_RECT_BORDER_G] = in.read();
					mcItemNums[k][ITEMNUM_RECT_BORDER_B] = in.read();
					mcItemNums[k][ITEMNUM_RECT_ALPHA] = in.read();
					mcItemBools[k][ITEMBOOL_RECT_FILL] = in.read() == 1;
					mcItemBools[k][ITEMBOOL_RECT_BORDER] = in.read() == 1;
				}
				if (type == ITEMTYPE_MC) {

					mcItemNums[k][ITEMNUM_MC_SRC] = in.read();
					mcItemNums[k][ITEMNUM_MC_DEF_SCENE] = in.read();
					// A placed MC starts at frame 0 with no pending scene request (-1); resetMC
					// moves it to its default scene's start when its owner is reset.
					mcItemNums[k][ITEMNUM_MC_FRAMEINDEX] = 0;
					mcItemNums[k][ITEMNUM_MC_NEXT_SCENE] = -1;
					if (isDialog) {
						useImg(mcItemNums[k], USELEVEL_BASE);
					}
				}
				if (type == ITEMTYPE_BUTTON) {

					mcItemNums[k][ITEMNUM_BT_SRC] = in.read();
					mcItemTexts[k][ITEMTEXT_BT_GROUP] = readString(in);
					mcItemBools[k][ITEMBOOL_BT_SELECT] = in.read() == 1;
					mcItemBools[k][ITEMBOOL_BT_PRESS] = false;
					mcItemBools[k][ITEMBOOL_BT_DEF_SELECT] = mcItemBools[k][ITEMBOOL_BT_SELECT];
					if (isDialog) {
						useImg(mcItemNums[k], USELEVEL_BASE);
					}
				}
				if (type == ITEMTYPE_HITRECT) {

					mcItemNums[k][ITEMNUM_HITRECT_WIDTH] = in.read() + (in.read() << 8);
					mcItemNums[k][ITEMNUM_HITRECT_HEIGHT] = in.read() + (in.read() << 8);
				}
				if (type == ITEMTYPE_HITCIRCLE) {

					mcItemNums[k][ITEMNUM_HITCIRCLE_WIDTH] = in.read() + (in.read() << 8);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Advances the current view by one frame and, recursively, every MC on it.
	 */
	public void nextFrame() {

		currentFrameIndex = nextMCFrame(currentView, currentFrameIndex, viewSceneNums, viewSceneBools, viewKeyNums, viewKeyMotion, viewItemNums);
	}

	/**
	 * First advances the child MCs found in the first keyframe of each layer that covers
	 * frameIndex, depth first, and stores their new frames in the items. The own frame then moves
	 * within the first scene, in table order, where it equals the end or lies in [start, end): at
	 * the end it jumps to the start when the scene loops, and otherwise it stays put. Example with
	 * scenes [0,10] and [10,20]: frame 10 hits the first scene's end, so it loops to 0 or stays at
	 * 10 and does not enter the second scene by itself. A frame outside every scene is returned
	 * unchanged.
	 */
	private int nextMCFrame(int mcIndex, int frameIndex, int[][][] sceneNums, boolean[][][] sceneBools, int[][][][] keyNums, boolean[][][] keyMotion, int[][][][][] mcItemNums) {
		for (int i = 0; i < keyNums[mcIndex].length; ++i) {
			for (int j = 0; j < keyNums[mcIndex][i].length; ++j) {
				int keyStart = keyNums[mcIndex][i][j][KEYFRAMENUM_START];
				int keyEnd = keyNums[mcIndex][i][j][KEYFRAMENUM_END];
				if (frameIndex >= keyStart && frameIndex <= keyEnd) {
					int[][] items = mcItemNums[mcIndex][i][j];
					for (int k = 0; k < items.length; ++k) {
						int type = items[k][ITEMNUM_TYPE];
						if (type == ITEMTYPE_MC) {
							int mcFrameIndex = items[k][ITEMNUM_MC_FRAMEINDEX];
							int src = items[k][ITEMNUM_MC_SRC];
							items[k][ITEMNUM_MC_FRAMEINDEX] = nextMCFrame(src, mcFrameIndex, mcSceneNums, mcSceneBools, mcKeyNums, mcKeyMotion, this.mcItemNums);
						}
					}
					break;
				}
			}
		}
		for (int i = 0; i < sceneNums[mcIndex].length; ++i) {
			int start = sceneNums[mcIndex][i][SCENENUM_START];
			int end = sceneNums[mcIndex][i][SCENENUM_END];
			boolean isLoop = sceneBools[mcIndex][i][SCENEBOOL_LOOP];
			if (frameIndex == end) {
				frameIndex = isLoop ? start : frameIndex;
				break;
			}
			if (frameIndex >= start && frameIndex < end) {
				frameIndex++;
				break;
			}
		}
		return frameIndex;
	}

	/**
	 * Dispatches the queued function label to the dialogs from top to bottom, then to the view,
	 * then to the global PRESS_FUNCTION script. A modal dialog stops it from reaching anything
	 * below, and a script can stop it too by clearing canRaiseEvent with system function 33.
	 */
	public void raiseFunctionEvent() {
		if (lastFunction == null || "".equals(lastFunction)) {
			return;
		}
		canRaiseEvent = true;
		// Scripts read the label through the functionName parameter, which is cleared again once
		// dispatch is over.
		paramVariables[PARAM_FUNCTIONNAME].setValue(lastFunction);
		for (int i = 0; i < viewDialogCount; ++i) {
			int dialogIndex = viewDialogCount - 1 - i;
			int src = viewDialog[dialogIndex][VIEWDIALOG_SRC];
			int frameIndex = viewDialog[dialogIndex][VIEWDIALOG_FRAMEINDEX];
			boolean isModal = viewDialog[dialogIndex][VIEWDIALOG_MODAL] == 1;
			raiseType = DIALOG;
			raiseIndex = dialogIndex;
			raiseSrc = src;
			raiseFrame = frameIndex;
			if (canRaiseEvent) {
				raiseEvent(src, frameIndex, RAISE_DIALOGEVENT_PRESS_FUNCTION, -1, DIALOG);
			}
			if (isModal) {
				canRaiseEvent = false;
			}
		}

		if (canRaiseEvent) {
			raiseEvent(currentView, currentFrameIndex, RAISE_VIEWEVENT_PRESS_FUNCTION, -1, VIEW);
		}
		if (canRaiseEvent) {
			doEvent(globalScripts[RAISE_GLOBALEVENT_PRESS_FUNCTION]);
		}
		paramVariables[PARAM_FUNCTIONNAME].setValue("");
		lastFunction = null;
	}

	/**
	 * Handles the queued press, then the move, then the release, so all three can be dispatched in
	 * one tick. After a press, createChild resolves the touched path; when the path ends on a
	 * button, its group is cleared and that button is selected and shown pressed.
	 */
	public void raiseTouchQueue() {
		if (lastTouchPressed[0] != -1 && lastTouchPressed[1] != -1) {
			raiseTouchEvent(TOUCH_PRESSED_EVENT, lastTouchPressed[0], lastTouchPressed[1]);
			lastTouchPressed[0] = -1;
			lastTouchPressed[1] = -1;
			if (pressButtonStr != null) {
				pressButtonBools[ITEMBOOL_BT_PRESS] = false;
			}

			if (touchStr != null) {
				createChild(touchStr, touchType, touchIndex, touchSrc, touchFrame);
				// childMovieItemNums ends on the last resolved item of the path; it is null when
				// the press hit nothing, because the path is then empty.
				if (childMovieItemNums != null && childMovieItemNums[ITEMNUM_TYPE] == ITEMTYPE_BUTTON) {
					clearSelectButtonName(childMovieItemTexts[ITEMTEXT_BT_GROUP]);
					childMovieItemBools[ITEMBOOL_BT_SELECT] = true;
					childMovieItemBools[ITEMBOOL_BT_PRESS] = true;
					pressButtonStr = touchStr;
					pressButtonBools = childMovieItemBools;
				}
			}
		}
		if (touchLoc[0] != -1 && touchLoc[1] != -1) {
			raiseTouchEvent(TOUCH_MOVED_EVENT, touchLoc[0], touchLoc[1]);
			touchLoc[0] = -1;
			touchLoc[1] = -1;
			if (pressButtonStr != null) {
				// The pressed look follows the finger: touchStr is now the path under the move, so
				// dragging off the button clears the flag and dragging back onto it sets the flag
				// again.
				pressButtonBools[ITEMBOOL_BT_PRESS] = pressButtonStr.equals(touchStr);
			}
		}
		if (lastTouchReleased[0] != -1 && lastTouchReleased[1] != -1) {
			raiseTouchEvent(TOUCH_RELEASED_EVENT, lastTouchReleased[0], lastTouchReleased[1]);
			lastTouchReleased[0] = -1;
			lastTouchReleased[1] = -1;
			if (pressButtonStr != null) {
				pressButtonBools[ITEMBOOL_BT_PRESS] = false;
			}
		}
	}

	/**
	 * Resolves the touched path first and dispatches afterwards. A hit path joins item names with
	 * dots and ends in a hit-area or button-hit name, as built by searchHit. Dialogs are searched
	 * from the top and the first hit wins; a modal dialog stops the search and turns a miss into
	 * the empty path, so the view is not searched.
	 */
	public void raiseTouchEvent(int eventType, int x, int y) {
		String hitStr = null;
		touchStr = null;

		// ダイアログ
		canRaiseEvent = true;
		for (int i = 0; i < viewDialogCount; ++i) {
			int dialogIndex = viewDialogCount - 1 - i;
			int src = viewDialog[dialogIndex][VIEWDIALOG_SRC];
			int frameIndex = viewDialog[dialogIndex][VIEWDIALOG_FRAMEINDEX];
			boolean isModal = viewDialog[dialogIndex][VIEWDIALOG_MODAL] == 1;
			if (hitStr == null) {
				hitStr = searchHit(x, y, src, frameIndex, 0, 0, dialogSceneNums, dialogSceneBools, dialogKeyNums, dialogKeyMotion, dialogItemNums, dialogItemTexts, dialogItemBools, dialogHitNums, dialogHitTexts, dialogHitBools);

				if (hitStr != null) {
					touchStr = hitStr;
					touchType = DIALOG;
					touchIndex = dialogIndex;
					touchSrc = src;
					touchFrame = frameIndex;
				}
			}
			if (isModal) {
				if (hitStr == null) {
					hitStr = "";
				}
				break;
			} else {
				if (hitStr != null) {
					break;
				}
			}
		}
		// No dialog claimed the touch, so the view is searched, and a miss becomes the empty path.
		if (hitStr == null) {
			hitStr = searchHit(x, y, currentView, currentFrameIndex, 0, 0, viewSceneNums, viewSceneBools, viewKeyNums, viewKeyMotion, viewItemNums, viewItemTexts, viewItemBools, viewHitNums, viewHitTexts, viewHitBools);
			if (hitStr == null) {
				hitStr = "";
			}

			if (eventType == TOUCH_PRESSED_EVENT) {
				pressStr = hitStr;
			}
			touchStr = hitStr;
			touchType = VIEW;
			touchIndex = -1;
			touchSrc = currentView;
			touchFrame = currentFrameIndex;
		}
		// Also recorded for dialog hits, so the release comparison covers both.
		if (eventType == TOUCH_PRESSED_EVENT) {
			pressStr = hitStr;
		}
		for (int i = 0; i < viewDialogCount; ++i) {
			int dialogIndex = viewDialogCount - 1 - i;
			int src = viewDialog[dialogIndex][VIEWDIALOG_SRC];
			int frameIndex = viewDialog[dialogIndex][VIEWDIALOG_FRAMEINDEX];
			boolean isModal = viewDialog[dialogIndex][VIEWDIALOG_MODAL] == 1;

			// ヒットデータの登録
			raiseType = DIALOG;
			// Each dialog, from the top down, receives the same path. hitItem is everything before
			// the last dot: for door.knob.area it is door.knob, and hitName is the full path.
			raiseIndex = dialogIndex;
			raiseSrc = src;
			raiseFrame = frameIndex;
			String hit = hitStr;
			paramVariables[PARAM_HITNAME].setValue(hit);
			if (hit.lastIndexOf(".") == -1) {
				paramVariables[PARAM_HITITEM].setValue("");
			} else {
				paramVariables[PARAM_HITITEM].setValue(hit.substring(0, hit.lastIndexOf(".")));
			}
			paramVariables[PARAM_X].setValue(x);
			paramVariables[PARAM_Y].setValue(y);

			if (canRaiseEvent) {
				if (eventType == TOUCH_PRESSED_EVENT) {
					raiseEvent(src, frameIndex, RAISE_DIALOGEVENT_HIT_PRESS, -1, DIALOG);
				}
				if (eventType == TOUCH_RELEASED_EVENT) {
					if (pressStr.equals(hitStr)) {
						raiseEvent(src, frameIndex, RAISE_DIALOGEVENT_HIT_RELEASE, -1, DIALOG);
					} else {
						raiseEvent(src, frameIndex, RAISE_DIALOGEVENT_HIT_CANCEL, -1, DIALOG);
					}
				}
			}

			if (canRaiseEvent && eventType != TOUCH_MOVED_EVENT) {
				// Read back from the parameter, so a hit script that assigned hitName changes the
				// path walked here. Each step peels one MC name off the front, makes x and y
				// relative to that MC and fires the MC's hit event on it. For door.knob.area, door
				// gets hitItem door and hitName knob.area, and then knob gets hitItem knob and
				// hitName area.
				hit = (String) paramVariables[PARAM_HITNAME].getValue();
				int mcX = x;
				int mcY = y;
				int walkSrc = src;
				int walkFrame = frameIndex;
				int[][][][] keyNums = dialogKeyNums;
				int[][][][][] itemNums = dialogItemNums;
				String[][][][][] itemTexts = dialogItemTexts;
				boolean[][][][][] itemBools = dialogItemBools;
				while (hit.indexOf(".") != -1) {
					String mcItemName = hit.substring(0, hit.indexOf("."));
					hit = hit.substring(mcItemName.length() + 1, hit.length());
					paramVariables[PARAM_HITITEM].setValue(mcItemName);
					paramVariables[PARAM_HITNAME].setValue(hit);
					layerLoop:
						for (int j = 0; j < keyNums[walkSrc].length; ++j) {
							for (int k = 0; k < keyNums[walkSrc][j].length; ++k) {
								int keyStart = keyNums[walkSrc][j][k][KEYFRAMENUM_START];
								int keyEnd = keyNums[walkSrc][j][k][KEYFRAMENUM_END];
								if (walkFrame >= keyStart && walkFrame <= keyEnd) {
									for (int l = 0; l < itemNums[walkSrc][j][k].length; ++l) {
										// Hidden items are not matched, as in searchHit.
										if (itemBools[walkSrc][j][k][l][ITEMBOOL_VISIBLE] == false) {
											continue;
										}
										int type = itemNums[walkSrc][j][k][l][ITEMNUM_TYPE];
										if (type == ITEMTYPE_MC && mcItemName.equals(itemTexts[walkSrc][j][k][l][ITEMTEXT_NAME])) {
											int newMcSrc = itemNums[walkSrc][j][k][l][ITEMNUM_MC_SRC];
											int newMcFrame = itemNums[walkSrc][j][k][l][ITEMNUM_MC_FRAMEINDEX];
											mcX -= itemNums[walkSrc][j][k][l][ITEMNUM_X];
											mcY -= itemNums[walkSrc][j][k][l][ITEMNUM_Y];
											paramVariables[PARAM_X].setValue(mcX);
											paramVariables[PARAM_Y].setValue(mcY);
											if (eventType == TOUCH_PRESSED_EVENT) {
												raiseEvent(newMcSrc, newMcFrame, RAISE_MCEVENT_HIT_PRESS, -1, MC, itemNums[walkSrc][j][k][l], itemTexts[walkSrc][j][k][l], itemBools[walkSrc][j][k][l]);
											}
											if (eventType == TOUCH_RELEASED_EVENT) {
												if (pressStr.equals(hitStr)) {
													raiseEvent(newMcSrc, newMcFrame, RAISE_MCEVENT_HIT_RELEASE, -1, MC, itemNums[walkSrc][j][k][l], itemTexts[walkSrc][j][k][l], itemBools[walkSrc][j][k][l]);
												} else {
													raiseEvent(newMcSrc, newMcFrame, RAISE_MCEVENT_HIT_CANCEL, -1, MC, itemNums[walkSrc][j][k][l], itemTexts[walkSrc][j][k][l], itemBools[walkSrc][j][k][l]);
												}
											}
											// Past the first level, the walk continues in the MC
											// tables at the child's own frame.
											keyNums = mcKeyNums;
											itemNums = mcItemNums;
											itemTexts = mcItemTexts;
											itemBools = mcItemBools;
											walkSrc = newMcSrc;
											walkFrame = newMcFrame;
											break;
										}
									}
									break;
								}
								// A script cancelled the event, so the walk stops.
								if (!canRaiseEvent) {
									break layerLoop;
								}
							}
							if (!canRaiseEvent) {
								break layerLoop;
							}
						}
					if (!canRaiseEvent) {
						break;
					}
				}
			}
			// A modal dialog keeps lower dialogs and the view from seeing the touch.
			if (isModal) {
				canRaiseEvent = false;
			}
		}

		if (canRaiseEvent) {

			// ヒットデータの登録
			if (hitStr.indexOf(".") != -1) {
				// The parameters are set again from the full path because the dialog walk above
				// rewrote them.
				paramVariables[PARAM_HITITEM].setValue(hitStr.substring(0, hitStr.lastIndexOf(".")));
			} else {
				paramVariables[PARAM_HITITEM].setValue("");
			}
			paramVariables[PARAM_HITNAME].setValue(hitStr);
			paramVariables[PARAM_X].setValue(x);
			paramVariables[PARAM_Y].setValue(y);

			if (eventType == TOUCH_PRESSED_EVENT) {
				raiseEvent(currentView, currentFrameIndex, RAISE_VIEWEVENT_HIT_PRESS, -1, VIEW);
			}
			if (eventType == TOUCH_RELEASED_EVENT) {
				if (pressStr.equals(hitStr)) {
					raiseEvent(currentView, currentFrameIndex, RAISE_VIEWEVENT_HIT_RELEASE, -1, VIEW);
				} else {
					raiseEvent(currentView, currentFrameIndex, RAISE_VIEWEVENT_HIT_CANCEL, -1, VIEW);
				}
			}
		}

		// ビュー
		if (canRaiseEvent && eventType != TOUCH_MOVED_EVENT) {
			String hit = (String) paramVariables[PARAM_HITNAME].getValue();
			int mcX = x;
			int mcY = y;
			int walkSrc = currentView;
			int walkFrame = currentFrameIndex;
			int[][][][] keyNums = viewKeyNums;
			int[][][][][] itemNums = viewItemNums;
			String[][][][][] itemTexts = viewItemTexts;
			boolean[][][][][] itemBools = viewItemBools;
			while (hit.indexOf(".") != -1) {
				String mcItemName = hit.substring(0, hit.indexOf("."));
				hit = hit.substring(mcItemName.length() + 1, hit.length());
				paramVariables[PARAM_HITITEM].setValue(mcItemName);
				paramVariables[PARAM_HITNAME].setValue(hit);
				for (int j = 0; j < keyNums[walkSrc].length; ++j) {
					for (int k = 0; k < keyNums[walkSrc][j].length; ++k) {
						int keyStart = keyNums[walkSrc][j][k][KEYFRAMENUM_START];
						int keyEnd = keyNums[walkSrc][j][k][KEYFRAMENUM_END];
						if (walkFrame >= keyStart && walkFrame <= keyEnd) {
							for (int l = 0; l < itemNums[walkSrc][j][k].length; ++l) {
								if (itemBools[walkSrc][j][k][l][ITEMBOOL_VISIBLE] == false) {
									continue;
								}
								int type = itemNums[walkSrc][j][k][l][ITEMNUM_TYPE];
								if (type == ITEMTYPE_MC && mcItemName.equals(itemTexts[walkSrc][j][k][l][ITEMTEXT_NAME])) {
									int newMcSrc = itemNums[walkSrc][j][k][l][ITEMNUM_MC_SRC];
									int newMcFrame = itemNums[walkSrc][j][k][l][ITEMNUM_MC_FRAMEINDEX];
									mcX -= itemNums[walkSrc][j][k][l][ITEMNUM_X];
									mcY -= itemNums[walkSrc][j][k][l][ITEMNUM_Y];
									paramVariables[PARAM_X].setValue(mcX);
									paramVariables[PARAM_Y].setValue(mcY);
									if (eventType == TOUCH_PRESSED_EVENT) {
										raiseEvent(newMcSrc, newMcFrame, RAISE_MCEVENT_HIT_PRESS, -1, MC, itemNums[walkSrc][j][k][l], itemTexts[walkSrc][j][k][l], itemBools[walkSrc][j][k][l]);
									}
									if (eventType == TOUCH_RELEASED_EVENT) {
										if (pressStr.equals(hitStr)) {
											raiseEvent(newMcSrc, newMcFrame, RAISE_MCEVENT_HIT_RELEASE, -1, MC, itemNums[walkSrc][j][k][l], itemTexts[walkSrc][j][k][l], itemBools[walkSrc][j][k][l]);
										} else {
											raiseEvent(newMcSrc, newMcFrame, RAISE_MCEVENT_HIT_CANCEL, -1, MC, itemNums[walkSrc][j][k][l], itemTexts[walkSrc][j][k][l], itemBools[walkSrc][j][k][l]);
										}
									}
									keyNums = mcKeyNums;
									itemNums = mcItemNums;
									itemTexts = mcItemTexts;
									itemBools = mcItemBools;
									walkSrc = newMcSrc;
									walkFrame = newMcFrame;
									break;
								}
							}
							break;
						}
					}
				}
			}
		}
		// Cleared so that later scripts do not see a stale hit.
		paramVariables[PARAM_HITNAME].setValue("");
	}

	public void raiseKeyQueue() {
	}

	/**
	 * Raises an event that has no owning placed item; the parentItem fields become null for its
	 * scripts.
	 */
	public void raiseEvent(int mcIndex, int frameIndex, int eventType, int mcEventType, int owner) {
		raiseEvent(mcIndex, frameIndex, eventType, mcEventType, owner, null, null, null);
	}
	/**
	 * Saves the raise context, points it at the owner's tables and runs the owner's script for
	 * eventType in the scene that contains frameIndex. Then, when mcEventType is not -1, it raises
	 * mcEventType on each visible child MC in the active keyframe of every layer, recursing to any
	 * depth, and finally restores the context. raiseIndex is saved but not set here, so the caller
	 * must set a dialog's stack index; the parentItem fields are not restored and keep the last
	 * item set.
	 */
	public void raiseEvent(int mcIndex, int frameIndex, int eventType, int mcEventType, int owner, int[] mcItems, String[] mcItemNames, boolean[] mcItemBools) {
		int oldEventIndex = eventIndex;
		int oldRaiseType = raiseType;
		int oldRaiseIndex = raiseIndex;
		int oldRaiseSrc = raiseSrc;
		int oldRaiseFrame = raiseFrame;
		Variable[][] oldRaiseVariables= raiseVariables;
		byte[][][][] oldRaiseScripts= raiseScripts;
		int[][][] oldRaiseSceneNums= raiseSceneNums;
		boolean[][][] oldRaiseSceneBools= raiseSceneBools;
		int[][][][] oldRaiseKeyNums= raiseKeyNums;
		int[][][][][] oldRaiseItemNums= raiseItemNums;
		String[][][][][] oldRaiseItemTexts= raiseItemTexts;
		boolean[][][][][] oldRaiseItemBools= raiseItemBools;

		raiseType = owner;
		raiseSrc = mcIndex;
		raiseFrame = frameIndex;
		parentItemNums = mcItems;
		parentItemTexts = mcItemNames;
		parentItemBools = mcItemBools;
		if (owner == VIEW) {
			raiseVariables = viewVariables;
			raiseScripts = viewScripts;
			raiseSceneNums = viewSceneNums;
			raiseKeyNums = viewKeyNums;
			raiseItemNums = viewItemNums;
			raiseItemTexts = viewItemTexts;
			raiseItemBools = viewItemBools;
		}
		if (owner == MC) {
			raiseVariables = mcVariables;
			raiseScripts = mcScripts;
			raiseSceneNums = mcSceneNums;
			raiseKeyNums = mcKeyNums;
			raiseItemNums = mcItemNums;
			raiseItemTexts = mcItemTexts;
			raiseItemBools = this.mcItemBools;
		}
		if (owner == DIALOG) {
			raiseVariables = dialogVariables;
			raiseScripts = dialogScripts;
			raiseSceneNums = dialogSceneNums;
			raiseKeyNums = dialogKeyNums;
			raiseItemNums = dialogItemNums;
			raiseItemTexts = dialogItemTexts;
			raiseItemBools = dialogItemBools;
		}

		byte[][][][] scripts= raiseScripts;
		int[][][] sceneNums= raiseSceneNums;
		int[][][][] keyNums= raiseKeyNums;
		int[][][][][] items= raiseItemNums;
		String[][][][][] itemNames= raiseItemTexts;
		boolean[][][][][] itemBools= raiseItemBools;
		// 自分自身の発火
		if (canRaiseEvent) {
			// Example: with scenes [0,30] and [31,60], frame 12 runs
			// scripts[mcIndex][0][eventType]; a frame outside every scene runs nothing.
			for (int i = 0; i < sceneNums[mcIndex].length; ++i) {
				int scStart = sceneNums[mcIndex][i][SCENENUM_START];
				int scEnd = sceneNums[mcIndex][i][SCENENUM_END];
				if (frameIndex >= scStart && frameIndex <= scEnd) {
					doEvent(scripts[mcIndex][i][eventType]);
					break;
				}
			}
		}
		// 子供枠
		if (canRaiseEvent && mcEventType != -1) {
			for (int i = 0; i < keyNums[mcIndex].length; ++i) {
				for (int j = 0; j < keyNums[mcIndex][i].length; ++j) {
					int keyStart = keyNums[mcIndex][i][j][KEYFRAMENUM_START];
					int keyEnd = keyNums[mcIndex][i][j][KEYFRAMENUM_END];
					if (frameIndex >= keyStart && frameIndex <= keyEnd) {
						for (int k = 0; k < items[mcIndex][i][j].length; ++k) {
							int type = items[mcIndex][i][j][k][ITEMNUM_TYPE];
							if (itemBools[mcIndex][i][j][k][ITEMBOOL_VISIBLE] && type == ITEMTYPE_MC) {
								int newMcIndex = items[mcIndex][i][j][k][ITEMNUM_MC_SRC];
								int newFrameIndex = items[mcIndex][i][j][k][ITEMNUM_MC_FRAMEINDEX];
								// The child receives mcEventType both for its own script and for
								// its children, so a view's ENTER_SCENE becomes
								// MCEVENT_ENTER_SCENE on every visible MC below it.
								raiseEvent(newMcIndex, newFrameIndex, mcEventType, mcEventType, MC, items[mcIndex][i][j][k], itemNames[mcIndex][i][j][k], itemBools[mcIndex][i][j][k]);
								if (!canRaiseEvent) {
									// キャンセルされたら状態を戻さずに抜ける
									return;
								}
							}
						}
						break;
					}
				}
			}
		}

		eventIndex = oldEventIndex;
		raiseType = oldRaiseType;
		raiseIndex = oldRaiseIndex;
		raiseSrc = oldRaiseSrc;
		raiseFrame = oldRaiseFrame;
		raiseVariables = oldRaiseVariables;
		raiseScripts = oldRaiseScripts;
		raiseSceneNums = oldRaiseSceneNums;
		raiseSceneBools = oldRaiseSceneBools;
		raiseKeyNums = oldRaiseKeyNums;
		raiseItemNums = oldRaiseItemNums;
		raiseItemTexts = oldRaiseItemTexts;
		raiseItemBools = oldRaiseItemBools;
	}

	/**
	 * The old cursor is saved and restored because a script can start another script, for example
	 * through a system function that shows a dialog and raises its SHOW_DIALOG event.
	 * raiseStatement is called repeatedly until the cursor reaches the end, so an empty script
	 * runs nothing.
	 */
	public void doEvent(byte[] script) {
		int oldEventIndex = eventIndex;
		eventIndex = 0;

		while (eventIndex < script.length) {
			raiseStatement(script);
		}
		eventIndex = oldEventIndex;
	}

	/**
	 * Context of the script being run: the owner kind VIEW, MC or DIALOG, the dialog's stack
	 * index, the owner index and frame, and the owner's tables. createVariable, createInt,
	 * createBoolean, changeScene and doMcFunction resolve names and scenes through it.
	 */
	private int raiseIndex;
	private int raiseType;
	private int raiseSrc;
	private int raiseFrame;
	private Variable[][] raiseVariables;
	private byte[][][][] raiseScripts;
	private int[][][] raiseSceneNums;
	private boolean[][][] raiseSceneBools;
	private int[][][][] raiseKeyNums;
	private int[][][][][] raiseItemNums;
	private String[][][][][] raiseItemTexts;
	private boolean[][][][][] raiseItemBools;


	/**
	 * Arrays of the placed MC item whose script is running; changeScene stores an MC's own scene
	 * request in its ITEMNUM_MC_NEXT_SCENE slot.
	 */
	private int[] parentItemNums;
	private String[] parentItemTexts;
	private boolean[] parentItemBools;
	/**
	 * Propagation flag. Dispatchers set it before an event and stop passing the event on once it
	 * is cleared, either by a modal dialog or by system function 33.
	 */
	private boolean canRaiseEvent;
	/**
	 * Cursor into the running script's bytes, shared by every parser method; each method leaves it
	 * just past what it consumed.
	 */
	private int eventIndex;

	/**
	 * Runs statements until a STMT_END or a -1 byte ends the block. The marker checks run one
	 * after another in the same pass, so after one construct consumes its bytes, the next check
	 * looks at the new position. doStart carries the state of an if chain: for IF false, ELSEIF
	 * true, ELSE only the ELSEIF block runs, and once a branch has run, later ELSEIF conditions
	 * are still parsed to move the cursor while their blocks are skipped.
	 */
	public void raiseStatement(byte[] script) {
		boolean doStart = false;

		while (eventIndex < script.length) {
			if (script[eventIndex] == VALUE_SET_START) {
				eventIndex++;
				Variable variable = createVariable(script);
				Object value = createValue(script);
				variable.setValue(value);
				// A BeanField returned by createVariable is released right after the write.
				if (variable instanceof BeanField) {
					((BeanField) variable).free();
				}
			}
			if (script[eventIndex] == FUNCTION_SYSTEM_START) {
				raiseFunction(script);
			}
			if (script[eventIndex] == FUNCTION_MC_START) {
				raiseFunction(script);
			}
			if (script[eventIndex] == FUNCTION_DIALOG_START) {
				raiseFunction(script);
			}
			if (script[eventIndex] == IF_START) {
				eventIndex++;
				doStart = createBoolean(script);
				if (doStart) {
					raiseStatement(script);
				} else {
					skipStatement(script);
				}
			}
			if (script[eventIndex] == ELSEIF_START) {
				eventIndex++;
				if (!doStart) {
					doStart = createBoolean(script);
					if (doStart) {
						raiseStatement(script);
					} else {
						skipStatement(script);
					}
				} else {
					createBoolean(script);
					skipStatement(script);
				}
			}
			if (script[eventIndex] == ELSE_START) {
				eventIndex++;
				if (!doStart) {
					raiseStatement(script);
				} else {
					skipStatement(script);
				}
			}

			// The block-opening byte is consumed here; the block's statements then run on the next
			// passes until its STMT_END returns.
			if (script[eventIndex] == STMT_START) {
				eventIndex++;
			}
			if (script[eventIndex] == STMT_END) {
				eventIndex++;
				return;
			}
			if (script[eventIndex] == -1) {
				eventIndex++;
				return;
			}
		}
	}

	/**
	 * Moves eventIndex past one block without executing its statements. Function-call statements
	 * are passed over with skipFunction, and assignments are parsed but not written. openBlocks
	 * counts open STMT_START bytes. The loop ends once a byte has been consumed with the count
	 * back at 0, that is right after the matching STMT_END, or on a -1 byte. Nested if, else-if
	 * and else blocks are passed by the recursive calls, so their STMT bytes do not disturb the
	 * count.
	 */
	public void skipStatement(byte[] script) {
		// Starts at 0, so a block's STMT_START raises it to 1 and the matching STMT_END brings it
		// back to 0.
		int openBlocks = 0;
		while (true) {
			// Assignment bytes are parsed only to move the cursor; no value is written.
			if (script[eventIndex] == VALUE_SET_START) {
				eventIndex++;
				Variable variable = createVariable(script);
				Object value = createValue(script);
				if (variable instanceof BeanField) {
					((BeanField) variable).free();
				}
			}
			if (script[eventIndex] == FUNCTION_SYSTEM_START) {
				skipFunction(script);
			}
			if (script[eventIndex] == FUNCTION_MC_START) {
				skipFunction(script);
			}
			if (script[eventIndex] == FUNCTION_DIALOG_START) {
				skipFunction(script);
			}
			if (script[eventIndex] == IF_START) {
				eventIndex++;
				createBoolean(script);
				skipStatement(script);
			}
			if (script[eventIndex] == ELSEIF_START) {
				eventIndex++;
				createBoolean(script);
				skipStatement(script);
			}
			if (script[eventIndex] == ELSE_START) {
				eventIndex++;
				skipStatement(script);
			}

			if (script[eventIndex] == STMT_START) {
				openBlocks++;
			}
			if (script[eventIndex] == STMT_END) {
				openBlocks--;
			}
			if (script[eventIndex] == -1) {
				eventIndex++;
				return;
			}
			eventIndex++;
			if (openBlocks == 0) {
				break;
			}
		}
	}

	/**
	 * Advances past a call with the same layout that raiseFunction reads, without dispatching it.
	 */
	public void skipFunction(byte[] script) {
		int owner = script[eventIndex++];
		int value = script[eventIndex++];
		Object[] objs = new Object[script[eventIndex++]];
		for (int i = 0; i < objs.length; ++i) {
			objs[i] = createValue(script);
		}
		String hitItem = createString(script);
	}
	/**
	 * A call is laid out as the owner marker byte, the function number, the argument count, the
	 * arguments as values, then a hit-item string; a two-argument call reads owner, number, 2,
	 * arg1, arg2 and the hit item. When no STRING_START follows, createString returns the empty
	 * string without moving the cursor. The owner byte picks the system, MC or dialog table, and
	 * the result becomes the value when the call appears inside an expression.
	 */
	public Object raiseFunction(byte[] script) {
		int owner = script[eventIndex++];
		int value = script[eventIndex++];
		Object[] objs = new Object[script[eventIndex++]];
		for (int i = 0; i < objs.length; ++i) {
			objs[i] = createValue(script);
		}
		String hitItem = createString(script);

		if (owner == FUNCTION_SYSTEM_START) {
			return doSysFunction(value, objs, hitItem);
		}
		if (owner == FUNCTION_MC_START) {
			return doMcFunction(value, objs, hitItem);
		}
		if (owner == FUNCTION_DIALOG_START) {
			return doDialogFunction(value, objs, hitItem);
		}
		return null;
	}

	// value はシステム関数の番号
	public Object doSysFunction(int value, Object[] objs, String hitItem) {
		// ビュー変更
		if (value == 0) {
			// View changes only set nextView and nextFrameIndex, and gameLoop applies them after
			// the tick's repaint, with exit and enter events. Functions 0 to 3 differ only in
			// their argument kinds: 0 takes view and scene names, 1 a view index and a scene name,
			// 2 a view name and a scene index, and 3 two indexes.
			int nextView = getViewIndex((String) getValue(objs[0]));
			int nextScene = getSceneIndex(nextView, (String) getValue(objs[1]), viewSceneTexts);
			this.nextView = nextView;
			nextFrameIndex = getStartFrameIndex(this.nextView, nextScene, viewSceneNums);
		}
		if (value == 1) {
			int nextView = (Integer) getValue(objs[0]);
			int nextScene = getSceneIndex(nextView, (String) getValue(objs[1]), viewSceneTexts);
			this.nextView = nextView;
			nextFrameIndex = getStartFrameIndex(this.nextView, nextScene, viewSceneNums);
		}
		if (value == 2) {
			int nextView = getViewIndex((String) getValue(objs[0]));
			int nextScene = (Integer) getValue(objs[1]);
			this.nextView = nextView;
			nextFrameIndex = getStartFrameIndex(this.nextView, nextScene, viewSceneNums);
		}
		if (value == 3) {
			int nextView = (Integer) getValue(objs[0]);
			int nextScene = (Integer) getValue(objs[1]);
			this.nextView = nextView;
			nextFrameIndex = getStartFrameIndex(this.nextView, nextScene, viewSceneNums);
		}



		// エフェクト付きビュー変更
		if (value == 4) {
			// Functions 4 to 7 mirror 0 to 3 and add an effect name as a third argument, which
			// gameLoop reads to run the transition.
			int nextView = getViewIndex((String) getValue(objs[0]));
			int nextScene = getSceneIndex(nextView, (String) getValue(objs[1]), viewSceneTexts);
			this.nextView = nextView;
			nextFrameIndex = getStartFrameIndex(this.nextView, nextScene, viewSceneNums);
			nextEffectName = (String) getValue(objs[2]);
			nextEffectIndex = 0;
		}
		if (value == 5) {
			int nextView = (Integer) getValue(objs[0]);
			int nextScene = getSceneIndex(nextView, (String) getValue(objs[1]), viewSceneTexts);
			this.nextView = nextView;
			nextFrameIndex = getStartFrameIndex(this.nextView, nextScene, viewSceneNums);
			nextEffectName = (String) getValue(objs[2]);
			nextEffectIndex = 0;
		}
		if (value == 6) {
			int nextView = getViewIndex((String) getValue(objs[0]));
			int nextScene = (Integer) getValue(objs[1]);
			this.nextView = nextView;
			nextFrameIndex = getStartFrameIndex(this.nextView, nextScene, viewSceneNums);
			nextEffectName = (String) getValue(objs[2]);
			nextEffectIndex = 0;
		}
		if (value == 7) {
			int nextView = (Integer) getValue(objs[0]);
			int nextScene = (Integer) getValue(objs[1]);
			this.nextView = nextView;
			nextFrameIndex = getStartFrameIndex(this.nextView, nextScene, viewSceneNums);
			nextEffectName = (String) getValue(objs[2]);
			nextEffectIndex = 0;
		}



		// ダイアログ
		if (value == 8) {
			// Function 8 pushes the named dialog onto the stack; the second argument makes it
			// modal.
			showDialog((String) getValue(objs[0]), (Boolean) getValue(objs[1]));
		}
		if (value == 9) {
			// Function 9 closes the topmost dialog. Its CLOSE_DIALOG event also reaches its MCs as
			// EXIT_SCENE, the count is clamped at 0, and the ad location follows the new top
			// dialog or, when none is left, the view.
			raiseEvent(viewDialog[viewDialogCount - 1][VIEWDIALOG_SRC], viewDialog[viewDialogCount - 1][VIEWDIALOG_FRAMEINDEX], RAISE_DIALOGEVENT_CLOSE_DIALOG, RAISE_MCEVENT_EXIT_SCENE, DIALOG);
			viewDialogCount = Math.max(viewDialogCount - 1, 0);
			int index = viewDialogCount - 1;
			if (index >= 0) {
				changeAd(viewDialog[index][VIEWDIALOG_SRC], viewDialog[index][VIEWDIALOG_FRAMEINDEX], dialogSceneNums);
			} else {
				changeAd(currentView, currentFrameIndex, viewSceneNums);
			}
		}
		if (value == 10) {
			// Function 10 closes every dialog, sending CLOSE_DIALOG from the bottom of the stack
			// up, and returns the ad location to the view.
			for (int i = 0; i < viewDialogCount; ++i) {
				raiseEvent(viewDialog[i][VIEWDIALOG_SRC], viewDialog[i][VIEWDIALOG_FRAMEINDEX], RAISE_DIALOGEVENT_CLOSE_DIALOG, RAISE_MCEVENT_EXIT_SCENE, DIALOG);
			}
			viewDialogCount = 0;
			changeAd(currentView, currentFrameIndex, viewSceneNums);
		}
		// セーブデータ
		if (value == 11) {
			// Function 11 creates the save store from its first argument, a path under the app's
			// data directory and the global variables. Functions 12 to 19 use dataPool and so need
			// function 11 to have run first.
			dataPool = new DataPool((Integer) getValue(objs[0]), "/data/data/" + main.getPackageName() + "/s", globalVariables);
		}
		if (value == 12) {
			return dataPool.isEmptySlot((Integer) getValue(objs[0]));
		}
		if (value == 13) {
			dataPool.saveSlot((Integer) getValue(objs[0]));
		}
		if (value == 14) {
			dataPool.loadSlot((Integer) getValue(objs[0]));
		}
		if (value == 15) {
			dataPool.deleteSlot((Integer) getValue(objs[0]));
		}
		if (value == 16) {
			dataPool.copySlot((Integer) getValue(objs[0]), (Integer) getValue(objs[1]));
		}
		if (value == 17) {
			return dataPool.loadStringField((Integer) getValue(objs[0]), (String) getValue(objs[1]));
		}
		if (value == 18) {
			return dataPool.loadIntField((Integer) getValue(objs[0]), (String) getValue(objs[1]));
		}
		if (value == 19) {
			return dataPool.loadBooleanField((Integer) getValue(objs[0]), (String) getValue(objs[1]));
		}
		// サウンド
		if (value == 20) {
			String name = (String) getValue(objs[0]);
			// Function 20 plays the first background track whose name matches, and no match plays
			// nothing; function 23 does the same for effects.
			for (int i = 0; i < bgms.length; ++i) {
				if (bgms[i].getName().equals(name)) {
					playBgm(i);
					break;
				}
			}
		}
		if (value == 21) {
			playBgm((Integer) getValue(objs[0]));
		}
		if (value == 22) {
			bgmTrack.stop();
		}
		if (value == 23) {
			String name = (String) getValue(objs[0]);
			for (int i = 0; i < ses.length; ++i) {
				if (ses[i].getName().equals(name)) {
					playSe(i);
					break;
				}
			}
		}
		if (value == 24) {
			playSe((Integer) getValue(objs[0]));
		}
		if (value == 25) {
			bgmVolume = (Integer) getValue(objs[0]);
			bgmTrack.setAttribute(AudioPresenter.SET_VOLUME, bgmVolume);
		}
		if (value == 26) {
			seVolume = (Integer) getValue(objs[0]);
			seTrack.setAttribute(AudioPresenter.SET_VOLUME, seVolume);
		}
		if (value == 27) {
			return ((String) getValue(objs[0])).startsWith((String) getValue(objs[1]));
		}
		if (value == 28) {
			return ((String) getValue(objs[0])).endsWith((String) getValue(objs[1]));
		}
		if (value == 29) {
			// Function 29 returns any int; function 30 returns one from 0 up to, but not
			// including, its argument.
			return random.nextInt();
		}
		if (value == 30) {
			return random.nextInt((Integer) getValue(objs[0]));
		}
		if (value == 31) {
			main.doExit();
		}
		if (value == 32) {
			main.showBrowser((String) getValue(objs[0]));
		}
		if (value == 33) {
			// Function 33 cancels: clearing canRaiseEvent stops the current event from reaching
			// further dialogs, the view, the global scripts or child MCs.
			canRaiseEvent = false;
		}
		if (value == 34) {
			// Functions 34 to 36 all log the argument's string form under the trace tag.
			Log.d("trace", getValue(objs[0]).toString());
		}
		if (value == 35) {
			Log.d("trace", getValue(objs[0]).toString());
		}
		if (value == 36) {
			Log.d("trace", getValue(objs[0]).toString());
		}
		if (value == 37) {
			for (int i = 0; i < globalVariables.length; ++i) {
				globalVariables[i].setDefault();
			}
		}
		// 現在日時
		if (value == 39) {
			// Functions 39 to 45 read the current local time; MONTH is 0-based in Calendar, so
			// March returns 3.
			return new Integer(Calendar.getInstance().get(Calendar.YEAR));
		}
		if (value == 40) {
			return new Integer(Calendar.getInstance().get(Calendar.MONTH) + 1);
		}
		if (value == 41) {
			return new Integer(Calendar.getInstance().get(Calendar.DATE));
		}
		if (value == 42) {
			return new Integer(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
		}
		if (value == 43) {
			return new Integer(Calendar.getInstance().get(Calendar.MINUTE));
		}
		if (value == 44) {
			return new Integer(Calendar.getInstance().get(Calendar.SECOND));
		}
		if (value == 45) {
			return new Integer(Calendar.getInstance().get(Calendar.MILLISECOND));
		}
		// ファンクションボタン
		if (value == 46) {
			// Function 46 labels and shows a function key. Its arguments are cast as passed,
			// without getValue, so they must be literal values. The script's number minus 3 is the
			// pad id, so number 5 becomes id 2.
			int number = (Integer) objs[0];
			String functionName = (String) objs[1];
			catPad.setFunctionLabel(number - 3, functionName);
			catPad.useButton(number - 3, true);
		}
		if (value == 47) {
			int number = (Integer) objs[0];
			return catPad.getFunctionLabel(number - 3);
		}
		if (value == 48) {
			// Function 48 hides all four function keys and clears their labels.
			catPad.useButton(CATPad.KEY_FUNC0, false);
			catPad.useButton(CATPad.KEY_FUNC1, false);
			catPad.useButton(CATPad.KEY_FUNC2, false);
			catPad.useButton(CATPad.KEY_FUNC3, false);
			catPad.setFunctionLabel(CATPad.KEY_FUNC0, null);
			catPad.setFunctionLabel(CATPad.KEY_FUNC1, null);
			catPad.setFunctionLabel(CATPad.KEY_FUNC2, null);
			catPad.setFunctionLabel(CATPad.KEY_FUNC3, null);
		}
		// メモ
		if (value == 50) {
			memoCanvas.setVisible(true);
		}
		if (value == 51) {
			int number = (Integer) objs[0];

			// Function 51 writes the memo canvas bytes to memo<n>.png in the app's data directory;
			// write errors are ignored, and the stream is closed if it was opened. Functions 52
			// and 54 load and delete a file of the same name.
			FileOutputStream fos = null;
			try {
				String name = "/data/data/" + main.getPackageName() + "/memo" + number + ".png";
				fos = new FileOutputStream(name);
				fos.write(memoCanvas.getBytes());
				fos.flush();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		if (value == 52) {
			int number = (Integer) objs[0];
			String name = "/data/data/" + main.getPackageName() + "/memo" + number + ".png";
			File file = new File(name);
			if (file.exists()) {
				memoCanvas.setBitmap(BitmapFactory.decodeFile(name));
			}
		}
		if (value == 53) {
			memoCanvas.clearAll();
		}
		if (value == 54) {
			int number = (Integer) objs[0];
			String name = "/data/data/" + main.getPackageName() + "/memo" + number + ".png";
			new File(name).delete();
		}
		return null;
	}

	/**
	 * createChild first resolves the dotted hitItem path, so the keyframe functions can read the
	 * target child's tables, frame and index.
	 */
	public Object doMcFunction(int value, Object[] objs, String hitItem) {
		createChild(hitItem);
		if (value == 0) {
			changeScene(hitItem, (String) getValue(objs[0]));
		}
		if (value == 1) {
			changeScene(hitItem, ((Integer) getValue(objs[0])).intValue());
		}
		// キーフレームの先頭・末尾・経過フレーム
		if (value == 2 || value == 3 || value == 5) {
			// Functions 2, 3 and 5 use the first layer whose keyframe covers the frame: 2 tells
			// whether the frame is the keyframe's first, 3 whether it is its last, and 5 how far
			// it is from the start. Example: keyframe 10 to 20 at frame 14 gives false, false and
			// 4. With no covering keyframe, 5 returns 0 and 2 and 3 return false. The child's
			// context is used when hitItem is given, and the raising owner's otherwise.
			int[][][][] keyNums;
			int src;
			int frame;
			if (hitItem != null && !"".equals(hitItem)) {
				keyNums = childKeyNums;
				src = childSrc;
				frame = childFrame;
			} else {
				keyNums = raiseKeyNums;
				src = raiseSrc;
				frame = raiseFrame;
			}
			for (int i = 0; i < keyNums[src].length; ++i) {
				for (int j = 0; j < keyNums[src][i].length; ++j) {
					int keyStart = keyNums[src][i][j][KEYFRAMENUM_START];
					int keyEnd = keyNums[src][i][j][KEYFRAMENUM_END];
					if (frame >= keyStart && frame <= keyEnd) {
						if (value == 2) {
							return Boolean.valueOf(frame == keyStart);
						}
						if (value == 3) {
							return Boolean.valueOf(frame == keyEnd);
						}
						return frame - keyStart;
					}
				}
			}
			if (value == 5) {
				return 0;
			}
			return false;
		}
		// Function 4 returns the current frame of the child, or of the raising owner when hitItem
		// is empty.
		if (value == 4) {
			return hitItem != null && !"".equals(hitItem) ? Integer.valueOf(childFrame) : Integer.valueOf(raiseFrame);
		}
		// Functions 6 to 8 clear, set and read the selected button of a group across the open
		// dialogs and the view.
		if (value == 6) {
			clearSelectButtonName((String) getValue(objs[0]));
		}
		if (value == 7) {
			setSelectButtonName((String) getValue(objs[0]), (String) getValue(objs[1]));
		}
		if (value == 8) {
			return getSelectButtonName((String) getValue(objs[0]));
		}
		return null;
	}

	public Object doDialogFunction(int value, Object[] objs, String hitItem) {
		// 自分自身を閉じる
		if (value == 0) {
			// Dialog function 0 closes the dialog whose script is running, found through
			// raiseIndex, and shifts the dialogs above it down one slot. Example: in the stack A,
			// B, C, closing B at index 1 leaves A, C with C at index 1, and the ad location
			// follows C.
			raiseEvent(viewDialog[raiseIndex][VIEWDIALOG_SRC], viewDialog[raiseIndex][VIEWDIALOG_FRAMEINDEX], RAISE_DIALOGEVENT_CLOSE_DIALOG, RAISE_MCEVENT_EXIT_SCENE, DIALOG);
			viewDialogCount--;
			for (int i = raiseIndex; i < viewDialogCount; ++i) {
				for (int j = 0; j < viewDialog[i].length; ++j) {
					viewDialog[i][j] = viewDialog[i + 1][j];
				}
			}
			int index = viewDialogCount - 1;
			if (index >= 0) {
				changeAd(viewDialog[index][VIEWDIALOG_SRC], viewDialog[index][VIEWDIALOG_FRAMEINDEX], dialogSceneNums);
				return null;
			}
			changeAd(currentView, currentFrameIndex, viewSceneNums);
			return null;
		}
		return null;
	}

	/**
	 * Reads a type byte and a zero-terminated Shift-JIS name. Globals are searched by name, while
	 * private names check the six parameters first and then the raising owner's variables. A bean
	 * field reads one more byte and an item name, finds that item in the first keyframe that
	 * covers raiseFrame, and wraps its x, y, visible or select slot. Returns null when nothing
	 * matches.
	 */
	public Variable createVariable(byte[] script) {
		int type = script[eventIndex++];
		int size = 0;
		while (script[eventIndex + size] != 0) {
			size++;
		}
		String name = null;
		try {
			name = new String(script, eventIndex, size, "Shift-JIS");
		} catch (UnsupportedEncodingException e) {}
		eventIndex += size + 1;

		if (type == VARIABLE_GLOBAL_START) {
			for (int i = 0; i < globalVariables.length; ++i) {
				if (globalVariables[i].getName().equals(name)) {
					return globalVariables[i];
				}
			}
		}
		if (type == VARIABLE_PRIVATE_START) {
			for (int i = 0; i < paramVariables.length; ++i) {
				if (paramVariables[i].getName().equals(name)) {
					return paramVariables[i];
				}
			}
			for (int i = 0; i < raiseVariables[raiseSrc].length; ++i) {
				if (raiseVariables[raiseSrc][i].getName().equals(name)) {
					return raiseVariables[raiseSrc][i];
				}
			}
		}
		if (type == BEAN_FIELD_START) {
			eventIndex++;
			int beanSize = 0;
			while (script[eventIndex + beanSize] != 0) {
				beanSize++;
			}
			String bean = null;
			try {
				bean = new String(script, eventIndex, beanSize, "Shift-JIS");
			} catch (UnsupportedEncodingException e) {}
			eventIndex += beanSize + 1;
			for (int i = 0; i < raiseKeyNums[raiseSrc].length; ++i) {
				for (int j = 0; j < raiseKeyNums[raiseSrc][i].length; ++j) {
					int keyStart = raiseKeyNums[raiseSrc][i][j][KEYFRAMENUM_START];
					int keyEnd = raiseKeyNums[raiseSrc][i][j][KEYFRAMENUM_END];
					if (raiseFrame >= keyStart && raiseFrame <= keyEnd) {
						for (int k = 0; k < raiseItemTexts[raiseSrc][i][j].length; ++k) {
							if (bean.equals(raiseItemTexts[raiseSrc][i][j][k][ITEMTEXT_NAME])) {
								if ("x".equals(name)) {
									return BeanField.getInstance(raiseItemNums[raiseSrc][i][j][k], ITEMNUM_X);
								}
								if ("y".equals(name)) {
									return BeanField.getInstance(raiseItemNums[raiseSrc][i][j][k], ITEMNUM_Y);
								}
								if ("visible".equals(name)) {
									return BeanField.getInstance(raiseItemBools[raiseSrc][i][j][k], ITEMBOOL_VISIBLE);
								}
								if ("select".equals(name)) {
									return BeanField.getInstance(raiseItemBools[raiseSrc][i][j][k], ITEMBOOL_BT_SELECT);
								}
							}
						}
						break;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Peeks at the marker byte without consuming it, since each create method consumes its own
	 * marker. An unknown marker returns null and leaves the cursor where it was.
	 */
	public Object createValue(byte[] script) {
		if (script[eventIndex] == STRING_START) {
			return createString(script);
		}
		if (script[eventIndex] == NUMBER_START) {
			return createInt(script);
		}
		if (script[eventIndex] == BOOLEAN_START) {
			return createBoolean(script);
		}
		if (script[eventIndex] == SUM_START) {
			return createInt(script);
		}
		if (script[eventIndex] == STRING_JOIN_START) {
			return createString(script);
		}
		if (script[eventIndex] == VARIABLE_GLOBAL_START) {
			return createVariable(script);
		}
		if (script[eventIndex] == VARIABLE_PRIVATE_START) {
			return createVariable(script);
		}
		if (script[eventIndex] == BEAN_FIELD_START) {
			return createVariable(script);
		}
		if (script[eventIndex] == JOKEN_START) {
			return createBoolean(script);
		}
		if (script[eventIndex] == FUNCTION_SYSTEM_START) {
			return raiseFunction(script);
		}
		if (script[eventIndex] == FUNCTION_MC_START) {
			return raiseFunction(script);
		}
		if (script[eventIndex] == FUNCTION_DIALOG_START) {
			return raiseFunction(script);
		}
		return null;
	}

	/**
	 * A literal is four bytes, little-endian, so 0x2C 0x01 0x00 0x00 is 300. A sum reads an
	 * operator index into SUMTYPE and then two int operands recursively, so a '-' sum over the
	 * literals 10 and 3 gives 7. Integer division by zero throws ArithmeticException, and overflow
	 * wraps. A variable operand is looked up by name and read as an Integer; an unknown name, or
	 * any other marker, gives 0.
	 */
	public int createInt(byte[] script) {
		if (script[eventIndex] == NUMBER_START) {
			eventIndex++;
			return (script[eventIndex++] & 0xff) + ((script[eventIndex++] & 0xff) << 8) + ((script[eventIndex++] & 0xff) << 16) + ((script[eventIndex++] & 0xff) << 24);
		}
		if (script[eventIndex] == SUM_START) {
			eventIndex++;
			int type = script[eventIndex++] & 0xff;
			int value1 = createInt(script);
			int value2 = createInt(script);
			char sum = SUMTYPE[type];
			if (sum == '+') {
				return value1 + value2;
			}
			if (sum == '-') {
				return value1 - value2;
			}
			if (sum == '*') {
				return value1 * value2;
			}
			if (sum == '/') {
				return value1 / value2;
			}
			if (sum == '%') {
				return value1 % value2;
			}
			return value1 + value2;
		}
		if (script[eventIndex] == VARIABLE_GLOBAL_START) {
			eventIndex++;
			int size = 0;
			while (script[eventIndex + size] != 0) {
				size++;
			}
			String name = null;
			try {
				name = new String(script, eventIndex, size, "Shift-JIS");
			} catch (UnsupportedEncodingException e) {}
			eventIndex += size + 1;
			for (int i = 0; i < globalVariables.length; ++i) {
				if (globalVariables[i].getName().equals(name)) {
					return (Integer) getValue(globalVariables[i]);
				}
			}
		}
		if (script[eventIndex] == VARIABLE_PRIVATE_START) {
			eventIndex++;
			int size = 0;
			while (script[eventIndex + size] != 0) {
				size++;
			}
			String name = null;
			try {
				name = new String(script, eventIndex, size, "Shift-JIS");
			} catch (UnsupportedEncodingException e) {}
			eventIndex += size + 1;
			for (int i = 0; i < paramVariables.length; ++i) {
				if (paramVariables[i].getName().equals(name)) {
					return (Integer) getValue(paramVariables[i]);
				}
			}
			for (int i = 0; i < raiseVariables[raiseSrc].length; ++i) {
				if (raiseVariables[raiseSrc][i].getName().equals(name)) {
					return (Integer) getValue(raiseVariables[raiseSrc][i]);
				}
			}
		}
		return 0;
	}

	/**
	 * A literal is a zero-terminated Shift-JIS string. A join concatenates the string forms of two
	 * values, so a join of "a" and the number 3 yields "a3". Any other marker gives the empty
	 * string without advancing.
	 */
	public String createString(byte[] script) {
		if (script[eventIndex] == STRING_START) {
			eventIndex++;
			int size = 0;
			while (script[eventIndex + size] != 0) {
				size++;
			}
			String str = "";
			try {
				str = new String(script, eventIndex, size, "Shift-JIS");
			} catch (UnsupportedEncodingException e) {}
			eventIndex += size + 1;
			return str;
		}
		if (script[eventIndex] == STRING_JOIN_START) {
			eventIndex++;
			return getValue(createValue(script)).toString() + getValue(createValue(script)).toString();
		}
		return "";
	}

	/**
	 * Unwraps a Variable to its current value; anything else is already a value.
	 */
	public Object getValue(Object o) {
		if (o instanceof Variable) {
			return ((Variable) o).getValue();
		}
		return o;
	}

	/**
	 * A literal is one byte and is true only when it is 1. A bean field reads the field name and
	 * then, after one more byte, the item name; only the visible field of an item in the raising
	 * owner's active keyframe is supported. A condition reads an operator index into COMPARETYPE
	 * and evaluates both operands before applying the operator, so a function call in the right
	 * operand of && or || runs even when the left one decides the result.
	 */
	public boolean createBoolean(byte[] script) {
		if (script[eventIndex] == BOOLEAN_START) {
			eventIndex++;
			return script[eventIndex++] == 1;
		}
		if (script[eventIndex] == BEAN_FIELD_START) {
			eventIndex++;
			int size = 0;
			while (script[eventIndex + size] != 0) {
				size++;
			}
			String name = null;
			try {
				name = new String(script, eventIndex, size, "Shift-JIS");
			} catch (UnsupportedEncodingException e) {}
			eventIndex += size + 1;
			eventIndex++;
			int beanSize = 0;
			while (script[eventIndex + beanSize] != 0) {
				beanSize++;
			}
			String bean = null;
			try {
				bean = new String(script, eventIndex, beanSize, "Shift-JIS");
			} catch (UnsupportedEncodingException e) {}
			eventIndex += beanSize + 1;
			for (int i = 0; i < raiseKeyNums[raiseSrc].length; ++i) {
				for (int j = 0; j < raiseKeyNums[raiseSrc][i].length; ++j) {
					int keyStart = raiseKeyNums[raiseSrc][i][j][KEYFRAMENUM_START];
					int keyEnd = raiseKeyNums[raiseSrc][i][j][KEYFRAMENUM_END];
					if (raiseFrame >= keyStart && raiseFrame <= keyEnd) {
						for (int k = 0; k < raiseItemTexts[raiseSrc][i][j].length; ++k) {
							if (bean.equals(raiseItemTexts[raiseSrc][i][j][k][ITEMTEXT_NAME])) {
								if ("visible".equals(name)) {
									return (Boolean) getValue(BeanField.getInstance(raiseItemBools[raiseSrc][i][j][k], ITEMBOOL_VISIBLE));
								}
							}
						}
						break;
					}
				}
			}
		}
		if (script[eventIndex] == JOKEN_START) {
			eventIndex++;
			int type = script[eventIndex++];
			Object value1 = createValue(script);
			Object value2 = createValue(script);
			// == and != compare unwrapped values with equals, so an Integer 3 equals another
			// Integer 3 but never the string "3"; the ordering operators need Integer operands.
			if (COMPARETYPE[type].equals("==")) {
				return getValue(value1).equals(getValue(value2));
			}
			if (COMPARETYPE[type].equals("!=")) {
				return !getValue(value1).equals(getValue(value2));
			}
			if (COMPARETYPE[type].equals(">")) {
				return ((Integer) getValue(value1)).intValue() > ((Integer) getValue(value2)).intValue();
			}
			if (COMPARETYPE[type].equals("<")) {
				return ((Integer) getValue(value1)).intValue() < ((Integer) getValue(value2)).intValue();
			}
			if (COMPARETYPE[type].equals(">=")) {
				return ((Integer) getValue(value1)).intValue() >= ((Integer) getValue(value2)).intValue();
			}
			if (COMPARETYPE[type].equals("<=")) {
				return ((Integer) getValue(value1)).intValue() <= ((Integer) getValue(value2)).intValue();
			}
			if (COMPARETYPE[type].equals("&&")) {
				return (Boolean) getValue(value1) && (Boolean) getValue(value2);
			}
			if (COMPARETYPE[type].equals("||")) {
				return (Boolean) getValue(value1) || (Boolean) getValue(value2);
			}
		}
		return false;
	}

	/**
	 * Returns the dotted path of the hit under the point, or null for none. Layers are tried from
	 * index 0, the one drawMC paints last and so the one on top, using the first covering keyframe
	 * of each. Within it, hit areas are tried before items, and items from index 0, which is drawn
	 * on top. A motion keyframe is interpolated as it is for drawing, so the areas move with the
	 * animation; this also means a motion keyframe must be followed by another keyframe in its
	 * layer. baseX and baseY accumulate the positions of the enclosing MCs.
	 */
	public String searchHit(int touchX, int touchY, int mcIndex, int frameIndex, int baseX, int baseY, int[][][] sceneNums, boolean[][][] sceneBools, int[][][][] keyNums, boolean[][][] keyMotion, int[][][][][] items, String[][][][][] itemTexts, boolean[][][][][] itemBools, int[][][][][] hitNums, String[][][][][] hitTexts, boolean[][][][][] hitBools) {
		for (int i = 0; i < keyNums[mcIndex].length; ++i) {
			for (int j = 0; j < keyNums[mcIndex][i].length; ++j) {
				int keyStart = keyNums[mcIndex][i][j][KEYFRAMENUM_START];
				int keyEnd = keyNums[mcIndex][i][j][KEYFRAMENUM_END];
				boolean isMotion = keyMotion[mcIndex][i][j];
				if (frameIndex >= keyStart && frameIndex <= keyEnd) {
					int[][] nums;
					String[][] texts;
					boolean[][] bools;
					// ヒット領域
					int hitLength = hitNums[mcIndex][i][j].length;
					if (hitLength > 0) {
						if (frameIndex != keyStart && isMotion) {
							createMotionValue(keyStart, keyEnd, frameIndex, hitNums[mcIndex][i][j], hitTexts[mcIndex][i][j], hitBools[mcIndex][i][j], hitNums[mcIndex][i][j + 1], hitTexts[mcIndex][i][j + 1], hitBools[mcIndex][i][j + 1]);
							nums = motionNums;
							texts = motionTexts;
							bools = motionBools;
						} else {
							nums = hitNums[mcIndex][i][j];
							texts = hitTexts[mcIndex][i][j];
							bools = hitBools[mcIndex][i][j];
						}
						for (int k = 0; k < hitLength; ++k) {
							String hitName = texts[k][ITEMTEXT_NAME];
							int type = nums[k][ITEMNUM_TYPE];
							int x = nums[k][ITEMNUM_X];
							int y = nums[k][ITEMNUM_Y];
							if (type == ITEMTYPE_HITRECT) {
								int w = nums[k][ITEMNUM_HITRECT_WIDTH];
								int h = nums[k][ITEMNUM_HITRECT_HEIGHT];
								// Edges are inclusive: a 10-wide area at x 100 accepts x from 100
								// through 110.
								if (touchX >= baseX + x && touchX <= baseX + x + w && touchY >= baseY + y && touchY <= baseY + y + h) {
									return hitName;
								}
							}
							if (type == ITEMTYPE_HITCIRCLE) {
								// w is the circle's diameter. The centre lies w/2 in from the
								// area's x and y, and the point hits when Util.getRange from the
								// centre is at most w/2.
								int w = nums[k][ITEMNUM_HITCIRCLE_WIDTH];
								int centerX = baseX + x + w / 2;
								int centerY = baseY + y + w / 2;
								if (Util.getRange(centerX, centerY, touchX, touchY) <= w / 2) {
									return hitName;
								}
							}
						}
					}
					// アイテム（MC・ボタン）
					int itemLength = items[mcIndex][i][j].length;
					if (itemLength > 0) {
						if (frameIndex != keyStart && isMotion) {
							createMotionValue(keyStart, keyEnd, frameIndex, items[mcIndex][i][j], itemTexts[mcIndex][i][j], itemBools[mcIndex][i][j], items[mcIndex][i][j + 1], itemTexts[mcIndex][i][j + 1], itemBools[mcIndex][i][j + 1]);
							nums = motionNums;
							texts = motionTexts;
							bools = motionBools;
						} else {
							nums = items[mcIndex][i][j];
							texts = itemTexts[mcIndex][i][j];
							bools = itemBools[mcIndex][i][j];
						}
						for (int k = 0; k < itemLength; ++k) {
							if (bools[k][ITEMBOOL_VISIBLE]) {
								String itemName = texts[k][ITEMTEXT_NAME];
								int type = nums[k][ITEMNUM_TYPE];
								int x = nums[k][ITEMNUM_X];
								int y = nums[k][ITEMNUM_Y];
								// A hit inside a child MC is prefixed with the item's name, and an
								// empty result from the child does not count as a hit.
								if (type == ITEMTYPE_MC) {
									int src = nums[k][ITEMNUM_MC_SRC];
									int mcFrameIndex = nums[k][ITEMNUM_MC_FRAMEINDEX];
									String hit = searchHit(touchX, touchY, src, mcFrameIndex, baseX + x, baseY + y, mcSceneNums, mcSceneBools, mcKeyNums, mcKeyMotion, mcItemNums, mcItemTexts, mcItemBools, mcHitNums, mcHitTexts, mcHitBools);
									if (hit != null && !"".equals(hit)) {
										return itemName + "." + hit;
									}
								}
								// Button hit areas come from the button's HIT list and are placed
								// relative to the button item.
								if (type == ITEMTYPE_BUTTON) {
									int src = nums[k][ITEMNUM_BT_SRC];
									int[][] btNums = buttonNums[src][BUTTON_HIT];
									String[][] btTexts = buttonTexts[src][BUTTON_HIT];
									for (int l = 0; l < btNums.length; ++l) {
										String btName = btTexts[l][ITEMTEXT_NAME];
										int btType = btNums[l][ITEMNUM_TYPE];
										int btX = btNums[l][ITEMNUM_X];
										int btY = btNums[l][ITEMNUM_Y];
										if (btType == ITEMTYPE_HITRECT) {
											int w = btNums[l][ITEMNUM_HITRECT_WIDTH];
											int h = btNums[l][ITEMNUM_HITRECT_HEIGHT];
											if (touchX >= baseX + x + btX && touchX <= baseX + x + btX + w && touchY >= baseY + y + btY && touchY <= baseY + y + btY + h) {
												return itemName + "." + btName;
											}
										}
										if (btType == ITEMTYPE_HITCIRCLE) {
											int w = btNums[l][ITEMNUM_HITCIRCLE_WIDTH];
											int centerX = baseX + x + btX + w / 2;
											int centerY = baseY + y + btY + w / 2;
											if (Util.getRange(centerX, centerY, touchX, touchY) <= w / 2) {
												return itemName + "." + btName;
											}
										}
									}
								}
							}
						}
					}
					break;
				}
			}
		}
		return null;
	}

	/**
	 * Runs two passes, each over the dialogs from the top down and then the view, and each stopped
	 * by a modal dialog or a cancel. ON_FRAME fires every tick and also reaches child MCs as
	 * MCEVENT_ON_FRAME.
	 */
	public void raiseFrameEvent() {
		// オンフレーム
		canRaiseEvent = true;
		for (int i = 0; i < viewDialogCount; ++i) {
			int dialogIndex = viewDialogCount - 1 - i;
			int src = viewDialog[dialogIndex][VIEWDIALOG_SRC];
			int frameIndex = viewDialog[dialogIndex][VIEWDIALOG_FRAMEINDEX];
			boolean isModal = viewDialog[dialogIndex][VIEWDIALOG_MODAL] == 1;
			raiseIndex = dialogIndex;
			raiseEvent(src, frameIndex, RAISE_DIALOGEVENT_ON_FRAME, RAISE_MCEVENT_ON_FRAME, DIALOG);
			if (isModal) {
				canRaiseEvent = false;
			}
			if (!canRaiseEvent) {
				break;
			}
		}
		if (canRaiseEvent) {
			raiseEvent(currentView, currentFrameIndex, RAISE_VIEWEVENT_ON_FRAME, RAISE_MCEVENT_ON_FRAME, VIEW);
		}

		// ストップシーン
		canRaiseEvent = true;
		// STOP_SCENE fires when the frame did not move since the last tick. Example for a
		// non-looping view scene ending at 20: the tick that reaches 20 fires nothing, and every
		// following tick that stays at 20 fires STOP_SCENE. OLD_FRAMEINDEX starts at -1, so a new
		// dialog fires nothing on its first tick. Dialog frames are not advanced by nextFrame, so
		// after that a dialog fires on each tick except the one right after a scene change moves
		// it.
		for (int i = 0; i < viewDialogCount; ++i) {
			int dialogIndex = viewDialogCount - 1 - i;
			int src = viewDialog[dialogIndex][VIEWDIALOG_SRC];
			int frameIndex = viewDialog[dialogIndex][VIEWDIALOG_FRAMEINDEX];
			boolean isModal = viewDialog[dialogIndex][VIEWDIALOG_MODAL] == 1;
			raiseIndex = dialogIndex;
			if (viewDialog[dialogIndex][VIEWDIALOG_OLD_FRAMEINDEX] == viewDialog[dialogIndex][VIEWDIALOG_FRAMEINDEX]) {
				raiseEvent(src, frameIndex, RAISE_DIALOGEVENT_STOP_SCENE, -1, DIALOG);
			}
			viewDialog[dialogIndex][VIEWDIALOG_OLD_FRAMEINDEX] = viewDialog[dialogIndex][VIEWDIALOG_FRAMEINDEX];
			raiseMCStopScene(src, frameIndex, dialogKeyNums, dialogItemNums, dialogItemTexts, dialogItemBools);
			if (isModal) {
				canRaiseEvent = false;
			}
			if (!canRaiseEvent) {
				break;
			}
		}
		if (canRaiseEvent) {
			// oldFrameIndex is reset to -1 on every view change, so the first tick of a new view
			// fires no STOP_SCENE.
			if (oldFrameIndex == currentFrameIndex) {
				raiseEvent(currentView, currentFrameIndex, RAISE_VIEWEVENT_STOP_SCENE, -1, VIEW);
			}
			oldFrameIndex = currentFrameIndex;
			raiseMCStopScene(currentView, currentFrameIndex, viewKeyNums, viewItemNums, viewItemTexts, viewItemBools);
		}
	}

	/**
	 * Each placed MC keeps its last seen frame in its own ITEMNUM_MC_OLD_FRAMEINDEX slot, so two
	 * placements of the same MC are tracked separately. Equal frames fire STOP_SCENE on that MC,
	 * and otherwise the slot is updated. The walk recurses into every child MC in every covering
	 * keyframe.
	 */
	private void raiseMCStopScene(int src, int frameIndex, int[][][][] keyNums, int[][][][][] items, String[][][][][] itemTexts, boolean[][][][][] itemBools) {
		for (int i = 0; i < keyNums[src].length; ++i) {
			for (int j = 0; j < keyNums[src][i].length; ++j) {
				int keyStart = keyNums[src][i][j][KEYFRAMENUM_START];
				int keyEnd = keyNums[src][i][j][KEYFRAMENUM_END];
				if (frameIndex >= keyStart && frameIndex <= keyEnd) {
					for (int k = 0; k < items[src][i][j].length; ++k) {
						int type = items[src][i][j][k][ITEMNUM_TYPE];
						if (type == ITEMTYPE_MC) {
							int mcSrc = items[src][i][j][k][ITEMNUM_MC_SRC];
							int mcFrameIndex = items[src][i][j][k][ITEMNUM_MC_FRAMEINDEX];
							int mcOldFrameIndex = items[src][i][j][k][ITEMNUM_MC_OLD_FRAMEINDEX];
							if (mcFrameIndex == mcOldFrameIndex) {
								raiseEvent(mcSrc, mcFrameIndex, RAISE_MCEVENT_STOP_SCENE, -1, MC, items[src][i][j][k], itemTexts[src][i][j][k], itemBools[src][i][j][k]);
							} else {
								items[src][i][j][k][ITEMNUM_MC_OLD_FRAMEINDEX] = mcFrameIndex;
							}
							raiseMCStopScene(mcSrc, mcFrameIndex, mcKeyNums, mcItemNums, mcItemTexts, mcItemBools);
						}
					}
				}
			}
		}
	}

	/**
	 * The view is drawn first, then the open dialogs from the bottom of the stack up, so the top
	 * one ends in front, then the memo canvas and any effect. The finished buff is scaled into the
	 * letterboxed canvas rectangle, and the pad is drawn over it at screen resolution.
	 */
	public void repaint() {
		if (currentView != -1) {
			drawMC(currentView, currentFrameIndex, 0, 0, viewVariables, viewSceneNums, viewSceneTexts, viewSceneBools, viewKeyNums, viewKeyMotion, viewItemNums, viewItemTexts, viewItemBools);
			for (int i = 0; i < viewDialogCount; ++i) {
				int src = viewDialog[i][VIEWDIALOG_SRC];
				int frameIndex = viewDialog[i][VIEWDIALOG_FRAMEINDEX];
				drawMC(src, frameIndex, 0, 0, dialogVariables, dialogSceneNums, dialogSceneTexts, dialogSceneBools, dialogKeyNums, dialogKeyMotion, dialogItemNums, dialogItemTexts, dialogItemBools);
			}
			memoCanvas.draw(g);
		} else {
			g.setColor(Graphics.getColorOfRGB(0, 0, 0));
			g.fillRect(0, 0, WIDTH, HEIGHT);
			g.setColor(Graphics.getColorOfRGB(255, 255, 255));
			g.drawString("NowLoading...", (WIDTH - g.getFont().stringWidth("NowLoading...")) / 2, HEIGHT / 2);
		}
		if (isShowEffect) {
			drawEffect();
		}
		try {
			canvasG.lock();
			canvasG.drawScaledImage(buff, getCanvasX(), getCanvasY(), getCanvasWidth(), getCanvasHeight(), 0, 0, buff.getWidth(), buff.getHeight());
			catPad.draw(canvasG.getCanvas());
		} catch (Exception e) {
		} finally {
			canvasG.unlock(true);
		}
	}

	private void drawMC(int mcIndex, int frameIndex, int baseX, int baseY, Variable[][] variables, int[][][] sceneNums, String[][][] sceneTexts, boolean[][][] sceneBools, int[][][][] keyNums, boolean[][][] keyMotion, int[][][][][] items, String[][][][][] itemTexts, boolean[][][][][] itemBools) {
		// 最後のレイヤーから描画する
		for (int n = 0; n < keyNums[mcIndex].length; ++n) {
			// Per layer, only the first keyframe covering the frame is drawn. Items are drawn from
			// the last index down to 0, so item 0 ends on top, matching the order in which
			// searchHit tests them; a motion keyframe is drawn from values interpolated toward the
			// next keyframe.
			int i = keyNums[mcIndex].length - 1 - n;
			for (int j = 0; j < keyNums[mcIndex][i].length; ++j) {
				int keyStart = keyNums[mcIndex][i][j][KEYFRAMENUM_START];
				int keyEnd = keyNums[mcIndex][i][j][KEYFRAMENUM_END];
				boolean isMotion = keyMotion[mcIndex][i][j];
				if (frameIndex >= keyStart && frameIndex <= keyEnd) {
					int[][] nums = items[mcIndex][i][j];
					String[][] texts = itemTexts[mcIndex][i][j];
					boolean[][] bools = itemBools[mcIndex][i][j];
					if (frameIndex != keyStart && isMotion) {
						createMotionValue(keyStart, keyEnd, frameIndex, nums, texts, bools, items[mcIndex][i][j + 1], itemTexts[mcIndex][i][j + 1], itemBools[mcIndex][i][j + 1]);
						for (int k = nums.length - 1; k >= 0; --k) {
							drawMovieItem(baseX, baseY, motionNums[k], motionTexts[k], motionBools[k]);
						}
					} else {
						for (int k = nums.length - 1; k >= 0; --k) {
							drawMovieItem(baseX, baseY, nums[k], texts[k], bools[k]);
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * The alpha and flip mode set on the shared image and on g are put back to 255 and 0 after
	 * each draw, so other items using the same image are unaffected. Image scale is a percentage:
	 * 50 draws a 200x100 image at 100x50, and 100 draws it unscaled.
	 */
	private void drawMovieItem(int baseX, int baseY, int[] nums, String[] texts, boolean[] bools) {
		int type = nums[ITEMNUM_TYPE];
		int x = nums[ITEMNUM_X];
		int y = nums[ITEMNUM_Y];
		boolean isVisible = bools[ITEMBOOL_VISIBLE];
		if (!isVisible) {
			return;
		}
		if (type == ITEMTYPE_IMAGE) {
			int src = nums[ITEMNUM_IMAGE_SRC];
			int flipMode = nums[ITEMNUM_IMAGE_FLIPMODE];
			int alpha = nums[ITEMNUM_IMAGE_ALPHA];
			int scale = nums[ITEMNUM_IMAGE_SCALE];
			if (alpha > 0) {
				g.setFlipMode(flipMode);
				imgs[src].setAlpha(alpha);
				if (scale == 100) {
					g.drawImage(imgs[src], baseX + x, baseY + y, 0, 0, imgs[src].getWidth(), imgs[src].getHeight());
				} else {
					g.drawScaledImage(imgs[src], baseX + x, baseY + y, imgs[src].getWidth() * scale / 100, imgs[src].getHeight() * scale / 100, 0, 0, imgs[src].getWidth(), imgs[src].getHeight());
				}
				imgs[src].setAlpha(255);
				g.setFlipMode(0);
			}
		}
		// A parts item draws the source rectangle stored in partss for its part index, scaled the
		// same way.
		if (type == ITEMTYPE_IMAGEPARTS) {
			int partsIndex = nums[ITEMNUM_PARTS_SRC];
			int src = partss[partsIndex][PARTS_SRC];
			int inX = partss[partsIndex][PARTS_IN_X];
			int inY = partss[partsIndex][PARTS_IN_Y];
			int inW = partss[partsIndex][PARTS_IN_W];
			int inH = partss[partsIndex][PARTS_IN_H];
			int flipMode = nums[ITEMNUM_PARTS_FLIPMODE];
			int alpha = nums[ITEMNUM_PARTS_ALPHA];
			int scale = nums[ITEMNUM_PARTS_SCALE];
			if (alpha > 0) {
				g.setFlipMode(flipMode);
				imgs[src].setAlpha(alpha);
				if (scale == 100) {
					g.drawImage(imgs[src], baseX + x, baseY + y, inX, inY, inW, inH);
				} else {
					g.drawScaledImage(imgs[src], baseX + x, baseY + y, inW * scale / 100, inH * scale / 100, inX, inY, inW, inH);
				}
				imgs[src].setAlpha(255);
				g.setFlipMode(0);
			}
		}
		if (type == ITEMTYPE_IMAGEFRAME) {
			int src = nums[ITEMNUM_FRAME_SRC];
			int width = nums[ITEMNUM_FRAME_WIDTH];
			int height = nums[ITEMNUM_FRAME_HEIGHT];
			int alpha = nums[ITEMNUM_FRAME_ALPHA];
			if (alpha > 0) {
				// 画像の四隅を使って枠を描く
				int left = width / 2;
				// Example: a 100x60 frame drawn from a 200x200 image takes 50x30 from each corner
				// of the image, with the top-left from (0,0), the bottom-left from (0,170), the
				// top-right from (150,0) and the bottom-right from (150,170), and places them in
				// the four quarters of the frame.
				int top = height / 2;
				int right = width - left;
				int bottom = height - top;
				imgs[src].setAlpha(alpha);
				g.drawImage(imgs[src], baseX + x, baseY + y, 0, 0, left, top);
				g.drawImage(imgs[src], baseX + x, baseY + y + top, 0, imgs[src].getHeight() - bottom, left, bottom);
				g.drawImage(imgs[src], baseX + x + left, baseY + y, imgs[src].getWidth() - right, 0, right, top);
				g.drawImage(imgs[src], baseX + x + left, baseY + y + top, imgs[src].getWidth() - right, imgs[src].getHeight() - bottom, right, bottom);
				imgs[src].setAlpha(255);
			}
		}
		if (type == ITEMTYPE_TEXT) {
			String text = texts[ITEMTEXT_TEXT_STR];
			int align = nums[ITEMNUM_TEXT_ALIGN];
			int r = nums[ITEMNUM_TEXT_R];
			int gr = nums[ITEMNUM_TEXT_G];
			int b = nums[ITEMNUM_TEXT_B];
			int rows = nums[ITEMNUM_TEXT_ROWS];
			int cols = nums[ITEMNUM_TEXT_COLS];
			int lineHeight = nums[ITEMNUM_TEXT_LINEHEIGHT];
			g.setColor(Graphics.getColorOfRGB(r, gr, b));
			// %変数名% をグローバル変数の値に置き換える
			for (int i = 0; i < globalVariables.length; ++i) {
				// Each global value is inserted through its toString, so int, string and boolean
				// variables all work, and since text is redrawn on every repaint, the shown value
				// follows the variable.
				Variable variable = globalVariables[i];
				String name = variable.getName();
				text = text.replace("%" + name + "%", variable.getValue().toString());
			}
			g.drawText(text, baseX + x, baseY + y, align, rows, cols, lineHeight);
		}
		if (type == ITEMTYPE_LINE) {
			int x2 = nums[ITEMNUM_LINE_X2];
			int y2 = nums[ITEMNUM_LINE_Y2];
			int r = nums[ITEMNUM_LINE_R];
			int gr = nums[ITEMNUM_LINE_G];
			int b = nums[ITEMNUM_LINE_B];
			g.setColor(Graphics.getColorOfRGB(r, gr, b));
			g.drawLine(baseX + x, baseY + y, baseX + x2, baseY + y2);
		}
		if (type == ITEMTYPE_RECT) {
			int width = nums[ITEMNUM_RECT_WIDTH];
			int height = nums[ITEMNUM_RECT_HEIGHT];
			int fillR = nums[ITEMNUM_RECT_FILL_R];
			int fillG = nums[ITEMNUM_RECT_FILL_G];
			int fillB = nums[ITEMNUM_RECT_FILL_B];
			int borderR = nums[ITEMNUM_RECT_BORDER_R];
			int borderG = nums[ITEMNUM_RECT_BORDER_G];
			int borderB = nums[ITEMNUM_RECT_BORDER_B];
			int alpha = nums[ITEMNUM_RECT_ALPHA];
			boolean isFill = bools[ITEMBOOL_RECT_FILL];
			boolean isBorder = bools[ITEMBOOL_RECT_BORDER];
			// The fill colour carries the item's alpha, while the border colour is set without it.
			if (isFill) {
				g.setColor(Graphics.getColorOfRGB(fillR, fillG, fillB, alpha));
				g.fillRect(baseX + x, baseY + y, width, height);
			}
			if (isBorder) {
				g.setColor(Graphics.getColorOfRGB(borderR, borderG, borderB));
				g.drawRect(baseX + x, baseY + y, width, height);
			}
		}
		// A child MC draws at its own current frame, offset by the item's position.
		if (type == ITEMTYPE_MC) {
			int src = nums[ITEMNUM_MC_SRC];
			int frameIndex = nums[ITEMNUM_MC_FRAMEINDEX];
			drawMC(src, frameIndex, baseX + x, baseY + y, mcVariables, mcSceneNums, mcSceneTexts, mcSceneBools, mcKeyNums, mcKeyMotion, mcItemNums, mcItemTexts, mcItemBools);
		}
		if (type == ITEMTYPE_BUTTON) {
			int src = nums[ITEMNUM_BT_SRC];
			boolean isPress = bools[ITEMBOOL_BT_PRESS];
			boolean isSelect = bools[ITEMBOOL_BT_SELECT];
			int[][][] btNums = buttonNums[src];
			String[][][] btTexts = buttonTexts[src];
			boolean[][][] btBools = buttonBools[src];
			// The pressed look takes priority over the selected look, and either one falls back to
			// the base look when that state has no items.
			if (isPress && btNums[BUTTON_PRESS].length > 0) {
				for (int i = btNums[BUTTON_PRESS].length - 1; i >= 0; --i) {
					drawMovieItem(baseX + x, baseY + y, btNums[BUTTON_PRESS][i], btTexts[BUTTON_PRESS][i], btBools[BUTTON_PRESS][i]);
				}
			} else if (isSelect && btNums[BUTTON_SELECT].length > 0) {
				for (int i = btNums[BUTTON_SELECT].length - 1; i >= 0; --i) {
					drawMovieItem(baseX + x, baseY + y, btNums[BUTTON_SELECT][i], btTexts[BUTTON_SELECT][i], btBools[BUTTON_SELECT][i]);
				}
			} else {
				for (int i = btNums[BUTTON_BASE].length - 1; i >= 0; --i) {
					drawMovieItem(baseX + x, baseY + y, btNums[BUTTON_BASE][i], btTexts[BUTTON_BASE][i], btBools[BUTTON_BASE][i]);
				}
			}
		}
	}

	/**
	 * black or blockout fades toward black, and white or whiteout toward white, over
	 * BLACKOUT_COUNT ticks. For indexes 0 to 9 the alpha rises as index * 255 / 10, from 0 to 229,
	 * and for 10 to 19 it falls as 255 minus (index - 10) * 255 / 10, from 255 to 26. Other names
	 * draw nothing.
	 */
	private void drawEffect() {
		String name = nextEffectName.toLowerCase();
		if (name.equals("black") || name.equals("blockout")) {
			int half = BLACKOUT_COUNT / 2;
			if (nextEffectIndex < half) {
				g.setColor(Graphics.getColorOfRGB(0, 0, 0, nextEffectIndex * 255 / half));
				g.fillRect(0, 0, WIDTH, HEIGHT);
			} else {
				g.setColor(Graphics.getColorOfRGB(0, 0, 0, 255 - (nextEffectIndex - half) * 255 / half));
				g.fillRect(0, 0, WIDTH, HEIGHT);
			}
		}
		if (name.equals("white") || name.equals("whiteout")) {
			int half = BLACKOUT_COUNT / 2;
			if (nextEffectIndex < half) {
				g.setColor(Graphics.getColorOfRGB(255, 255, 255, nextEffectIndex * 255 / half));
				g.fillRect(0, 0, WIDTH, HEIGHT);
			} else {
				g.setColor(Graphics.getColorOfRGB(255, 255, 255, 255 - (nextEffectIndex - half) * 255 / half));
				g.fillRect(0, 0, WIDTH, HEIGHT);
			}
		}
	}

	/**
	 * True at index 10 of 20 for the four fade names, and at once for any other name.
	 */
	private boolean isEffectHalf() {
		if (!nextEffectName.equals("black") && !nextEffectName.equals("blockout") && !nextEffectName.equals("white") && !nextEffectName.equals("whiteout")) {
			return true;
		}
		return nextEffectIndex == BLACKOUT_COUNT / 2;
	}

	/**
	 * True at the last index, 19, for the four fade names, and at once for any other name.
	 */
	private boolean isEffectEnd() {
		if (!nextEffectName.equals("black") && !nextEffectName.equals("blockout") && !nextEffectName.equals("white") && !nextEffectName.equals("whiteout")) {
			return true;
		}
		return nextEffectIndex == BLACKOUT_COUNT - 1;
	}

	/**
	 * Fills the motion scratch arrays for currentIndex between two keyframes. Texts are copied
	 * from the starting keyframe, and the bool rows are the starting keyframe's own arrays, so
	 * visibility follows it. Each number is weighted by distance: from keyframe 10 to 20 at frame
	 * 14, an x moving from 100 to 200 becomes (100*6 + 200*4) / 10 = 140, while a value equal at
	 * both ends, such as the type, stays unchanged. Values missing from the next keyframe are
	 * copied.
	 */
	private void createMotionValue(int beforeIndex, int afterIndex, int currentIndex, int[][] beforeNums, String[][] beforeTexts, boolean[][] beforeBools, int[][] afterNums, String[][] afterTexts, boolean[][] afterBools) {
		for (int i = 0; i < beforeTexts.length; ++i) {
			for (int j = 0; j < beforeTexts[i].length; ++j) {
				motionTexts[i][j] = beforeTexts[i][j];
			}
		}
		for (int i = 0; i < beforeBools.length; ++i) {
			for (int j = 0; j < beforeBools[i].length; ++j) {
				motionBools[i] = beforeBools[i];
			}
		}
		// キーフレーム間を線形補間する
		int length = afterIndex - beforeIndex;
		// beforeLength is the number of frames left until the next keyframe and afterLength the
		// number since the starting one; length is their sum.
		int beforeLength = afterIndex - currentIndex;
		int afterLength = currentIndex - beforeIndex;
		for (int i = 0; i < beforeNums.length; ++i) {
			for (int j = 0; j < beforeNums[i].length; ++j) {
				if (i < afterNums.length && j < afterNums[i].length) {
					motionNums[i][j] = (beforeNums[i][j] * beforeLength + afterNums[i][j] * afterLength) / length;
				} else {
					motionNums[i][j] = beforeNums[i][j];
				}
			}
			// A child MC's frame is not interpolated. In a looping scene it moves on by
			// afterLength and wraps by end - start, so frame 2 of scene 0 to 10 plus 12 gives 14
			// and then 4. Otherwise it becomes frame + beforeLength, capped at the scene end.
			if (motionNums[i][ITEMNUM_TYPE] == ITEMTYPE_MC) {
				int src = beforeNums[i][ITEMNUM_MC_SRC];
				int frameIndex = beforeNums[i][ITEMNUM_MC_FRAMEINDEX];
				for (int j = 0; j < mcSceneNums[src].length; ++j) {
					int start = mcSceneNums[src][j][SCENENUM_START];
					int end = mcSceneNums[src][j][SCENENUM_END];
					boolean isLoop = mcSceneBools[src][j][SCENEBOOL_LOOP];
					if (frameIndex >= start && frameIndex <= end) {
						if (isLoop) {
							motionNums[i][ITEMNUM_MC_FRAMEINDEX] = frameIndex + afterLength;
							while (motionNums[i][ITEMNUM_MC_FRAMEINDEX] > end) {
								motionNums[i][ITEMNUM_MC_FRAMEINDEX] -= end - start;
							}
						} else {
							motionNums[i][ITEMNUM_MC_FRAMEINDEX] = Math.min(frameIndex + beforeLength, end);
						}
					}
				}
			}
		}
	}

	/**
	 * Screen pixels per 1000 virtual pixels, taken from the smaller axis so the whole 800x480
	 * space fits: a 1280x720 screen gives min(1600, 1500) = 1500.
	 */
	private int getCanvasScale() {
		return Math.min(main.getScreenWidth() * 1000 / WIDTH, main.getScreenHeight() * 1000 / HEIGHT);
	}

	/**
	 * The canvas is centred horizontally and kept at the top: on 1280x720 it is 1200 wide at x 40.
	 */
	public int getCanvasX() {
		return (main.getScreenWidth() - getCanvasWidth()) / 2;
	}

	public int getCanvasY() {
		return 0;
	}

	public int getCanvasWidth() {
		return getCanvasScale() * WIDTH / 1000;
	}

	public int getCanvasHeight() {
		return getCanvasScale() * HEIGHT / 1000;
	}

	/**
	 * Index of the first view with that name, or -1.
	 */
	private int getViewIndex(String name) {
		for (int i = 0; i < viewNames.length; ++i) {
			if (viewNames[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Index of the owner's first scene with that name, or -1.
	 */
	private int getSceneIndex(int mcIndex, String sceneName, String[][][] sceneTexts) {
		for (int i = 0; i < sceneTexts[mcIndex].length; ++i) {
			if (sceneName.equals(sceneTexts[mcIndex][i][SCENETEXT_NAME])) {
				return i;
			}
		}
		return -1;
	}

	private int getStartFrameIndex(int mcIndex, int scene, int[][][] sceneNums) {
		return sceneNums[mcIndex][scene][SCENENUM_START];
	}

	/**
	 * Pushes the first dialog with that name at frame 0, sets the ad location from it, resets its
	 * items and variables, and raises SHOW_DIALOG with raiseIndex pointing at the new entry for
	 * the duration of the call. An unknown name does nothing, and the stack has room for 10
	 * dialogs.
	 */
	private void showDialog(String dialogName, boolean isModal) {
		// 終了確認はMain側で表示できればそちらを使う
		if ("\u7d42\u4e86\u78ba\u8a8d".equals(dialogName) && main.showExitDialog()) {
			return;
		}
		for (int i = 0; i < dialogNames.length; ++i) {
			if (dialogNames[i].equals(dialogName)) {
				int index = viewDialogCount;
				viewDialog[viewDialogCount][VIEWDIALOG_SRC] = i;
				viewDialog[viewDialogCount][VIEWDIALOG_FRAMEINDEX] = 0;
				viewDialog[viewDialogCount][VIEWDIALOG_MODAL] = isModal ? 1 : 0;
				viewDialog[viewDialogCount][VIEWDIALOG_NEXT_FRAMEINDEX] = -1;
				viewDialog[viewDialogCount][VIEWDIALOG_OLD_FRAMEINDEX] = -1;
				viewDialogCount++;
				changeAd(viewDialog[index][VIEWDIALOG_SRC], viewDialog[index][VIEWDIALOG_FRAMEINDEX], dialogSceneNums);
				resetMC(dialogVariables[i], dialogItemNums[i], dialogItemBools[i]);
				int oldRaiseIndex = raiseIndex;
				raiseIndex = index;
				raiseEvent(viewDialog[index][VIEWDIALOG_SRC], viewDialog[index][VIEWDIALOG_FRAMEINDEX], RAISE_DIALOGEVENT_SHOW_DIALOG, RAISE_MCEVENT_ENTER_SCENE, DIALOG);
				raiseIndex = oldRaiseIndex;
				return;
			}
		}
	}

	/**
	 * index must be valid in bgms; function 21 passes the script's value directly.
	 */
	private void playBgm(int index) {
		bgmTrack.setSound(bgms[index]);
		bgmTrack.play();
	}

	private void playSe(int index) {
		seTrack.setSound(ses[index]);
		seTrack.play();
	}

	/**
	 * An empty hitItem changes the running owner's own scene by name, through the index overload.
	 * A named hitItem looks for an item with that single name in the first covering keyframe of
	 * the view, or of the running dialog, and moves it straight to the start of that MC's named
	 * scene, immediately and without exit or enter events.
	 */
	private void changeScene(String hitItem, String sceneName) {
		if ("".equals(hitItem)) {
			// 自分自身のシーン変更
			if (raiseType == VIEW) {
				for (int i = 0; i < viewSceneTexts[currentView].length; ++i) {
					if (sceneName.equals(viewSceneTexts[currentView][i][SCENETEXT_NAME])) {
						changeScene(hitItem, i);
						return;
					}
				}
			}
			if (raiseType == MC) {
				for (int i = 0; i < mcSceneTexts[raiseSrc].length; ++i) {
					if (sceneName.equals(mcSceneTexts[raiseSrc][i][SCENETEXT_NAME])) {
						changeScene(hitItem, i);
						return;
					}
				}
			}
			if (raiseType == DIALOG) {
				for (int i = 0; i < dialogSceneTexts[raiseSrc].length; ++i) {
					if (sceneName.equals(dialogSceneTexts[raiseSrc][i][SCENETEXT_NAME])) {
						changeScene(hitItem, i);
						return;
					}
				}
			}
		} else {
			// 子MCのシーン変更
			if (raiseType == VIEW) {
				for (int i = 0; i < viewKeyNums[currentView].length; ++i) {
					for (int j = 0; j < viewKeyNums[currentView][i].length; ++j) {
						int keyStart = viewKeyNums[currentView][i][j][KEYFRAMENUM_START];
						int keyEnd = viewKeyNums[currentView][i][j][KEYFRAMENUM_END];
						if (currentFrameIndex >= keyStart && currentFrameIndex <= keyEnd) {
							for (int k = 0; k < viewItemTexts[currentView][i][j].length; ++k) {
								if (hitItem.equals(viewItemTexts[currentView][i][j][k][ITEMTEXT_NAME])) {
									int mc = viewItemNums[currentView][i][j][k][ITEMNUM_MC_SRC];
									for (int l = 0; l < mcSceneTexts[mc].length; ++l) {
										if (sceneName.equals(mcSceneTexts[mc][l][SCENETEXT_NAME])) {
											viewItemNums[currentView][i][j][k][ITEMNUM_MC_FRAMEINDEX] = mcSceneNums[mc][l][SCENENUM_START];
											return;
										}
									}
								}
							}
							break;
						}
					}
				}
			}
			if (raiseType == DIALOG) {
				for (int i = 0; i < dialogKeyNums[raiseSrc].length; ++i) {
					for (int j = 0; j < dialogKeyNums[raiseSrc][i].length; ++j) {
						int keyStart = dialogKeyNums[raiseSrc][i][j][KEYFRAMENUM_START];
						int keyEnd = dialogKeyNums[raiseSrc][i][j][KEYFRAMENUM_END];
						if (raiseFrame >= keyStart && raiseFrame <= keyEnd) {
							for (int k = 0; k < dialogItemTexts[raiseSrc][i][j].length; ++k) {
								if (hitItem.equals(dialogItemTexts[raiseSrc][i][j][k][ITEMTEXT_NAME])) {
									int mc = dialogItemNums[raiseSrc][i][j][k][ITEMNUM_MC_SRC];
									for (int l = 0; l < mcSceneTexts[mc].length; ++l) {
										if (sceneName.equals(mcSceneTexts[mc][l][SCENETEXT_NAME])) {
											dialogItemNums[raiseSrc][i][j][k][ITEMNUM_MC_FRAMEINDEX] = mcSceneNums[mc][l][SCENENUM_START];
											return;
										}
									}
								}
							}
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Own scene changes are deferred: the view's through nextFrameIndex, an MC's through its
	 * placed item's next-scene slot and a dialog's through its stack entry. gameLoop applies the
	 * view and dialog requests, and the MC requests of items placed directly on the view, each
	 * with exit and enter events. With a hitItem, every matching item in the view's covering
	 * keyframe is moved at once to the scene's start, whatever the raising owner.
	 */
	private void changeScene(String hitItem, int scene) {
		if ("".equals(hitItem)) {
			if (raiseType == VIEW) {
				nextFrameIndex = viewSceneNums[currentView][scene][SCENENUM_START];
			}
			if (raiseType == MC) {
				parentItemNums[ITEMNUM_MC_NEXT_SCENE] = scene;
			}
			if (raiseType == DIALOG) {
				viewDialog[raiseIndex][VIEWDIALOG_NEXT_FRAMEINDEX] = dialogSceneNums[raiseSrc][scene][SCENENUM_START];
			}
		} else {
			for (int i = 0; i < viewKeyNums[currentView].length; ++i) {
				for (int j = 0; j < viewKeyNums[currentView][i].length; ++j) {
					int keyStart = viewKeyNums[currentView][i][j][KEYFRAMENUM_START];
					int keyEnd = viewKeyNums[currentView][i][j][KEYFRAMENUM_END];
					if (currentFrameIndex >= keyStart && currentFrameIndex <= keyEnd) {
						for (int k = 0; k < viewItemTexts[currentView][i][j].length; ++k) {
							if (hitItem.equals(viewItemTexts[currentView][i][j][k][ITEMTEXT_NAME])) {
								int mc = viewItemNums[currentView][i][j][k][ITEMNUM_MC_SRC];
								viewItemNums[currentView][i][j][k][ITEMNUM_MC_FRAMEINDEX] = mcSceneNums[mc][scene][SCENENUM_START];
							}
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Marks every image an item needs at the given level: the image of an image or frame item, the
	 * source image of a parts item, and, recursively, everything in an MC's layers and keyframes
	 * and in a button's base, select and press lists. Hit lists carry no images and are not
	 * visited.
	 */
	private void useImg(int[] itemNums, int useLevel) {
		int type = itemNums[ITEMNUM_TYPE];
		if (type == ITEMTYPE_IMAGE) {
			int src = itemNums[ITEMNUM_IMAGE_SRC];
			useImgs[src][useLevel] = true;
		}
		if (type == ITEMTYPE_IMAGEPARTS) {
			int partsIndex = itemNums[ITEMNUM_PARTS_SRC];
			int src = partss[partsIndex][PARTS_SRC];
			useImgs[src][useLevel] = true;
		}
		if (type == ITEMTYPE_IMAGEFRAME) {
			int src = itemNums[ITEMNUM_FRAME_SRC];
			useImgs[src][useLevel] = true;
		}
		if (type == ITEMTYPE_MC) {
			int mcIndex = itemNums[ITEMNUM_MC_SRC];
			for (int i = 0; i < mcItemNums[mcIndex].length; ++i) {
				for (int j = 0; j < mcItemNums[mcIndex][i].length; ++j) {
					for (int k = 0; k < mcItemNums[mcIndex][i][j].length; ++k) {
						useImg(mcItemNums[mcIndex][i][j][k], useLevel);
					}
				}
			}
		}
		if (type == ITEMTYPE_BUTTON) {
			int btIndex = itemNums[ITEMNUM_BT_SRC];
			for (int i = 0; i < buttonNums[btIndex][BUTTON_BASE].length; ++i) {
				useImg(buttonNums[btIndex][BUTTON_BASE][i], useLevel);
			}
			for (int i = 0; i < buttonNums[btIndex][BUTTON_SELECT].length; ++i) {
				useImg(buttonNums[btIndex][BUTTON_SELECT][i], useLevel);
			}
			for (int i = 0; i < buttonNums[btIndex][BUTTON_PRESS].length; ++i) {
				useImg(buttonNums[btIndex][BUTTON_PRESS][i], useLevel);
			}
		}
	}

	/**
	 * Recomputes the scene level for the new view, then loads every image marked at either level
	 * that is not loaded yet and disposes of every loaded image marked at neither. Example: an
	 * image used only by the old view is freed, while one that a dialog also uses stays, since
	 * dialog images are marked at base level during loading.
	 */
	private void resetViewDatas() {
		for (int i = 0; i < useImgs.length; ++i) {
			useImgs[i][USELEVEL_SCENE] = false;
		}
		int viewIndex = currentView;
		for (int i = 0; i < viewItemNums[viewIndex].length; ++i) {
			for (int j = 0; j < viewItemNums[viewIndex][i].length; ++j) {
				for (int k = 0; k < viewItemNums[viewIndex][i][j].length; ++k) {
					useImg(viewItemNums[viewIndex][i][j][k], USELEVEL_SCENE);
				}
			}
		}
		// 使う画像だけ読み込み、使わない画像は解放する
		for (int i = 0; i < imgs.length; ++i) {
			if ((useImgs[i][USELEVEL_BASE] || useImgs[i][USELEVEL_SCENE]) && imgs[i] == null) {
				imgs[i] = main.createImage("img" + i);
			}
			if (!useImgs[i][USELEVEL_BASE] && !useImgs[i][USELEVEL_SCENE] && imgs[i] != null) {
				imgs[i].dispose();
				imgs[i] = null;
			}
		}
		// Then sets the ad location and restores the view's items and variables, so every entry
		// into a view starts from its defaults.
		changeAd(currentView, currentFrameIndex, viewSceneNums);
		resetMC(viewVariables[currentView], viewItemNums[currentView], viewItemBools[currentView]);
	}

	/**
	 * Sets the ad location stored on the first scene that contains the frame; a frame outside
	 * every scene leaves it unchanged.
	 */
	private void changeAd(int mcIndex, int frameIndex, int[][][] sceneNums) {
		for (int i = 0; i < sceneNums[mcIndex].length; ++i) {
			int start = sceneNums[mcIndex][i][SCENENUM_START];
			int end = sceneNums[mcIndex][i][SCENENUM_END];
			if (frameIndex >= start && frameIndex <= end) {
				main.setAdLoc(sceneNums[mcIndex][i][SCENENUM_ADSENSE]);
				break;
			}
		}
	}

	/**
	 * Restores positions, visibility, MC start frames from their default scenes and button
	 * selection, then the owner's variables. Only the owner's own items are reset; items inside
	 * placed MCs keep their state.
	 */
	private void resetMC(Variable[] variables, int[][][][] items, boolean[][][][] itemBools) {
		for (int i = 0; i < items.length; ++i) {
			for (int j = 0; j < items[i].length; ++j) {
				for (int k = 0; k < items[i][j].length; ++k) {
					items[i][j][k][ITEMNUM_X] = items[i][j][k][ITEMNUM_DEF_X];
					items[i][j][k][ITEMNUM_Y] = items[i][j][k][ITEMNUM_DEF_Y];
					itemBools[i][j][k][ITEMBOOL_VISIBLE] = itemBools[i][j][k][ITEMBOOL_DEF_VISIBLE];
					if (items[i][j][k][ITEMNUM_TYPE] == ITEMTYPE_MC) {
						int src = items[i][j][k][ITEMNUM_MC_SRC];
						int scene = items[i][j][k][ITEMNUM_MC_DEF_SCENE];
						items[i][j][k][ITEMNUM_MC_FRAMEINDEX] = mcSceneNums[src][scene][SCENENUM_START];
					}
					if (items[i][j][k][ITEMNUM_TYPE] == ITEMTYPE_BUTTON) {
						itemBools[i][j][k][ITEMBOOL_BT_SELECT] = itemBools[i][j][k][ITEMBOOL_BT_DEF_SELECT];
					}
				}
			}
		}
		for (int i = 0; i < variables.length; ++i) {
			variables[i].setDefault();
		}
	}

	/**
	 * Rebuilds the raise context from the owner stored with the touch, with no parent item, before
	 * resolving the path.
	 */
	private void createChild(String hitItem, int type, int index, int src, int frame) {
		raiseType = type;
		raiseIndex = index;
		raiseSrc = src;
		raiseFrame = frame;
		parentItemNums = null;
		parentItemTexts = null;
		parentItemBools = null;
		if (type == VIEW) {
			raiseVariables = viewVariables;
			raiseScripts = viewScripts;
			raiseSceneNums = viewSceneNums;
			raiseKeyNums = viewKeyNums;
			raiseItemNums = viewItemNums;
			raiseItemTexts = viewItemTexts;
			raiseItemBools = viewItemBools;
		}
		if (type == MC) {
			raiseVariables = mcVariables;
			raiseScripts = mcScripts;
			raiseSceneNums = mcSceneNums;
			raiseKeyNums = mcKeyNums;
			raiseItemNums = mcItemNums;
			raiseItemTexts = mcItemTexts;
			raiseItemBools = mcItemBools;
		}
		if (type == DIALOG) {
			raiseVariables = dialogVariables;
			raiseScripts = dialogScripts;
			raiseSceneNums = dialogSceneNums;
			raiseKeyNums = dialogKeyNums;
			raiseItemNums = dialogItemNums;
			raiseItemTexts = dialogItemTexts;
			raiseItemBools = dialogItemBools;
		}
		createChild(hitItem);
	}

	// "a.b.c" のようなアイテム名をたどって子の情報を設定する
	private void createChild(String hitItem) {
		// Starts from the raise context and follows the path one dotted name at a time, in the
		// first covering keyframe of the current child. An MC moves the child context into it; any
		// other item is stored as the childMovieItem and ends the walk with the table fields
		// cleared. Example: for menu.ok, the walk descends into menu's MC, and ok, a button,
		// becomes childMovieItemNums. A name that is not found leaves the context where it is, and
		// the walk goes on with the next name.
		childType = raiseType;
		childIndex = raiseIndex;
		childSrc = raiseSrc;
		childFrame = raiseFrame;
		childVariables = raiseVariables;
		childScripts = raiseScripts;
		childSceneNums = raiseSceneNums;
		childSceneBools = raiseSceneBools;
		childKeyNums = raiseKeyNums;
		childItemNums = raiseItemNums;
		childItemTexts = raiseItemTexts;
		childItemBools = raiseItemBools;
		childMovieItemNums = parentItemNums;
		childMovieItemTexts = parentItemTexts;
		childMovieItemBools = parentItemBools;
		while (hitItem != null && !"".equals(hitItem)) {
			String name;
			int index = hitItem.indexOf(".");
			if (index != -1) {
				name = hitItem.substring(0, index);
				hitItem = hitItem.substring(index + 1, hitItem.length());
			} else {
				name = hitItem.substring(0, hitItem.length());
				hitItem = "";
			}
			boolean isHit = false;
			for (int i = 0; !isHit && i < childKeyNums[childSrc].length; ++i) {
				for (int j = 0; j < childKeyNums[childSrc][i].length; ++j) {
					int keyStart = childKeyNums[childSrc][i][j][KEYFRAMENUM_START];
					int keyEnd = childKeyNums[childSrc][i][j][KEYFRAMENUM_END];
					if (childFrame >= keyStart && childFrame <= keyEnd) {
						for (int k = 0; k < childItemTexts[childSrc][i][j].length; ++k) {
							if (name.equals(childItemTexts[childSrc][i][j][k][ITEMTEXT_NAME])) {
								childMovieItemNums = childItemNums[childSrc][i][j][k];
								childMovieItemTexts = childItemTexts[childSrc][i][j][k];
								childMovieItemBools = childItemBools[childSrc][i][j][k];
								if (childItemNums[childSrc][i][j][k][ITEMNUM_TYPE] == ITEMTYPE_MC) {
									int src = childItemNums[childSrc][i][j][k][ITEMNUM_MC_SRC];
									int frameIndex = childItemNums[childSrc][i][j][k][ITEMNUM_MC_FRAMEINDEX];
									childType = MC;
									childIndex = -1;
									childSrc = src;
									childFrame = frameIndex;
									childVariables = mcVariables;
									childScripts = mcScripts;
									childSceneNums = mcSceneNums;
									childSceneBools = mcSceneBools;
									childKeyNums = mcKeyNums;
									childItemNums = mcItemNums;
									childItemTexts = mcItemTexts;
									childItemBools = mcItemBools;
									isHit = true;
									break;
								}
								// MC以外のアイテムはここで終わり
								childType = -1;
								childIndex = -1;
								childSrc = -1;
								childFrame = -1;
								childVariables = null;
								childScripts = null;
								childSceneNums = null;
								childSceneBools = null;
								childKeyNums = null;
								childItemNums = null;
								childItemTexts = null;
								childItemBools = null;
								return;
							}
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Deselects every button of the group in all open dialogs and in the view, including buttons
	 * inside MCs at any depth, so that setSelectButtonName can then leave just the named one
	 * selected.
	 */
	private void clearSelectButtonName(String groupName) {
		for (int i = 0; i < viewDialogCount; ++i) {
			int src = viewDialog[i][VIEWDIALOG_SRC];
			clearSelectButtonName(groupName, src, dialogItemNums, dialogItemTexts, dialogItemBools);
		}
		clearSelectButtonName(groupName, currentView, viewItemNums, viewItemTexts, viewItemBools);
	}

	private void clearSelectButtonName(String groupName, int src, int[][][][][] items, String[][][][][] itemTexts, boolean[][][][][] itemBools) {
		for (int i = 0; i < itemBools[src].length; ++i) {
			for (int j = 0; j < itemBools[src][i].length; ++j) {
				for (int k = 0; k < itemBools[src][i][j].length; ++k) {
					if (items[src][i][j][k][ITEMNUM_TYPE] == ITEMTYPE_BUTTON && itemTexts[src][i][j][k][ITEMTEXT_BT_GROUP].equals(groupName)) {
						itemBools[src][i][j][k][ITEMBOOL_BT_SELECT] = false;
					}
					if (items[src][i][j][k][ITEMNUM_TYPE] == ITEMTYPE_MC) {
						clearSelectButtonName(groupName, items[src][i][j][k][ITEMNUM_MC_SRC], mcItemNums, mcItemTexts, mcItemBools);
					}
				}
			}
		}
	}

	/**
	 * Only the first matching button is selected, searching the open dialogs from the bottom of
	 * the stack and then the view.
	 */
	private void setSelectButtonName(String groupName, String buttonName) {
		clearSelectButtonName(groupName);
		for (int i = 0; i < viewDialogCount; ++i) {
			int src = viewDialog[i][VIEWDIALOG_SRC];
			if (setSelectButtonName(groupName, buttonName, src, dialogItemNums, dialogItemTexts, dialogItemBools)) {
				return;
			}
		}
		setSelectButtonName(groupName, buttonName, currentView, viewItemNums, viewItemTexts, viewItemBools);
	}

	private boolean setSelectButtonName(String groupName, String buttonName, int src, int[][][][][] items, String[][][][][] itemTexts, boolean[][][][][] itemBools) {
		for (int i = 0; i < itemBools[src].length; ++i) {
			for (int j = 0; j < itemBools[src][i].length; ++j) {
				for (int k = 0; k < itemBools[src][i][j].length; ++k) {
					if (items[src][i][j][k][ITEMNUM_TYPE] == ITEMTYPE_BUTTON && itemTexts[src][i][j][k][ITEMTEXT_BT_GROUP].equals(groupName) && itemTexts[src][i][j][k][ITEMTEXT_NAME].equals(buttonName)) {
						itemBools[src][i][j][k][ITEMBOOL_BT_SELECT] = true;
						return true;
					}
					if (items[src][i][j][k][ITEMNUM_TYPE] == ITEMTYPE_MC && setSelectButtonName(groupName, buttonName, items[src][i][j][k][ITEMNUM_MC_SRC], mcItemNums, mcItemTexts, mcItemBools)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns the name of the first selected button in the group, searching the dialogs from the
	 * bottom and then the view, or the empty string.
	 */
	private String getSelectButtonName(String groupName) {
		for (int i = 0; i < viewDialogCount; ++i) {
			int src = viewDialog[i][VIEWDIALOG_SRC];
			String name = getSelectButtonName(groupName, src, dialogItemNums, dialogItemTexts, dialogItemBools);
			if (name != null && !"".equals(name)) {
				return name;
			}
		}
		return getSelectButtonName(groupName, currentView, viewItemNums, viewItemTexts, viewItemBools);
	}

	private String getSelectButtonName(String groupName, int src, int[][][][][] items, String[][][][][] itemTexts, boolean[][][][][] itemBools) {
		for (int i = 0; i < itemBools[src].length; ++i) {
			for (int j = 0; j < itemBools[src][i].length; ++j) {
				for (int k = 0; k < itemBools[src][i][j].length; ++k) {
					if (items[src][i][j][k][ITEMNUM_TYPE] == ITEMTYPE_BUTTON && itemTexts[src][i][j][k][ITEMTEXT_BT_GROUP].equals(groupName) && itemBools[src][i][j][k][ITEMBOOL_BT_SELECT]) {
						return itemTexts[src][i][j][k][ITEMTEXT_NAME];
					}
					if (items[src][i][j][k][ITEMNUM_TYPE] == ITEMTYPE_MC) {
						String name = getSelectButtonName(groupName, items[src][i][j][k][ITEMNUM_MC_SRC], mcItemNums, mcItemTexts, mcItemBools);
						if (name != null && !"".equals(name)) {
							return name;
						}
					}
				}
			}
		}
		return "";
	}

	/**
	 * Created by system function 11; null until then.
	 */
	private DataPool dataPool;

	private MediaSound[] bgms;

	private MediaSound[] ses;

	/**
	 * Per image index, whether the image is needed at USELEVEL_BASE and at USELEVEL_SCENE.
	 */
	private boolean[][] useImgs;

	/**
	 * Slots stay null until resetViewDatas loads the image.
	 */
	private Image[] imgs;

	/**
	 * Indexed as [part][PARTS_SRC, IN_X, IN_Y, IN_W, IN_H].
	 */
	private int[][] partss;
	/**
	 * Indexed as [button][BUTTON_BASE, SELECT, PRESS, HIT][item][slot].
	 */
	private int[][][][] buttonNums;
	private String[][][][] buttonTexts;
	private boolean[][][][] buttonBools;

	private Variable[] globalVariables;
	/**
	 * Indexed as [RAISE_GLOBALEVENT_ constant][script byte].
	 */
	private byte[][] globalScripts;

	private Variable[] paramVariables;

	/**
	 * MC tables; the view and dialog tables below have the same layout. It is names[owner],
	 * variables[owner][variable], scripts[owner][scene][event][byte],
	 * sceneNums[owner][scene][start, end, ad location], keyNums[owner][layer][keyframe][start,
	 * end] and keyMotion[owner][layer][keyframe], with items and hits as
	 * [owner][layer][keyframe][item][slot].
	 */
	private String[] mcNames;
	private Variable[][] mcVariables;
	private byte[][][][] mcScripts;
	private int[][][] mcSceneNums;
	private String[][][] mcSceneTexts;
	private boolean[][][] mcSceneBools;
	private int[][][][] mcKeyNums;
	private boolean[][][] mcKeyMotion;
	private int[][][][][] mcItemNums;
	private String[][][][][] mcItemTexts;
	private boolean[][][][][] mcItemBools;
	private int[][][][][] mcHitNums;
	private String[][][][][] mcHitTexts;
	private boolean[][][][][] mcHitBools;

	private String[] viewNames;
	private Variable[][] viewVariables;
	private byte[][][][] viewScripts;
	private int[][][] viewSceneNums;
	private String[][][] viewSceneTexts;
	private boolean[][][] viewSceneBools;
	private int[][][][] viewKeyNums;
	private boolean[][][] viewKeyMotion;
	private int[][][][][] viewItemNums;
	private String[][][][][] viewItemTexts;
	private boolean[][][][][] viewItemBools;
	private int[][][][][] viewHitNums;
	private String[][][][][] viewHitTexts;
	private boolean[][][][][] viewHitBools;

	private String[] dialogNames;
	private Variable[][] dialogVariables;
	private byte[][][][] dialogScripts;
	private int[][][] dialogSceneNums;
	private String[][][] dialogSceneTexts;
	private boolean[][][] dialogSceneBools;
	private int[][][][] dialogKeyNums;
	private boolean[][][] dialogKeyMotion;
	private int[][][][][] dialogItemNums;
	private String[][][][][] dialogItemTexts;
	private boolean[][][][][] dialogItemBools;
	private int[][][][][] dialogHitNums;
	private String[][][][][] dialogHitTexts;
	private boolean[][][][][] dialogHitBools;

	/**
	 * Context that createChild resolves from a dotted path. childIndex is -1 inside an MC, and the
	 * table fields are null when the path ends on a non-MC item.
	 */
	private int childType;
	private int childIndex;
	private int childSrc;
	private int childFrame;
	private Variable[][] childVariables;
	private byte[][][][] childScripts;
	private int[][][] childSceneNums;
	private boolean[][][] childSceneBools;
	private int[][][][] childKeyNums;
	private int[][][][][] childItemNums;
	private String[][][][][] childItemTexts;
	private boolean[][][][][] childItemBools;
	private int[] childMovieItemNums;
	private String[] childMovieItemTexts;
	private boolean[] childMovieItemBools;

	/**
	 * Frame of the current view; currentView is -1 until the first view change.
	 */
	private int currentView;
	private int currentFrameIndex;
	/**
	 * Pending view and start frame, -1 when none; set by system functions and applied by gameLoop.
	 */
	private int nextView;
	private int nextFrameIndex;
	/**
	 * Effect for the pending view change and its tick counter; the name stays set until the effect
	 * ends.
	 */
	private String nextEffectName;
	private int nextEffectIndex;


	/**
	 * View frame seen on the previous tick, used for STOP_SCENE; it is -1 after a view change.
	 */
	private int oldFrameIndex;

	private int[][] viewDialog;
	/**
	 * Number of open dialogs; rows of viewDialog at or above this index are unused.
	 */
	private int viewDialogCount;
	/**
	 * Set while a view transition effect plays; input and frame events are held back meanwhile.
	 */
	private boolean isShowEffect;

	public static final int ACTION_END = -1;
	private static final int ALIGN_LEFT = 0;
	private static final int ALIGN_CENTER = 1;
	private static final int ALIGN_RIGHT = 2;
	/**
	 * Indexes of a button's four item lists: normal, selected, pressed and hit areas.
	 */
	private static final int BUTTON_BASE = 0;
	private static final int BUTTON_SELECT = 1;
	private static final int BUTTON_PRESS = 2;
	private static final int BUTTON_HIT = 3;

	/**
	 * Marker bytes that open each construct in a compiled event script; the parser methods compare
	 * script[eventIndex] with them.
	 */
	public static final int BOOLEAN_START = 3;
	public static final int STRING_START = 1;
	public static final int NUMBER_START = 2;
	public static final int SUM_START = 4;
	public static final int STRING_JOIN_START = 5;
	public static final int VARIABLE_GLOBAL_START = 6;
	public static final int VARIABLE_PRIVATE_START = 7;
	public static final int BEAN_START = 8;
	public static final int BEAN_FIELD_START = 9;
	public static final int JOKEN_START = 10;
	public static final int VALUE_SET_START = 11;
	public static final int FUNCTION_SYSTEM_START = 12;
	public static final int FUNCTION_MC_START = 13;
	public static final int FUNCTION_DIALOG_START = 14;
	public static final int IF_START = 15;
	public static final int ELSEIF_START = 16;
	public static final int ELSE_START = 17;
	public static final int FOR_START = 18;
	public static final int WHILE_START = 19;
	/**
	 * STMT_START and STMT_END delimit a block; a -1 byte also ends statement parsing.
	 */
	public static final int STMT_START = 20;
	public static final int STMT_END = 21;
	/**
	 * Indexed by the operator byte of a condition and of a sum, respectively.
	 */
	public static final String[] COMPARETYPE = new String[]{"==", "!=", ">", "<", ">=", "<=", "&&", "||"};
	public static final char[] SUMTYPE = new char[]{'+', '-', '*', '/', '%'};
	public static final int TOUCH_PRESSED_EVENT = 0;
	public static final int TOUCH_RELEASED_EVENT = 1;
	public static final int TOUCH_MOVED_EVENT = 2;
	/**
	 * Owner kinds stored in raiseType, touchType and childType.
	 */
	public static final int VIEW = 0;
	public static final int MC = 1;
	public static final int DIALOG = 2;

	/**
	 * Event indexes into scripts[owner][scene], with one set per owner kind; mcEventType arguments
	 * use the MC set.
	 */
	public static final int RAISE_VIEWEVENT_PRESS_FUNCTION = 0;
	public static final int RAISE_VIEWEVENT_ENTER_VIEW = 1;
	public static final int RAISE_VIEWEVENT_EXIT_VIEW = 2;
	public static final int RAISE_VIEWEVENT_ENTER_SCENE = 3;
	public static final int RAISE_VIEWEVENT_STOP_SCENE = 4;
	public static final int RAISE_VIEWEVENT_EXIT_SCENE = 5;
	public static final int RAISE_VIEWEVENT_ON_FRAME = 6;
	public static final int RAISE_VIEWEVENT_HIT_PRESS = 7;
	public static final int RAISE_VIEWEVENT_HIT_RELEASE = 8;
	public static final int RAISE_VIEWEVENT_HIT_CANCEL = 9;
	public static final int RAISE_MCEVENT_ENTER_SCENE = 0;
	public static final int RAISE_MCEVENT_STOP_SCENE = 1;
	public static final int RAISE_MCEVENT_EXIT_SCENE = 2;
	public static final int RAISE_MCEVENT_ON_FRAME = 3;
	public static final int RAISE_MCEVENT_HIT_PRESS = 4;
	public static final int RAISE_MCEVENT_HIT_RELEASE = 5;
	public static final int RAISE_MCEVENT_HIT_CANCEL = 6;
	public static final int RAISE_DIALOGEVENT_PRESS_FUNCTION = 0;
	public static final int RAISE_DIALOGEVENT_SHOW_DIALOG = 1;
	public static final int RAISE_DIALOGEVENT_CLOSE_DIALOG = 2;
	public static final int RAISE_DIALOGEVENT_ENTER_SCENE = 3;
	public static final int RAISE_DIALOGEVENT_STOP_SCENE = 4;
	public static final int RAISE_DIALOGEVENT_EXIT_SCENE = 5;
	public static final int RAISE_DIALOGEVENT_ON_FRAME = 6;
	public static final int RAISE_DIALOGEVENT_HIT_PRESS = 7;
	public static final int RAISE_DIALOGEVENT_HIT_RELEASE = 8;
	public static final int RAISE_DIALOGEVENT_HIT_CANCEL = 9;
	/**
	 * Indexes into globalScripts.
	 */
	public static final int RAISE_GLOBALEVENT_START_APP = 0;
	public static final int RAISE_GLOBALEVENT_RESUME_APP = 1;
	public static final int RAISE_GLOBALEVENT_PAUSE_APP = 2;
	public static final int RAISE_GLOBALEVENT_END_APP = 3;
	public static final int RAISE_GLOBALEVENT_PRESS_FUNCTION = 4;
	/**
	 * Item type bytes from the asset files; they also index ITEM_NUMS, ITEM_TEXTS and ITEM_BOOLS.
	 */
	private static final int ITEMTYPE_IMAGE = 0;
	private static final int ITEMTYPE_IMAGEPARTS = 1;
	private static final int ITEMTYPE_IMAGEFRAME = 2;
	private static final int ITEMTYPE_TEXT = 3;
	private static final int ITEMTYPE_LINE = 4;
	private static final int ITEMTYPE_RECT = 5;
	private static final int ITEMTYPE_MC = 6;
	private static final int ITEMTYPE_BUTTON = 7;
	private static final int ITEMTYPE_HITRECT = 8;
	private static final int ITEMTYPE_HITCIRCLE = 9;

	private static final int SCENENUM_START = 0;
	private static final int SCENENUM_END = 1;
	private static final int SCENENUM_ADSENSE = 2;
	private static final int KEYFRAMENUM_START = 0;
	private static final int KEYFRAMENUM_END = 1;
	/**
	 * Slots 0 to 4 are common to all items. From slot 5 on, the same index means a different field
	 * for each type, so only the constants of the item's own type may be used on it.
	 */
	private static final int ITEMNUM_TYPE = 0;
	private static final int ITEMNUM_X = 1;
	private static final int ITEMNUM_Y = 2;
	private static final int ITEMNUM_DEF_X = 3;
	private static final int ITEMNUM_DEF_Y = 4;
	private static final int ITEMNUM_IMAGE_SRC = 5;
	private static final int ITEMNUM_IMAGE_FLIPMODE = 6;
	private static final int ITEMNUM_IMAGE_ALPHA = 7;
	private static final int ITEMNUM_IMAGE_SCALE = 8;
	private static final int ITEMNUM_PARTS_SRC = 5;
	private static final int ITEMNUM_PARTS_FLIPMODE = 6;
	private static final int ITEMNUM_PARTS_ALPHA = 7;
	private static final int ITEMNUM_PARTS_SCALE = 8;
	private static final int ITEMNUM_FRAME_SRC = 5;
	private static final int ITEMNUM_FRAME_WIDTH = 6;
	private static final int ITEMNUM_FRAME_HEIGHT = 7;
	private static final int ITEMNUM_FRAME_ALPHA = 8;
	private static final int ITEMNUM_MC_SRC = 5;
	private static final int ITEMNUM_MC_FRAMEINDEX = 6;
	private static final int ITEMNUM_MC_NEXT_SCENE = 7;
	private static final int ITEMNUM_MC_DEF_SCENE = 8;
	private static final int ITEMNUM_MC_OLD_FRAMEINDEX = 9;
	private static final int ITEMNUM_TEXT_ALIGN = 5;
	private static final int ITEMNUM_TEXT_R = 6;
	private static final int ITEMNUM_TEXT_G = 7;
	private static final int ITEMNUM_TEXT_B = 8;
	private static final int ITEMNUM_TEXT_ROWS = 9;
	private static final int ITEMNUM_TEXT_COLS = 10;
	private static final int ITEMNUM_TEXT_LINEHEIGHT = 11;
	private static final int ITEMNUM_LINE_X2 = 5;
	private static final int ITEMNUM_LINE_Y2 = 6;
	private static final int ITEMNUM_LINE_R = 7;
	private static final int ITEMNUM_LINE_G = 8;
	private static final int ITEMNUM_LINE_B = 9;
	private static final int ITEMNUM_RECT_WIDTH = 5;
	private static final int ITEMNUM_RECT_HEIGHT = 6;
	private static final int ITEMNUM_RECT_FILL_R = 7;
	private static final int ITEMNUM_RECT_FILL_G = 8;
	private static final int ITEMNUM_RECT_FILL_B = 9;
	private static final int ITEMNUM_RECT_BORDER_R = 10;
	private static final int ITEMNUM_RECT_BORDER_G = 11;
	private static final int ITEMNUM_RECT_BORDER_B = 12;
	private static final int ITEMNUM_RECT_ALPHA = 13;
	private static final int ITEMNUM_BT_SRC = 5;
	private static final int ITEMNUM_HITRECT_WIDTH = 5;
	private static final int ITEMNUM_HITRECT_HEIGHT = 6;
	private static final int ITEMNUM_HITCIRCLE_WIDTH = 5;
	/**
	 * Bool slots 0 and 1 are common to all items; slots 2 and above depend on the type.
	 */
	private static final int ITEMBOOL_VISIBLE = 0;
	private static final int ITEMBOOL_DEF_VISIBLE = 1;
	/**
	 * Text slot 1 holds the group for buttons and the string for text items.
	 */
	private static final int ITEMTEXT_NAME = 0;
	private static final int ITEMTEXT_BT_GROUP = 1;
	private static final int ITEMTEXT_TEXT_STR = 1;
	private static final int PARTS_SRC = 0;
	private static final int PARTS_IN_X = 1;
	private static final int PARTS_IN_Y = 2;
	private static final int PARTS_IN_W = 3;
	private static final int PARTS_IN_H = 4;
	private static final int ITEMBOOL_RECT_FILL = 2;
	private static final int ITEMBOOL_RECT_BORDER = 3;
	private static final int ITEMBOOL_BT_PRESS = 3;
	private static final int ITEMBOOL_BT_SELECT = 2;
	private static final int ITEMBOOL_BT_DEF_SELECT = 4;

	/**
	 * Slots of a viewDialog row; NEXT_FRAMEINDEX and OLD_FRAMEINDEX are defined further down.
	 */
	private static final int VIEWDIALOG_SRC = 0;
	private static final int VIEWDIALOG_FRAMEINDEX = 1;
	private static final int VIEWDIALOG_MODAL = 2;
	private static final int SCENEBOOL_LOOP = 0;
	private static final int SCENETEXT_NAME = 0;
	/**
	 * Columns of useImgs: base marks stay for the whole run, while scene marks are recomputed on
	 * each view change.
	 */
	public static final int USELEVEL_BASE = 0;
	public static final int USELEVEL_SCENE = 1;
	/**
	 * Indexes into paramVariables.
	 */
	private static final int PARAM_FUNCTIONNAME = 0;
	private static final int PARAM_FRAMEINDEX = 1;
	private static final int PARAM_X = 2;
	private static final int PARAM_Y = 3;
	private static final int PARAM_HITITEM = 4;
	private static final int PARAM_HITNAME = 5;
	private static final int VIEWDIALOG_NEXT_FRAMEINDEX = 3;
	private static final int VIEWDIALOG_OLD_FRAMEINDEX = 4;

	/**
	 * Length of the int array per item type, one past its highest slot: a text item's slots reach
	 * LINEHEIGHT at 11, so it gets 12, and a rect's reach ALPHA at 13, so it gets 14.
	 */
	private static final int[] ITEM_NUMS = new int[] {
		9,		// ITEMTYPE_IMAGE
		9,		// ITEMTYPE_IMAGEPARTS
		9,		// ITEMTYPE_IMAGEFRAME
		12,		// ITEMTYPE_TEXT
		10,		// ITEMTYPE_LINE
		14,		// ITEMTYPE_RECT
		10,		// ITEMTYPE_MC
		7,		// ITEMTYPE_BUTTON
		7,		// ITEMTYPE_HITRECT
		6,		// ITEMTYPE_HITCIRCLE
	};

	/**
	 * Length of the text array per type: two for text and button items, one for the rest.
	 */
	private static final int[] ITEM_TEXTS = new int[] {
		1,		// ITEMTYPE_IMAGE
		1,		// ITEMTYPE_IMAGEPARTS
		1,		// ITEMTYPE_IMAGEFRAME
		2,		// ITEMTYPE_TEXT
		1,		// ITEMTYPE_LINE
		1,		// ITEMTYPE_RECT
		1,		// ITEMTYPE_MC
		2,		// ITEMTYPE_BUTTON
		1,		// ITEMTYPE_HITRECT
		1,		// ITEMTYPE_HITCIRCLE
	};

	/**
	 * Length of the bool array per type: rects need four for the fill and border flags, and
	 * buttons five, up to DEF_SELECT.
	 */
	private static final int[] ITEM_BOOLS = new int[] {
		2,		// ITEMTYPE_IMAGE
		2,		// ITEMTYPE_IMAGEPARTS
		2,		// ITEMTYPE_IMAGEFRAME
		2,		// ITEMTYPE_TEXT
		2,		// ITEMTYPE_LINE
		4,		// ITEMTYPE_RECT
		2,		// ITEMTYPE_MC
		5,		// ITEMTYPE_BUTTON
		2,		// ITEMTYPE_HITRECT
		2,		// ITEMTYPE_HITCIRCLE
	};
}
