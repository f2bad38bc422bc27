/*
 * Downloads the new APK whose address arrives in the intent, shows its progress, and hands the
 * finished file to the system installer. onCreate picks a storage target, trying internal storage
 * with at least 10 MB free first and then mounted external storage, and starts a worker thread.
 * That thread reports progress, completion and errors through mHandler, which updates the views
 * and opens the managed dialogs on the main thread. When the "IsOptional" extra equals "1", each
 * cancel or error dialog ends the whole app through MainApplication rather than just this screen.
 */
package com.galvonex.qinzaina.update;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.MainApplication;
import com.galvonex.qinzaina.dialog.RemindDialog;
import com.galvonex.qinzaina.http.MyHttpHelper;
import com.galvonex.qinzaina.tools.Log;
import com.galvonex.qinzaina.tools.UtiNetIO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.HttpEntity;

public class UpgradeActivity extends BaseActivity {

	private Button upgradeBtn;
	
	private Button setupBtn;
	
	private Context		mContext;

	private String 		mIsoptional;
	
	private String 		mNewVersionAddress;

	/**
	 * These are the values of mStorageMode, set by avaiableInternalMemory or avaiableMedia before
	 * the download starts; both the download and setup choose the file path from it.
	 */
	private final int	EXTERNAL_STORAGE	= 0;
	
	private final int	INTERNAL_STORAGE	= 1;
	
	private int			mStorageMode		= -1;
	
	/**
	 * Static so that onStop can dismiss the cancel-confirmation dialog built by cancelUpgrade.
	 */
	private static RemindDialog ad;
	private final String SP_NAME = "UPGRADE_SP"; //SharedPreferences
	private final String UPGRADE_LASTTIME = "upgrade_lasttime"; //最后一次更新
	/**
	 * Handler message codes: UPDATE_UPGRADE carries progress in arg1, UPGRADE marks completion,
	 * and NETWORKUNAVAILABLE and UNKNOWERROR (declared below) report failures.
	 */
	private final int UPDATE_UPGRADE = 100100;
	/**
	 * Dialog ids for showDialog and onCreateDialog; NETWORKUNAVAILABLE below serves as both a
	 * message code and a dialog id.
	 */
	private final int DOWNLOADFAIL = 1;
	private final int STORAGEUNABLE = 2;
	
	private TextView upgrade_time;
	private TextView upgrade_sd;
	private final String TAG = "UpgradeActivity";
	private final int NETWORKUNAVAILABLE = 2001;
	private final int UNKNOWERROR = 2002;
	private final int UPGRADE = 2003;
	
	private File mDirPath;
	private String mFileName;
	private File mInternalDirPath;// /data/data/xxx.xxx.xxx/files
	private String mInternalFileName;
	
	private ProgressBar downloadProgress = null;
	
	/**
	 * Set only when an UPGRADE message arrives; the install button acts only while it is true.
	 */
	private boolean isSuccess = false;
	
	/**
	 * Value of the "IsOptional" extra that marks a mandatory update.
	 */
	private final String mMust = "1";
	
