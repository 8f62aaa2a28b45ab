/*
 * Factories for MediaSound objects: background music with a loop flag, and sound effects.
 */
package jp.dorrevex.escape.catcafe;

/**
 * Makes the sounds Canvas declares. path is the R.raw name that MediaSound.use looks up, name
 * the one scripts play by.
 */
public class MediaManager {

	public static MediaSound getBgm(String path, boolean isLoop, String name) {
		return new MediaSound(path, isLoop, name);
	}

	public static MediaSound getSe(String path, String name) {
		return new MediaSound(path, name);
	}
}
