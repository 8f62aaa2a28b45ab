/*
 * Robolectric tests that run the whole game on generated data and check it through the screen
 * bitmap and the trace log. The first checks the loading screen and the letterboxed first view
 * with no test data. The second draws every item kind plus a motion tween. The third drives taps,
 * a drag and releases through view, button, MC and dialog hit events. The last runs assignments,
 * arithmetic, comparisons and branches, then compares the traced results.
 */
package jp.dorrevex.escape.catcafe;

import static jp.dorrevex.escape.catcafe.Dat.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Start, drawing a view, touch, scripts. */
public class DrawTouchScriptTest extends GameCase {

	private static final int BROWN = 0x6b4226;

	@Test
	@Config(qualifiers = "w1200dp-h600dp-land")
	public void startShowsLoadingThenTheShippedFirstViewScaledAndCentred() {
		// Clears the assets clearData put, so this test serves no .dat data of its own.
		TestMain.ASSETS.clear();
		TestMain.GATE = new CountDownLatch(1);
		host = new Host(TestMain.class);
		host.waitMs(300);
		Bitmap loading = host.screen();
		// While GATE is held, the screen is black with white loading text.
		assertColor(loading, 110, 10, 0x000000);
		assertTrue("NowLoading", hasColor(loading, 400, 270, 400, 40, 0xFFFFFF));

		// Releasing the gate lets loading go on; 1.5 s later the first view is up.
		TestMain.GATE.countDown();
		host.waitMs(1500);
		Bitmap title = host.screen();
		// 800x480 scaled by 1.25 to 1000x600, centred at x 100
		assertColor(title, 105, 10, BROWN);
		assertColor(title, 1095, 590, BROWN);
		// x 95 and 1105 fall just outside the 1000 px wide picture, which spans 100 to 1099.
		assertFalse(isColor(title, 95, 10, BROWN));
		assertFalse(isColor(title, 1105, 10, BROWN));
		assertTrue("the game's name", hasColor(title, 400, 240, 400, 60, 0xFFFFFF));
	}

	@Test
	public void aViewDrawsEachItemKindAndTweensMotionKeyframes() {
		// The value "." is what the %word% text shows in a non-Japanese locale.
		put("global.dat", global(new byte[][] {unsaved(strVar("word", ".", 0))}, script(sys(3, num(0), num(0)))));
		put("parts.dat", new Dat().list(part(0, 0, 0, 40, 30)).get());
		put("mc.dat", new Dat().list(object("m", new byte[0][], new byte[][] {scene(0, 0, "s", true, 0)},
				layer(key(0, 0, false, items(fill("blue", 0, 0, 20, 20, 0x0000FF)))))).get());
		put("button.dat", new Dat().list(button(items(fill("base", 0, 0, 60, 30, 0x808080)),
				items(fill("sel", 0, 0, 60, 30, 0xFFFF00)), items(fill("prs", 0, 0, 60, 30, 0xFF0000)), items())).get());
		byte[] items = layer(key(0, 40, false, items(
				text("t1", 10, 300, "JJJJJJJJJJ;%word%", 0, 0x000000, 1, 20, 20),
				text("t2", 10, 400, "MMMM", 0, 0x000000, 1, 20, 20),
				line("ln", 300, 300, 400, 300, 0x00FF00),
				rect("half", 300, 350, 50, 50, 0xFF0000, 0x0000FF, 128, true, true),
				image("img", 500, 300, 0, 0, 255, 10),
				parts("pt", 600, 300, 0, 0, 255, 200),
				frame("fr", 700, 300, 0, 60, 40, 255),
				mc("child", 100, 100, 0, 0),
				button("bt", 200, 100, 0, "g", false),
				fill("neg", -10, 450, 30, 20, 0xFF00FF))));
		byte[] motion = layer(key(0, 40, true, items(fill("mv", 0, 200, 20, 20, 0x00FFFF))),
				key(40, 40, false, items(fill("mv", 400, 200, 20, 20, 0x00FFFF))));
		byte[] background = layer(key(0, 40, false, items(fill("bg", 0, 0, 800, 480, 0xFFFFFF))));
		// Each frame traces MC function 4, which the test reads as the current frame number.
		start(object("v", new byte[0][], new byte[][] {scene(0, 40, "s", false, 0,
				Canvas.RAISE_VIEWEVENT_ON_FRAME, script(trace(mcf(4, ""))))}, items, motion, background));
		await("10");
		// Pausing before reading the traces and the screen keeps the frame number and the picture
		// together.
		host.pause();
		List<String> frames = traces();
		int frame = Integer.parseInt(frames.get(frames.size() - 1));
		Bitmap s = host.screen();

		assertColor(s, 5, 5, 0xFFFFFF);
		// In a non-Japanese locale t1 shows only "." near x 10, so nothing black lies from x 30
		// on.
		assertFalse("the other language's part, with %word% replaced by \".\"", hasColor(s, 30, 300, 200, 25, 0x000000));
		assertTrue(hasColor(s, 10, 300, 20, 25, 0x000000));
		assertTrue("text", hasColor(s, 10, 400, 200, 25, 0x000000));
		assertColor(s, 350, 300, 0x00FF00);
		// Red at alpha 128 over the white background blends to about 0xFF7F7F; the blue border
		// lies on the left edge at x 300.
		assertColor(s, 325, 375, 0xFF7F7F);
		assertColor(s, 300, 375, 0x0000FF);
		assertColor(s, 540, 320, BROWN);
		assertColor(s, 590, 320, 0xFFFFFF);
		// Part 0 is 40x30, and scale 200 makes it 80x60 from (600,300), so 670 is inside it and
		// 690 outside.
		assertColor(s, 670, 350, BROWN);
		assertColor(s, 690, 330, 0xFFFFFF);
		// The 60 px wide frame covers x 700 to 759.
		assertColor(s, 730, 320, BROWN);
		assertColor(s, 765, 320, 0xFFFFFF);
		assertColor(s, 110, 110, 0x0000FF);
		assertColor(s, 125, 110, 0xFFFFFF);
		assertColor(s, 230, 115, 0x808080);
		// The fill at x -10, 30 px wide, is clipped to x 0 to 19.
		assertColor(s, 5, 455, 0xFF00FF);
		assertColor(s, 25, 455, 0xFFFFFF);
		assertTrue("frame " + frame + " is between the keys", frame > 0 && frame < 40);
		// The key tweens x from 0 at frame 0 to 400 at frame 40, 10 px a frame, so at frame f the
		// 20 px square spans 10f to 10f + 19; e.g. frame 12 covers 120 to 139, checked at 130 and
		// 145.
		assertColor(s, frame * 10 + 10, 210, 0x00FFFF);
		assertColor(s, frame * 10 + 25, 210, 0xFFFFFF);
	}

