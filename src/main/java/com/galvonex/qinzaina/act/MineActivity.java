/*
 * Builds the personal center screen for the currently followed watch and routes each tile to a
 * detail screen, the QR scanner or an unfollow request. onCreate only looks up views and wires
 * settings and feedback. onResume rewires every other tile each time the screen returns, depending
 * on whether getCurrentBaby yields a device. With a device, the tiles go to onClick, most of them
 * behind a network check; without one, they go to mAddDeviceListener, which sends the user to the
 * scanner. Unfollowing is confirmed in a dialog, then removeTask calls DeviceAccessor.delMember
 * off the UI thread and, on a result of "00", calls deleteBaby and closes the screen.
 */
package com.galvonex.qinzaina.act;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.model.base.BaseResult;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.dialog.RemindDialog;
import com.galvonex.qinzaina.http.DeviceAccessor;
import com.galvonex.qinzaina.tools.StatUtil;
import com.galvonex.qinzaina.tools.UtiNetIO;
import com.galvonex.zxing.activity.CaptureActivity;

/**
 * 个人中心
 */
public class MineActivity extends BaseActivity implements View.OnClickListener {

	private ImageView mBabyIco;
	private TextView mDeviceName;
	/**
	 * Serves as both add and remove button: onResume swaps its drawable between the add and reduce
	 * icons, and onClick unfollows when a device is present.
	 */
	private ImageView mAddDevice;

	// 我的孩子
	private View mFamilyNum;
	private View mSafeArea;
	private View mFamilyMember;

	// 孩子操作

	private View mClock;
	private View mLocationMode;
	private View mBt;

	// 终端购买设置

