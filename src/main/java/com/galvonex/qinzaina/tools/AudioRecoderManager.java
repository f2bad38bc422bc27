package com.galvonex.qinzaina.tools;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Records one voice clip from the microphone with MediaRecorder into an AMR file in the app's
 * cache folder. Each recording uses a fresh instance: start, stop (gives the file path), destroy.
 */
public class AudioRecoderManager {

	private static AudioRecoderManager mInstance;

	private Context mContext;
	private MediaRecorder mRecorder;
	private String mPath;

	private AudioRecoderManager(Context context) {
		mContext = context;
	}

	public static AudioRecoderManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new AudioRecoderManager(context);
		}
		return mInstance;
	}

	/**
	 * Releases a recorder that is still open; the next getInstance makes a new manager.
	 */
	public static void destroy() {
		if (mInstance != null) {
			if (mInstance.mRecorder != null) {
				mInstance.mRecorder.release();
				mInstance.mRecorder = null;
			}
			mInstance = null;
		}
	}

	public void start() throws IllegalStateException, IOException {
		// A timestamp in the name gives each recording its own file. Files stay in the cache
		// folder after the recording.
		File file = new File(mContext.getCacheDir(), "voice_" + System.currentTimeMillis() + ".amr");
		mPath = file.getAbsolutePath();
		// MediaRecorder needs this order: source, format, encoder, output file, prepare, start.
		// Any other order throws IllegalStateException.
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile(mPath);
		mRecorder.prepare();
		mRecorder.start();
	}

	/**
	 * Stops recording and returns the file path. Without microphone permission no file is
	 * written, which the caller checks.
	 */
	public String stop() throws IllegalStateException, IOException {
		if (mRecorder != null) {
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
		}
		// Null when start was never called on this instance.
		return mPath;
	}

	/**
	 * Highest amplitude since the last call (0 to 32767); 0 when not recording.
	 */
	public double getAmplitude() {
		// getMaxAmplitude resets on each read, so polling faster gives lower peaks per call.
		if (mRecorder != null) {
			return mRecorder.getMaxAmplitude();
		}
		return 0;
	}
}
