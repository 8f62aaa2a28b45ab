/*
 * Tests of the activity life cycle, the ad banners and the on-screen pad. Each test puts game data
 * built with the Dat helpers, starts the host and then drives it with pauses, keys, taps or raw
 * touch events. It checks trace lines, screen pixels or what a listener saw. The pad tests go
 * through send, which builds a multi-pointer MotionEvent and dispatches it to the window, so
 * touches take the same path as real input. Recorder is added as a CATPadListener and keeps the
 * pad keys held and a log of the touch presses and releases the pad hands on.
 */
package jp.dorrevex.escape.catcafe;

import static jp.dorrevex.escape.catcafe.Dat.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/** Life cycle, ads, the virtual pad. */
public class LifeAdPadTest extends GameCase {

	/**
	 * Colour expected where the banner shows. assertColor compares it with single screen pixels.
	 */
	private static final int BANNER = 0xf0c020;

	@Test
	public void theLifeCycleRunsItsScriptsAndFocusStopsAndStartsTheLoop() throws Exception {
		// The global script's later slots trace resume, pause and end. The test counts these names
		// to see which life-cycle script has run.
		put("global.dat", global(new byte[0][], script(sys(3, num(0), num(0))), script(trace("resume")),
				script(trace("pause")), script(trace("end"))));
		start(view("v", items(), items(), Canvas.RAISE_VIEWEVENT_ON_FRAME, script(trace("frame"))));
		await("frame");
		assertTrue(traces().contains("resume"));
		host.pause();
		assertTrue(traces().contains("pause"));
		// The frame count is read only after the pause trace, so any frame drawn before the pause
		// is already included and must not grow during the wait.
		int frames = count("frame");
		host.waitMs(500);
		assertEquals("no frames while the focus is lost", frames, count("frame"));
		host.resume();
		host.waitMs(500);
		// Two resume traces: one from starting and one from host.resume.
		assertEquals(2, count("resume"));
		assertTrue(count("frame") > frames);
		host.end();
		host = null;
		assertTrue(traces().contains("end"));
		// MediaSound keeps its sound pool in a static field, read here by reflection. A null value
		// after end means the pool was released.
		Field pool = MediaSound.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		assertNull("released", pool.get(null));
	}

	@Test
	public void aPauseDuringStartUpExitsAndLetsTheLifeCycleEnd() throws Exception {
		// While GATE is open, TestMain blocks on reading global.dat, so the pause below arrives
		// while start-up is still held.
		TestMain.GATE = new CountDownLatch(1);
		start(view("v", items(), items()));
		host.controller.pause();
		// Releasing the gate lets start-up continue after the pause. The loop then polls up to 100
		// × 50 ms, that is 5 s, for the activity to finish.
		TestMain.GATE.countDown();
		for (int i = 0; i < 100 && !host.main.isFinishing(); ++i) {
			host.waitMs(50);
		}
		assertTrue("the app exits", host.main.isFinishing());
		final Canvas canvas = host.canvas;
		// lostFocus runs on its own daemon thread with a 3 s join. If it waits for a game loop
		// that never ran, the assertion fails instead of hanging the run, and the daemon flag
		// keeps a stuck thread from holding the JVM.
		Thread focusLost = new Thread(new Runnable() {
			@Override
			public void run() {
				canvas.lostFocus();
			}
		});
		focusLost.setDaemon(true);
		focusLost.start();
		focusLost.join(3000);
		// The controller is kept before host is cleared, so stop and destroy are driven here by
		// hand.
		ActivityController<? extends Main> controller = host.controller;
		host = null;
		assertFalse("lostFocus waits for a game loop that never ran", focusLost.isAlive());
		controller.stop();
		controller.destroy();
	}

