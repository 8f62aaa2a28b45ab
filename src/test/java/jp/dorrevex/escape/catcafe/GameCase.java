/*
 * Base class for the game tests. Before each test it serves empty parts, button, mc and dialog
 * data. A test puts the rest and calls start, which adds a default global.dat when none was put
 * and only then launches the app. After each test it opens any held gate, ends the host and
 * deletes save files. Helpers read the trace log and compare screen pixels with a small tolerance.
 */
package jp.dorrevex.escape.catcafe;

import static jp.dorrevex.escape.catcafe.Dat.*;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs a game as the program joins it: the real Main (TestMain hands over the test's .dat
 * files) on the stand-in display, with the game's own thread. Scripts report through the trace
 * log and the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDisplay.class)
public abstract class GameCase {

	protected Host host;

	@Before
	public void clearData() {
		TestMain.ASSETS.clear();
		for (String name : new String[] {"parts", "button", "mc", "dialog"}) {
			// A single 0 byte is a list with count 0, so a test need put only the files it uses.
			TestMain.ASSETS.put(name + ".dat", new byte[] {0});
		}
	}

	@After
	public void end() {
		if (TestMain.GATE != null) {
			// Opened before ending the host, so nothing is left waiting on it.
			TestMain.GATE.countDown();
			TestMain.GATE = null;
		}
		if (host != null) {
			host.end();
		}
		File[] files = Host.DATA.listFiles();
		for (int i = 0; files != null && i < files.length; ++i) {
			// Save and memo files written during a test would otherwise carry over into the next
			// one.
			if (files[i].getName().matches("s\\d+\\.sp|memo\\d+\\.png")) {
				files[i].delete();
			}
		}
	}

	protected void put(String name, byte[] data) {
		TestMain.ASSETS.put(name, data);
	}

	/** Starts with these views; a global.dat the test has not put shows view 0 at scene 0. */
	protected void start(byte[]... views) {
		if (!TestMain.ASSETS.containsKey("global.dat")) {
			put("global.dat", global(new byte[0][], script(sys(3, num(0), num(0)))));
		}
		put("view.dat", new Dat().list(views).get());
		// The host starts the app at once, so every put must come before start.
		host = new Host(TestMain.class);
	}

	protected static List<String> traces() {
		List<String> list = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("trace")) {
			list.add(item.msg);
		}
		return list;
	}

	/** Waits, up to 10 s, until the game has traced msg. */
	protected void await(String msg) {
		long end = System.currentTimeMillis() + 10000;
		while (!traces().contains(msg)) {
			if (System.currentTimeMillis() > end) {
				fail("no trace \"" + msg + "\" in " + traces());
			}
			// Polling through waitMs keeps the main looper running, and the test fails at once if
			// a game thread died.
			host.waitMs(20);
		}
	}

	protected static int count(String msg) {
		int n = 0;
		for (String trace : traces()) {
			n += trace.equals(msg) ? 1 : 0;
		}
		return n;
	}

	protected static boolean isColor(Bitmap screen, int x, int y, int rgb) {
		int p = screen.getPixel(x, y);
		// Each channel within 7 of the expected value; alpha is ignored.
		return Math.abs(Color.red(p) - Color.red(rgb)) < 8 && Math.abs(Color.green(p) - Color.green(rgb)) < 8
				&& Math.abs(Color.blue(p) - Color.blue(rgb)) < 8;
	}

	protected static void assertColor(Bitmap screen, int x, int y, int rgb) {
		assertTrue(String.format("(%d, %d) is %08x, not %06x", x, y, screen.getPixel(x, y), rgb), isColor(screen, x, y, rgb));
	}

	/** Whether any pixel in the rectangle has that colour. */
	protected static boolean hasColor(Bitmap screen, int x, int y, int w, int h, int rgb) {
		// Scans x to x + w - 1 and y to y + h - 1, stopping at the first match.
		for (int i = x; i < x + w; ++i) {
			for (int j = y; j < y + h; ++j) {
				if (isColor(screen, i, j, rgb)) {
					return true;
				}
			}
		}
		return false;
	}

	/** A view of one looping scene at frame 0 with these scripts and a white background under its items. */
	protected static byte[] view(String name, byte[][] items, byte[][] hits, Object... events) {
		byte[][] all = new byte[items.length + 1][];
		System.arraycopy(items, 0, all, 0, items.length);
		// The background goes last, under the items as the doc says; hits go on the same key.
		all[items.length] = fill("bg", 0, 0, 800, 480, 0xFFFFFF);
		return object(name, new byte[0][], new byte[][] {scene(0, 0, "s", true, 0, events)}, layer(key(0, 0, false, all, hits)));
	}

	protected static byte[] dialog(String name, Object... events) {
		// A dialog has no layers, only its scene's scripts.
		return object(name, new byte[0][], new byte[][] {scene(0, 0, "s", true, 0, events)});
	}
}
