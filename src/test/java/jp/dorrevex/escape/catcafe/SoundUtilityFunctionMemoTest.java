/*
 * Game-level tests of sound effects, utility calls, the pad's function buttons and the memo. Each
 * one puts global, dialog and view scripts built with the Dat helpers, starts the host and then
 * checks trace order, screen pixels, started activities, the shadowed SoundPool or the memo's slot
 * file. Several scripts use an unsaved global counter, so successive BACK presses take successive
 * branches of one handler.
 */
package jp.dorrevex.escape.catcafe;

import static jp.dorrevex.escape.catcafe.Dat.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.view.KeyEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;

/** Sound, utilities, function buttons, memo. */
public class SoundUtilityFunctionMemoTest extends GameCase {

	/**
	 * Private variable holding the name of the function just pressed, such as Hint from a button
	 * label or BACK from the back key. The scripts join it into their traces.
	 */
	private static final byte[] FUNCTION = priv("functionName");

	@Test
	public void soundEffectsPlayByNameOrIndexAtTheEffectVolume() throws Exception {
		put("global.dat", global(new byte[0][], script(
				sys(23, str("sound3")),
				sys(26, num(50)),
				sys(24, num(5)),
				sys(22),
				sys(25, num(30)),
				trace("played"),
				sys(3, num(0), num(0)))));
		start(view("v", items(), items()));
		await("played");
		Field field = MediaSound.class.getDeclaredField("soundPool");
		field.setAccessible(true);
		// The pool is reached through MediaSound's static field. The checks expect se3 at full
		// volume, se5 at half and se0 never played.
		ShadowSoundPool pool = shadowOf((SoundPool) field.get(null));
		assertEquals(1.0F, pool.getResourcePlaybacks(R.raw.se3).get(0).leftVolume, 0.01F);
		assertEquals(0.5F, pool.getResourcePlaybacks(R.raw.se5).get(0).leftVolume, 0.01F);
		assertFalse(pool.wasResourcePlayed(R.raw.se0));
	}