	@Test
	public void aFailedRefreshKeepsTheAdMobBannerThatLoaded() {
		start(view("v", items(), items()));
		// The AdUnit is built directly on the host's activity and given an AdMob id, apart from
		// the game's own banners.
		AdUnit unit = new AdUnit(host.main, "en");
		unit.setAdMobId("admob-banner");
		unit.start();
		// what the SDK reports: the first load, then a refresh that fails
		unit.adMobListener.onAdLoaded();
		// A load followed by a failed refresh must leave exactly one child, the AdView that
		// loaded.
		unit.adMobListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
		host.waitMs(100);
		assertEquals(1, unit.getChildCount());
		assertTrue(unit.getChildAt(0) instanceof AdView);
		unit.end();
	}

	@Test
	public void theHouseBannerFollowsTheScenesAndDialogsAndOpensItsSite() {
		// n is an unsaved global counter from 0 to 10. Each press-function event, raised here by
		// BACK, adds one, so three BACK presses run the three branches in turn.
		byte[] n = global("n");
		put("global.dat", global(new byte[][] {unsaved(intVar("n", 0, 10, 0))}, script(sys(3, num(0), num(0)))));
		put("dialog.dat", new Dat().list(dialog("d")).get());
		byte[] pressFunction = script(set(n, sum('+', n, num(1))),
				ifThen(cmp("==", n, num(1)), mcf(0, "", str("top"))),
				elseIf(cmp("==", n, num(2)), sys(8, str("d"), bool(false))),
				elseIf(cmp("==", n, num(3)), sys(9)));
		// Two scenes, bottom and top, each place the house banner at its AdUnit location. The
		// white full-screen fill makes any pixel outside the banner read 0xFFFFFF.
		start(object("v", new byte[0][], new byte[][] {
				scene(0, 0, "bottom", true, AdUnit.LOCATION_BOTTOM, Canvas.RAISE_VIEWEVENT_PRESS_FUNCTION, pressFunction),
				scene(1, 1, "top", true, AdUnit.LOCATION_TOP, Canvas.RAISE_VIEWEVENT_PRESS_FUNCTION, pressFunction)},
				layer(key(0, 1, false, items(fill("bg", 0, 0, 800, 480, 0xFFFFFF))))));
		host.waitMs(500);
		// On the 800×480 landscape screen, y 470 lies in a bottom banner and y 10 in a top one.
		assertColor(host.screen(), 10, 470, BANNER);
		assertColor(host.screen(), 10, 10, 0xFFFFFF);
		host.key(KeyEvent.KEYCODE_BACK);
		host.waitMs(300);
		assertColor(host.screen(), 10, 10, BANNER);
		assertColor(host.screen(), 10, 470, 0xFFFFFF);
		host.key(KeyEvent.KEYCODE_BACK);
		host.waitMs(300);
		// After the second press the top pixel is white. After the third press the banner shows at
		// the top again.
		assertColor(host.screen(), 10, 10, 0xFFFFFF);
		host.key(KeyEvent.KEYCODE_BACK);
		host.waitMs(300);
		assertColor(host.screen(), 10, 10, BANNER);

		// Tapping the banner starts an activity whose data string is the site checked below.
		host.tap(10, 10);
		assertEquals("http://escape-games.example/sp_en/", shadowOf(host.main).getNextStartedActivity().getDataString());
	}

	/** Records what the pad hands on after Canvas and MemoCanvas, and the directions held. */
	private static class Recorder implements CATPad.CATPadListener {
		/**
		 * A set, so a repeated press of one id counts once and a release removes it whatever the
		 * order.
		 */
		final Set<Integer> held = new HashSet<Integer>();
		/**
		 * Pointer id of each touch press and release the pad passes on, in order.
		 */
		final List<String> touches = new ArrayList<String>();

		public void keyPressed(CATPad.CATPadEvent ev) {
			held.add(ev.getId());
		}

		public void keyReleased(CATPad.CATPadEvent ev) {
			held.remove(ev.getId());
		}

		public void touchPressed(CATPad.CATPadEvent ev) {
			touches.add("press " + ev.getId());
		}

