/*
 * Handles two settings: a gesture-lock toggle that takes effect at once, and a password change
 * that is checked locally and then sent to the server. The toggle stores its state through
 * GestureLockUtil, shows the modify row while it is on, and opens LockSetupActivity when no
 * pattern is set yet. The save button checks the three fields in order and stops at the first
 * failure, with focus on that field. It then runs updatePWTask with the user id, old password and
 * new password.
 */
package com.galvonex.qinzaina.act;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.galvonex.qinzaina.tools.GestureLockUtil;
import com.galvonex.gesturelock.LockSetupActivity;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.login.http.LoginAccessor;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.model.base.BaseResult;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.tools.StringUtils;

public class SetPasswordActivity extends BaseActivity implements View.OnClickListener {

	private EditText mPasswordOld;
	private EditText mPasswordNew;
	private EditText mPasswordConfirm;

	private View mSave;

	private CheckBox mLockCheck;
	//对于上方修改的lay
	private View mLockModifyLay;
	private View mLockModify;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_setting_password);

		mPasswordOld = (EditText) findViewById(R.id.password_old);
		mPasswordNew = (EditText) findViewById(R.id.password_new);
		mPasswordConfirm = (EditText) findViewById(R.id.password_confirm);
		mSave = findViewById(R.id.BtnSave);
		mSave.setOnClickListener(this);

		mLockCheck = (CheckBox)findViewById(R.id.check1);
		// The listener refers to mLockModifyLay, which is assigned a few lines below; it can only
		// run once the box changes state, which happens no earlier than the setChecked calls
		// further down.
		mLockCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				GestureLockUtil.setEnable(mContext, isChecked);
				if(isChecked){
					mLockModifyLay.setVisibility(View.VISIBLE);
					if(!GestureLockUtil.isLocked(mContext)){
						openActivity(LockSetupActivity.class);
					}
				}else{
					mLockModifyLay.setVisibility(View.GONE);
				}
			}
		});
		mLockModifyLay = findViewById(R.id.modify_lay);
		mLockModify = findViewById(R.id.modify);
		mLockModify.setOnClickListener(this);


		// A setChecked call that changes the box's state runs the listener above, which stores the
		// flag again and may open the setup screen if no pattern exists.
		if(GestureLockUtil.isEnable(mContext)){
			mLockCheck.setChecked(true);
			mLockModifyLay.setVisibility(View.VISIBLE);
		}else{
			mLockCheck.setChecked(false);
			mLockModifyLay.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.modify:
			openActivity(LockSetupActivity.class);
			break;
		case R.id.BtnSave:
			String passwordOld = mPasswordOld.getText().toString();
			if (StringUtils.isEmpty(passwordOld)) {
				mPasswordOld.requestFocus();
				Toast.makeText(this, "请输入旧密码", Toast.LENGTH_LONG).show();
				break;
			}
			String passwordNew = mPasswordNew.getText().toString();
			if (StringUtils.isEmpty(passwordNew)) {
				mPasswordNew.requestFocus();
				Toast.makeText(this, "请输入新密码", Toast.LENGTH_LONG).show();
				break;
			}
			// Length is counted in characters: 5 or 13 fails, and 6 to 12 passes.
			if (passwordNew.length() < 6 || passwordNew.length() > 12) {
				mPasswordNew.requestFocus();
				Toast.makeText(this, "密码需6位到12位", Toast.LENGTH_LONG).show();
				break;
			}
			String passwordConfirm = mPasswordConfirm.getText().toString();
			if (StringUtils.isEmpty(passwordConfirm)) {
				mPasswordConfirm.requestFocus();
				Toast.makeText(this, "请输入确认密码", Toast.LENGTH_LONG).show();
				break;
			}
			
			// Compared exactly, so case and spaces must match.
			if (!passwordConfirm.equals(passwordNew)) {
				mPasswordConfirm.requestFocus();
				Toast.makeText(this, "确认密码输入不一致", Toast.LENGTH_LONG).show();
				break;
			}

			// The order here must match the indexes read in doInBackground: id, old password, new
			// password.
			new updatePWTask().execute(new String[] { LoginUtils.getUserInfo(mContext).getId(), passwordOld, passwordNew });
			break;
		default:
			break;
		}
	}

	private class updatePWTask extends AsyncTask<String, Void, BaseResult> {
		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在修改密码");
			mLoadingDlg.setCancelable(true);
			// Cancelling only closes the dialog; the request keeps running and its result is still
			// handled.
			mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			super.onPreExecute();
		}

		@Override
		protected BaseResult doInBackground(String... params) {
			String id = params[0];
			String oldPassword = params[1];
			String newPassword = params[2];
			return LoginAccessor.modifyPassword(mContext, id, oldPassword, newPassword);
		}

		@Override
		protected void onPostExecute(BaseResult result) {
			super.onPostExecute(result);
			if (mLoadingDlg != null) {
				mLoadingDlg.dismiss();
			}

			// "00" is the only code treated as success; any other result shows the server's
			// description, and a null result shows a generic retry message.
			if (result != null && result.getResult().equals("00")) {
				Toast.makeText(mContext, "修改密码成功.", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				if (result != null) {
					Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, "修改失败，请稍后再试", Toast.LENGTH_SHORT).show();
				}
			}

		}
	}
}
