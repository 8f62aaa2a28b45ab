/*
 * Drives the game end to end. Each test writes .dat files with put, built from the Dat script
 * helpers, then starts a Host with start. It waits with await until a message has been traced,
 * then checks the trace list. Scripts report what ran only through trace, so every check here is
 * on the order or the count of traced strings.
 */
package jp.dorrevex.escape.catcafe;

import static jp.dorrevex.escape.catcafe.Dat.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/** Views and scenes, dialogs, save data. */
public class ViewDialogSaveTest extends GameCase {

	/**
	 * One name shared by the dialog defined in dialog.dat and by the calls that show it. The two
	 * only match while both use this constant.
	 */
	private static final String EXIT_CONFIRM = "\u7d42\u4e86\u78ba\u8a8d";

	/**
	 * Checks that the expected messages occur in traces in this order, with other messages allowed
	 * between them. Each search starts just past the previous match, so a repeated message needs a
	 * second, later trace. For traces [a, x, b] and expected a, b: a is found at 0, then b at
	 * index 1 of the sublist from 1, so at becomes 0 + 1 + 1 = 2.
	 */
	private static void assertInOrder(String... expected) {
		List<String> traces = traces();
		int at = -1;
		for (String msg : expected) {
			int next = traces.subList(at + 1, traces.size()).indexOf(msg);
			assertTrue("\"" + msg + "\" after index " + at + " in " + traces, next != -1);
			at += 1 + next;
		}
	}

	@Test
	public void viewsScenesAndChildMcsChangeWithTheirEvents() {
		// n makes two branches run once each. The stop script of s2 acts only while n is 0 and
		// sets it to 1. The frame script of second acts only when n is 1 and frame is 0, and sets
		// it to 2.
		byte[] n = global("n");
		put("global.dat", global(new byte[][] {unsaved(intVar("n", 0, 100, 0))}, script(sys(3, num(0), num(0)))));
		put("mc.dat", new Dat().list(object("m", new byte[0][], new byte[][] {
				scene(0, 0, "idle", true, 0,
						Canvas.RAISE_MCEVENT_ENTER_SCENE, script(trace("m enter idle"), mcf(0, "", str("run"))),
						Canvas.RAISE_MCEVENT_EXIT_SCENE, script(trace("m exit idle"))),
				scene(1, 2, "run", false, 0, Canvas.RAISE_MCEVENT_ENTER_SCENE, script(trace("m enter run")))})).get());
		put("button.dat", new Dat().list(button(items(), items(), items(), items())).get());
		// Runs when s2 is entered. By the expected traces it prints true,false,0, then b2 as the
		// selection of group g, then an empty selection after the next call.
		byte[] keys = script(
				trace(join(str("keys "), join(mcf(2, ""), join(str(","), join(mcf(3, ""), join(str(","), mcf(5, ""))))))),
				mcf(7, "", str("g"), str("b2")),
				trace(join(str("sel "), mcf(8, "", str("g")))),
				mcf(6, "", str("g")),
				trace(join(str("sel "), mcf(8, "", str("g")))));
		byte[] first = object("first", new byte[0][], new byte[][] {
				scene(0, 0, "s1", true, 0,
						Canvas.RAISE_VIEWEVENT_ENTER_VIEW, script(trace("enter first")),
						Canvas.RAISE_VIEWEVENT_EXIT_VIEW, script(trace("exit first")),
						Canvas.RAISE_VIEWEVENT_ENTER_SCENE, script(trace(join(str("enter scene "), mcf(4, "")))),
						Canvas.RAISE_VIEWEVENT_EXIT_SCENE, script(trace("exit s1")),
						Canvas.RAISE_VIEWEVENT_ON_FRAME, script(mcf(1, "m", num(0)), trace(join(str("m at "), mcf(4, "m"))),
								mcf(0, "", str("s2")))),
				scene(1, 3, "s2", false, 0,
						Canvas.RAISE_VIEWEVENT_ENTER_SCENE, keys,
						Canvas.RAISE_VIEWEVENT_EXIT_VIEW, script(trace("exit first")),
						Canvas.RAISE_VIEWEVENT_STOP_SCENE, script(ifThen(cmp("==", n, num(0)),
								set(n, num(1)), trace("stop s2"), sys(0, str("second"), str("b")))))},
				layer(key(0, 0, false, items(mc("m", 0, 0, 0, 0))),
						key(1, 3, false, items(button("b1", 0, 0, 0, "g", false), button("b2", 100, 0, 0, "g", false)))));
		byte[] second = object("second", new byte[0][], new byte[][] {
				scene(0, 5, "b", true, 0,
						Canvas.RAISE_VIEWEVENT_ENTER_VIEW, script(trace("enter second")),
						Canvas.RAISE_VIEWEVENT_EXIT_VIEW, script(trace("exit second")),
						Canvas.RAISE_VIEWEVENT_ON_FRAME, script(trace(join(str("frame "), mcf(4, ""))),
								ifThen(cmp("&&", cmp("==", n, num(1)), cmp("==", mcf(4, ""), num(0))),
										set(n, num(2)), sys(7, num(0), num(0), str("black")))))});
		start(first, second);
		await("exit second");
		// The second "enter first" can only match a trace after "exit second", so this passes only
		// once the first view has been entered again.
		assertInOrder("enter first", "enter scene 0", "m enter idle", "m exit idle", "m enter run", "m at 0", "exit s1",
				"keys true,false,0", "sel b2", "sel ", "stop s2", "exit first", "enter second", "frame 1",
				"frame 5", "frame 0", "exit second", "enter first");
	}

