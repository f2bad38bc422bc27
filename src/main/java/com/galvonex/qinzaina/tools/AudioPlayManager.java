package com.galvonex.qinzaina.tools;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * Plays one voice clip at a time from its URL with MediaPlayer and reports the state of the
 * bubble at the current index to the listener: playDownload while the clip is fetched and
 * prepared, then playStart, and playStoped / playCompletion / playFail at the end.
 */
public class AudioPlayManager {

	private static final String TAG = "AudioPlayManager";

	private static AudioPlayManager mInstance;

	private VoiceBubbleListener mListener;
	private MediaPlayer mPlayer;
	private String mUrl;
	private int mIndex = -1;
	// 正在准备或播放
	private boolean mPlaying = false;

	/**
	 * The listener given last is the one that is told about playback.
	 */
	public static AudioPlayManager getInstance(Context context, VoiceBubbleListener listener) {
		if (mInstance == null) {
			mInstance = new AudioPlayManager();
		}
		// The listener is replaced on every call, so only the latest caller gets callbacks, even
		// for a clip that another caller started.
		mInstance.mListener = listener;
		return mInstance;
	}

	/**
	 * Releases the player; the next getInstance makes a new manager.
	 */
	public static void destroy() {
		if (mInstance != null) {
			mInstance.release();
			mInstance = null;
		}
	}

	public void setIndex(int index) {
		mIndex = index;
	}

	public void setURL(String url) {
		mUrl = url;
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	/**
	 * Stops the clip when one is playing, otherwise starts the current URL.
	 */
	public void startStopPlay() {
		if (mPlaying) {
			stopPlay();
		} else {
			startPlay();
		}
	}

	public void stopPlay() {
		if (mPlaying) {
			// Released before the callback, so isPlaying is already false inside playStoped.
			release();
			mListener.playStoped(mIndex);
		}
	}

	private void startPlay() {
		// Any earlier player is released first, so only one clip plays at a time.
		release();
		// Captured here so this clip's callbacks report its own index even if setIndex changes
		// mIndex meanwhile.
		final int index = mIndex;
		// Set before the download starts, so a second tap during prepareAsync stops the clip
		// instead of starting another.
		mPlaying = true;
		mListener.playDownload(index);
		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				mListener.playStart(index);
			}
		});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Released before notifying, so the listener sees isPlaying false and can start
				// the next clip.
				release();
				mListener.playCompletion(index);
			}
		});
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "play error " + what + "," + extra + ": " + mUrl);
				release();
				mListener.playFail(index);
				// Returning true marks the error as handled, so MediaPlayer does not also call
				// onCompletion.
				return true;
			}
		});
		try {
			mPlayer.setDataSource(mUrl);
			mPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			// setDataSource or prepareAsync failed; playFail is reported without any playStart.
			release();
			mListener.playFail(index);
		}
	}

	private void release() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mPlaying = false;
	}
}
