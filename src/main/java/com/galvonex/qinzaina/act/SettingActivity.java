/*
 * Settings screen that shows the logged-in account's phone and the installed version name, and
 * routes every row tap through one onClick switch. Most rows only open another screen. Logout
 * clears the stored user and login data, opens the login screen with this package and
 * MainActivity's class name as extras, and finishes this screen. The gesture-lock checkbox writes
 * its state through GestureLockUtil on each click, and onResume reads that stored state back so
 * the box matches it whenever the screen returns, for example after the lock setup screen closes.
 */
package com.galvonex.qinzaina.act;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.qinzaina.tools.GestureLockUtil;
import com.galvonex.gesturelock.LockSetupActivity;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.login.act.LoginActivity;
import com.galvonex.qinzaina.MainActivity;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.tools.ShareUtil;
import com.galvonex.qinzaina.tools.UpdateUtil;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	private TextView mAccount;
	private View mChangePW;
	private CheckBox mGestureLockSwitch;
	private View mGestureLock;
	private TextView mMessageSettingInfo;
	private View mMessageSetting;
	private View mShare;
	private TextView mVersionInfo;
	private View mCheckVersion;
	private View mAboutUs;
	private View mLogout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_mine_setting);
		
		mAccount = (TextView) findViewById(R.id.my_account);
		mChangePW = findViewById(R.id.change_pw);
		mGestureLockSwitch = (CheckBox) findViewById(R.id.gesture_lock_switch);
		// The checkbox is its own click target, so its click reaches the gesture_lock_switch case
		// with isChecked already showing the new state.
		mGestureLockSwitch.setOnClickListener(this);
		mGestureLock = findViewById(R.id.gesture_lock);
		mMessageSettingInfo = (TextView) findViewById(R.id.message_setting_info);
		mMessageSetting = findViewById(R.id.message_setting);
		mShare = findViewById(R.id.share);
		mVersionInfo = (TextView) findViewById(R.id.version_info);
		mCheckVersion = findViewById(R.id.check_version);
		mAboutUs = findViewById(R.id.about_us);
		mLogout = findViewById(R.id.logout);
		
		
		// Expects a stored user: getPhone is called directly on the object getUserInfo returns.
		mAccount.setText(LoginUtils.getUserInfo(mContext).getPhone());
		mChangePW.setOnClickListener(this);
		mGestureLock.setOnClickListener(this);
		mMessageSetting.setOnClickListener(this);
		mShare.setOnClickListener(this);
		mCheckVersion.setOnClickListener(this);
		mAboutUs.setOnClickListener(this);
		mLogout.setOnClickListener(this);
		
	    // If the package lookup fails, the exception is only printed and the version text keeps
	    // its layout default.
	    PackageManager pg = mContext.getPackageManager();
	    try {
			String versionName = pg.getPackageInfo(mContext.getPackageName(), 0).versionName;
			mVersionInfo.setText("当前版本" + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.logout:
			// Both user info and login info are cleared before the login screen opens.
			LoginUtils.clearUserInfo(mContext);
			LoginUtils.clearLoginInfo(mContext);
			
			Toast.makeText(mContext, "您已退出登录", Toast.LENGTH_SHORT).show();
			
			// The extras pass this app's package name and MainActivity's fully qualified class
			// name to the login screen under PACKAGE_NAME and CLASS_NAME.
			Bundle bd = new Bundle();
			bd.putString("PACKAGE_NAME", mContext.getPackageName());
			bd.putString("CLASS_NAME", MainActivity.class.getName());
			openActivity(LoginActivity.class, bd);
			
			// Finishing removes settings from the back stack, so backing out of the login screen
			// does not return here.
			finish();
			break;
		case R.id.change_pw:
			openActivity(SetPasswordActivity.class);
			break;
		case R.id.gesture_lock:
			openActivity(LockSetupActivity.class);
			break;
		case R.id.gesture_lock_switch:
			// The new state is stored first. Example: the user ticks the box while no pattern is
			// set, so enabled becomes true and the setup screen opens.
			GestureLockUtil.setEnable(mContext, mGestureLockSwitch.isChecked());
			if(mGestureLockSwitch.isChecked() && !GestureLockUtil.isLocked(mContext)) {
				openActivity(LockSetupActivity.class);
			}
			break;
		case R.id.message_setting:
			openActivity(SetMessageActivity.class);
			break;
		case R.id.share:
			ShareUtil.share(mContext, ShareUtil.shareStr);
			break;
		case R.id.check_version:
			UpdateUtil.check(mContext, null);
			break;
		case R.id.about_us:
			openActivity(AboutUsActivity.class);
			break;
		}
	}

	@Override
	protected void onResume() {
		// Re-syncs the box with the stored flag on every resume, because the flag can change on
		// other screens.
		if(GestureLockUtil.isEnable(mContext)) {
			mGestureLockSwitch.setChecked(true);
		} else {
			mGestureLockSwitch.setChecked(false);
		}
		super.onResume();
	}
	
}
