/*
 * Shows the "mine" page for the current watch and the logged-in account. onCreateView sends every
 * row's click to onClick, and updateUI fills the watch name, account phone and gesture-lock switch
 * from the host and the stored settings. Account actions work with no watch; every watch action
 * needs mBaby, which updateUI reloads from the host each time. Shutdown asks for confirmation in a
 * RemindDialog, then ShutdownTask sends the request in the background behind a loading dialog and
 * toasts the outcome.
 */
package com.galvonex.qinzaina.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.BabyInfoActivity;
import com.galvonex.qinzaina.act.FamilyMemberActivity;
import com.galvonex.qinzaina.act.FlowerActivity;
import com.galvonex.qinzaina.act.LockSetupActivity;
import com.galvonex.qinzaina.act.MainActivity;
import com.galvonex.qinzaina.act.MyDeviceInfoActivity;
import com.galvonex.qinzaina.act.MyDeviceSettingActivity;
import com.galvonex.qinzaina.act.SafeAreaActivity;
import com.galvonex.qinzaina.act.SportActivity;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.act.login.PasswordEditActivity;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.dialog.RemindDialog;
import com.galvonex.qinzaina.http.DeviceAccessor;
import com.galvonex.qinzaina.model.BabyDevice;
import com.galvonex.qinzaina.model.DeviceTaskResult;
import com.galvonex.qinzaina.tools.GestureLockUtil;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.tools.StatUtil;
import com.galvonex.qinzaina.tools.UtiNetIO;

/**
 * 我的：当前手表（宝贝信息、手表信息、手表设置、家庭成员、安全区域、运动、小红花、关机）
 * 和账号（手机号、修改密码、手势密码、退出登录）。
 * Hosted by act.MainActivity and the old MainTabber, so the host is only taken as a BaseActivity.
 */
public class MineFragment extends Fragment implements View.OnClickListener {

	/**
	 * Host from onAttach; it opens every page and is the context for every helper and toast here.
	 */
	private BaseActivity mActivity;
	/**
	 * Null when the account follows no watch, which stops every watch action in onClick with a
	 * toast.
	 */
	private BabyDevice mBaby;

	private TextView mDeviceName;
	private TextView mAccount;
	private CheckBox mGestureLockSwitch;

	/**
	 * Shown in onPreExecute and kept in a field so onPostExecute can close it.
	 */
	private LoadingDialog mLoadingDlg;

	@Override
	public void onAttach(Activity activity) {
		mActivity = (BaseActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_mine, container, false);

		mDeviceName = (TextView) layout.findViewById(R.id.device_name);
		mAccount = (TextView) layout.findViewById(R.id.my_account);
		mGestureLockSwitch = (CheckBox) layout.findViewById(R.id.gesture_lock_switch);

		// Both device_ico and device_name open baby info; gesture_lock_switch is the checkbox
		// itself, so its click arrives after the toggle and isChecked gives the new state.
		int[] rows = {R.id.device_ico, R.id.device_name, R.id.device_info, R.id.device_setting,
				R.id.family_member, R.id.safe_area, R.id.viewSport, R.id.viewFlower, R.id.shutdown,
				R.id.change_pw, R.id.gesture_lock, R.id.gesture_lock_switch, R.id.logout};
		for (int id : rows) {
			layout.findViewById(id).setOnClickListener(this);
		}
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 从宝贝信息、手势密码等页面返回时刷新
		if (!isHidden()) {
			updateUI();
		}
	}

	/**
	 * 切换到本页时由 MainActivity 调用
	 */
	public void updateUI() {
		// Reloaded on each call, so a watch chosen on another page is picked up when this page
		// shows again.
		mBaby = mActivity.getCurrentBaby();
		if (mBaby != null) {
			mDeviceName.setText(mBaby.showName());
		} else {
			mDeviceName.setText("未关注手表");
		}
		mAccount.setText(LoginUtils.getUserInfo(mActivity).getPhone());
		// The switch shows the saved enable flag, which is separate from whether a pattern exists.
		mGestureLockSwitch.setChecked(GestureLockUtil.isEnable(mActivity));
	}