	/**
	 * 程序更新进行中
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		
		setContentView(R.layout.comm_module_upgrade);
		
		Intent intent = getIntent();
		mIsoptional = intent.getStringExtra("IsOptional");
		mNewVersionAddress = intent.getStringExtra("AppNewVersionAddress");
		String sdcardPath = Environment.getExternalStorageDirectory().getPath();
		mDirPath = new File(sdcardPath + "/download/");
		mFileName = mDirPath + getString(R.string.app_name) + ".apk";
		mInternalDirPath = getFilesDir();// /data/data/xxx.xxx.xxx/files
		// Rebuilds the files directory path and appends the app name, giving files/<app name>.apk
		// inside the app's private data directory.
		mInternalFileName = mInternalDirPath.getParent() + File.separator + mInternalDirPath.getName() + File.separator + getString(R.string.app_name) + ".apk";// /data/data/xxx.xxx.xxx/files/xxx.apk
		
		
		// Views must be bound before upgrade runs, because upgrade immediately calls
		// changeProgress on them.
		init();
		
		mContext = this;
		
		// 判断当前网络是否可用
		if (!UtiNetIO.isNetworkAvailable(this)) {
			Message msg = new Message();
			msg.what = NETWORKUNAVAILABLE;
			mHandler.sendMessage(msg);
		} else {
			// Internal storage is tried first; avaiableMedia runs only when less than 10 MB is
			// free there, and whichever check succeeds sets mStorageMode.
			if (avaiableInternalMemory()) {
				Log.d(TAG, "onCreate --> avaiableInternalMemory");
				upgrade();
			} else if (avaiableMedia()) { // 判断sdcard是否存在并有读写权限
				Log.d(TAG, "onCreate --> avaiableMedia");
				upgrade();
			} else {
				// Neither target is usable, so the storage dialog offers only a way out.
				showDialog(STORAGEUNABLE);
			} 
		}

	}
	
	private void init() {
		// 初始化按钮组件
		downloadProgress = (ProgressBar) findViewById(R.id.upgrade_pb);
		upgrade_sd = (TextView) findViewById(R.id.upgrade_sd);
		upgradeBtn = (Button) findViewById(R.id.upgradeBtn);
		setupBtn = (Button) findViewById(R.id.setupBtn);
		findViewById(R.id.btn_update_back).setOnClickListener(new MyOnListener());
		upgradeBtn.setOnClickListener(new MyOnListener());
		setupBtn.setOnClickListener(new MyOnListener());
		setupBtn.setEnabled(false);
		// 设置进度按钮的最大值
		downloadProgress.setMax(100);
		upgradeBtn.setText("取消下载");

		// 更新日志(最后更新时间)
		SharedPreferences sp = getSharedPreferences(SP_NAME,
				Context.MODE_PRIVATE);
		String lastTime = sp.getString(UPGRADE_LASTTIME, "");
		if (!lastTime.equals("")) {
			String lastTimeText = "最后更新：" + lastTime;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Dismissing here keeps the static dialog from outliving the visible screen.
		if(ad != null && ad.isShowing()){
			ad.dismiss();
		}
	}

	/**
	 * 判断SDCard是否可用
	 */
	private boolean avaiableMedia() {
		boolean externalStorageAvailable = false;
		String state = Environment.getExternalStorageState();

		// Only the mounted state counts; read-only media fail this check.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mStorageMode = EXTERNAL_STORAGE;
			externalStorageAvailable = true;
		}

