/*
 * Registers a new account by phone number: the user first requests an SMS code, then submits the
 * phone, the code and the password entered twice. onClick checks the input locally and starts one
 * of two AsyncTasks. When GetSmsCodeTask succeeds, it starts a Timer whose ticks go through
 * mHandler to show a 30-second countdown on the code button. When RegisterTask succeeds, it stores
 * the login info, may register for push and open lock setup, then finishes. Both tasks share the
 * inherited mLoadingDlg field, and cancelling that dialog finishes the screen; onDestroy cancels
 * the code task and the timer.
 */
package com.galvonex.qinzaina.act.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.android.tpush.XGPushManager;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.LockSetupActivity;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.config.SharedConfig;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.dialog.RemindDialog;
import com.galvonex.qinzaina.http.LoginAccessor;
import com.galvonex.qinzaina.model.RegisterRequest;
import com.galvonex.qinzaina.model.RegisterResult;
import com.galvonex.qinzaina.model.base.BaseResult;
import com.galvonex.qinzaina.tools.GestureLockUtil;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.tools.StringUtils;
import com.galvonex.qinzaina.tools.UtiNetIO;

import java.util.Timer;
import java.util.TimerTask;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	private Button mBtnCommit;
	private TextView mBtnSmsCode;
	private EditText mEtPhone;
	private EditText mEtSmsCode;
	private EditText mEtPassword1;
	private EditText mEtPassword2;
	private CheckBox mGestureLock;
	private RegisterTask mRegisterTask;
	private GetSmsCodeTask mGetSmsCodeTask;
	private TextView mTitle;
	private String mPhoneNum;
	/**
	 * These request codes are checked in onActivityResult, where a RESULT_OK from the started
	 * screen is passed on and this screen closes.
	 */
	private static final int REGISTER_STEP2 = 1001;
	private static final int LOGIN_IN_REGISTER = 1002;
	private int mType = 1;
	/**
	 * Countdown length in seconds; the handler compares each tick number against it.
	 */
	private int mTimeCount = 30;
	private Timer mCheckTimer;
	/**
	 * Timer ticks arrive on the Timer's own thread, so they are posted to this Handler and the
	 * button is only changed in handleMessage.
	 */
	final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
            case 1:
            	// Tick n shows mTimeCount minus n seconds: tick 0 shows "30秒" and tick 29 shows
            	// "1秒". Tick 30 restores the label, stops the timer and makes the button clickable
            	// again.
            	if (msg.arg1 < mTimeCount){
            		mBtnSmsCode.setText(mTimeCount-msg.arg1+"秒");
            	}else{
            		mBtnSmsCode.setText("获取验证码");
            		mCheckTimer.cancel();
            		mBtnSmsCode.setClickable(true);
            	}
            	break;
            }
        }

    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		mType = getIntent().getIntExtra("TYPE", 1);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				finish();
			}
		});
		mEtPhone = (EditText) findViewById(R.id.EtPhone);
		mEtSmsCode = (EditText) findViewById(R.id.SmsCode);
		mEtPassword1 = (EditText) findViewById(R.id.EtPw);
		mEtPassword2 = (EditText) findViewById(R.id.EtPwConfirm);
		mBtnCommit = (Button) findViewById(R.id.BtnRegister);
		mBtnSmsCode = (TextView) findViewById(R.id.BtnSmsCode);
		
		mBtnCommit.setOnClickListener(this);
		mBtnSmsCode.setOnClickListener(this);
		mGestureLock = (CheckBox) findViewById(R.id.gesturelock);
		
	}

	@Override
	public void onClick(View v) {
		// Both buttons share this listener, and the branch is chosen by the clicked view's id.
		if (v.getId() == R.id.BtnSmsCode){
			// The phone is trimmed here, so surrounding spaces still pass; the register branch
			// below does not trim, so the same entry with a space fails the digit check there.
			mPhoneNum = mEtPhone.getText().toString().trim();
			if (StringUtils.isEmpty(mPhoneNum)) {
				Toast.makeText(this, "请输入手机号码", Toast.LENGTH_LONG)
						.show();
			}else if (!mPhoneNum.matches("[0-9]{11}")) {
				/* 错误提示 */
				mEtPhone.requestFocus();
				Toast.makeText(this, "您输入的手机号码有误，请重新输入",
						Toast.LENGTH_LONG).show();
			}else if (!UtiNetIO.isNetworkAvailable(this)) {
				Toast.makeText(this, "手机无网络，请检查网络连接",
						Toast.LENGTH_LONG).show();
			}
			else {
				mGetSmsCodeTask = new GetSmsCodeTask();
				mGetSmsCodeTask.execute(new String[]{mPhoneNum});
				
			}
			
		}else if(v.getId() == R.id.BtnRegister){
			mPhoneNum = mEtPhone.getText().toString();
			
			if (StringUtils.isEmpty(mPhoneNum)) {
				Toast.makeText(this, "请输入手机号码", Toast.LENGTH_LONG)
						.show();
				return;
			}
			
			// 如果输入的手机号码不符合规定
			if (!mPhoneNum.matches("[0-9]{11}")) {
				/* 错误提示 */
				mEtPhone.requestFocus();
				Toast.makeText(this, "您输入的手机号码有误，请重新输入",
						Toast.LENGTH_LONG).show();
				return;
			}
			
			// Checks run in order (phone, code, password, length, confirmation, network), and the
			// first failure focuses its field, shows a toast and returns before any request is
			// built.
			String vericode = mEtSmsCode.getText().toString();
			if (StringUtils.isEmpty(vericode)) {
				//验证码为空
				mEtSmsCode.requestFocus();
				Toast.makeText(this, "请输入验证码", Toast.LENGTH_LONG)
						.show();
				return;
			}
			
			// 密码判空
			String password1 = mEtPassword1.getText().toString();
			if (StringUtils.isEmpty(password1)) {
				mEtPassword1.requestFocus();
				Toast.makeText(this, "请输入密码", Toast.LENGTH_LONG)
						.show();
				return;
			}
	 		/* 验证密码是否符合标准 */
			if (password1.length() < 6 || password1.length() > 12) {
				/* 错误提示 */
				mEtPassword1.requestFocus();
				Toast.makeText(this, "您输入的密码有误，请重新输入",
						Toast.LENGTH_LONG).show();
				return;
			}
			// 密码再判空
			String password2 = mEtPassword2.getText().toString();
			if (password2.equals("")) {
				mEtPassword2.requestFocus();
				Toast.makeText(this, "请输入密码", Toast.LENGTH_LONG)
						.show();
				return;
			}
			// 密码是否一致
			if (!password1.equals(password2)) {
				mEtPassword2.requestFocus();
				Toast.makeText(this, "密码不一致，请重新输入",
						Toast.LENGTH_LONG).show();
				return;
			}
			
			if (!UtiNetIO.isNetworkAvailable(this)) {
				Toast.makeText(this, "手机无网络，请检查网络连接",
						Toast.LENGTH_LONG).show();
				return;
			}
			// The first password is sent once both entries match, together with the code and a
			// fixed registration type of 3.
			RegisterRequest request = new RegisterRequest();
			request.setPhone(mPhoneNum);
			request.setPassword(password1);
			request.setVericode(vericode);
			request.setRegtype(3);
			mRegisterTask = new RegisterTask();
			mRegisterTask.execute(request);
			
			
		}
		

	}
	
	private class GetSmsCodeTask extends AsyncTask<String,Void,BaseResult> {

		@Override
		protected void onPreExecute() {
			// The dialog is kept in the shared field, so onPostExecute dismisses the most recently
			// shown one; cancelling it finishes the whole activity, not just the task.
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在生成验证码");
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
		protected BaseResult doInBackground(String... params) {
			String num = params[0];
			// This runs off the main thread, and a null return is shown in onPostExecute as a
			// failed send.
			return LoginAccessor.getSmsCode(mContext, num, "1");
		}

		@Override
		protected void onPostExecute(BaseResult result) {
			super.onPostExecute(result);
			if (mLoadingDlg != null) {
				mLoadingDlg.dismiss();
			}
			if (result != null) {
				// A result code of "00" counts as success; any other code shows the server's
				// description as a toast.
				if (result.getResult().equals("00")) {
					//获取验证码正常返回
					//发送验证码成功，开始计时
					mBtnSmsCode.setClickable(false);
					// Any earlier timer is cancelled first, so two countdowns never post ticks at
					// the same time.
					if (mCheckTimer != null)
						mCheckTimer.cancel();
					mCheckTimer = new Timer();
			    	mCheckTimer.schedule(new TimerTask() {
						// The counter lives in each TimerTask, so a restarted countdown begins
						// again at 0; ticks fire at once (delay 0) and then every 1000 ms.
						private int mTimeIndex = 0; // this timer's own count
						
						@Override
						public void run() {
							Message msg = new Message();
							msg.what = 1;
							msg.arg1 = mTimeIndex++;
							mHandler.sendMessage(msg);
						}
					}, 0,1000);
					
				}else {
					Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT)
					.show();
				}
			} else {
				Toast.makeText(mContext, "验证码发送失败，请重试。", 
						Toast.LENGTH_SHORT)
				.show();
			}
		}
    	
    }
	
	private class RegisterTask extends AsyncTask<RegisterRequest,Void,RegisterResult> {
		/**
		 * The request is kept in doInBackground so that onPostExecute can read the phone and
		 * password for the saved login info.
		 */
		RegisterRequest mRequest;
		
		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在注册用户");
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
		protected RegisterResult doInBackground(RegisterRequest... params) {
			mRequest = params[0];
			return LoginAccessor.register(mContext, mRequest);
		}
		
		@Override
		protected void onPostExecute(RegisterResult result) {
			super.onPostExecute(result);
			if (mLoadingDlg != null) {
				mLoadingDlg.dismiss();
			}
			// Success needs a non-null result with code "00". A non-null result with another code
			// shows its description, and a null result shows a generic failure.
			if (result != null && result.getResult().equals("00")) {
				Toast.makeText(mContext, "注册成功", Toast.LENGTH_SHORT).show();
				LoginUtils.LoginInfo info = new LoginUtils.LoginInfo();
				info.userId = mRequest.getPhone();
				info.password = mRequest.getPassword();
				info.autoLogin = false;// 默认注册不自动登陆
				LoginUtils.saveLoginInfo(mContext, info);
				// Push registration uses the phone number as the account, and happens only when
				// SharedConfig reports that message receiving is on.
				if (SharedConfig.receiveMessage(mContext)) {
					XGPushManager.registerPush(mContext, info.userId);// 信息推送：注册成功后执行连接
				}
				// With the gesture box checked, any stored gesture is cleared before lock setup
				// opens; finish then closes this screen in either case.
				if (mGestureLock.isChecked()){
					// 清除已经存在的密码
					GestureLockUtil.clear(mContext);
					openActivity(LockSetupActivity.class);
				}
				finish();
			}else if(result!=null){
				Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, "注册失败，请稍后再试", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(true) may interrupt the running code request. Cancelling the timer stops ticks
		// from being posted to the handler after the views are gone.
		if (mGetSmsCodeTask != null)
			mGetSmsCodeTask.cancel(true);
		if (mCheckTimer != null)
			mCheckTimer.cancel();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REGISTER_STEP2) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		}else if (requestCode == LOGIN_IN_REGISTER) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}
	
	/**
	 * These are ids for onCreateDialog; PROGRESS_LOGIN_DLG has no case there, so it returns null.
	 */
	private final int PROGRESS_DLG = 0;
	private final int REMIND_DLG = 1;
	private final int PROGRESS_LOGIN_DLG = 2;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case PROGRESS_DLG: {
			// The progress dialog is returned for the framework to manage, and cancelling it
			// finishes the activity.
			dialog = LoadingDialog.show(mContext, "", "请等待");
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					mContext.finish();
				}
			});
			break;
		}
		case REMIND_DLG: {
			// For this id the dialog is built and shown directly while the variable stays null, so
			// null is returned; pressing the button finishes the activity.
			new RemindDialog.Builder(mContext).setTitle("提示").setMessage("获取数据异常，请稍后再试。")
					.setImage(R.drawable.qzn_notice_failed).setCancelable(true)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							mContext.finish();
						}
					}).show();
			break;
		}
		}
		return dialog;
	}
	
}
