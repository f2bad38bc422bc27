/*
 * Login screen that accepts an 11-digit phone number and a password of at least six characters,
 * signs in on a background task, and then sends the user onward. onResume refills the fields from
 * saved login info and calls login() at once when auto-login is set; the Login button also calls
 * login(). login() validates the input, checks the network, restarts LoginTask and saves the form
 * state. On success the task stores the user info, may register for push, and waits for the
 * application's device load in either outcome. loginOK() then starts the target named by the
 * launching intent or returns RESULT_OK to the caller.
 */
package com.galvonex.login.act;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.tencent.android.tpush.XGPushManager;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.login.http.LoginAccessor;
import com.galvonex.qinzaina.model.LoginResult;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.act.login.RegisterActivity;
import com.galvonex.qinzaina.MainApplication;
import com.galvonex.qinzaina.config.SharedConfig;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.model.BabyDevice;
import com.galvonex.qinzaina.tools.UtiNetIO;

import java.util.ArrayList;
import java.util.Timer;

public class LoginActivity extends BaseActivity implements
		View.OnClickListener {
	private Activity mContext;
	private String mSkipStr = "";
	/**
	 * Request code matched in onActivityResult; a RESULT_OK for it closes this screen with
	 * RESULT_OK as well.
	 */
	private static final int REGISTER_IN_LOGIN = 1001;

	private View mLoginPassClean;
	private ImageView mLoginPassShow;
	private EditText mEtName, mEtPassword;
	private CheckBox mRemember;
	private LoginTask mLoginTask;
	private GetPasswordTask mGetPasswordTask;
	private String mNoteStr = "";
	private Timer mCheckTimer;
	private int mTimeCount = 30;
	private int mTimeIndex = 0;
	// 页面跳转传递目标Activity的名-值
	private ComponentName mTargetComponentName;
	/**
	 * Opaque extra read from TARGET_DATA and passed on unchanged by loginOK, either on the started
	 * intent or on the result intent.
	 */
	private String mData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		setContentView(R.layout.activity_user_login);
		mContext = LoginActivity.this;

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 取得跳转包名及类名
		String componentPackage = intent.getStringExtra("PACKAGE_NAME");
		String componentClass = intent.getStringExtra("CLASS_NAME");
		// A target is set only when both extras are present; if either is missing, loginOK returns
		// a result instead of starting an activity.
		if (componentPackage != null && componentClass != null)
			mTargetComponentName = new ComponentName(componentPackage,
					componentClass);
		mData = intent.getStringExtra("TARGET_DATA");

		// 获取注册
		findViewById(R.id.TvGetReg).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						openActivity(RegisterActivity.class);
					}
				});
		// 登录
		findViewById(R.id.BtnLogin).setOnClickListener(this);
		// 重置密码
		findViewById(R.id.TvResetPassword).setOnClickListener(this);
		mEtName = (EditText) findViewById(R.id.name_txt);
		mEtPassword = (EditText) findViewById(R.id.pass_txt);
		mRemember = (CheckBox) findViewById(R.id.remember);
	}

	/**
	 * Runs from onResume, so saved values overwrite the fields each time the screen returns to the
	 * foreground.
	 */
	private void getLoginParams() {
		LoginUtils.LoginInfo info = LoginUtils.getLoginInfo(this);
		if (info != null) {
			String name = info.userId;
			// The saved name is shown only if it passes the same 11-digit rule login() enforces:
			// 12345678901 is filled in, but a 10-digit value is left out.
			if (name != null && name.matches("[0-9]{11}")) {
				mEtName.setText(name);
				mEtName.setSelection(name.length());
			}

			String password = info.password;
			// Uses the same six-character floor as invalidPassword, so a restored password never
			// fails validation on length alone.
			if (password != null && password.length() >= 6) {
				mEtPassword.setText(password);
				mEtPassword.setSelection(password.length());
			}

			if (info.rememberPass)
				mRemember.setChecked(true);
			else
				mRemember.setChecked(false);

			// Auto-login fires on every resume while the saved flag is true; a login that passes
			// validation calls setLoginParams, which always saves autoLogin as false.
			if (info.autoLogin)
				login();
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// 点击事件
	// ////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.BtnLogin:
			login();
			break;
		case R.id.TvResetPassword:
			openActivity(ResetPasswordActivity.class);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a fresh LoginInfo from the form and saves it. An empty name leaves userId unset, and
	 * the password is stored only when Remember is checked; otherwise an empty string is saved
	 * with rememberPass false.
	 */
	private void setLoginParams() {
		LoginUtils.LoginInfo info = new LoginUtils.LoginInfo();
		String name = mEtName.getText().toString();
		if (!name.equals(""))
			info.userId = name;
		String password = mEtPassword.getText().toString();
		if (mRemember.isChecked()) {
			info.password = password;
			info.rememberPass = true;
		} else {
			info.password = "";
			info.rememberPass = false;
		}

		info.autoLogin = false;
		LoginUtils.saveLoginInfo(this, info);

	}

	private void login() {
		// Each validator shows its own toast and moves focus; || stops at the first failure, so
		// only one message appears.
		if (invalidName(mEtName.getText().toString())
				|| invalidPassword(mEtPassword.getText().toString()))
			return;
		if (!UtiNetIO.isNetworkAvailable(this)) {
			Toast.makeText(LoginActivity.this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG)
					.show();
			return;
		}
		// The previous task is asked to stop before the field is replaced, so repeated taps leave
		// the field pointing at the newest request.
		if (mLoginTask != null)
			mLoginTask.cancel(true);
		mLoginTask = new LoginTask();
		mLoginTask.execute();
		// Form state is saved right after the task starts, before the server answers, so it is
		// stored whether or not the login succeeds.
		setLoginParams();
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// 其他函数
	// ////////////////////////////////////////////////////////////////////////////////

	private boolean invalidName(String name) {
		if (name == null || name.equals("")) {
			mEtName.requestFocus();
			Toast.makeText(this, "请输入手机号码", Toast.LENGTH_LONG).show();
			return true;
		} else if (!name.matches("[0-9]{11}")) {
			mEtName.requestFocus();
			Toast.makeText(this, "您输入的手机号码有误，请重新输入", Toast.LENGTH_LONG).show();
			return true;
		}
		return false;
	}

	private boolean invalidPassword(String password) {
		if (password.equals("")) {
			mEtPassword.requestFocus();
			Toast.makeText(this, "请输入密码", Toast.LENGTH_LONG).show();
			return true;
		} else if (password.length() < 6) {
			mEtPassword.requestFocus();
			Toast.makeText(this, "您输入的密码有误，请重新输入", Toast.LENGTH_LONG).show();
			return true;
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing here rather than in onCreate means the form is also reloaded after returning
		// from the register or reset screens.
		getLoginParams();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so no dialog work or
		// toast runs for a destroyed screen.
		if (mLoginTask != null && mLoginTask.getStatus() != AsyncTask.Status.FINISHED)
			mLoginTask.cancel(true);
		if (mGetPasswordTask != null
				&& mGetPasswordTask.getStatus() != AsyncTask.Status.FINISHED)
			mGetPasswordTask.cancel(true);
	}

	/**
	 * Both branches finish this activity; when a target component is started, no result is set for
	 * the caller.
	 */
	private void loginOK() {
		if (mTargetComponentName != null) {
			Intent intent = new Intent();
			intent.setComponent(mTargetComponentName);
			if (mData != null)
				intent.putExtra("TARGET_DATA", mData);
			startActivity(intent);
		} else {
			Intent intent = new Intent();
			if (mData != null)
				intent.putExtra("TARGET_DATA", mData);
			setResult(Activity.RESULT_OK, intent);
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REGISTER_IN_LOGIN:
			if (resultCode == RESULT_OK) {
				// A successful registration is forwarded as this screen's own RESULT_OK, without
				// TARGET_DATA and without starting the target component.
				setResult(RESULT_OK);
				finish();
			}
			break;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// 成员类
	// ////////////////////////////////////////////////////////////////////////////////

	private class LoginTask extends AsyncTask<Void, Void, LoginResult> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog can be cancelled, and cancelling it closes the whole screen; onDestroy
			// then cancels the running task.
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在登录");
			mLoadingDlg.setCancelable(true);
			mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					LoginActivity.this.finish();
				}
			});
		}

		@Override
		protected LoginResult doInBackground(Void... params) {
			// Credentials are read from the fields when the background work runs, not passed in as
			// task parameters.
			return LoginAccessor.login(
					mContext,
					mEtName.getText().toString(),
					mEtPassword.getText().toString());
		}

		@Override
		protected void onPostExecute(LoginResult result) {
			super.onPostExecute(result);

			// There are four outcomes: OK with user data, OK without data (generic failure toast),
			// a server error whose description is toasted, or a null result treated as a generic
			// failure.
			if (result != null && result.getResult().equals(LoginAccessor.RESULT_OK)) {
				if (result.getData() != null) {
					Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT)
							.show();
					LoginUtils.saveUserInfo(LoginActivity.this, result.getData());
					// Push registration uses the phone from the returned data and happens only
					// when the message setting is on.
					if (SharedConfig.receiveMessage(mContext)) {
						XGPushManager.registerPush(mContext,
								result.getData().getPhone());
					}
					((MainApplication) getApplication()).initDevice(mContext,
							new MainApplication.OnFinishTask() {

								// The loading dialog stays up until the device load calls back;
								// success and failure both go on to loginOK, so a failed device
								// fetch does not block login.
								@Override
								public void onSuccess(
										ArrayList<BabyDevice> data) {
									if (mLoadingDlg != null)
										mLoadingDlg.dismiss();
									loginOK();
								}

								@Override
								public void onFailed() {
									if (mLoadingDlg != null)
										mLoadingDlg.dismiss();
									loginOK();
								}

							});
				} else {
					if (mLoadingDlg != null)
						mLoadingDlg.dismiss();
					Toast.makeText(LoginActivity.this, "登录失败，请稍后再试",
							Toast.LENGTH_SHORT).show();
				}
			} else if (result != null) {
				if (mLoadingDlg != null)
					mLoadingDlg.dismiss();
				Toast.makeText(LoginActivity.this, result.getDescription(),
						Toast.LENGTH_SHORT).show();
			} else {
				if (mLoadingDlg != null)
					mLoadingDlg.dismiss();
				Toast.makeText(LoginActivity.this, "登录失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class GetPasswordTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// 虚方法
	// ////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private final int PROGRESS_DLG = 0;
	private final int REMIND_DLG = 1;
	private final int PROGRESS_LOGIN_DLG = 2;

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		default:
			return null;
		}
	}

}