	@Override
	public void onClick(View v) {
		// Account actions return here, so they run even when no watch is followed.
		switch (v.getId()) {
		case R.id.change_pw:
			mActivity.openActivity(PasswordEditActivity.class);
			return;
		case R.id.gesture_lock:
			mActivity.openActivity(LockSetupActivity.class);
			return;
		case R.id.gesture_lock_switch:
			// 先保存开关，还没有手势密码时去设置
			GestureLockUtil.setEnable(mActivity, mGestureLockSwitch.isChecked());
			// Turning the switch on while isLocked is false stores true, then opens
			// LockSetupActivity; turning it off only stores false.
			if (mGestureLockSwitch.isChecked() && !GestureLockUtil.isLocked(mActivity)) {
				mActivity.openActivity(LockSetupActivity.class);
			}
			return;
		case R.id.logout:
			logout();
			return;
		}

		// 以下都是手表的功能
		if (mBaby == null) {
			Toast.makeText(mActivity, "未关注手表，请先关注", Toast.LENGTH_LONG).show();
			return;
		}
		// Only safe area, family member and shutdown check the network first; the other watch
		// pages open without it.
		switch (v.getId()) {
		// 设置宝贝信息
		case R.id.device_ico:
		case R.id.device_name:
			mActivity.openActivity(BabyInfoActivity.class);
			break;
		case R.id.device_info:
			mActivity.openActivity(MyDeviceInfoActivity.class);
			break;
		case R.id.device_setting:
			mActivity.openActivity(MyDeviceSettingActivity.class);
			break;
		case R.id.safe_area:
			if (!UtiNetIO.isNetworkAvailable(mActivity)) {
				Toast.makeText(mActivity, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
				break;
			}
			// The statistic is sent only when the page really opens, not when the network check
			// fails.
			StatUtil.onEvent(mActivity, StatUtil.EVENT_AREA, "");
			mActivity.openActivity(SafeAreaActivity.class);
			break;
		case R.id.family_member:
			if (!UtiNetIO.isNetworkAvailable(mActivity)) {
				Toast.makeText(mActivity, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
				break;
			}
			StatUtil.onEvent(mActivity, StatUtil.EVENT_FAMILY, "");
			mActivity.openActivity(FamilyMemberActivity.class);
			break;
		case R.id.viewSport:
			mActivity.openActivity(SportActivity.class);
			break;
		case R.id.viewFlower:
			mActivity.openActivity(FlowerActivity.class);
			break;
		case R.id.shutdown:
			if (!UtiNetIO.isNetworkAvailable(mActivity)) {
				Toast.makeText(mActivity, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
				break;
			}
			// This only shows the confirmation; ShutdownTask sends the request after the user
			// confirms.
			shutdown();
			break;
		}
	}

	/**
	 * 注销：清除用户信息，回到首页
	 */
	private void logout() {
		// User info is cleared before the toast; only under MainActivity does the page switch back
		// to the main tab.
		LoginUtils.clearUserInfo(mActivity);
		Toast.makeText(mActivity, "您已退出登录", Toast.LENGTH_SHORT).show();
		if (mActivity instanceof MainActivity) {
			((MainActivity) mActivity).backMainTab();
		}
	}

	// 确认关机
	private void shutdown() {
		// Cancel has a null listener, so RemindDialog just closes it; on confirm this listener
		// dismisses first, then starts the task, and RemindDialog's own dismiss follows.
		new RemindDialog.Builder(mActivity).setTitle("提示").setMessage("确定要关闭手表吗？").setCancelable(true).setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						new ShutdownTask().execute();
					}
				}).show();
	}

	/**
	 * Runs the shutdown call off the main thread; onPreExecute and onPostExecute run on the main
	 * thread before and after it.
	 */
	private class ShutdownTask extends AsyncTask<Void, Void, DeviceTaskResult> {

		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mActivity, "", "正在关机");
			super.onPreExecute();
		}

		@Override
		protected DeviceTaskResult doInBackground(Void... params) {
			// mBaby is read from the field when the background step runs.
			return DeviceAccessor.shutdownDevice(mActivity, mBaby.getDeviceId());
		}

		@Override
		protected void onPostExecute(DeviceTaskResult result) {
			if (mLoadingDlg != null)
				mLoadingDlg.dismiss();
			// A null result shows a fixed failure text; any non-null result shows the server's
			// description, whatever its result code.
			if (result != null) {
				Toast.makeText(mActivity, result.getDescription(), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mActivity, "关机失败，请重试", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