	@Test
	@Config(qualifiers = "w1200dp-h600dp-land")
	public void touchesRaiseHitEventsInGameUnitsAndPressButtons() {
		put("button.dat", new Dat().list(button(items(fill("base", 0, 0, 80, 40, 0x808080)),
				items(fill("sel", 0, 0, 80, 40, 0xFFFF00)), items(fill("prs", 0, 0, 80, 40, 0xFF0000)),
				items(hitRect("hit", 0, 0, 80, 40)))).get());
		put("mc.dat", new Dat().list(object("box", new byte[0][], new byte[][] {scene(0, 0, "s", true, 0,
				Canvas.RAISE_MCEVENT_HIT_PRESS, script(trace(join(str("mc press "), join(priv("hitName"),
						join(str(" "), join(priv("x"), join(str(","), priv("y")))))))))},
				layer(key(0, 0, false, items(), hitRect("lid", 0, 0, 40, 40))))).get());
		put("dialog.dat", new Dat().list(dialog("modal", Canvas.RAISE_DIALOGEVENT_HIT_PRESS,
				script(trace(join(str("dialog press "), priv("hitName")))))).get());
		byte[] hitName = priv("hitName");
		start(view("v", items(button("b1", 400, 320, 0, "g", false), mc("box", 560, 320, 0, 0)),
				items(hitRect("door", 80, 80, 160, 160), hitCircle("ball", 400, 80, 80)),
				Canvas.RAISE_VIEWEVENT_HIT_PRESS, script(trace(join(str("press "), hitName)),
						trace(join(str("item "), priv("hitItem"))), trace(join(priv("x"), join(str(","), priv("y"))))),
				Canvas.RAISE_VIEWEVENT_HIT_RELEASE, script(trace(join(str("release "), hitName)),
						ifThen(cmp("==", hitName, str("ball")), sys(8, str("modal"), bool(true)))),
				Canvas.RAISE_VIEWEVENT_HIT_CANCEL, script(trace(join(str("cancel "), hitName)))));
		host.waitMs(500);
		// screen = 100 + 1.25 * game x, 1.25 * game y
		host.tap(300, 200);
		await("release door");
		// hitItem is empty for the view's own hits, and the coordinates are in game units.
		assertEquals(Arrays.asList("press door", "item ", "160,160", "release door"), traces());

		// (650, 425) is game (440, 340), inside b1's hit at local (40, 20); while held the button
		// shows its press red, and after release its select yellow.
		host.touch(MotionEvent.ACTION_DOWN, 650, 425);
		await("press b1.hit");
		assertTrue(traces().contains("item b1"));
		host.waitMs(200);
		assertColor(host.screen(), 650, 425, 0xFF0000);
		host.touch(MotionEvent.ACTION_UP, 650, 425);
		await("release b1.hit");
		host.waitMs(200);
		assertColor(host.screen(), 650, 425, 0xFFFF00);

		// (825, 425) is game (580, 340), 20 px into box at (560, 320), so the MC's lid reports
		// local 20,20 and the view sees box.lid.
		host.tap(825, 425);
		await("mc press lid 20,20");
		assertTrue(traces().contains("press box.lid"));

		// The press starts on door and ends over ball at game (440, 120), and the traced result is
		// a cancel on ball, not a release.
		host.touch(MotionEvent.ACTION_DOWN, 300, 200);
		host.touch(MotionEvent.ACTION_MOVE, 650, 150);
		host.touch(MotionEvent.ACTION_UP, 650, 150);
		await("cancel ball");

		// Releasing on ball opens the modal dialog through system function 8.
		host.tap(650, 150);
		await("release ball");
		host.tap(300, 200);
		await("dialog press ");
		// While the dialog is open, the tap on door goes to it; only the first tap and the drag's
		// down pressed door.
		assertEquals("the view under the modal dialog", 2, count("press door"));
	}

