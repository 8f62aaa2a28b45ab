/*
 * Plays one sound, either a background track on its own MediaPlayer or a short effect in a
 * SoundPool shared by all instances; the three-argument constructor picks the track kind. Nothing
 * is loaded until use(), which looks up the path string as a field of R.raw by reflection to get
 * the resource id; unuse() frees it again. Static context must be set, and for effects
 * createSoundPool must have run, before use(). play, stop, pause and setVolume branch on the kind
 * and act on the player or on the last stream id.
 */
package jp.dorrevex.escape.catcafe;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

public class MediaSound {

	/**
	 * Used by use() to create players and load effects.
	 */
	public static Context context;

	/**
	 * Shared by every effect instance; created once by createSoundPool and cleared by
	 * disposeSoundPool or releaseSoundPool.
	 */
	private static SoundPool soundPool;

	private AudioListener listener;

	public static final int TYPE_BGM = 0;
	public static final int TYPE_SE = 1;

	private boolean isUse, isLoop;

	private int type;

	/**
	 * setVolume stores volume/100 here, e.g. 50 becomes 0.5, and play passes it as both left and
	 * right volume to SoundPool.
	 */
	private float volume = 100;
	/**
	 * Id of the stream started by the last effect play; stop and pause halt only this stream.
	 */
	private int streamId;
	private int seId;

	private MediaPlayer mPlayer;

	private String name;
	private String path;

	protected MediaSound(String path, String name) {
		this.path = path;
		this.name = name;
		type = TYPE_SE;
	}

	protected MediaSound(String path, boolean isLoop, String name) {
		this.path = path;
		this.isLoop = isLoop;
		this.name = name;
		type = TYPE_BGM;
	}

	/**
	 * count is the maximum number of effect streams playing at once; a second call keeps the
	 * existing pool.
	 */
	public static void createSoundPool(int count) {
		if (soundPool == null) {
			soundPool =
				new SoundPool(count, AudioManager.STREAM_MUSIC, 0);
		}
	}

	public static void disposeSoundPool() {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}

	public void setAudioListener(AudioListener listener) {
		this.listener = listener;
	}

	/**
	 * Effects always report false, since SoundPool gives no playing state here.
	 */
	public boolean isPlaying() {
		return (type == TYPE_BGM && mPlayer != null)? mPlayer.isPlaying() : false;
	}

	/**
	 * A track needs use() first so mPlayer exists; an effect is silently skipped when no pool
	 * exists.
	 */
	public void play() {

		if (type == TYPE_BGM) {
			mPlayer.setLooping(isLoop);
			mPlayer.start();
			mPlayer.setOnCompletionListener(listener);
		}

		if (type == TYPE_SE && soundPool != null) {
			streamId = soundPool.play(seId, volume, volume, 0, 0, 1.0f);
		}

	}

	public void stop() {

		// Rewinding to 0 makes the next play start from the beginning, unlike pause, and the
		// listener is told through onStop.
		if (type == TYPE_BGM) {
			mPlayer.pause();
			mPlayer.seekTo(0);
			if (listener != null) {
				listener.onStop(mPlayer);
			}
		}

		if (type == TYPE_SE) {
			soundPool.stop(streamId);
		}
	}

	public void pause() {

		if (type == TYPE_BGM) {
			mPlayer.pause();
		}

		if (type == TYPE_SE) {
			soundPool.stop(streamId);
		}
	}

	public void setVolume(int volume) {
		// Negative input is clamped to 0; for effects the value only takes effect on the next
		// play.
		this.volume = Math.max(volume / 100f, 0);

		if (type == TYPE_BGM) {
			mPlayer.setVolume(this.volume, this.volume);
		}

	}
	
	public int getCurrentTime() {
		// Milliseconds from MediaPlayer; effects report 0, as does getTotalTime.
		return (type == TYPE_BGM)? mPlayer.getCurrentPosition() : 0;
	}
	
	public int getTotalTime() {
		return (type == TYPE_BGM)? mPlayer.getDuration() : 0;
	}
	
	public boolean isUse() {
		return isUse;
	}

	public void use() {
		isUse = true;
		// A track player is built only once, but an effect is loaded again on each call; lookup
		// failures are swallowed, leaving the player null or seId unchanged.
		if (type == TYPE_BGM && mPlayer == null) {
			try {
				int id = R.raw.class.getField(path).getInt(null);
				mPlayer = MediaPlayer.create(context, id);
				mPlayer.setLooping(isLoop);
			} catch (IllegalArgumentException e) {
			} catch (SecurityException e) {
			} catch (IllegalAccessException e) {
			} catch (NoSuchFieldException e) {
			}
		}
		if (type == TYPE_SE) {
			try {
				int id = R.raw.class.getField(path).getInt(null);
				seId = soundPool.load(context, id, 1);
			} catch (IllegalArgumentException e) {
			} catch (SecurityException e) {
			} catch (IllegalAccessException e) {
			} catch (NoSuchFieldException e) {
			}
		}
	}

	public void unuse() {
		// The completion listener is removed before release so it cannot fire on a released
		// player.
		if (type == TYPE_BGM && mPlayer != null) {
			mPlayer.setOnCompletionListener(null);
			mPlayer.release();
			mPlayer = null;
		}
		if (type == TYPE_SE) {
      if (soundPool != null) {
  			soundPool.unload(seId);
      }
			// Resetting the ids keeps a later stop from acting on stale streams.
			seId = 0;
			streamId = 0;
		}
		isUse = false;
	}

	public static void releaseSoundPool() {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}

	public void dispose() {
		unuse();
		mPlayer = null;
		listener = null;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}
}
