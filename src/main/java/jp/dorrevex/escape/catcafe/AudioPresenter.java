/*
 * Controls one MediaSound by storing a volume and forwarding play, pause and stop to it. setSound
 * registers the presenter as the sound's AudioListener, so completion and stop reach the
 * MediaListener as AUDIO_COMPLETE and AUDIO_STOPPED events. Of the attribute constants, only
 * SET_VOLUME is acted on.
 */
package jp.dorrevex.escape.catcafe;

import android.media.MediaPlayer;

/**
 * サウンド再生アダプタ
 *
 */
public class AudioPresenter implements AudioListener
{
	/**
	 * 音声再生時に設定する属性。<br>
	 * プレイヤーの同期モードを設定します。<br>
	 * attrValだけしか使わない<br>
	 */
	public static final int SYNC_MODE = 2;

	/**
	 * 音声再生時に設定する属性。<br>
	 * プレイヤーの優先度設定を設定します。<br>
	 * attrValだけしか使わない<br>
	 */
	public static final int PRIORITY = 1;

	/**
	 * 最低度優先度
	 */
	public static final int MIN_PRIORITY = 1;

	/**
	 * 通常度優先度
	 */
	public static final int NORM_PRIORITY = 5;

	/**
	 * 最高度優先度
	 */
	public static final int MAX_PRIORITY = 10;

	/**
	 * 音声再生時に設定する属性。<br>
	 * プレイヤーのキー変更の半音単位を設定します。<br>
	 * attrValだけしか使わない<br>
	 */
	public static final int TRANSPOSE_KEY = 3;

	/**
	 * 音声再生時に設定する属性。<br>
	 * プレイヤーの音声再生中の音量を設定します。<br>
	 * attrValだけしか使わない<br>
	 * 0-100
	 */
	public static final int SET_VOLUME = 4;

	/**
	 * 音声再生時に設定する属性。<br>
	 * プレイヤーのテンポを設定します。<br>
	 * attrValだけしか使わない<br>
	 */
	public static final int CHANGE_TEMPO = 5;

	/**
	 * 音声再生時に設定する属性。<br>
	 * プレイヤーのループ再生を行う回数を設定します。<br>
	 * attrValだけしか使わない<br>
	 */
	public static final int LOOP_COUNT = 6;

	/**
	 * プレイヤーの同期モードを無効にするための設定値。
	 */
	public static final int ATTR_SYNC_OFF = 0;

	/**
	 * プレイヤーの同期モードを有効にするための設定値。
	 */
	public static final int ATTR_SYNC_ON = 1;

	/**
	 * 音声再生開始周知イベント。
	 */
	public static final int AUDIO_PLAYING = 1;

	/**
	 * 音声停止周知イベント。
	 */
	public static final int AUDIO_STOPPED = 2;

	/**
	 * 音声再生完了周知イベント。
	 */
	public static final int AUDIO_COMPLETE = 3;

	/**
	 * 音声同期情報取得周知イベント。
	 */
	public static final int AUDIO_SYNC = 4;

	/**
	 * 音声一時停止周知イベント。
	 */
	public static final int AUDIO_PAUSED = 5;

	/**
	 * 音声再開周知イベント。
	 */
	public static final int AUDIO_RESTARTED = 6;

	/**
	 * 音声ループ周知イベント。
	 */
	public static final int AUDIO_LOOPED = 7;

	/**
	 * オプションAttr定数の最高値。
	 */
	public static final int MAX_OPTION_ATTR = 255;

	/**
	 * ベンダー独自のAttr定数の最高値。
	 */
	protected static final int MAX_VENDOR_ATTR = 127;

	/**
	 * オプションAttr定数の最低値。
	 */
	public static final int MIN_OPTION_ATTR = 128;

	/**
	 * ベンダー独自のAttr定数の最低値。
	 */
	protected static final int MIN_VENDOR_ATTR = 64;

	/**
	 * ベンダー独自のAudioEvent定数の最高値。
	 */
	protected static final int MAX_VENDOR_AUDIO_EVENT = 127;

	/**
	 * ベンダー独自のAudioEvent定数の最低値。
	 */
	protected static final int MIN_VENDOR_AUDIO_EVENT = 64;

	private MediaSound playingSound;
	private MediaListener listener;
	/**
	 * Starts at 100. setSound applies it to each new sound, so a volume set before any sound still
	 * takes effect.
	 */
	private int volume;
	/**
	 * Set by pause and cleared by play, so a completion that arrives while paused is consumed
	 * instead of reported.
	 */
	private boolean isPause;

	/**
	 * track is ignored, and each call returns a new presenter.
	 */
	public static AudioPresenter getAudioPresenter(int track)
	{
		return new AudioPresenter();
	}

	public AudioPresenter()
	{
		this.volume = 100;
	}

	public void setMediaListener(MediaListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// For example, after pause() one completion only clears the flag, and the next one is
		// reported as AUDIO_COMPLETE.
		if (this.isPause) {
			this.isPause = false;
		} else if (this.listener != null)
			this.listener.mediaAction(this, AUDIO_COMPLETE, 0);
	}

	@Override
	public void onStop(MediaPlayer mp)
	{
		if (this.listener != null)
			this.listener.mediaAction(this, AUDIO_STOPPED, 0);
	}

	public void setAttribute(int attr, int value)
	{
		// Other attributes are ignored. The volume is stored even without a sound, so the next
		// setSound applies it.
		if (attr == SET_VOLUME) {
			this.volume = value;
			if (this.playingSound != null)
				this.playingSound.setVolume(value);
		}
	}

	public void setSound(MediaSound sound)
	{
		this.playingSound = sound;
		// A null sound clears the current one; after that the controls do nothing and the queries
		// return false or 0.
		if (sound != null) {
			sound.setVolume(this.volume);
			sound.setAudioListener(this);
		}
	}

	public boolean isPlaying()
	{
		return (this.playingSound == null) ? false : this.playingSound.isPlaying();
	}

	public void play()
	{
		if (this.playingSound != null) {
			this.isPause = false;
			this.playingSound.play();
		}
	}

	public void pause()
	{
		if (this.playingSound != null) {
			this.isPause = true;
			this.playingSound.pause();
		}
	}

	public void stop()
	{
		if (this.playingSound != null)
			this.playingSound.stop();
	}

	public int getCurrentTime()
	{
		return (this.playingSound != null) ? this.playingSound.getCurrentTime() : 0;
	}

	public int getTotalTime()
	{
		return (this.playingSound != null) ? this.playingSound.getTotalTime() : 0;
	}

	public MediaSound getMediaResource()
	{
		return this.playingSound;
	}

	public void dispose()
	{
		// The sound is not stopped and keeps this presenter as its listener, but with listener
		// null its later callbacks send no events.
		this.playingSound = null;
		this.listener = null;
	}
}
