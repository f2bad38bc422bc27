/*
 * Change-password screen. The commit button validates three fields, then SetPasswordTask logs in
 * with the saved phone number and the old password to verify it, and calls resetPassword only if
 * that login reports success. A successful reset writes the new password into the saved login info
 * and shows a confirmation dialog whose button closes the screen; every failure path ends in a
 * toast. The login response is kept in mLogin, and onDestroy cancels a task that is still running.
 */
package com.galvonex.login.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.login.http.LoginAccessor;
import com.galvonex.qinzaina.model.LoginResult;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.model.base.BaseResult;
import com.galvonex.qinzaina.tools.UtiNetIO;

public class PasswordEditActivity extends Activity implements View.OnClickListener {

    /**
     * 用户信息(从服务器网络反馈)
     */
    private LoginResult mLogin;
    /**
     * 设置密码任务
     */
    private SetPasswordTask mSetPasswordTask;
    //中间输入密码
    private EditText mEtPassword,mEtPasswordNew,mEtPasswordConfirm;
    //动作条标题
    private TextView mTitle;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_password_edit);
        
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
        });

        mEtPassword = (EditText) findViewById(R.id.EtPassword);
        mEtPasswordNew = (EditText) findViewById(R.id.EtPasswordNew);
        mEtPasswordConfirm = (EditText) findViewById(R.id.EtPasswordConfirm);
        Button btnCommit = (Button) findViewById(R.id.BtnCommit);
        btnCommit.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.BtnCommit:
                // Each field must be non-empty and at least six characters, checked in the order
                // old, new, confirm; the first failing field gets focus and a toast, and the
                // method returns.
                final String password = mEtPassword.getText().toString();
                if (password.equals("")) {
                    mEtPassword.requestFocus();
                    Toast.makeText(this, "请输入原密码", Toast.LENGTH_LONG).show();
                    return;
                } else if (password.length() < 6) {
                    mEtPassword.requestFocus();
                    Toast.makeText(this, "密码不少于6位", Toast.LENGTH_LONG).show();
                    return;
                }
                final String passwordNew = mEtPasswordNew.getText().toString();
                if (passwordNew.equals("")) {
                    mEtPasswordNew.requestFocus();
                    Toast.makeText(this, "请输入新密码", Toast.LENGTH_LONG).show();
                    return;
                } else if (passwordNew.length() < 6) {
                    mEtPasswordNew.requestFocus();
                    Toast.makeText(this, "密码不少于6位", Toast.LENGTH_LONG).show();
                    return;
                }
                final String passwordConfirm = mEtPasswordConfirm.getText().toString();
                if (passwordConfirm.equals("")) {
                    mEtPasswordConfirm.requestFocus();
                    Toast.makeText(this, "请输入确认密码", Toast.LENGTH_LONG).show();
                    return;
                } else if (passwordConfirm.length() < 6) {
                    mEtPasswordConfirm.requestFocus();
                    Toast.makeText(this, "密码不少于6位", Toast.LENGTH_LONG).show();
                    return;
                }

                // The match check runs only after all three fields pass the length rule, so new
                // "abcdef" and confirm "abcdeg" reach this check and fail here.
                if (!passwordNew.equals(passwordConfirm)){
                    mEtPasswordConfirm.requestFocus();
                    Toast.makeText(this, "确认密码输入不一致", Toast.LENGTH_LONG).show();
                    return;
                }

                if (!UtiNetIO.isNetworkAvailable(this)) {
                    Toast.makeText(PasswordEditActivity.this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
                    return;
                }

                // A running task is cancelled before a new one replaces it; the old and new
                // passwords travel as params[0] and params[1].
                if (mSetPasswordTask != null)
                    mSetPasswordTask.cancel(true);
                mSetPasswordTask = new SetPasswordTask();
                mSetPasswordTask.execute(password, passwordNew);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling means onPostExecute never runs, so no toast or dialog is shown for a finished
        // activity.
        if (mSetPasswordTask != null && mSetPasswordTask.getStatus() != AsyncTask.Status.FINISHED)
            mSetPasswordTask.cancel(true);
    }


    /**
     * 提交密码设置
     */
    private class SetPasswordTask extends AsyncTask<String, Void, BaseResult> {
        /**
         * Login info is read when the task object is created; the phone used for both requests is
         * its userId, not anything typed on this screen.
         */
        private LoginUtils.LoginInfo loginInfo = LoginUtils.getLoginInfo(PasswordEditActivity.this);
        private String newPassword;
        /**
         * Stays empty unless the old password was rejected, which lets onPostExecute choose
         * between that specific message and the generic failure toast.
         */
        private String errMsg = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(PROGRESS_DLG);
        }

        @Override
        protected BaseResult doInBackground(String... params) {
            String phone = loginInfo.userId;
            String oldPassword = params[0];
            newPassword = params[1];

            // The login call doubles as the check of the old password.
            mLogin = LoginAccessor.login(PasswordEditActivity.this, phone, oldPassword);

            // A null login result leaves errMsg empty, so the user sees the generic failure toast.
            if (mLogin == null) return null;

            // Any result code other than this one is reported as a wrong old password, and
            // resetPassword is not called.
            if (mLogin.getResult().equals("0000"))
                return LoginAccessor.resetPassword(PasswordEditActivity.this, phone,
                		oldPassword, newPassword);
            else {
            	errMsg = "原密码错误，请重新输入";
            	return null;
            }
        }

        @Override
        protected void onPostExecute(final BaseResult result) {
            super.onPostExecute(result);
            // The progress dialog is removed before any branch runs, so it is gone whichever
            // outcome follows.
            removeDialog(PROGRESS_DLG);

            if (result == null) {
            	if (errMsg != null && !errMsg.equals(""))
            		Toast.makeText(PasswordEditActivity.this, errMsg, Toast.LENGTH_SHORT).show();
            	else Toast.makeText(PasswordEditActivity.this, "密码修改失败，请稍后再试", Toast.LENGTH_SHORT).show();
            } else if (result.getResult().equals(LoginAccessor.RESULT_OK)) {
                // Only the password of the snapshot taken at task creation changes; userId and the
                // remember and auto-login flags are saved back as they were.
                loginInfo.password = newPassword;
                LoginUtils.saveLoginInfo(PasswordEditActivity.this, loginInfo);
                // An exception while showing the dialog is swallowed, so the saved password stays
                // updated but the screen stays open with no message.
                try{
                new AlertDialog.Builder(PasswordEditActivity.this).setTitle("提示")
                        .setMessage("密码修改成功!")
                        .setCancelable(true)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        }).show();
                }catch (Exception e){

                }
            }else Toast.makeText(PasswordEditActivity.this, "密码修改失败，请稍后再试", Toast.LENGTH_SHORT).show();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    // 辅助函数
    //////////////////////////////////////////////////////////////////////////////////

    private static final int PROGRESS_DLG = 0;
    private static final int REMIND_DLG = 1;
    private static final int PROGRESS_LOGIN_DLG = 2;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default:
                return null;
        }
    }
}
