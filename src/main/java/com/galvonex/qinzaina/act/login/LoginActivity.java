/*
 * Login screen: it prefills the phone number and password from saved login info, validates them,
 * checks the network and runs LoginTask off the main thread against LoginAccessor. On a "00"
 * result with user data it saves the user and optionally registers push with the phone number. It
 * then asks the application to load the device list and calls loginOK whether that load succeeds
 * or fails. loginOK either starts the component named by the PACKAGE_NAME and CLASS_NAME extras or
 * returns RESULT_OK to the caller, passing TARGET_DATA along in both cases. The shared mLoadingDlg
 * from BaseActivity is shown during the request and dismissed on every outcome.
 */
package com.galvonex.qinzaina.act.login;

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
import com.galvonex.qinzaina.MainApplication;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.config.SharedConfig;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.http.LoginAccessor;
import com.galvonex.qinzaina.model.BabyDevice;
import com.galvonex.qinzaina.model.LoginResult;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.tools.UtiNetIO;

import java.util.ArrayList;
import java.util.Timer;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code checked in onActivityResult; a RESULT_OK under this code is passed straight
     * back to this screen's caller.
     */
    private static final int REGISTER_IN_LOGIN = 1001;

    @SuppressWarnings({ "unused" })
    private GetPasswordTask mGetPasswordTask;
    private LoginTask mLoginTask;

    private Timer mCheckTimer;
    private EditText mEtName;
    private EditText mEtPassword;
    private ImageView mLoginPassShow;
    private View mLoginPassClean;
    private CheckBox mRemember;

    /**
     * Set only when both extras are present; when it is null, loginOK returns a result instead of
     * starting another screen.
     */
    private ComponentName mTargetComponentName;
    private String mData;

    private String mSkipStr = "";
    @SuppressWarnings("unused")
    private String mNoteStr = "";
    private int mTimeCount = 30;

    private int mTimeIndex = 0;
    /**
     * Hides the base class field of the same name and is assigned in onCreate; the tasks and
     * dialogs here use this one.
     */
    private Activity mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setContentView(R.layout.activity_login);
        mContext = this;
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String packageName = intent.getStringExtra("PACKAGE_NAME");
        String className = intent.getStringExtra("CLASS_NAME");

        if (packageName != null && className != null) {
            mTargetComponentName = new ComponentName(packageName, className);
        }

        mData = intent.getStringExtra("TARGET_DATA");

        findViewById(R.id.TvGetReg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(RegisterActivity.class);
            }
        });

        findViewById(R.id.BtnLogin).setOnClickListener(this);
        findViewById(R.id.TvResetPassword).setOnClickListener(this);

        mEtName = (EditText) findViewById(R.id.name_txt);
        mEtPassword = (EditText) findViewById(R.id.pass_txt);

        mRemember = (CheckBox) findViewById(R.id.remember);
        // Runs last in onCreate because it fills the fields found above and may start an automatic
        // login.
        getLoginParams();
    }

    private void getLoginParams() {
        LoginUtils.LoginInfo info = LoginUtils.getLoginInfo(this);
        if (null == info) {
            return;
        }
        
        String userid = info.userId;
        // Only an exactly 11-digit value is filled in, the same rule invalidName applies; a
        // 10-digit value is left out.
        if (userid != null && userid.matches("[0-9]{11}")) {
            mEtName.setText(userid);
            mEtName.setSelection(userid.length());
        }

        String pass = info.password;
        // Passwords shorter than 6 characters are not restored, matching the minimum in
        // invalidPassword.
        if (pass != null && pass.length() >= 6) {
            mEtPassword.setText(pass);
            mEtPassword.setSelection(pass.length());
        }

        // 选中复选框
        boolean flag = info.rememberPass;
        if (flag) {
            mRemember.setChecked(true);
        } else {
            mRemember.setChecked(false);
        }

        boolean bAutoLogin = info.autoLogin;
        // Auto-login starts the request from onCreate; setLoginParams then writes autoLogin as
        // false, so the saved flag is off again once this login begins.
        if (bAutoLogin) {
            login();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
        case R.id.BtnLogin:
            login();
            break;
        // 跳转到重置密码
        case R.id.TvResetPassword:
            openActivity(PasswordResetActivity.class);
            break;
        default:
            break;
        }
    }
    
    private void setLoginParams() {
        LoginUtils.LoginInfo info = new LoginUtils.LoginInfo();
        
        String userid = mEtName.getText().toString();
        // An empty name field leaves userId at the LoginInfo default instead of storing an empty
        // string.
        if (!"".equals(userid)) {
            info.userId = userid;
        }
        
        String pass = mEtPassword.getText().toString();
        // With the box unchecked the password is saved as empty text, so the next launch finds
        // fewer than 6 characters and leaves the password field blank.
        if (mRemember.isChecked()) {
            info.password = pass;
            info.rememberPass = true;
        } else {
            info.password = "";
            info.rememberPass = false;
        }
        
        info.autoLogin = false;
        
        LoginUtils.saveLoginInfo(this, info);
    }

    private void login() {
        // The || stops at the first failing check, so only one message is shown: with an empty
        // name the password is not examined.
        if (invalidName(mEtName.getText().toString()) || invalidPassword(mEtPassword.getText().toString())) {
            return;
        } else if (!UtiNetIO.isNetworkAvailable(this)) {
            Toast.makeText(this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
            return;
        } else {
            // Cancels a request still in flight so its result no longer reaches onPostExecute and
            // only the newest login is handled.
            if (mLoginTask != null) {
                mLoginTask.cancel(true);
            }
            mLoginTask = new LoginTask();
            mLoginTask.execute();
            
            // Login details are saved as soon as the request starts, however it later ends.
            setLoginParams();
        }
    }

    /**
     * 检测登录名是否合法
     * 
     * 
     * @return true:登录名不合法，false:合法
     */
    private boolean invalidName(String phoneNum) {
        // Returns true, meaning invalid, after focusing the field and showing a message; only
        // exactly 11 digits pass, so a value with spaces or 12 digits fails.
        if ((phoneNum == null) || (phoneNum.equals(""))) {
            mEtName.requestFocus();
            Toast.makeText(this, "请输入手机号码", Toast.LENGTH_LONG).show();;
        } else {
            if (!phoneNum.matches("[0-9]{11}")) {
                mEtName.requestFocus();
                Toast.makeText(this, "您输入的手机号码有误，请重新输入", Toast.LENGTH_LONG).show();;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * 检测密码是否合法
     * 
     * 
     * @return true:密码不合法，false:合法
     */
    private boolean invalidPassword(String password) {
        // Same inverted convention: true means invalid. Here the length only has a lower bound of
        // 6, unlike the 6 to 12 range enforced when changing a password.
        if (password.equals("")) {
            mEtPassword.requestFocus();
            Toast.makeText(this, "请输入密码", Toast.LENGTH_LONG).show();;
        } else if (password.length() < 6) {
            mEtPassword.requestFocus();
            Toast.makeText(this, "您输入的密码有误，请重新输入", Toast.LENGTH_LONG).show();;
        } else {
            return false;
        }
        return true;
    }

    private class GetPasswordTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    private class LoginTask extends AsyncTask<Void, Void, LoginResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancelling the dialog finishes the screen, and onDestroy then cancels this task if
            // it has not finished.
            mLoadingDlg = LoadingDialog.show(mContext, "", "正在登录");
            mLoadingDlg.setCancelable(true);
            mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
        }

        @Override
        protected LoginResult doInBackground(Void... arg0) {
            return LoginAccessor.login(mContext, mEtName.getText().toString(), mEtPassword.getText().toString());
        }

        @Override
        protected void onPostExecute(LoginResult result) {
            super.onPostExecute(result);

            // "00" is the success code. A success without data is still reported as a failure, any
            // other code shows the server's description, and a null result shows a generic
            // message.
            if ( result != null && result.getResult().equals("00") ) {
                if (result.getData() != null) {
                    Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                    LoginUtils.saveUserInfo(LoginActivity.this, result.getData());
                    
                    // Push registration uses the phone number and only happens when the message
                    // setting is on.
                    if (SharedConfig.receiveMessage(mContext)) {
                        XGPushManager.registerPush(mContext, result.getData().getPhone());
                    }
                    // 加载baby列表
                    ((MainApplication) getApplication()).initDevice(mContext, new MainApplication.OnFinishTask() {
                        @Override
                        public void onSuccess(ArrayList<BabyDevice> data) {
                            // Both callbacks dismiss the dialog and call loginOK, so a failed
                            // device list load does not block a successful login.
                            if (mLoadingDlg != null) {
                                mLoadingDlg.dismiss();
                            }
                            loginOK();
                        }

                        @Override
                        public void onFailed() {
                            if (mLoadingDlg != null) {
                                mLoadingDlg.dismiss();
                            }
                            loginOK();
                        }
                    });
                } else {
                    if (mLoadingDlg != null) {
                        mLoadingDlg.dismiss();
                    }
                    Toast.makeText(LoginActivity.this, "登录失败，请稍后再试", Toast.LENGTH_SHORT).show();;
                }

            } else if (result != null) {
                if (mLoadingDlg != null) {
                    mLoadingDlg.dismiss();
                }
                Toast.makeText(LoginActivity.this, result.getDescription(), Toast.LENGTH_SHORT).show();;
            } else {
                if (mLoadingDlg != null) {
                    mLoadingDlg.dismiss();
                }
                Toast.makeText(LoginActivity.this, "登录失败，请稍后再试", Toast.LENGTH_SHORT).show();;
            }
        }
    }

    private void loginOK() {

        // With a target, it is launched with TARGET_DATA and this screen closes; without one,
        // RESULT_OK and TARGET_DATA go back to whoever started this screen for a result.
        if (mTargetComponentName != null) {
            Intent intent = new Intent();
            intent.setComponent(mTargetComponentName);

            if (mData != null) {
                intent.putExtra("TARGET_DATA", mData);
            }

            startActivity(intent);
        } else {
            Intent intent = new Intent();

            if (mData != null) {
                intent.putExtra("TARGET_DATA", mData);
            }

            setResult(RESULT_OK, intent);
        }

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case REGISTER_IN_LOGIN:
            // Any other result code leaves this screen open.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    // 返回健到前一个页面
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // super.onDestroy has already dismissed a loading dialog still showing; cancelling here
        // keeps onPostExecute from running against a destroyed screen.
        if (mLoginTask != null && mLoginTask.getStatus() != AsyncTask.Status.FINISHED) {
            mLoginTask.cancel(true);
        }
        if (mGetPasswordTask != null && mGetPasswordTask.getStatus() != AsyncTask.Status.FINISHED) {
            mGetPasswordTask.cancel(true);
        }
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
        return null;
    }

}
