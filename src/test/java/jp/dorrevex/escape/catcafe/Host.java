/*
 * Ties a Robolectric activity controller to real time. The constructor starts Main and finds its
 * Canvas. waitMs alternates between running the main looper and sleeping. The input and life-cycle
 * methods each wait afterwards so the game thread can react. Every wait checks whether a game
 * thread died and, if so, fails with its cause.
 */
package jp.dorrevex.escape.catcafe;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/**
 * Does the host's part for Play and the tests: makes the app's data folder as a device has it,
 * starts Main through its life cycle with window focus, keeps the main looper running while the
 * game's own thread runs in real time, and touches and keys as a player does.
 */
public class Host {

	public static final File DATA = new File("/data/data/jp.dorrevex.escape.catcafe");

	public final ActivityController<? extends Main> controller;
	public final Main main;
	public final Canvas canvas;
	private boolean isPaused;
	/** What ended a game thread: the life cycle would then wait for ever, so the run stops. */
	private static volatile Throwable died;

	public Host(Class<? extends Main> activity) {
		DATA.mkdirs();
		// Cleared for each new host, so a death in an earlier test does not fail this one.
		died = null;
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				// Written on the dying thread; volatile lets the test thread see it at its next
				// check.
				died = e;
			}
		});
		// setup runs create, start and resume; focus is given afterwards, as on a device.
		controller = Robolectric.buildActivity(activity).setup();
		controller.windowFocusChanged(true);
		main = controller.get();
		ViewGroup content = main.findViewById(android.R.id.content);
		// content holds Main's FrameLayout, whose first child is the Canvas as added in onCreate.
		canvas = (Canvas) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	/** Lets real time pass while the main looper runs what the game thread posts. */
	public void waitMs(long ms) {
		long end = System.currentTimeMillis() + ms;
		// Runs at least once, so waitMs(0) still checks and idles the looper.
		do {
			check();
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		} while (System.currentTimeMillis() < end);
	}

	public void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// x and y are screen pixels, before any scaling to game units.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		main.getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
		// Each touch waits 150 ms so that the game thread handles it before the next one.
		waitMs(150);
	}

	public void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	public void drag(int x1, int y1, int x2, int y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 8; ++i) {
			// Step i moves i eighths of the way; e.g. 0 to 100 gives 12, 25, 37 and so on, ending
			// exactly at 100.
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
	}

	public void key(int keyCode) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		waitMs(200);
	}

	private static void check() {
		if (died != null) {
			throw new AssertionError("the game thread died", died);
		}
	}

	/** As a player leaves the app: the window loses focus, then the activity pauses. */
	public void pause() {
		check();
		controller.windowFocusChanged(false);
		controller.pause();
		isPaused = true;
	}

	public void resume() {
		controller.resume();
		controller.windowFocusChanged(true);
		isPaused = false;
	}

	public void end() {
		check();
		// Pausing first keeps the device order of focus loss, pause, stop and destroy; a host
		// already paused skips it.
		if (!isPaused) {
			pause();
		}
		controller.stop();
		controller.destroy();
	}

	/** The surface's picture with the views that lie over the Canvas (the ads) drawn on it. */
	public Bitmap screen() {
		Bitmap shot = ((ShadowDisplay) Shadow.extract(canvas)).copy();
		android.graphics.Canvas c = new android.graphics.Canvas(shot);
		ViewGroup layout = (ViewGroup) canvas.getParent();
		// Index 0 is the Canvas itself; the children after it, the ads, are drawn over the copy at
		// their layout positions.
		for (int i = 1; i < layout.getChildCount(); ++i) {
			View view = layout.getChildAt(i);
			c.save();
			c.translate(view.getLeft(), view.getTop());
			view.draw(c);
			c.restore();
		}
		return shot;
	}
}
