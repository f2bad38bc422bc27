/*
 * Lets a user reset a forgotten password by phone number: one button asks the server to text a
 * verification code, and the other submits the phone, the code and the new password. Each request
 * runs in its own AsyncTask, which shows the shared loading dialog while it is in flight and then
 * a toast with the outcome. After a code is sent, a Timer ticks once a second into mHandler, which
 * counts the code button down and keeps it unclickable until the count ends. A successful reset
 * stores the phone and new password as login details and closes the screen, and onDestroy cancels
 * any task or timer still running.
 */
package com.galvonex.login.act;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.login.http.LoginAccessor;
import com.galvonex.qinzaina.model.LoginResult;
import com.galvonex.qinzaina.model.RegisterRequest;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.model.base.BaseResult;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.tools.UtiNetIO;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 重置密码页面
 */
public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {
	
	private EditText mEtPhone;
	private TextView mTitle;
	private EditText mEtCheck;
	private TextView mBtnCheck;
	private EditText mEtPasswordNew;
	private EditText mEtPasswordConfirm;
	
	/**
	 * Set by either button handler and read again in ResetPassTask.onPostExecute when saving login
	 * details, so it holds the number from the most recent click.
	 */
	private String  mPhoneNum;
	private LoginResult mLogin;
	
	private Timer mCheckTimer;
	/**
	 * Length of the countdown in timer ticks: with a 1000 ms period, the button shows 30秒 down to
	 * 1秒 before it is re-enabled.
	 */
	private int mTimeCount = 30;
	
	private ResetPassTask  mResetPassTask;
	private GetSmsCodeTask mGetSmsCodeTask;
	
	/**
	 * Built on the UI thread while the activity is constructed, so messages sent from the Timer's
	 * background thread are handled on the thread where views may be touched.
	 */
	final Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case 1:
				// arg1 is the tick index starting at 0: arg1 0 shows "30秒", arg1 29 shows "1秒",
				// and arg1 30 is the first tick that fails this test.
				if(msg.arg1 < mTimeCount)
				{
					mBtnCheck.setText((mTimeCount - msg.arg1)+"秒");
				}else
				{
					// Restoring the label, stopping the timer and making the button clickable
					// again ends the lock set in GetSmsCodeTask.onPostExecute.
					mBtnCheck.setText("获取验证码");
					mCheckTimer.cancel();
					mBtnCheck.setClickable(true);
				}
					
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_user_password_reset);
		
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mEtPhone = (EditText) findViewById(R.id.phone_txt);
		mEtCheck = (EditText) findViewById(R.id.check_txt);
		mBtnCheck = (TextView) findViewById(R.id.check_btn);
		// Both clickable views share this activity's onClick, which branches on the view id.
		mBtnCheck.setOnClickListener(this);
		mEtPasswordNew = (EditText) findViewById(R.id.password_txt);
		mEtPasswordConfirm = (EditText) findViewById(R.id.password_txt2);
		
		View btnCommit = findViewById(R.id.BtnSend);
		btnCommit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Checks run in this order and stop at the first failure, focusing the bad field and
		// toasting: phone, code, new password, confirmation, match, network.
		if (v.getId() == R.id.BtnSend) {
			mPhoneNum = mEtPhone.getText().toString();
			// matches needs the whole string to be exactly eleven digits, so a ten-digit number or
			// one with spaces or a leading + is rejected.
			if (!mPhoneNum.matches("[0-9]{11}")) {
				mEtPhone.requestFocus();
				Toast.makeText(this, "请填写正确的手机号", Toast.LENGTH_LONG).show();
				return;
			}
			String smsCode = mEtCheck.getText().toString();
			if (smsCode.equals("")) {
				mEtCheck.requestFocus();
				Toast.makeText(this, "请填写短信验证码", Toast.LENGTH_LONG).show();
				return;
			}
			
			String passwordNew = mEtPasswordNew.getText().toString();
			if (passwordNew.equals("")) {
				mEtPasswordNew.requestFocus();
				Toast.makeText(this, "请输入新密码", Toast.LENGTH_LONG).show();
				return;
			} else if (passwordNew.length() < 6) {
				mEtPasswordNew.requestFocus();
				Toast.makeText(this, "密码不少于6位", Toast.LENGTH_LONG).show();
				return;
			}
			
			String passwordConfirm = mEtPasswordConfirm.getText().toString();
			if (passwordConfirm.equals("")) {
				mEtPasswordConfirm.requestFocus();
				Toast.makeText(this, "请输入确认密码", Toast.LENGTH_LONG).show();
				return;
			} else if (passwordConfirm.length() < 6) {
				mEtPasswordConfirm.requestFocus();
				Toast.makeText(this, "密码不少于6位", Toast.LENGTH_LONG).show();
				return;
			}
			
			if (!passwordNew.equals(passwordConfirm)) {
				mEtPasswordConfirm.requestFocus();
				Toast.makeText(this, "确认密码输入不一致", Toast.LENGTH_LONG).show();
				return;
			}
			
			// The network check comes after local validation, so input errors are reported even
			// when offline.
			if (!UtiNetIO.isNetworkAvailable(this)) {
				Toast.makeText(this, "手机无网络，请检查网络连接",Toast.LENGTH_LONG).show();
				return;
			}
			
			// The request only bundles the values; ResetPassTask reads the phone, password and
			// code back out of it.
			RegisterRequest req = new RegisterRequest();
			req.setPhone(mPhoneNum);
			req.setVericode(smsCode);
			req.setRegtype(3);
			req.setPassword(passwordNew);
			
			// Cancelling an earlier unfinished reset keeps its onPostExecute from running, so only
			// the latest submission reports a result.
			if (mResetPassTask != null) {
				mResetPassTask.cancel(true);
			}
			mResetPassTask = new ResetPassTask();
			mResetPassTask.execute(req);
		} else if (v.getId() == R.id.check_btn) {

			// The phone is read and checked again here so a code can be requested before the other
			// fields are filled in.
			mPhoneNum = mEtPhone.getText().toString();
			if (!mPhoneNum.matches("[0-9]{11}")) {
				mEtPhone.requestFocus();
				Toast.makeText(this, "请填写正确的手机号", Toast.LENGTH_LONG).show();
				return;
			}
			if (!UtiNetIO.isNetworkAvailable(this)) {
				Toast.makeText(this, "手机无网络，请检查网络连接",Toast.LENGTH_LONG).show();
				return;
			}
			mGetSmsCodeTask = new GetSmsCodeTask();
			mGetSmsCodeTask.execute(mPhoneNum);
		}
	}

	/**
	 * Requests the code off the UI thread and starts the countdown only when the server's result
	 * equals RESULT_OK.
	 */
	private class GetSmsCodeTask extends AsyncTask<String, Void, BaseResult>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在申请验证码");
			mLoadingDlg.setCancelable(true);
			mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					
				}
			});
		}

		@Override
		protected BaseResult doInBackground(String... params) {
			final String phone = params[0];
			return LoginAccessor.getSmsCode(ResetPasswordActivity.this, phone, "3");
		}

		@Override
		protected void onPostExecute(BaseResult result) {
			super.onPostExecute(result);
			if (mLoadingDlg != null) {
				mLoadingDlg.dismiss();
			}
			// null means an empty or unparseable reply and gets a generic toast; a non-null
			// failure shows the server's description instead.
			if (result != null) {
				if (result.getResult().equals(LoginAccessor.RESULT_OK)) {
					mBtnCheck.setClickable(false);
					// Cancelling the old timer before replacing it leaves only one countdown
					// feeding mHandler at a time.
					if (mCheckTimer != null) {
						mCheckTimer.cancel();
					}
					mCheckTimer = new Timer();
					// The first tick fires at once (delay 0) and the rest every 1000 ms, so the
					// full count shows immediately.
					mCheckTimer.schedule(new TimerTask() {
						private int mTimeIndex = 0; // this timer's own count
						
						@Override
						public void run() {
							Message msg = new Message();
							msg.what = 1;
							// Post-increment makes the first message carry 0, which mHandler shows
							// as the full 30 seconds.
							msg.arg1 = mTimeIndex++;
							mHandler.sendMessage(msg);
						}
					}, 0l, 1000l);
				} else {
					Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(mContext, "验证码发送失败，请重试。", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Sends the reset off the UI thread and, on success, stores the new credentials and closes the
	 * screen.
	 */
	private class ResetPassTask extends AsyncTask<RegisterRequest, Void, BaseResult>{

		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在设置密码");
			mLoadingDlg.setCancelable(true);
			// Cancelling the dialog closes the screen, and onDestroy then cancels this task.
			mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			super.onPreExecute();
		}

		@Override
		protected BaseResult doInBackground(RegisterRequest... params) {
			RegisterRequest data = params[0];
			return LoginAccessor.resetPassword(ResetPasswordActivity.this,
					data.getPhone(), data.getPassword(), data.getVericode());
		}

		@Override
		protected void onPostExecute(BaseResult result) {
			super.onPostExecute(result);
			
			if(mLoadingDlg != null){
				mLoadingDlg.dismiss();
			}
			
			if (result != null) {
				// Only an exact match with RESULT_OK counts as success; anything else shows the
				// server's description.
				if(result.getResult().equals(LoginAccessor.RESULT_OK)){
					Toast.makeText(ResetPasswordActivity.this, "密码设置成功", Toast.LENGTH_SHORT).show();
					
					LoginUtils.LoginInfo info = new LoginUtils.LoginInfo();
					info.userId = mPhoneNum;
					// The password is read from the field again, not from the request, so it
					// equals the submitted value unless the field was edited while the request
					// ran.
					info.password = mEtPasswordNew.getText().toString();
					info.autoLogin = false;
					// Saved with the phone number as userId, rememberPass set and autoLogin
					// cleared.
					info.rememberPass = true;
					LoginUtils.saveLoginInfo(mContext, info);
					finish();
				}else{
					Toast.makeText(ResetPasswordActivity.this, result.getDescription(), Toast.LENGTH_SHORT).show();
				}
				
			}else{
				Toast.makeText(ResetPasswordActivity.this, "重置密码失败，请稍后再试", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(true) on an unfinished task keeps its onPostExecute from running after the
		// activity is gone, where it would touch dismissed views and call finish.
		if (mResetPassTask != null && mResetPassTask.getStatus() != AsyncTask.Status.FINISHED) {
			mResetPassTask.cancel(true);
		}
		if (mGetSmsCodeTask != null) {
			mGetSmsCodeTask.cancel(true);
		}
		// Cancelling the timer stops the background ticks, so mHandler gets no further countdown
		// messages.
		if (mCheckTimer != null) {
			mCheckTimer.cancel();
		}
	}

}