	@Test
	public void scriptsAssignCalculateCompareAndBranch() {
		put("global.dat", global(new byte[][] {unsaved(intVar("a", 0, 1000, -1000)), unsaved(boolVar("f", false))},
				script(sys(3, num(0), num(0)))));
		byte[] a = global("a");
		byte[] p = priv("p");
		byte[] enter = script(
				set(a, num(7)),
				set(p, sum('*', a, num(6))),
				trace(p),
				set(priv("x"), num(5)),
				trace(priv("x")),
				trace(sum('-', num(10), num(3))),
				trace(sum('/', num(-7), num(2))),
				trace(sum('%', num(7), num(3))),
				trace(sum('+', num(2), num(3))),
				trace(join(str("HP:"), a)),
				ifThen(cmp("&&", cmp("==", a, num(7)), cmp(">", p, num(40))), trace("and")),
				ifThen(cmp("||", cmp("!=", a, num(7)), cmp("<=", p, num(42))), trace("or")),
				ifThen(cmp(">=", p, num(43)), trace("wrong")),
				ifThen(cmp("<", num(1), num(2)), trace("less")),
				ifThen(cmp("<", a, num(0)), trace("neg"), ifThen(bool(true), trace("nested")), set(a, num(1))),
				elseIf(cmp("==", a, num(7)), trace("seven")),
				orElse(trace("other"), set(a, num(99))),
				trace(a),
				set(bean("x", "box"), num(300)),
				trace(bean("x", "box")),
				set(bean("visible", "box"), bool(false)),
				ifThen(bean("visible", "box"), trace("shown")),
				orElse(trace("hidden")),
				set(bean("select", "b"), bool(true)),
				trace(mcf(8, "", str("g"))),
				set(global("f"), sys(27, str("catcafe"), str("cat"))),
				trace(global("f")),
				set(a, num(5000)),
				trace(a),
				trace("end"));
		put("button.dat", new Dat().list(button(items(), items(), items(), items())).get());
		// p is a private variable of the view, with range 0 to 1000.
		start(object("v", new byte[][] {intVar("p", 0, 1000, 0)}, new byte[][] {scene(0, 0, "s", true, 0,
				Canvas.RAISE_VIEWEVENT_ENTER_VIEW, enter)},
				layer(key(0, 0, false, items(fill("box", 10, 20, 10, 10, 0), button("b", 0, 0, 0, "g", false))))));
		await("end");
		// a = 7 and p = 7 * 6 = 42; -7 / 2 truncates to -3. 42 <= 42 makes "or" true, and 42 >= 43
		// keeps "wrong" out. a is not negative, so the else-if gives "seven" and the else is
		// skipped. MC function 8 on group g gives the selected button b, and 5000 is capped at a's
		// max of 1000.
		assertEquals(Arrays.asList("42", "5", "7", "-3", "1", "5", "HP:7", "and", "or", "less", "seven", "7",
				"300", "hidden", "b", "true", "1000", "end"), traces());
	}
}
