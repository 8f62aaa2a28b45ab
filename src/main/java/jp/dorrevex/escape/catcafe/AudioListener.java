/*
 * Completion callback from MediaPlayer plus an extra stop notification.
 */
package jp.dorrevex.escape.catcafe;

import android.media.MediaPlayer;

/**
 * アダプタのリスナー
 *
 */
public interface AudioListener extends MediaPlayer.OnCompletionListener
{
	void onStop(MediaPlayer mediaPlayer);
}