	private View mPay;
	private View mSetting;
	private View mFeedback;
	private View mRemove;
	/**
	 * Shown only while a device is followed.
	 */
	private View mRemoveLay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine);
		mBabyIco = (ImageView) findViewById(R.id.device_ico);
		mDeviceName = (TextView) findViewById(R.id.device_name);
		mAddDevice = (ImageView) findViewById(R.id.add_device);

		mFamilyNum = findViewById(R.id.family_num);
		mSafeArea = findViewById(R.id.safe_area);
		mFamilyMember = findViewById(R.id.family_member);

		// 孩子操作

		mClock = findViewById(R.id.clock);
		mLocationMode = findViewById(R.id.location_mode);
		mBt = findViewById(R.id.bt);

		// 终端购买设置

		mPay = findViewById(R.id.pay);
		mSetting = findViewById(R.id.setting);
		mFeedback = findViewById(R.id.feedback);
		mRemove = findViewById(R.id.remove);
		mRemoveLay = findViewById(R.id.remove_lay);

		// Settings and feedback do not depend on a followed device, so they are wired once here
		// rather than in onResume.
		mSetting.setOnClickListener(this);
		mFeedback.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		// finish() does not return, so the rest of onResume still runs for a logged-out user.
		if (!LoginUtils.isLogin(mContext)) {
			finish();
		}
		// Re-read on every resume so a device added or removed elsewhere takes effect when the
		// user returns; the listeners below are reassigned each time to match.
		mBaby = getCurrentBaby();
		if (mBaby != null) {
			mBabyIco.setOnClickListener(this);
			mAddDevice.setOnClickListener(this);
			mFamilyNum.setOnClickListener(this);
			mSafeArea.setOnClickListener(this);
			mFamilyMember.setOnClickListener(this);
			mClock.setOnClickListener(this);
			mLocationMode.setOnClickListener(this);
			mBt.setOnClickListener(this);
			mPay.setOnClickListener(this);
			mRemove.setOnClickListener(this);
			mRemoveLay.setVisibility(View.VISIBLE);
			mDeviceName.setText(mBaby.showName());
			mAddDevice.setBackgroundResource(R.drawable.qzn_mine_reduce_selector);
		} else {
			mBabyIco.setOnClickListener(mAddDeviceListener);
			mAddDevice.setOnClickListener(mAddDeviceListener);
			mFamilyNum.setOnClickListener(mAddDeviceListener);
			mSafeArea.setOnClickListener(mAddDeviceListener);
			mFamilyMember.setOnClickListener(mAddDeviceListener);
			mClock.setOnClickListener(mAddDeviceListener);
			mLocationMode.setOnClickListener(mAddDeviceListener);
			mBt.setOnClickListener(mAddDeviceListener);
			mPay.setOnClickListener(mAddDeviceListener);
			mRemove.setOnClickListener(mAddDeviceListener);
			mRemoveLay.setVisibility(View.GONE);
			mDeviceName.setText("未关注手表");
			mAddDevice.setBackgroundResource(R.drawable.qzn_mine_add);
		}
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 添加终端
		case R.id.add_device:
			// Each tile that calls the server checks connectivity first and shows a toast instead
			// of acting; setting, feedback and the device icon skip this check.
			if (!UtiNetIO.isNetworkAvailable(MineActivity.this)) {
				Toast.makeText(MineActivity.this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
				break;
			}
			// When mBaby is set, this button shows the reduce icon and unfollows; otherwise it
			// opens the scanner to add a watch.
			if (mBaby != null)
				removeDevice();
			else
				openActivity(CaptureActivity.class);

			break;
		// 注销
		case R.id.logout:
			LoginUtils.clearUserInfo(mContext);
			finish();
			break;
		// 设置宝贝信息
		case R.id.device_ico:
			openActivity(BabyInfoActivity.class);
			break;
		case R.id.family_num:
			if (!UtiNetIO.isNetworkAvailable(MineActivity.this)) {
				Toast.makeText(MineActivity.this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
				break;
			}
			// Records a stat event before opening the screen; family_num and family_member send
			// the same event code.
			StatUtil.onEvent(mContext, "1005", "");
			openActivity(FamilyNumActivity.class);
			break;
		case R.id.safe_area:
			if (!UtiNetIO.isNetworkAvailable(MineActivity.this)) {
				Toast.makeText(MineActivity.this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
				break;
			}
			StatUtil.onEvent(mContext, "1004", "");
			openActivity(SafeAreaActivity.class);
			break;
		case R.id.family_member:
			if (!UtiNetIO.isNetworkAvailable(MineActivity.this)) {
				Toast.makeText(MineActivity.this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
				break;
			}
			StatUtil.onEvent(mContext, "1005", "");
			openActivity(FamilyMemberActivity.class);
			break;
		case R.id.clock:
			if (!UtiNetIO.isNetworkAvailable(MineActivity.this)) {
				Toast.makeText(MineActivity.this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
				break;
			}
			StatUtil.onEvent(mContext, "1006", "");
			openActivity(ClockActivity.class);
			break;
		case R.id.location_mode:
			if (!UtiNetIO.isNetworkAvailable(MineActivity.this)) {
				Toast.makeText(MineActivity.this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
				break;
			}
			StatUtil.onEvent(mContext, "1007", "");
			openActivity(LocationModeActivity.class);
			break;
		// 购买
		case R.id.pay:
			if (!UtiNetIO.isNetworkAvailable(MineActivity.this)) {
				Toast.makeText(MineActivity.this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
				break;
			}
			openActivity(PayDetailActivity.class);
			break;
		// 设置
		case R.id.setting:
			openActivity(SettingActivity.class);
			break;
		// 意见反馈
		case R.id.feedback:
			openActivity(FeedbackActivity.class);
			break;
		case R.id.remove:
			if (!UtiNetIO.isNetworkAvailable(MineActivity.this)) {
				Toast.makeText(MineActivity.this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
				break;
			}
			removeDevice();
			break;
		default:
			break;
		}
	}

	/**
	 * Handles every device tile while no watch is followed: it shows a hint, opens the scanner and
	 * closes this screen.
	 */
	View.OnClickListener mAddDeviceListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Toast.makeText(mContext, "未关注手表，请先关注", Toast.LENGTH_LONG).show();
			openActivity(CaptureActivity.class);
			finish();
		}
	};

	// 确认取消关注
	private void removeDevice() {
		// Only the positive button starts removeTask, and a new instance is created each time
		// because an AsyncTask can execute only once.
		new RemindDialog.Builder(mContext).setTitle("提示").setMessage("确定要取消关注吗？").setCancelable(true).setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						new removeTask().execute();
					}
				}).show();
	}

	private class removeTask extends AsyncTask<Void, Void, BaseResult> {

		@Override
		protected void onPreExecute() {
			// mLoadingDlg is the shared loading-dialog field. Cancelling it finishes the activity,
			// but the task itself is not cancelled here and the request keeps running.
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在取消关注");
			mLoadingDlg.setCancelable(true);
			mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			super.onPreExecute();
		}

		@Override
		protected BaseResult doInBackground(Void... params) {
			// Reads mBaby and the user id on the background thread; mBaby holds the value set by
			// the last onResume.
			return DeviceAccessor.delMember(mContext, mBaby.getDeviceId(), LoginUtils.getUserInfo(mContext).getId());
		}

		@Override
		protected void onPostExecute(BaseResult result) {
			if (mLoadingDlg != null)
				mLoadingDlg.dismiss();
			// A null result counts as failure. Otherwise the server's description is shown
			// whatever the outcome, and only the result "00" removes the local device and closes
			// the screen.
			if (result != null) {
				Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
				if (result.getResult().equals("00")) {
					deleteBaby();
					finish();
				}
			} else {
				Toast.makeText(mContext, "取消关注失败，请重试", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	}

}
