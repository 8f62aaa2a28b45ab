/*
 * Drives the shipped Main under Robolectric with ShadowDisplay, one parsed step at a time from
 * -Dplay, whose default is a single 3000 ms wait. Every step is matched on its first word and
 * carried out on the Host. The screen is then saved as a numbered PNG, and any new trace log lines
 * and started activities are printed. A daemon watchdog exits the JVM if the run goes on too long.
 */
package jp.dorrevex.escape.catcafe;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command: runs Main as the host does and carries out the steps in -Dplay, separated by
 * ';': wait MS, tap X Y, drag X1 Y1 X2 Y2, key BACK, pause, resume, answer yes|no (the memo's
 * confirmation). After each step the screen goes to target/play/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDisplay.class)
public class Play {

	@Test
	public void play() throws Exception {
		String[] steps = System.getProperty("play", "wait 3000").split(";");
		watchdog(steps);
		Host host = new Host(Main.class);
		File dir = new File("target/play");
		dir.mkdirs();
		// Count of trace log entries already printed, so each step prints only the ones added
		// since.
		int traced = 0;
		for (int i = 0; i < steps.length; ++i) {
			String step = steps[i].trim();
			// Words are split on any run of whitespace. A step with missing or non-numeric
			// arguments throws before anything is done.
			String[] w = step.split("\\s+");
			if (w[0].equals("wait")) {
				host.waitMs(Long.parseLong(w[1]));
			} else if (w[0].equals("tap")) {
				host.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
			} else if (w[0].equals("drag")) {
				host.drag(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
			} else if (w[0].equals("key")) {
				// The word after key is prefixed with KEYCODE_, so key BACK becomes KEYCODE_BACK.
				host.key(KeyEvent.keyCodeFromString("KEYCODE_" + w[1]));
			} else if (w[0].equals("pause")) {
				host.pause();
			} else if (w[0].equals("resume")) {
				host.resume();
			} else if (w[0].equals("answer")) {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// Only yes presses the positive button. Any other word presses the neutral one.
				dialog.getButton(w[1].equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEUTRAL).performClick();
				host.waitMs(200);
			} else {
				throw new IllegalArgumentException("unknown step: " + step);
			}
			// The step number is padded to two digits, so step 1 is saved as 01.png.
			File png = new File(dir, String.format("%02d.png", i + 1));
			Bitmap screen = host.screen();
			FileOutputStream out = new FileOutputStream(png);
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("step " + (i + 1) + ": " + step + " -> " + png + (host.main.isFinishing() ? " (the activity has finished)" : ""));
			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("trace");
			for (; traced < logs.size(); ++traced) {
				System.out.println("  trace: " + logs.get(traced).msg);
			}
			Intent page;
			// Drains every activity started since the previous step, so each one is printed once.
			while ((page = shadowOf(host.main).getNextStartedActivity()) != null) {
				System.out.println("  opened: " + page.getAction() + " " + page.getData());
			}
		}
		host.end();
		System.out.println("ended: pause and destroy");
	}

	/** A game thread that dies leaves the life cycle waiting for ever: end the run then. */
	private static void watchdog(String[] steps) {
		// The limit is 120 s plus the sum of all wait steps. For example, "wait 3000;tap 1 2"
		// gives 123000 ms.
		long limit = 120000;
		for (String step : steps) {
			if (step.trim().startsWith("wait")) {
				limit += Long.parseLong(step.trim().split("\\s+")[1]);
			}
		}
		final long end = limit;
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(end);
				} catch (InterruptedException e) {
				}
				System.out.println("Play: timed out");
				// This ends the whole JVM with status 1. An interrupted sleep falls through to the
				// same exit.
				System.exit(1);
			}
		};
		thread.setDaemon(true);
		thread.start();
	}
}