		/**
		 * Moves are not recorded. The tests only check presses and releases.
		 */
		public void touchMove(CATPad.CATPadEvent ev) {
		}

		public void touchReleased(CATPad.CATPadEvent ev) {
			touches.add("release " + ev.getId());
		}
	}

	/**
	 * idXY holds triples of pointer id, x and y, and count is length / 3. For example,
	 * send(ACTION_DOWN, 0, 120, 60) is one pointer, id 0, at (120, 60), and values past the last
	 * full triple are ignored.
	 */
	private void send(int action, int... idXY) {
		int count = idXY.length / 3;
		int[] ids = new int[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; ++i) {
			ids[i] = idXY[i * 3];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = idXY[i * 3 + 1];
			coords[i].y = idXY[i * 3 + 2];
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now. Meta state is 0, x and y precision are 1, and
		// device id, edge flags, source and flags are 0.
		MotionEvent event = MotionEvent.obtain(now, now, action, count, ids, coords, 0, 1, 1, 0, 0, 0, 0);
		// Dispatching to the decor view sends the event through the window's whole view tree. It
		// is then recycled, and the 100 ms wait lets the game act on it.
		host.main.getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
		host.waitMs(100);
	}

	@Test
	public void thePadLetsGoOfTheLiftedFingersButtonAndOfAllOnCancel() {
		start(view("v", items(), items()));
		host.waitMs(300);
		CATPad pad = host.canvas.catPad;
		Recorder recorder = new Recorder();
		pad.addCATPadListener(recorder);
		// The loop counts down, so it enables every function key id from KEY_FUNC0 down to
		// KEY_FUNC2.
		for (int id = CATPad.KEY_FUNC0; id >= CATPad.KEY_FUNC2; --id) {
			pad.useButton(id, true);
		}
		// function keys at (120, 60), (706, 60) and (120, 150); three fingers, then the first and
		// the third lift, so the third is lifted at index 1
		int down = MotionEvent.ACTION_POINTER_DOWN;
		int up = MotionEvent.ACTION_POINTER_UP;
		int shift = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		send(MotionEvent.ACTION_DOWN, 0, 120, 60);
		send(down | (1 << shift), 0, 120, 60, 1, 706, 60);
		send(down | (2 << shift), 0, 120, 60, 1, 706, 60, 2, 120, 150);
		assertEquals(keys(CATPad.KEY_FUNC0, CATPad.KEY_FUNC1, CATPad.KEY_FUNC2), recorder.held);
		// Index 0 lifts pointer 0 at (120, 60), which releases KEY_FUNC0. Of the two pointers
		// left, index 1 is id 2 at (120, 150), so KEY_FUNC2 goes next and only KEY_FUNC1 stays
		// held.
		send(up, 0, 120, 60, 1, 706, 60, 2, 120, 150);
		send(up | (1 << shift), 1, 706, 60, 2, 120, 150);
		assertEquals(keys(CATPad.KEY_FUNC1), recorder.held);
		send(MotionEvent.ACTION_UP, 1, 706, 60);
		assertEquals(keys(), recorder.held);

		send(MotionEvent.ACTION_DOWN, 0, 120, 60);
		send(MotionEvent.ACTION_CANCEL, 0, 120, 60);
		assertEquals("a cancel lets the key go", keys(), recorder.held);
		// After the cancel, the same key must respond to a fresh press rather than staying stuck
		// as released.
		send(MotionEvent.ACTION_DOWN, 0, 120, 60);
		assertEquals("and it takes a new press", keys(CATPad.KEY_FUNC0), recorder.held);
		send(MotionEvent.ACTION_UP, 0, 120, 60);
	}

	private static Set<Integer> keys(Integer... ids) {
		return new HashSet<Integer>(Arrays.asList(ids));
	}

	@Test
	public void thePadsJoystickGivesEightDirectionsSlidesOffAndSharesTouches() {
		start(view("v", items(), items(hitRect("area", 300, 200, 200, 100)),
				Canvas.RAISE_VIEWEVENT_HIT_PRESS, script(trace(join(str("press "), priv("hitName"))))));
		host.waitMs(300);
		CATPad pad = host.canvas.catPad;
		pad.useButton(CATPad.KEY_JOYSTICK, true);
		Recorder recorder = new Recorder();
		pad.addCATPadListener(recorder);
		// the joystick of the pad's own layout: centre (h / 4, h * 3 / 4) on a landscape screen
		int cx = 120;
		int cy = 360;
		// Points at radius about 20 around the clock from the right, with y growing downward, so
		// {0, 20} is down. The diagonals use 14 because 20 / √2 ≈ 14.
		int[][] moves = {{20, 0}, {14, 14}, {0, 20}, {-14, 14}, {-20, 0}, {-14, -14}, {0, -20}, {14, -14}};
		List<Set<Integer>> expected = Arrays.asList(keys(CATPad.KEY_RIGHT), keys(CATPad.KEY_RIGHT, CATPad.KEY_DOWN),
				keys(CATPad.KEY_DOWN), keys(CATPad.KEY_DOWN, CATPad.KEY_LEFT), keys(CATPad.KEY_LEFT),
				keys(CATPad.KEY_LEFT, CATPad.KEY_UP), keys(CATPad.KEY_UP), keys(CATPad.KEY_UP, CATPad.KEY_RIGHT));
		// The finger goes down 20 px right of the centre, so the first move, also to the right,
		// keeps KEY_RIGHT.
		send(MotionEvent.ACTION_DOWN, 0, cx + 20, cy);
		for (int i = 0; i < moves.length; ++i) {
			send(MotionEvent.ACTION_MOVE, 0, cx + moves[i][0], cy + moves[i][1]);
			assertEquals("direction " + i, expected.get(i), recorder.held);
		}
		// two radii off the stick, the touch is let go and pressed anew on the game
		send(MotionEvent.ACTION_MOVE, 0, 400, 250);
		assertEquals(keys(), recorder.held);
		assertEquals(Arrays.asList("press 0"), recorder.touches);
		await("press area");
		send(MotionEvent.ACTION_UP, 0, 400, 250);

		send(MotionEvent.ACTION_DOWN, 0, cx + 20, cy);
		assertEquals(keys(CATPad.KEY_RIGHT), recorder.held);
		// The second finger at (350, 220) is also inside the area, so the hit press is traced a
		// second time while the stick is still held.
		send(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, cx + 20, cy, 1, 350, 220);
		host.waitMs(200);
		assertEquals("a second finger reaches the game", 2, count("press area"));
		send(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, cx + 20, cy, 1, 350, 220);
		send(MotionEvent.ACTION_UP, 0, cx + 20, cy);
		assertEquals(keys(), recorder.held);

		send(MotionEvent.ACTION_DOWN, 0, cx, cy - 20);
		// isPressed is checked on the pad itself as well as through the listener, so the cancel
		// must clear both.
		assertTrue(pad.isPressed(CATPad.KEY_UP));
		send(MotionEvent.ACTION_CANCEL, 0, cx, cy - 20);
		assertEquals("a cancel lets the stick go", keys(), recorder.held);
		assertFalse(pad.isPressed(CATPad.KEY_UP));

		// With the memo visible, a press on the stick and one on the game area follow. The checks
		// then expect no direction held.
		host.canvas.memoCanvas.setVisible(true);
		send(MotionEvent.ACTION_DOWN, 0, cx + 20, cy);
		send(MotionEvent.ACTION_UP, 0, cx + 20, cy);
		send(MotionEvent.ACTION_DOWN, 0, 400, 250);
		send(MotionEvent.ACTION_UP, 0, 400, 250);
		assertEquals("the memo takes what the pad hands on", keys(), recorder.held);
		assertEquals(4, recorder.touches.size());
	}
}