	@Test
	public void utilitiesAnswerAndCancelTheRestOfAnEvent() {
		byte[] n = global("n");
		// The global script's sixth slot traces global and then calls sys 31. After it runs on the
		// second BACK, the activity is finishing.
		put("global.dat", global(new byte[][] {unsaved(intVar("n", 0, 10, 0))}, script(sys(3, num(0), num(0))),
				new byte[0], new byte[0], new byte[0], script(trace("global"), sys(31))));
		put("dialog.dat", new Dat().list(dialog("top", Canvas.RAISE_DIALOGEVENT_PRESS_FUNCTION, script(
				ifThen(cmp("==", n, num(0)), set(n, num(1)), trace("top"), sys(33)),
				orElse(trace("top again")))))
				.get());
		start(view("v", items(), items(),
				Canvas.RAISE_VIEWEVENT_ENTER_VIEW, script(
						trace(sys(27, str("catcafe"), str("cat"))),
						trace(sys(28, str("catcafe"), str("cat"))),
						trace(sys(30, num(1))),
						trace(join(str("random "), sys(29))),
						sys(35, str("t35")),
						sys(36, str("t36")),
						trace(join(sys(39), join(str("/"), sys(40)))),
						trace(join(sys(41), join(str(" "), join(sys(42), join(str(":"), join(sys(43), join(str(":"), join(sys(44), join(str("."), sys(45)))))))))),
						sys(32, str("http://example.test/page")),
						sys(8, str("top"), bool(false)),
						trace("ready")),
				Canvas.RAISE_VIEWEVENT_PRESS_FUNCTION, script(trace("view"))));
		await("ready");
		List<String> t = traces();
		// The first three traces come from sys 27, 28 and 30, in that order.
		assertEquals(Arrays.asList("true", "false", "0"), t.subList(0, 3));
		assertTrue(t.get(3).matches("random -?\\d+"));
		assertEquals(Arrays.asList("t35", "t36"), t.subList(4, 6));
		Calendar now = Calendar.getInstance();
		assertEquals(now.get(Calendar.YEAR) + "/" + (now.get(Calendar.MONTH) + 1), t.get(6));
		// Only the shape is checked: a number, a space, then hours, minutes and seconds separated
		// by colons, and a fraction after a dot.
		assertTrue(t.get(7).matches("\\d+ \\d+:\\d+:\\d+\\.\\d+"));
		Intent page = shadowOf(host.main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://example.test/page", page.getDataString());

		host.key(KeyEvent.KEYCODE_BACK);
		await("top");
		host.waitMs(200);
		assertFalse("cancelled", traces().contains("view") || traces().contains("global"));
		host.key(KeyEvent.KEYCODE_BACK);
		await("global");
		assertTrue(traces().contains("top again") && traces().contains("view"));
		assertTrue("exit", host.main.isFinishing());
	}

	@Test
	public void functionButtonsShowTheirLabelAndRaiseThePressFunctionEvent() {
		put("global.dat", global(new byte[0][], script(sys(3, num(0), num(0))), new byte[0], new byte[0], new byte[0],
				script(trace(join(str("global "), FUNCTION)),
						ifThen(cmp("==", FUNCTION, str("Hint")), sys(48)),
						ifThen(cmp("==", FUNCTION, str("BACK")), sys(8, str("modal"), bool(true))))));
		put("dialog.dat", new Dat().list(
				dialog("top", Canvas.RAISE_DIALOGEVENT_PRESS_FUNCTION, script(trace(join(str("dialog "), FUNCTION)))),
				dialog("modal", Canvas.RAISE_DIALOGEVENT_PRESS_FUNCTION, script(trace(join(str("modal "), FUNCTION))))).get());
		start(view("v", items(), items(),
				Canvas.RAISE_VIEWEVENT_ENTER_VIEW, script(sys(46, num(0), str("Hint")), trace(sys(47, num(0))),
						sys(8, str("top"), bool(false))),
				Canvas.RAISE_VIEWEVENT_PRESS_FUNCTION, script(trace(join(str("view "), FUNCTION)))));
		await("Hint");
		host.waitMs(200);
		// the pad's first function key, at (h / 4, h / 8) on a landscape screen
		Bitmap shown = host.screen();
		// (80, 60) lies on the first function key, whose centre is (120, 60). The label is looked
		// for in white to the right of that point.
		assertColor(shown, 80, 60, 0x1f4e99);
		assertTrue("label", hasColor(shown, 100, 50, 40, 20, 0xFFFFFF));

		host.tap(120, 60);
		await("global Hint");
		// One press runs the trace from sys 47 first, then the dialog, view and global handlers in
		// that order.
		assertEquals(Arrays.asList("Hint", "dialog Hint", "view Hint", "global Hint"), traces());
		host.waitMs(200);
		// After the global handler's call for Hint, the key's colour is gone from (80, 60).
		assertColor(host.screen(), 80, 60, 0xFFFFFF);

		// BACK raises a press-function event named BACK. The global handler then opens the modal
		// dialog, so the second BACK reaches only that dialog and the other counts stay at 1.
		host.key(KeyEvent.KEYCODE_BACK);
		await("global BACK");
		host.key(KeyEvent.KEYCODE_BACK);
		await("modal BACK");
		host.waitMs(200);
		assertEquals("the modal dialog stops it", 1, count("dialog BACK"));
		assertEquals(1, count("view BACK"));
	}

	@Test
	public void theMemoDrawsErasesClearsAndKeepsSlots() {
		byte[] n = global("n");
		// The PNG file for memo slot 1 in the host's data directory.
		File slot = new File(Host.DATA, "memo1.png");
		// n counts the events that reach the global handler. The first saves slot 1, the second
		// loads it and the third deletes it, each leaving a trace.
		put("global.dat", global(new byte[][] {unsaved(intVar("n", 0, 10, 0))}, script(sys(3, num(0), num(0))),
				new byte[0], new byte[0], new byte[0], script(
						set(n, sum('+', n, num(1))),
						ifThen(cmp("==", n, num(1)), sys(51, num(1)), sys(53), trace("saved")),
						elseIf(cmp("==", n, num(2)), sys(52, num(1)), sys(50), trace("loaded")),
						elseIf(cmp("==", n, num(3)), sys(54, num(1)), trace("deleted")))));
		start(view("v", items(), items(), Canvas.RAISE_VIEWEVENT_ENTER_VIEW, script(sys(50))));
		host.waitMs(500);
		// The memo is shown on entering the view, and its side button is sampled at (740, 60).
		assertColor(host.screen(), 740, 60, 0x3366cc);
		// A line is drawn from 100 to 300. Then, between the taps on the side buttons at (740,
		// 290) and (740, 190), a second stroke over 180 to 220 leaves (200, 100) white while the
		// line's ends stay black.
		host.drag(100, 100, 300, 100);
		host.tap(740, 290);
		host.drag(180, 100, 220, 100);
		host.tap(740, 190);
		host.waitMs(200);
		Bitmap drawn = host.screen();
		assertColor(drawn, 120, 100, 0x000000);
		assertColor(drawn, 280, 100, 0x000000);
		assertColor(drawn, 200, 100, 0xFFFFFF);

		// Tapping (740, 60) wipes the drawing, so the loaded slot must bring the black line back.
		host.tap(740, 60);
		host.waitMs(200);
		assertColor(host.screen(), 120, 100, 0xFFFFFF);
		host.key(KeyEvent.KEYCODE_BACK);
		await("saved");
		assertTrue(slot.exists());
		host.key(KeyEvent.KEYCODE_BACK);
		await("loaded");
		host.waitMs(200);
		assertColor(host.screen(), 120, 100, 0x000000);

		// Tapping (740, 420) opens a confirmation dialog. Its positive button clears the drawing.
		host.tap(740, 420);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitMs(200);
		assertColor(host.screen(), 120, 100, 0xFFFFFF);

		host.key(KeyEvent.KEYCODE_BACK);
		host.key(KeyEvent.KEYCODE_BACK);
		await("deleted");
		assertFalse(slot.exists());
	}
}
