/*
 * Scans QR codes from the camera preview, one frame at a time. A preview frame goes from the
 * camera callback to a background looper thread, which decodes it and posts success or failure to
 * mHandler on the main thread. On failure the one-shot preview callback is set again, so only one
 * frame is being decoded at any moment. mPreviewing gates every main-thread message, so nothing
 * touches the camera after onPause or after a result. The camera opens in onResume when the
 * surface already exists, and otherwise in surfaceCreated.
 */
package com.galvonex.zxing.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.BindCodeActivity;
import com.galvonex.qinzaina.act.BindDeviceActivity;
import com.galvonex.qinzaina.act.base.BaseActivity;

/**
 * 扫描二维码
 * 相机预览帧逐帧解码，扫到后响一声：由 startActivityForResult 打开时以 "result" 返回结果，
 * 否则带 "DEVICE_CODE" 打开绑定页面。
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback {

	private SurfaceView mPreview;
	private boolean mHasSurface = false;
	private Camera mCamera;
	private boolean mPreviewing = false;

	// 解码线程
	private HandlerThread mDecodeThread;
	private Handler mDecodeHandler;
	private QRCodeReader mReader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 预览按竖屏旋转 90 度显示
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_zxing_capture);

		mPreview = (SurfaceView) findViewById(R.id.preview_view);

		// 手动输入条形码
		findViewById(R.id.btn_manual).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openActivity(BindCodeActivity.class);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new decode thread is started on each resume because onPause quits the previous one,
		// and a quit HandlerThread cannot be started again.
		mDecodeThread = new HandlerThread("decode");
		mDecodeThread.start();
		mDecodeHandler = new Handler(mDecodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == R.id.decode) {
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				}
			}
		};

		SurfaceHolder holder = mPreview.getHolder();
		// When the surface outlived the pause, surfaceCreated will not fire again, so the camera
		// has to be opened here.
		if (mHasSurface) {
			openCamera(holder);
		} else {
			// 相机在 surfaceCreated 中打开
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	@Override
	protected void onPause() {
		// Cleared first, so any focus or decode message still queued, or posted later by the
		// decode thread, is ignored by mHandler.
		mPreviewing = false;
		// Passing null removes every pending message, including the delayed re-focus.
		mHandler.removeCallbacksAndMessages(null);
		if (mCamera != null) {
			// The frame callback is cleared before release so that no frame arrives for a released
			// camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		// A frame being decoded finishes first; its answer is dropped because mPreviewing is false.
		mDecodeThread.quit();
		// If no surface was ever created, the callback added in onResume is removed so that a
		// later surfaceCreated cannot open the camera while paused.
		if (!mHasSurface) {
			mPreview.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	private void openCamera(SurfaceHolder holder) {
		try {
			mCamera = Camera.open();
			// If open or setPreviewDisplay throws, the camera opened so far is released, a toast
			// is shown and the activity finishes; the return skips starting the preview.
			mCamera.setPreviewDisplay(holder);
		} catch (Exception e) {
			e.printStackTrace();
			if (mCamera != null) {
				mCamera.release();
				mCamera = null;
			}
			Toast.makeText(mContext, "无法打开相机", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// The 90 degree turn fits the preview to the portrait lock set in onCreate; the frames
		// sent to decode stay unrotated.
		mCamera.setDisplayOrientation(90);
		mCamera.startPreview();
		mPreviewing = true;
		mCamera.autoFocus(mAutoFocusCallback);
		// A one-shot callback delivers a single frame and then stops; decode_failed sets it again,
		// so frames arrive no faster than they are decoded.
		mCamera.setOneShotPreviewCallback(mPreviewCallback);
	}

	/**
	 * 预览帧交给解码线程
	 */
	private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// The preview size gives the dimensions of data and travels to decode as arg1 and
			// arg2.
			Camera.Size size = camera.getParameters().getPreviewSize();
			mDecodeHandler.obtainMessage(R.id.decode, size.width, size.height, data).sendToTarget();
		}
	};

	/**
	 * 对焦完成后隔 1.5 秒再次对焦
	 */
	private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Posted through mHandler, so the re-focus is dropped once previewing has stopped.
			mHandler.sendEmptyMessageDelayed(R.id.auto_focus, 1500L);
		}
	};

	/**
	 * Runs on the decode thread. The NV21 frame's first width*height bytes are the luminance; a QR
	 * code reads in any rotation, so the frame is used as the camera delivers it.
	 */
	private void decode(byte[] data, int width, int height) {
		String text = null;
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			text = mReader.decode(bitmap).getText();
		} catch (ReaderException e) {
			// 本帧没有二维码
		} finally {
			// The same reader is reused for every frame, so its state is reset after each attempt,
			// whether or not it succeeded.
			mReader.reset();
		}
		if (text != null) {
			mHandler.obtainMessage(R.id.decode_succeeded, text).sendToTarget();
		} else {
			mHandler.sendEmptyMessage(R.id.decode_failed);
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!mPreviewing) {
				return;
			}
			switch (msg.what) {
			case R.id.auto_focus:
				mCamera.autoFocus(mAutoFocusCallback);
				break;
			case R.id.decode_succeeded:
				// Cleared before handleResult, so a late message can neither deliver a second
				// result nor touch the camera.
				mPreviewing = false;
				handleResult((String) msg.obj);
				break;
			case R.id.decode_failed:
				// 取下一帧
				mCamera.setOneShotPreviewCallback(mPreviewCallback);
				break;
			}
		}
	};

	private void handleResult(String result) {
		MediaPlayer player = MediaPlayer.create(mContext, R.raw.beep);
		// create returns null when the sound cannot be prepared; the scan result still goes on.
		if (player != null) {
			// The player releases itself once the beep ends; this does not wait for the finish()
			// below.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		}

		// getCallingActivity is non-null only when this activity was started with
		// startActivityForResult.
		if (getCallingActivity() != null) {
			// 重新扫描：把结果返回给调用者
			Intent intent = new Intent();
			intent.putExtra("result", result);
			setResult(RESULT_OK, intent);
		} else {
			Bundle bd = new Bundle();
			bd.putString("DEVICE_CODE", result);
			openActivity(BindDeviceActivity.class, bd);
		}
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// If mHasSurface is already true, onResume has opened the camera, so it is not opened
		// again.
		if (!mHasSurface) {
			mHasSurface = true;
			openCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The next onResume then registers the callback and waits for a new surface instead of
		// opening the camera at once.
		mHasSurface = false;
	}
}