	@Test
	public void dialogsShowCloseAndCloseThemselves() {
		byte[] close = global("close");
		put("global.dat", global(new byte[][] {unsaved(boolVar("close", false))}, script(sys(3, num(0), num(0)))));
		put("dialog.dat", new Dat().list(
				dialog("d1", Canvas.RAISE_DIALOGEVENT_SHOW_DIALOG, script(trace("show d1")),
						Canvas.RAISE_DIALOGEVENT_CLOSE_DIALOG, script(trace("close d1")),
						Canvas.RAISE_DIALOGEVENT_ON_FRAME, script(ifThen(cmp("==", close, bool(true)), set(close, bool(false)), dialogf(0)))),
				dialog("d2", Canvas.RAISE_DIALOGEVENT_SHOW_DIALOG, script(trace("show d2")),
						Canvas.RAISE_DIALOGEVENT_CLOSE_DIALOG, script(trace("close d2"))),
				dialog("d3", Canvas.RAISE_DIALOGEVENT_SHOW_DIALOG, script(trace("show d3"), dialogf(0)),
						Canvas.RAISE_DIALOGEVENT_CLOSE_DIALOG, script(trace("close d3"))),
				dialog(EXIT_CONFIRM, Canvas.RAISE_DIALOGEVENT_SHOW_DIALOG, script(trace("show exit")))).get());
		start(view("v", items(), items(), Canvas.RAISE_VIEWEVENT_ENTER_VIEW, script(
				sys(8, str("d1"), bool(false)),
				sys(8, str("d3"), bool(false)),
				sys(8, str("d2"), bool(true)),
				sys(9),
				sys(8, str(EXIT_CONFIRM), bool(false)),
				sys(10),
				sys(8, str("d1"), bool(false)),
				set(close, bool(true)),
				trace("shown"))));
		await("shown");
		// Equality rather than assertInOrder, because the show and close order must be exact.
		// "close d3" comes right after "show d3", from the call in d3's own show script.
		assertEquals(Arrays.asList("show d1", "show d3", "close d3", "show d2", "close d2", "show exit", "close d1",
				"show d1", "shown"), traces());
		await("close d1");
		// The pause gives time for any further close. d1's frame script clears close before
		// closing, so the count stays at two.
		host.waitMs(300);
		assertEquals(2, count("close d1"));
	}

	@Test
	public void theExitConfirmDialogShowsWhenTheJapaneseExitAdShowsNothing() {
		// The default locale is restored in finally, so a failed await does not leave later tests
		// running under Japanese.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.JAPANESE);
		try {
			put("dialog.dat", new Dat().list(dialog(EXIT_CONFIRM, Canvas.RAISE_DIALOGEVENT_SHOW_DIALOG,
					script(trace("show exit")))).get());
			start(view("v", items(), items(), Canvas.RAISE_VIEWEVENT_ENTER_VIEW,
					script(sys(8, str(EXIT_CONFIRM), bool(true)))));
			await("show exit");
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void saveSlotsKeepTheirValuesAcrossARestart() {
		// Three saved variables and one unsaved one let the traces show which values a slot
		// restores. temp is set to 5, yet it is expected as 0 after loading.
		byte[][] variables = {saved(intVar("score", 0, 1000, 0)), saved(strVar("name", "", 20)),
				saved(boolVar("flag", false)), unsaved(intVar("temp", 0, 1000, 0))};
		byte[] score = global("score");
		byte[] name = global("name");
		byte[] values = join(score, join(str(","), join(name, join(str(","), join(global("flag"), join(str(","), global("temp")))))));
		put("global.dat", global(variables, script(
				sys(11, num(3)),
				set(score, num(42)), set(name, str("\u306d\u3053")), set(global("flag"), bool(true)), set(global("temp"), num(5)),
				sys(13, num(0)),
				trace(join(sys(12, num(0)), join(str(","), sys(12, num(1))))),
				sys(16, num(0), num(1)),
				trace(join(sys(17, num(1), str("name")), join(str(","), join(sys(18, num(1), str("score")), join(str(","), sys(19, num(1), str("flag"))))))),
				sys(37),
				trace(values),
				sys(14, num(0)),
				trace(values),
				sys(15, num(1)),
				trace(sys(12, num(1))),
				sys(3, num(0), num(0)))));
		start(view("v", items(), items()));
		await("true");
		// After the reset the values read 0,,false,0. After loading slot 0 they read 42, the name
		// string, true and 0, so only the saved variables come back.
		assertEquals(Arrays.asList("false,true", "\u306d\u3053,42,true", "0,,false,0", "42,\u306d\u3053,true,0", "true"), traces());
		assertTrue(new File(Host.DATA, "s0.sp").exists());
		host.end();

		// This global.dat only loads slot 0 and traces the values. The expected 42 line can
		// therefore only come from what the ended host saved.
		put("global.dat", global(variables, script(sys(11, num(3)), sys(14, num(0)), trace(values), sys(3, num(0), num(0)))));
		host = new Host(TestMain.class);
		await("42,\u306d\u3053,true,0");
	}
}
