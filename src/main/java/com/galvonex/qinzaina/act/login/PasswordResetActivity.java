/*
 * Lets a user reset a login password by phone number: the code button asks the server for an SMS
 * code, and the submit button sends the phone, the code and the new password. Both buttons go
 * through onClick, which checks the input and the network and then starts an AsyncTask. Each task
 * calls LoginAccessor on a worker thread and updates the UI in onPostExecute. After a code is
 * sent, a Timer posts ticks to mHandler, which counts down on the code button. A successful reset
 * saves the phone and new password through LoginUtils and closes the screen, and onDestroy cancels
 * any running task and the timer.
 */
package com.galvonex.qinzaina.act.login;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.http.LoginAccessor;
import com.galvonex.qinzaina.model.LoginResult;
import com.galvonex.qinzaina.model.RegisterRequest;
import com.galvonex.qinzaina.model.base.BaseResult;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.tools.UtiNetIO;

import java.util.Timer;
import java.util.TimerTask;

public class PasswordResetActivity extends BaseActivity implements View.OnClickListener {
	
	private TextView mTitle;
	private EditText mEtPhone;
	private EditText mEtPasswordNew;
	private EditText mEtPasswordConfirm;
	private EditText mEtCheck;
	private TextView mBtnCheck;
	private ResetPassTask mResetPassTask;
	private GetSmsCodeTask mGetSmsCodeTask;
	/**
	 * Read again from the phone box on every click of either button; on success, the reset task's
	 * onPostExecute saves this value as the user id.
	 */
	private String mPhoneNum;
	/**
	 * Made afresh on each successful code request, after cancelling any earlier one; mHandler
	 * cancels it when the countdown ends, and onDestroy cancels it too.
	 */
	private Timer mCheckTimer;
	/**
	 * Countdown length in seconds. The handler shows mTimeCount less the index that each tick
	 * carries, so with 30 the button reads "30秒" down to "1秒", then resets after about 30 ticks
	 * of the 1000 ms timer.
	 */
	private int mTimeCount = 30;
	private LoginResult mLogin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_reset);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//输入手机号码.
		mEtPhone = (EditText) findViewById(R.id.phone_txt);
		//验证码
		mEtCheck = (EditText) findViewById(R.id.check_txt);
		//验证码按钮.
		mBtnCheck = (TextView) findViewById(R.id.check_btn);
		mBtnCheck.setOnClickListener(this);
		//新密码
		mEtPasswordNew = (EditText) findViewById(R.id.password_txt);
		//重复一次密码
		mEtPasswordConfirm = (EditText) findViewById(R.id.password_txt2);
		View btnCommit = findViewById(R.id.BtnSend);
		btnCommit.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.BtnSend) {
			mPhoneNum = mEtPhone.getText().toString();
			// String.matches must match the whole text, so only exactly 11 digits pass:
			// "1381234567" (10 digits) fails, and so does "138 1234 5678" because of the spaces.
			if (!mPhoneNum.matches("[0-9]{11}")) {
				mEtPhone.requestFocus();
				Toast.makeText(PasswordResetActivity.this,
						"请填写正确的手机号", Toast.LENGTH_LONG).show();
				return;
			}
			// Only emptiness is checked here; whether the code is correct is left to the server.
			String smsCode = mEtCheck.getText().toString();
			if (smsCode.equals("")) {
				mEtCheck.requestFocus();
				Toast.makeText(PasswordResetActivity.this, 
						"请填写短信验证码", Toast.LENGTH_LONG).show();
				return;
			}
			String passwordNew = mEtPasswordNew.getText().toString();
			if (passwordNew.equals("")) {
				mEtPasswordNew.requestFocus();
				Toast.makeText(PasswordResetActivity.this,
						"请输入新密码", Toast.LENGTH_LONG).show();
				return;
			} else if (passwordNew.length() < 6) {
				mEtPasswordNew.requestFocus();
				Toast.makeText(PasswordResetActivity.this,
						"密码不少于6位", Toast.LENGTH_LONG).show();
				return;
			}
			String passwordConfirm = mEtPasswordConfirm.getText().toString();
			if (passwordConfirm.equals("")) {
				mEtPasswordConfirm.requestFocus();
				Toast.makeText(PasswordResetActivity.this,
						"请输入确认密码", Toast.LENGTH_LONG).show();
				return;
			} else if (passwordConfirm.length() < 6) {
				mEtPasswordConfirm.requestFocus();
				Toast.makeText(PasswordResetActivity.this,
						"密码不少于6位", Toast.LENGTH_LONG).show();
				return;
			} else if (passwordNew.equals(passwordConfirm) == false) {
				mEtPasswordConfirm.requestFocus();
				Toast.makeText(PasswordResetActivity.this,
						"确认密码输入不一致", Toast.LENGTH_LONG).show();
				return;
			}
			if (!UtiNetIO.isNetworkAvailable(this)) {
				Toast.makeText(PasswordResetActivity.this,
						"手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
				return;
			}
			RegisterRequest req = new RegisterRequest();
			req.setPhone(mPhoneNum);
			req.setVericode(smsCode);
			// Type 3 matches the "3" string sent with the SMS code request in GetSmsCodeTask.
			req.setRegtype(3);
			req.setPassword(passwordNew);
			// An earlier reset task is cancelled so only the newest one runs; AsyncTask does not
			// call onPostExecute for a task that was cancelled.
			if (mResetPassTask != null)
				mResetPassTask.cancel(true);
			mResetPassTask = new ResetPassTask();
			mResetPassTask.execute(req);
		}
		else if(view.getId() == R.id.check_btn) {
			mPhoneNum = mEtPhone.getText().toString();
			if (!mPhoneNum.matches("[0-9]{11}")) {
				mEtPhone.requestFocus();
				Toast.makeText(PasswordResetActivity.this, "请填写正确的手机号", Toast.LENGTH_LONG).show();
				return;
			}
			if (!UtiNetIO.isNetworkAvailable(PasswordResetActivity.this)) {
				Toast.makeText(PasswordResetActivity.this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
				return;
			}
			// While a countdown runs, the button is not clickable, so no new code request starts
			// until mHandler turns it back on.
			mGetSmsCodeTask = new GetSmsCodeTask();
			mGetSmsCodeTask.execute(mPhoneNum);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only a reset task that has not finished is cancelled; the SMS task and the timer are
		// cancelled whenever they exist.
		if (mResetPassTask != null && mResetPassTask.getStatus() != AsyncTask.Status.FINISHED)
			mResetPassTask.cancel(true);
		if (mGetSmsCodeTask != null)
			mGetSmsCodeTask.cancel(true);
		if (mCheckTimer != null)
			mCheckTimer.cancel();

	}
	
	private class ResetPassTask extends AsyncTask<RegisterRequest, Void, BaseResult> {
		@Override
		protected void onPreExecute() {
			// The dialog can be cancelled; doing so finishes the activity, and then onDestroy
			// cancels this task.
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在设置密码");
			mLoadingDlg.setCancelable(true);
			mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					finish();
				}
			});
			super.onPreExecute();
		}

		@Override
		protected BaseResult doInBackground(RegisterRequest... arg0) {
			// Only the first request passed to execute is used.
			RegisterRequest data = arg0[0];
			
			// Runs off the main thread; onPostExecute treats a null result as a failed call.
			return LoginAccessor.resetPassword(PasswordResetActivity.this, 
					data.getPhone(), data.getPassword(), data.getVericode());
		}

		@Override
		protected void onPostExecute(BaseResult result) {
			super.onPostExecute(result);
			if (mLoadingDlg != null)
				mLoadingDlg.dismiss();
			if (result == null) {
				Toast.makeText(PasswordResetActivity.this,
						"重置密码失败，请稍后再试", Toast.LENGTH_SHORT).show();
				return;
			} else if (!result.getResult().equals("00")) {
				Toast.makeText(PasswordResetActivity.this, result.getDescription(), Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(PasswordResetActivity.this, "密码设置成功", Toast.LENGTH_SHORT).show();
			// 保存登陆信息;
			LoginUtils.LoginInfo loginInfo = new LoginUtils.LoginInfo();
			loginInfo.userId = mPhoneNum;
			// The password is read from the box again and saved with rememberPass on and autoLogin
			// off.
			loginInfo.password = mEtPasswordNew.getText().toString();
			loginInfo.autoLogin = false;
			loginInfo.rememberPass = true;
			LoginUtils.saveLoginInfo(mContext, loginInfo);
			finish();
		}
	}
	
	private class GetSmsCodeTask extends AsyncTask<String, Void, BaseResult> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在申请验证码");
			mLoadingDlg.setCancelable(true);
			// The listener is empty, so cancelling only closes the dialog; the request keeps
			// running and its result is still handled in onPostExecute.
			mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					
				}
			});
		}

		@Override
		protected BaseResult doInBackground(String... arg0) {

			// Runs off the main thread with the phone number given to execute.
			return LoginAccessor.getSmsCode(PasswordResetActivity.this, arg0[0], "3");
		}

		@Override
		protected void onPostExecute(BaseResult result) {
			super.onPostExecute(result);
			if (mLoadingDlg != null)
				mLoadingDlg.dismiss();
			if (result == null) {
				Toast.makeText(mContext, "验证码发送失败，请重试。", Toast.LENGTH_SHORT).show();
			} else {
				if (result.getResult().equals("00")) {
					// The button is turned off before the timer starts, so a tap during the
					// countdown does not send another request.
					mBtnCheck.setClickable(false);
					// Cancelling the old timer stops its ticks, so two countdowns never run at the
					// same time.
					if (mCheckTimer != null)
						mCheckTimer.cancel();
					mCheckTimer = new Timer();
					// The timer thread only posts message 1, carrying its own mTimeIndex as arg1, and
					// advances it; a tick of the timer just cancelled can't move the new count. All button
					// changes happen in mHandler on the main thread. The first tick fires at once
					// (delay 0) with index 0, so the label shows the full 30 seconds.
					mCheckTimer.schedule(new TimerTask() {
						private int mTimeIndex = 0;
						
						@Override
						public void run() {
							Message msg = new Message();
			                msg.what = 1;
			                msg.arg1 = mTimeIndex ++;
			                mHandler.sendMessage(msg);
						}
					}, 0, 1000);
				} else {
					Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Made while the activity is being built, so it is bound to the main thread's looper; ticks
	 * sent from the Timer thread are handled here, where changing views is allowed.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Once the tick's index reaches mTimeCount, the timer is cancelled and the button can be
				// clicked again. Until then setClickable(false) blocks a second code request.
				if (msg.arg1 < mTimeCount) 
					mBtnCheck.setText((mTimeCount - msg.arg1) + "秒");
				else {
					mBtnCheck.setText("获取验证码");
					// The timer stops here once the index reaches mTimeCount; for example, the
					// tick with index 30 when mTimeCount is 30.
					mCheckTimer.cancel();
					mBtnCheck.setClickable(true);
				}
				break;

			default:
				break;
			}
		}
	};
}
