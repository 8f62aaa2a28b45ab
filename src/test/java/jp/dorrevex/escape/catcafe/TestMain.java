/*
 * Serves each game file from the static ASSETS map when a test has put it there, and from the
 * shipped assets otherwise. While GATE is set, reading global.dat waits for it. Both are static,
 * so they last across tests until reset.
 */
package jp.dorrevex.escape.catcafe;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Main with the test's own game data: the files a test puts in ASSETS, the shipped ones else.
 * While GATE is set, reading global.dat waits for it.
 */
public class TestMain extends Main {

	public static final Map<String, byte[]> ASSETS = new HashMap<String, byte[]>();
	/**
	 * volatile, so a gate set on the test thread is seen by the thread that loads the data.
	 */
	public static volatile CountDownLatch GATE;

	@Override
	public InputStream loadAssets(String name) {
		try {
			if (GATE != null && name.equals("global.dat")) {
				// An interrupt ends the wait, and loading goes on.
				GATE.await();
			}
		} catch (InterruptedException e) {
		}
		byte[] data = ASSETS.get(name);
		return data != null ? new ByteArrayInputStream(data) : super.loadAssets(name);
	}
}