		return externalStorageAvailable;
	}
	
	/**
	 * 判断手机内存是否可用
	 */
	private boolean avaiableInternalMemory() {
		boolean internalMemoryAvailable = false;
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		long per = 1024;
		long availableSpace = availableBlocks * blockSize;
		// The threshold is 10 MB in bytes: 10 * 1024 * 1024 = 10,485,760.
		if (availableSpace < 10*per*per) {
			internalMemoryAvailable = false;
		} else {
			String unit = "";
			// The unit scaling only feeds the log line; e.g. 52,428,800 bytes becomes 51,200 KB
			// and then 50 MB.
			if (availableSpace >= per) {
				// KB
				unit = "KB";
				availableSpace = availableSpace / per;

				if (availableSpace >= per) {
					// MB
					unit = "MB";
					availableSpace = availableSpace / per;
				}
			}
			Log.d(TAG,"*****InternalMemory:" + availableSpace + unit);
			internalMemoryAvailable = true;
			mStorageMode = INTERNAL_STORAGE;
		}
		return internalMemoryAvailable;
	}
	
	Thread thread;
	/**
	 * Runs on the thread started by upgrade and touches no views; every UI change goes through
	 * mHandler messages.
	 */
	Runnable download = new Runnable(){
		public void run() {
			if(mNewVersionAddress != null){
				InputStream input = null;
				// Network
				long totalSize = 0;
				try {
					HttpEntity entity = MyHttpHelper.doRequestForEntity(UpgradeActivity.this, mNewVersionAddress, MyHttpHelper.HTTP_GET, null);
					// getContentLength is negative when the server sends no length, which the
					// progress math below treats as unknown.
					totalSize =entity.getContentLength();
					input = entity.getContent();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = UNKNOWERROR;
					mHandler.sendMessage(msg);
				}
				OutputStream output;
				try {
					if (mStorageMode == EXTERNAL_STORAGE) {
						Log.d(TAG,"ExternalFileDir=" + mDirPath.getPath());
						Log.d(TAG,"ExternalFilePath=" + mFileName);
						if (!mDirPath.exists()) {
							// mkdir creates only the last directory level.
							mDirPath.mkdir();
						}
						File file = new File(mFileName);
						if (file.exists()) {
							file.delete();
						}
						output = new FileOutputStream(mFileName);
					} else {
						Log.d(TAG,"InternalFileDir=" + mInternalDirPath.getPath());
						Log.d(TAG,"InternalFilePath=" + mInternalFileName);
						File file = new File(mInternalFileName);
						if (file.exists()) {
							file.delete();
						}
						output = new FileOutputStream(mInternalFileName);
					}

					byte data[] = new byte[1024 * 10];
					int totalReadSize = 0;
					int readSize = 0;
					while ((readSize = input.read(data)) != -1) {
						output.write(data, 0, readSize);
						totalReadSize += readSize;
						// The long cast keeps totalReadSize * 100 from overflowing int; e.g.
						// 5,000,000 of 10,000,000 bytes gives 50, and an unknown length keeps
						// progress at 0.
						int progressAmount = totalSize > 0 ? (int) ((long) totalReadSize * 100 / totalSize) : 0;
						Message mes = new Message();
						// Reaching 100 sends UPGRADE instead of a progress update, which enables
						// the install button.
						if(progressAmount == 100){
							mes.what = UPGRADE;
						}else{
							mes.what = UPDATE_UPGRADE;
						}
						mes.arg1 = progressAmount;
						mHandler.sendMessage(mes);
						// The loop also stops once the declared length has been read or the
						// activity is finishing.
						if(readSize == -1 || (totalSize > 0 && totalReadSize >= totalSize) || isFinishing()){
							break;
						}
					}
					
					output.flush();
					output.close();
					input.close();
					// With no declared length, completion is signalled here after end of stream,
					// and progress is forced to 100.
					if (totalSize <= 0 && readSize == -1) {
						Message mes = new Message();
						mes.what = UPGRADE;
						mes.arg1 = 100;
						mHandler.sendMessage(mes);
					}
				} catch (FileNotFoundException e) {
					// A FileNotFoundException is only printed, while any other failure posts
					// UNKNOWERROR, which opens the retry dialog.
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = UNKNOWERROR;
					mHandler.sendMessage(msg);
				}
			}
		}
	};

	/**
	 * 更新最新版本
	 */
	public void upgrade() {
		// Also used by the retry button. Resetting isSuccess and the progress after start works
		// because worker messages are handled on the main thread only after this method returns.
		thread = new Thread(download);
		thread.start();
		isSuccess = false;
		changeProgress(0);
		Log.d(TAG, "Thread=" + thread.getId());

	}

	/**
	 * 取消下载
	 */
	private void cancelUpgrade() {
		
		// The confirmation cannot be cancelled, so the user must choose: "确定" exits the app for a
		// mandatory update or finishes this screen, while "取消" only closes the dialog and the
		// download keeps running.
		ad = new RemindDialog.Builder(this)
				.setTitle("提示")
				.setMessage("您确定要取消更新吗？")
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (mIsoptional != null && mIsoptional.equals(mMust)) {
							((MainApplication)mContext.getApplicationContext()).exitApp(mContext);
						} else {
							finish();
						}
					}
				}).setNegativeButton("取消", null).create();
		ad.show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once per id and reused by later showDialog calls.
		switch (id) {
		case DOWNLOADFAIL:
			return new RemindDialog.Builder(this)
					.setTitle("提示")
					.setMessage("软件下载失败，是否重试?")
					.setPositiveButton("重试", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							upgrade();
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (mIsoptional != null && mIsoptional.equals(mMust)) {
								((MainApplication)mContext.getApplicationContext()).exitApp(mContext);
							} else {
								finish();
							}
						}
					}).create();
		case STORAGEUNABLE:
			return new RemindDialog.Builder(this).setTitle("提示")
					.setMessage("更新需要使用SDCard或者手机内存空间")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (mIsoptional != null && mIsoptional.equals(mMust)) {
								((MainApplication)mContext.getApplicationContext()).exitApp(mContext);
							} else {
								finish();
							}
						}
					}).create();
		case NETWORKUNAVAILABLE:
			RemindDialog.Builder builder = new RemindDialog.Builder(mContext);
			builder.setTitle("提示");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mContext.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
					if (mIsoptional != null && mIsoptional.equals(mMust)) {
						((MainApplication)mContext.getApplicationContext()).exitApp(mContext);
					} else {
						finish();
					}
				}
			});
		    builder.setMessage(R.string.warning_no_network);
		    // Cancelling ends the app only for a mandatory update; otherwise the screen stays open
		    // without downloading.
		    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		            @Override
		            public void onCancel(DialogInterface dialog) {
		            	if(mIsoptional != null && mIsoptional.equals(mMust)){
		            		((MainApplication)mContext.getApplicationContext()).exitApp(mContext);
		            	}
		            	
		            }
		        });

			return builder.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * 升级成功
	 */
	private void isSuccessUpgrade() {
		isSuccess = true;
		setupBtn.setEnabled(true);
		setupBtn.setBackgroundResource(R.drawable.qzn_color_blue_selector);
		setupBtn.setTextColor(getResources().getColor(R.color.white));
		upgradeBtn.setEnabled(false);
		upgradeBtn.setTextColor(getResources().getColor(R.color.white));
		upgradeBtn.setBackgroundResource(R.color.gray_line);
		
		SharedPreferences sp = getSharedPreferences(SP_NAME,
				Context.MODE_PRIVATE);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time = sdf.format(Calendar.getInstance().getTime());
		// The stored time is what init reads back under the same key.
		sp.edit().putString(UPGRADE_LASTTIME, time).commit();
	}
	
	/**
	 * Created with the main thread's Looper as a field of the activity, so handleMessage runs on
	 * the UI thread even for messages posted from the download thread.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_UPGRADE:
				changeProgress(msg.arg1);
				break;
			case UPGRADE:
				changeProgress(msg.arg1);
				isSuccessUpgrade();
				break;
			case NETWORKUNAVAILABLE:
				showDialog(NETWORKUNAVAILABLE);
				break;
			case UNKNOWERROR:
				// The retry dialog is skipped once the activity is finishing or destroyed, so no
				// dialog opens for a closing screen.
				if (!isFinishing() && !isDestroyed()) {
					showDialog(DOWNLOADFAIL);
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * 改变进度
	 */
	private void changeProgress(int num) {
		downloadProgress.setProgress(num);
		upgrade_sd.setText("已完成：" + num + "%");
	}
	
	/**
	 * 安装软件
	 */
	public void setup() {
		Log.d(TAG, "setup");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// mStorageMode selects the same path the download wrote to.
		if (mStorageMode == EXTERNAL_STORAGE) {
			intent.setDataAndType(Uri.fromFile(new File(mFileName)), "application/vnd.android.package-archive");
		} else if (mStorageMode == INTERNAL_STORAGE) {
			// The files directory is private to the app, so the APK is made world-readable (644)
			// for the installer to open it.
			String command[] = { "chmod", "644", mInternalFileName };
			ProcessBuilder builder = new ProcessBuilder(command);
			try {
				Log.d(TAG,"*****builder.start");
				builder.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
			intent.setDataAndType(Uri.fromFile(new File(mInternalFileName)), "application/vnd.android.package-archive");
		}
		startActivity(intent);
		if (mIsoptional != null && mIsoptional.equals(mMust)) {
			((MainApplication)mContext.getApplicationContext()).finishAllActivity(this,false);
		}
	}
	
	private class MyOnListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			// The cancel-download button and the back button share the confirmation in
			// cancelUpgrade.
			if (v.getId() == R.id.upgradeBtn || v.getId() == R.id.btn_update_back) {
				cancelUpgrade();
			} else if(v.getId() == R.id.setupBtn){// 安装
				// Install works only after a completed download.
				if(isSuccess){
					setup();
				}
			}
		}

	}
		
	/**
	 * 返回键是否被点击
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Consuming the back key (returning true) stops the default finish, so leaving always
		// passes through the confirmation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancelUpgrade();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

}
