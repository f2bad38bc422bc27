/*
 * Downloads a new APK from an address passed in the starting Intent, shows its progress, and lets
 * the user install it once it is complete. onCreate picks a storage target: the app's internal
 * files directory if the data partition has at least 10 MB free, otherwise external storage if it
 * is mounted. It then starts a background Runnable that streams the HTTP body to a file and posts
 * progress or failure codes to mHandler, which updates the UI on the main thread. Installing is
 * allowed only after a 100% message has set isSuccess, and only if the archive's signatures match
 * the installed app's.
 */
package com.galvonex.qinzaina.act;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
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

import com.galvonex.qinzaina.MainApplication;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import org.apache.http.HttpEntity;

public class UpgradeActivity extends BaseActivity {
    /**
     * Values for mStorageMode; they decide which of the two file paths the download writes and
     * setup installs.
     */
    private final int EXTERNAL_STORAGE = 0;
    private final int INTERNAL_STORAGE = 1;

    /**
     * Stays -1 until avaiableInternalMemory or avaiableMedia succeeds; both the download thread
     * and setup branch on it.
     */
    private int mStorageMode = -1;

    /**
     * Static, so the cancel-confirmation dialog reference is shared by every instance of this
     * activity; onStop dismisses whichever one is showing.
     */
    private static RemindDialog ad;

    private ProgressBar downloadDialog = null;
    private TextView upgrade_sd, upgrade_time;
    private Button upgradeBtn, setupBtn;
    /**
     * Set by the UPGRADE handler case and required by the install button; written and read only on
     * the main thread.
     */
    private boolean isSuccess = false;
    
    private Context mContext;
    private String mNewVersionAddress;
    private File mDirPath;
    private String mFileName;
    private File mInternalDirPath;
    private String mInternalFileName;

    /**
     * When this Intent extra equals "1", cancelling or failing calls exitApp instead of just
     * finishing this screen.
     */
    private String mIsoptional;
    private final String SP_NAME = "UPGRADE_SP";
    private final String UPGRADE_LASTTIME = "upgrade_lasttime";

    /**
     * Handler message codes (UPDATE_UPGRADE, UNKNOWERROR, UPGRADE, NETWORKUNAVAILABLE) share
     * mHandler's switch. DOWNLOADFAIL and STORAGEUNABLE are dialog ids for onCreateDialog, a
     * separate number space.
     */
    private final int UPDATE_UPGRADE = 100100; //更新下载进度
    private final int DOWNLOADFAIL = 1; //下载失败
    private final int STORAGEUNABLE = 2; //存储空间不可用

    private final String TAG = "UpgradeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.comm_module_upgrade);

        Intent intent = getIntent();
        mIsoptional = intent.getStringExtra("IsOptional");
        mNewVersionAddress = intent.getStringExtra("AppNewVersionAddress");

        // External memory
        String sdPath = Environment.getExternalStorageDirectory().getPath();
        // java.io.File drops the trailing slash, so adding File.separator below yields exactly one
        // separator before the file name.
        mDirPath = new File(sdPath + "/ertongweishi/download/");
        mFileName = mDirPath + File.separator + getString(R.string.app_name) + ".apk";
        // Internal memory
        mInternalDirPath = this.getFilesDir();
        // Parent plus name rebuilds the files directory path, so this is getFilesDir()/<app
        // name>.apk.
        mInternalFileName = mInternalDirPath.getParent() + File.separator + mInternalDirPath.getName()
                + File.separator + getString(R.string.app_name) + ".apk";

        // init runs before mContext is set; mContext is read only later, from dialog and click
        // callbacks.
        init();
        mContext = this;

