/*
 * Password settings screen with two parts: a checkbox that turns the gesture lock on or off
 * through GestureLockUtil, and a form that checks the old, new and confirmed passwords. The form
 * then sends them to LoginAccessor.modifyPassword in a background task. Turning the lock on opens
 * LockSetupActivity when no gesture is set yet, and the modify row reopens it to change one. A
 * successful change closes the screen; failures stay on it with a message.
 */
package com.galvonex.qinzaina.act.login;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.LockSetupActivity;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.http.LoginAccessor;
import com.galvonex.qinzaina.model.base.BaseResult;
import com.galvonex.qinzaina.tools.GestureLockUtil;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.tools.StringUtils;

public class PasswordEditActivity extends BaseActivity implements View.OnClickListener {

    private View mSave;
    private EditText mPasswordOld;
    private EditText mPasswordNew;
    private EditText mPasswordConfirm;

    private CheckBox mLockCheck;
    private View mLockModifyLay;
    private View mLockModify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_edit);

        mPasswordOld = (EditText) findViewById(R.id.password_old);
        mPasswordNew = (EditText) findViewById(R.id.password_new);
        mPasswordConfirm = (EditText) findViewById(R.id.password_confirm);

        mSave = findViewById(R.id.BtnSave);
        mSave.setOnClickListener(this);

        // 手势密码
        mLockCheck = (CheckBox) findViewById(R.id.check1);
        // The listener is attached before the initial setChecked below, so it also runs on that
        // first call; it uses mLockModifyLay, which must therefore be assigned before that call.
        mLockCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GestureLockUtil.setEnable(mContext, isChecked);
                if ( isChecked ) {
                    mLockModifyLay.setVisibility(View.VISIBLE);
                    // Enabling without a stored gesture sends the user to set one up; with a
                    // gesture already stored only the modify row appears.
                    if ( !GestureLockUtil.isLocked(mContext) ) {
                        openActivity(LockSetupActivity.class);
                    }
                } else {
                    mLockModifyLay.setVisibility(View.GONE);
                }
            }
        });
        mLockModifyLay = findViewById(R.id.modify_lay);
        mLockModify = findViewById(R.id.modify);
        mLockModify.setOnClickListener(this);
        // setChecked(true) fires the listener when the box was unchecked and may open
        // LockSetupActivity right away if no gesture is stored; setChecked(false) on an unchecked
        // box fires nothing.
        if ( GestureLockUtil.isEnable(mContext) ) {
            mLockCheck.setChecked(true);
            mLockModifyLay.setVisibility(View.VISIBLE);
        } else {
            mLockCheck.setChecked(false);
            mLockModifyLay.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // 手势密码
        case R.id.modify:
            openActivity(LockSetupActivity.class);
            break;

        case R.id.BtnSave:
            String passwordOld = mPasswordOld.getText().toString();
            // Checks run in the order old, new, confirm and stop at the first failure; the old
            // password is only checked for being non-empty.
            if (StringUtils.isEmpty(passwordOld)) {
                mPasswordOld.requestFocus();
                Toast.makeText(this, "请输入旧密码", Toast.LENGTH_LONG).show();
                return;
            }
            
            String passwordNew = mPasswordNew.getText().toString();
            if (StringUtils.isEmpty(passwordNew)) {
                mPasswordNew.requestFocus();
                Toast.makeText(this, "请输入新密码", Toast.LENGTH_LONG).show();
                return;
            } else if (passwordNew.length() < 6 || passwordNew.length() > 12) {
                mPasswordNew.requestFocus();
                Toast.makeText(this, "密码需6位到12位", Toast.LENGTH_LONG).show();;
                return;
            }

            String passwordConfirm = mPasswordConfirm.getText().toString();
            if (StringUtils.isEmpty(passwordConfirm)) {
                mPasswordConfirm.requestFocus();
                Toast.makeText(this, "请输入确认密码", Toast.LENGTH_LONG).show();;
                return;
            } else if (!passwordConfirm.equals(passwordNew)) {
                mPasswordConfirm.requestFocus();
                Toast.makeText(this, "确认密码输入不一致", Toast.LENGTH_LONG).show();;
                return;
            }

            // Parameter order is user id, old password, new password, matching the indexes read in
            // doInBackground.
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
            // Cancelling only closes the dialog; the request keeps running and its toast still
            // appears.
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
            
            // Same result convention as login: "00" means success and closes the screen, any other
            // code shows the server description, and null shows a generic failure.
            if ( result != null && result.getResult().equals("00") ) {
                Toast.makeText(mContext, "修改密码成功.", Toast.LENGTH_SHORT).show();
                finish();
            }else if (result != null ) {
                Toast.makeText(mContext, result.getDescription() , Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, "修改失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        }
        
    }
}
