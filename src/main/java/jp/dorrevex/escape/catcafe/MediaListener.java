/*
 * A single callback through which an AudioPresenter reports what happened to its sound.
 */
package jp.dorrevex.escape.catcafe;

/**
 * Told by AudioPresenter what its sound did: AUDIO_STOPPED, AUDIO_COMPLETE and the like.
 */
public interface MediaListener {
	void mediaAction(AudioPresenter source, int type, int param);
}