        // With no network the download never starts; the handler shows the no-network dialog.
        if (!UtiNetIO.isNetworkAvailable(this)) {
            Message msg = new Message();
            msg.what = NETWORKUNAVAILABLE;
            mHandler.sendMessage(msg);
        } else {
            // Internal storage is tried first. Both checks set mStorageMode as a side effect, so
            // the order decides where the APK goes.
            if (avaiableInternalMemory()) {
                Log.d(TAG, "onCreate --> avaiableInternalMemory");
                upgrade();
            } else if (avaiableMedia()) {
                Log.d(TAG, "onCreate --> avaiableMedia");
                upgrade();
            } else {
                // No download thread is started in this case; the dialog's button is the only way
                // forward.
                showDialog(STORAGEUNABLE);
            }
        }

    }

    /**
     * 初始化数据
     */
    private void init() {
        downloadDialog = (ProgressBar) findViewById(R.id.upgrade_pb);

        upgrade_sd = (TextView) findViewById(R.id.upgrade_sd);

        upgradeBtn = (Button) findViewById(R.id.upgradeBtn);
        setupBtn = (Button) findViewById(R.id.setupBtn);

		findViewById(R.id.btn_update_back).setOnClickListener(new MyOnListener());
        upgradeBtn.setOnClickListener(new MyOnListener());
        setupBtn.setOnClickListener(new MyOnListener());

        // Install stays disabled until isSuccessUpgrade enables it after a 100% message.
        setupBtn.setEnabled(false);
        downloadDialog.setMax(100);

        upgradeBtn.setText("取消下载");
        // Reads the timestamp that isSuccessUpgrade stores after a finished download; an empty
        // default means no download has finished yet.
        SharedPreferences sp = this.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String lastTime = sp.getString(UPGRADE_LASTTIME, "");
	    if (!lastTime.equals("")) {
	        String screenstr = "最后更新：" + lastTime;
	    }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissed on stop because the static field can still hold a dialog tied to this
        // activity's window.
        if (ad != null && ad.isShowing()) {
            ad.dismiss();
        }
    }

    /**
     * 检查外部存储空间是否可用
     * 
     * @return
     */
    private boolean avaiableMedia() {
        boolean result = false;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mStorageMode = EXTERNAL_STORAGE;
            result = true;
        }
        return result;
    }
    
    /**
     * 检查内部存储空间是否可用，并获取大小
     * 
     * @return
     */
    private boolean avaiableInternalMemory() {
        // Defaults to true; only a data partition with less than 10 MB free makes it false.
        boolean result = true;
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        long availableSize = availableBlocks * blockSize;
        // 10 * 1024 * 1024 = 10,485,760 bytes. With 4096-byte blocks and 5000 free, 20,480,000
        // bytes passes; that is 20,000 KB, which integer division turns into 19 MB for the log.
        if (availableSize < 10 * 1024 * 1024) {
            result = false;
        } else {
            String unit = "";
            if (availableSize >= 1024) {
                unit = "KB";
                availableSize = availableSize / 1024;
                if (availableSize >= 1024) {
                    unit = "MB";
                    availableSize = availableSize / 1024;
                }
            }
            Log.d(TAG, "*****InternalMemory:" + availableSize + unit);
            // The unit logic affects only the log; the mode is set on every path that returns
            // true.
            mStorageMode = INTERNAL_STORAGE;
        }
        return result;
    }

    /**
     * Called from onCreate and from the retry button. The new thread may already be running when
     * isSuccess and the progress bar are reset below.
     */
    public void upgrade() {
        // A Thread can be started only once, so each call (retry too) starts a new one.
        thread = new Thread(download);
        thread.start();
        isSuccess = false;
        changeProgress(0);
        Log.d(TAG, "Thread=" + thread.getId());
    }

    /**
     * 下载新版本安装包并保存到本地
     */
    Thread thread;
    /**
     * Runs off the main thread, so every UI change goes through mHandler. A null address means
     * nothing is downloaded and no message is sent.
     */
    Runnable download = new Runnable() {

        @Override
        public void run() {
            if (null != mNewVersionAddress) {
                long totalSize = 0;
                InputStream inputStream = null;
                try {
                    // The helper's entity supplies both the declared content length and the body
                    // stream. Only the last, generic catch below reports an error to the user.
                    HttpEntity entity = MyHttpHelper.doRequestForEntity(UpgradeActivity.this,
                            mNewVersionAddress, MyHttpHelper.HTTP_GET, null);
                    totalSize = entity.getContentLength();
                    inputStream = entity.getContent();
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (NullPointerException e1) {
                    e1.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = UNKNOWERROR;
                    mHandler.sendMessage(msg);
                }
                // This block runs even if the request above failed; inputStream is then null, the
                // read throws, and the catch below reports the failure.
                try {
                    OutputStream outputStream;
                    // Any existing file at the target path is deleted before a new
                    // FileOutputStream is opened on it.
                    if (mStorageMode == EXTERNAL_STORAGE) {
                        Log.d(TAG, "ExternalFileDir=" + mDirPath.getPath());
                        Log.d(TAG, "ExternalFilePath=" + mFileName);
                        if (!mDirPath.exists()) {
                            mDirPath.mkdirs();
                        }
                        File file = new File(mFileName);
                        if (file.exists()) {
                            file.delete();
                        }
                        outputStream = new FileOutputStream(mFileName);
                    } else {
                        Log.d(TAG, "InternalFileDir=" + mInternalDirPath.getPath());
                        Log.d(TAG, "InternalFilePath=" + mInternalFileName);
                        File file = new File(mInternalFileName);
                        if (file.exists()) {
                            file.delete();
                        }
                        outputStream = new FileOutputStream(mInternalFileName);
                    }
                    // Reads in 10 KB chunks; every chunk written posts one message, so the handler
                    // sees about one update per 10 KB.
                    byte[] buf = new byte[1024 * 10];
                    int totalDown = 0;
                    int n = 0;
                    int progress;
                    do {
                        n = inputStream.read(buf);
                        if (n != -1) {
                            outputStream.write(buf, 0, n);
                            totalDown = n + totalDown;
                            // Progress is computed in long arithmetic so totalDown * 100 cannot
                            // overflow int for large files. Example: 5,120,000 of 10,240,000 bytes
                            // gives 50. If the server sends no length, getContentLength() returns
                            // -1; progress then stays 0 until the stream ends.
                            progress = totalSize > 0 ? (int) (totalDown * 100L / totalSize) : 0;
                            Message mes = new Message();
                            // Only a chunk that brings progress to exactly 100 sends UPGRADE,
                            // which is what enables the install button; with no length it is sent
                            // once the stream ends.
                            if (progress == 100) {
                                mes.what = UPGRADE;
                            } else {
                                mes.what = UPDATE_UPGRADE;
                            }
                            mes.arg1 = progress;
                            mHandler.sendMessage(mes);
                        }
                    } while (n != -1 && (totalSize <= 0 || totalDown < totalSize) && !isFinishing());

                    // Closed only on the success path; an exception thrown while reading skips
                    // these closes and goes to the catch.
                    outputStream.flush();
                    outputStream.close();
                    inputStream.close();
                    // With no declared length, completion can be known only when read returns -1,
                    // so the 100% UPGRADE message is sent here. It is skipped if the loop left
                    // because the activity was finishing.
                    if (totalSize <= 0 && n == -1) {
                        Message mes = new Message();
                        mes.what = UPGRADE;
                        mes.arg1 = 100;
                        mHandler.sendMessage(mes);
                    }
                } catch (FileNotFoundException e) {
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
     * 下载进度处理
     */
    Handler mHandler = new Handler() {
        // Runs on the thread that created the Handler, the activity's main thread, so it can touch
        // views posted from the download thread.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_UPGRADE:
                    changeProgress(msg.arg1);
                    break;

                // Draws the final percentage, then unlocks install, disables cancel and records
                // the finish time.
                case UPGRADE:
                    int progress = msg.arg1;
                    changeProgress(progress);
                    isSuccessUpgrade();
                    break;

                // Posted from onCreate when there is no network. Activity-managed dialogs are
                // built by onCreateDialog only on first show of an id and reused after that.
                case NETWORKUNAVAILABLE:
                    showDialog(NETWORKUNAVAILABLE);
                    break;

                case UNKNOWERROR:
                    // The download can fail after its screen is closed or destroyed; no dialog then.
                    if (!isFinishing() && !isDestroyed()) {
                        showDialog(DOWNLOADFAIL);
                    }
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * One instance is attached to each of the three buttons; it dispatches on the clicked view's
     * id.
     */
    private class MyOnListener implements View.OnClickListener {
		@Override
	    public void onClick(View v) {
	        // The cancel-download button and the back button both ask for confirmation instead of
	        // stopping at once.
	        if (v.getId() == R.id.upgradeBtn || v.getId() == R.id.btn_update_back) {
	            cancelUpgrade();
	    
	        } else if (v.getId() == R.id.setupBtn) {
	            // 安装
	            if (isSuccess) {
	                setup();
	            }
	        }
		}
    }

    /**
     * 是否取消更新
     */
    private void cancelUpgrade() {
    	
        // The negative button passes a null listener, so it only closes the dialog and the
        // download keeps running.
        ad = new RemindDialog.Builder(this)
		        .setTitle("提示").setMessage("您确定要取消更新吗？")
		        .setCancelable(false)
		        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                // Confirming either exits the app or finishes this screen. Once finishing,
		                // the download loop stops at its next chunk.
		                if (mIsoptional != null && mIsoptional.equals("1")) {
		                    MainApplication ma = (MainApplication) (mContext.getApplicationContext());
		                    ma.exitApp(mContext);
		                } else {
		                    finish();
		                }
		            }
		        }).setNegativeButton("取消", null).create();
		ad.show();
    }

    /**
     * 异常处理
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Retry calls upgrade, which starts a fresh thread and resets the progress bar to 0.
            case DOWNLOADFAIL:
                return new RemindDialog.Builder(this)
		                .setTitle("提示").setMessage("软件下载失败，是否重试?")
		                .setPositiveButton("重试", new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                        upgrade();
		                    }
		                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                        if (mIsoptional != null && mIsoptional.equals("1")) {
		                            MainApplication ma = (MainApplication) (mContext
		                                    .getApplicationContext());
		                            ma.exitApp(mContext);
		                        } else {
		                            finish();
		                        }
		                    }
		                }).create();
            // Shown when neither internal space nor mounted external storage was available; the
            // only button closes the flow.
            case STORAGEUNABLE:
                return new RemindDialog.Builder(this)
		                .setTitle("提示").setMessage("更新需要使用SDCard或者手机内存空间")
		                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                        if (mIsoptional != null && mIsoptional.equals("1")) {
		                            MainApplication ma = (MainApplication) (mContext
		                                    .getApplicationContext());
		                            ma.exitApp(mContext);
		                        } else {
		                            finish();
		                        }
		                    }
		                }).create();
            // The positive button opens the system wireless settings, then exits or finishes.
            case NETWORKUNAVAILABLE:
            	RemindDialog.Builder builder = new RemindDialog.Builder(mContext);
                builder.setTitle("提示");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.startActivity(new Intent(
                                android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                        if (mIsoptional != null && mIsoptional.equals("1")) {
                            MainApplication ma = (MainApplication) (mContext
                                    .getApplicationContext());
                            ma.exitApp(mContext);
                        } else {
                            finish();
                        }
                    }
                });
                builder.setMessage(R.string.warning_no_network);
                // On cancel, the app exits only for the "1" case; otherwise the dialog closes and
                // this screen stays open with no download running.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (mIsoptional != null && mIsoptional.equals("1")) {
                            MainApplication ma = (MainApplication) (mContext
                                    .getApplicationContext());
                            ma.exitApp(mContext);
                        }
                    }
                });
                return builder.create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Handler codes read by mHandler; their values differ from the dialog ids 1 and 2, and 2001
     * doubles as a dialog id.
     */
    private final int NETWORKUNAVAILABLE = 2001;
    private final int UNKNOWERROR = 2002;
    private final int UPGRADE = 2003;

    /**
     * 是否成功更新下载
     */
    private void isSuccessUpgrade() {
        // Must become true before the install button does anything; its click handler checks this
        // flag.
        isSuccess = true;
        setupBtn.setEnabled(true);
        setupBtn.setBackgroundResource(R.drawable.qzn_color_blue_selector);
        setupBtn.setTextColor(getResources().getColor(R.color.white));

        // The cancel button is disabled once the download is complete, so its only remaining route
        // is the back key.
        upgradeBtn.setEnabled(false);
        upgradeBtn.setTextColor(getResources().getColor(R.color.white));
        upgradeBtn.setBackgroundResource(R.color.gray_line);

        // commit writes synchronously; the saved "yyyy-MM-dd HH:mm:ss" string is what init reads
        // on later launches.
        SharedPreferences sp = this.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = sdf.format(Calendar.getInstance().getTime());
        boolean success = sp.edit().putString(UPGRADE_LASTTIME, time).commit();
    }

    /**
     * 改变进度条状态
     * 
     * @param num
     *            下载比例
     */
    private void changeProgress(int num) {
        // The bar's max is 100, so num is used directly as a percentage, for example 37 shows
        // "已完成：37%".
        downloadDialog.setProgress(num);
        upgrade_sd.setText("已完成：" + num + "%");
    }

    /**
     * The file is first checked against the running app's signatures; on mismatch it is deleted
     * and no installer is started.
     */
    public void setup() {
        Log.d(TAG, "setup");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Allows the install screen to start as its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (mStorageMode == EXTERNAL_STORAGE) {
            if (!hasMatchingSignature(mFileName)) {
                Log.d(TAG, "setup --> package signature mismatch");
                new File(mFileName).delete();
                return;
            }
            intent.setDataAndType(Uri.fromFile(new File(mFileName)),
                    "application/vnd.android.package-archive");
        } else if (mStorageMode == INTERNAL_STORAGE) {
            if (!hasMatchingSignature(mInternalFileName)) {
                Log.d(TAG, "setup --> package signature mismatch");
                new File(mInternalFileName).delete();
                return;
            }
            // The APK sits in the app's private files directory; mode 644 lets the installer,
            // another process, read it. The process is started but not waited for.
            String command[] = {"chmod", "644", mInternalFileName};
            ProcessBuilder builder = new ProcessBuilder(command);
            try {
                Log.d(TAG, "*****builder.start");
                builder.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
            intent.setDataAndType(Uri.fromFile(new File(mInternalFileName)),
                    "application/vnd.android.package-archive");
        }
        startActivity(intent);

        // For the "1" case every activity is finished after handing off to the installer.
        if (mIsoptional != null && mIsoptional.equals("1")) {
            MainApplication ma = (MainApplication) (mContext.getApplicationContext());
            ma.finishAllActivity(this, false);
        }
    }

    /**
     * True only if the archive parses, declares this app's package name and has exactly the same
     * set of signatures as the installed app. Comparing as sets ignores order; an unparseable file
     * or missing signatures gives false.
     */
    private boolean hasMatchingSignature(String archivePath) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // A null signature array on either side counts as a mismatch.
            return installed.signatures != null
                    && new HashSet<Signature>(Arrays.asList(installed.signatures))
                            .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the activity is never closed directly; it goes
        // through the same confirmation as the cancel buttons.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 按返回键
            cancelUpgrade();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
