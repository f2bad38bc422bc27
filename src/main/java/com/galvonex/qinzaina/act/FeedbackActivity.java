/*
 * Collects feedback text and a contact phone number and sends them with
 * LoginAccessor.userFeedback. onCreate prefills the phone for a signed-in user, and the text
 * watcher caps the content length. onClick validates the input, stores it in mContent and mPhone,
 * and starts FeedbackTask, which reads those fields in the background. The screen closes only
 * after a successful submit.
 */
package com.galvonex.qinzaina.act;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.http.LoginAccessor;
import com.galvonex.qinzaina.model.base.BaseResult;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.tools.StringUtils;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    private EditText mFdContent;
    private EditText mFdPhone;
    private View mSend;
    private String mContent;
    private String mPhone;
    /**
     * The most characters kept in the content box; the watcher trims anything beyond this.
     */
    private final int FD_CONTENT_LENGTH = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_feedback);
        mFdContent = (EditText) findViewById(R.id.EditContent);
        mFdPhone = (EditText) findViewById(R.id.EditPhone);
        mSend = findViewById(R.id.send);
        mSend.setOnClickListener(this);
        mFdContent.addTextChangedListener(textWatcher);
        // The phone is prefilled only when the user is signed in and the account phone is
        // non-empty; otherwise the box starts empty.
        if (LoginUtils.isLogin(mContext)
                && !StringUtils.isEmpty(LoginUtils.getUserInfo(mContext).getPhone()))
            mFdPhone.setText(LoginUtils.getUserInfo(mContext).getPhone());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send:
                mContent = mFdContent.getText().toString().trim();
                if (StringUtils.isEmpty(mContent)) {
                    mFdContent.requestFocus();
                    Toast.makeText(this, "内容不可为空", Toast.LENGTH_LONG).show();
                } else {

                    mPhone = mFdPhone.getText().toString().trim();
                    // Any input shorter than 11 characters, empty included, is replaced by the
                    // account phone when the user is signed in. For example, "138" becomes the
                    // account number, while a guest's short entry is sent as typed.
                    if (mPhone.length() <= 0 || mPhone.length() < 11)
                        if (LoginUtils.isLogin(mContext))
                            mPhone = LoginUtils.getUserInfo(mContext).getPhone();
                    // Content and phone are saved to fields before the task starts, because
                    // doInBackground reads them off the UI thread.
                    new FeedbackTask().execute();
                }
                break;
            default:
                break;
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Deleting from index 500 to the end trims a 520-character paste to 500. The edit
            // fires this callback again, but the length is then 500 and nothing changes.
            if (s.length() > FD_CONTENT_LENGTH) {
                s.delete(FD_CONTENT_LENGTH, s.length());
                Toast.makeText(mContext, "不可超过" + FD_CONTENT_LENGTH + "字", Toast.LENGTH_SHORT).show();
            }
        }
    };

    private class FeedbackTask extends AsyncTask<Void, Void, BaseResult> {

        @Override
        protected void onPreExecute() {
            mLoadingDlg = LoadingDialog.show(mContext, "", "正在提交您的反馈");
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
        protected BaseResult doInBackground(Void... params) {
            return LoginAccessor.userFeedback(mContext, mPhone, mContent);
        }

        @Override
        protected void onPostExecute(BaseResult result) {
            if (mLoadingDlg != null)
                mLoadingDlg.dismiss();
            // Only success finishes the screen; on failure it stays open so the user can send
            // again.
            if (result != null && result.getResult().equals("00")) {
                Toast.makeText(mContext, "提交成功。", Toast.LENGTH_SHORT).show();
                finish();
            } else if (result != null) {
                Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, "反馈失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }
}
