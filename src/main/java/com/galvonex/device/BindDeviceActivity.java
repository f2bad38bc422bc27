/*
 * Binds the phone to a device identified by a code, first asking the server about that code and
 * then taking one of two input modes. In mode 0 the single text field takes the device's 11-digit
 * phone number and bindTask starts a bind, whose result is polled through mHttpCycle. In mode 1 it
 * takes a verification code and addMemberTask adds this user as a member. mType, mDeviceId,
 * mDevicePN and mLoadingDlg are shared by the click handler and all three AsyncTasks. A rescan
 * through CaptureActivity comes back via onActivityResult and restarts the device check.
 */
package com.galvonex.device;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.BabyInfoActivity;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.model.base.BaseResult;
import com.galvonex.qinzaina.config.DeviceConfig;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.dialog.RemindDialog;
import com.galvonex.qinzaina.http.DeviceAccessor;
import com.galvonex.qinzaina.http.HttpCycle;
import com.galvonex.qinzaina.model.DeviceTaskResult;
import com.galvonex.qinzaina.model.ScanDeviceResult;
import com.galvonex.qinzaina.sql.DeviceTaskDBHelper;
import com.galvonex.qinzaina.tools.StringUtils;
import com.galvonex.qinzaina.tools.UtiNetIO;
import com.galvonex.zxing.activity.CaptureActivity;

import java.util.Timer;

/**
 * Registers itself as the click listener; onClick handles only the bindDevice button.
 */
public class BindDeviceActivity extends BaseActivity implements View.OnClickListener {
    private TextView mMsg;
    private EditText mDevicePhone;
    private View mBindBtn;

    private LoadingDialog mLoadingDlg;

    private Timer mCheckTimer;
    private int mTimeCount = 30;
    private int mTimeIndex = 0;

    /**
     * Only checkDeviceTask's "91" branch sets this to 1, and nothing sets it back to 0.
     */
    private int mType = 0;//0:未绑定，填手机号；1:已绑定，填验证码
    /**
     * Starts as the scanned or typed code. The "91" branch replaces it with result.getId(), so
     * addMemberTask sends that id and not the original code.
     */
    private String mDeviceId;
    /**
     * Filled from the text field on each click and read by the background tasks. It holds the
     * device phone number in mode 0 and the verification code in mode 1.
     */
    private String mDevicePN;

    private HttpCycle mHttpCycle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_device);

        mMsg = (TextView) findViewById(R.id.msg);
        mDevicePhone = (EditText) findViewById(R.id.phoneNum);
        mBindBtn = findViewById(R.id.bindDevice);
        mBindBtn.setOnClickListener(this);

        // Polling helper used after a successful bind request: every 5 seconds, at most 24 times.
        mHttpCycle = new HttpCycle(BindDeviceActivity.this, 5000L, 24L);

        // Reads the key that BindCodeActivity writes.
        mDeviceId = getIntent().getStringExtra("DEVICE_CODE");

        // With no code there is nothing to check, so the screen closes before any network test or
        // task runs.
        if (StringUtils.isEmpty(mDeviceId)) {
            Toast.makeText(mContext, "扫描二维码失败", Toast.LENGTH_SHORT).show();
            BindDeviceActivity.this.finish();
        } else {
            // The network test comes before the task so a phone with no connection closes at once
            // instead of waiting on the request. The return skips the execute below.
            if (!UtiNetIO.isNetworkAvailable(BindDeviceActivity.this)) {
                Toast.makeText(BindDeviceActivity.this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
                BindDeviceActivity.this.finish();
                return;
            }

            new checkDeviceTask().execute();
        }
    }

    @Override
    protected void onDestroy() {
        // The bind task's polling stops with the screen, so no answer reaches a closed screen.
        mHttpCycle.cancel();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 1001 is the request code used when bindTask's "99" branch opens CaptureActivity. The
            // scanned value arrives under the "result" extra and goes through the same checks as
            // in onCreate.
            case 1001:
                if (resultCode == RESULT_OK) {
                    mDeviceId = data.getExtras().getString("result");

                    if (StringUtils.isEmpty(mDeviceId)) {
                        Toast.makeText(mContext, "扫描二维码失败", Toast.LENGTH_SHORT).show();
                        BindDeviceActivity.this.finish();
                    } else {
                        if (!UtiNetIO.isNetworkAvailable(BindDeviceActivity.this)) {
                            Toast.makeText(BindDeviceActivity.this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
                            BindDeviceActivity.this.finish();
                            return;
                        }

                        new checkDeviceTask().execute();
                    }
                } else {
                    // A cancelled or failed scan leaves no code to bind with, so the screen
                    // closes.
                    BindDeviceActivity.this.finish();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bindDevice:
                // Unlike onCreate, a missing network here only shows a toast, and the screen stays
                // open so the user can try again.
                if (!UtiNetIO.isNetworkAvailable(BindDeviceActivity.this)) {
                    Toast.makeText(BindDeviceActivity.this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();

                    break;
                }

                // The text is not trimmed, so in mode 0 a stray space makes the 11-digit check
                // fail.
                mDevicePN = mDevicePhone.getText().toString();

                if (mType == 0) {
                    if (!invalidName(mDevicePN)) {
                        new bindTask().execute();
                    }
                } else {
                    // In code mode the only check is for an empty value. The 6-character
                    // LengthFilter set by the "91" branch caps the length.
                    if (StringUtils.isEmpty(mDevicePN)) {
                        mDevicePhone.requestFocus();

                        Toast.makeText(BindDeviceActivity.this, "请填写验证码", Toast.LENGTH_LONG).show();
                    } else {
                        new addMemberTask().execute();
                    }
                }
                break;
        }
    }

    /**
     * Returns true when the number is rejected; in that case it has already focused the field and
     * shown the reason. Only a false result lets bindTask start.
     */
    private boolean invalidName(String name) {
        if (name == null || name.equals("")) {
            mDevicePhone.requestFocus();

            Toast.makeText(BindDeviceActivity.this, "请填写设备手机号", Toast.LENGTH_LONG).show();

            return true;
        } else if (!name.matches("[0-9]{11}")) {
            mDevicePhone.requestFocus();

            Toast.makeText(BindDeviceActivity.this, "请填写正确的设备手机号", Toast.LENGTH_LONG).show();

            return true;
        } else {
            return false;
        }
    }

    private class checkDeviceTask extends AsyncTask<Void, Void, ScanDeviceResult> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // mLoadingDlg is one field shared by all three tasks, and each task's onPreExecute
            // overwrites it with its own dialog.
            mLoadingDlg = LoadingDialog.show(mContext, "", "正在验证设备");
            // Cancelling the dialog closes the whole screen, not just the dialog.
            mLoadingDlg.setCancelable(true);
            mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    BindDeviceActivity.this.finish();
                }
            });
        }

        @Override
        protected ScanDeviceResult doInBackground(Void... params) {
            return DeviceAccessor.scanDevice(mContext, mDeviceId);
        }

        @Override
        protected void onPostExecute(ScanDeviceResult result) {
            super.onPostExecute(result);

            if (mLoadingDlg != null) {
                mLoadingDlg.dismiss();
            }

            if (result != null) {
                // "90" leaves the screen as it is: mode 0, default hint, waiting for the device
                // phone number.
                if (result.getResult().equals("90")) {

                } else if (result.getResult().equals("91")) {
                    // "91" switches the screen to verification-code entry. It shows the admin
                    // phone from the result, limits input to 6 characters, takes the server's id
                    // and sets mType to 1.
                    mMsg.setText("已经向该设备的管理员" + result.getAdminPhone() + "发送验证码，请向其索取。");
                    mDevicePhone.setHint("请输入验证码");
                    mDevicePhone.setMaxEms(6);
                    // setFilters replaces any filters the layout declared on the field, not just
                    // adding to them.
                    mDevicePhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                    mDeviceId = result.getId();
                    mType = 1;
                } else {
                    Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
                    BindDeviceActivity.this.finish();
                }
            } else {
                // A null result is treated as a failed check and closes the screen.
                Toast.makeText(mContext, "二维码验证失败", Toast.LENGTH_SHORT).show();
                BindDeviceActivity.this.finish();
            }
        }
    }

    private class bindTask extends AsyncTask<Void, Void, DeviceTaskResult> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // On the RESULT_OK path this dialog stays up through the whole polling period. Only
            // mHttpCycle's callbacks dismiss it there.
            mLoadingDlg = LoadingDialog.show(mContext, "", "正在配对，大约需要1分钟左右，请勿退出应用");
            mLoadingDlg.setCancelable(true);
            mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    BindDeviceActivity.this.finish();
                }
            });
        }

        @Override
        protected DeviceTaskResult doInBackground(Void... params) {
            // Sends the device code together with the phone number the user typed in mode 0.
            return DeviceAccessor.bandDevice(mContext, mDeviceId, mDevicePN);
        }

        @Override
        protected void onPostExecute(DeviceTaskResult result) {
            super.onPostExecute(result);

            if (result != null) {
                // RESULT_OK starts an asynchronous bind task identified by getTaskID(). Completion
                // is learned by polling, not from this response.
                if (result.getResult().equals(DeviceAccessor.RESULT_OK)) {
                    // The task is recorded locally first, so the later success or failure updates
                    // have a row to change.
                    new DeviceTaskDBHelper(mContext).insert(result.getTaskID(), DeviceTaskDBHelper.STATE_BEGIN, DeviceTaskDBHelper.TYPE_BIND);

                    // Each of the three callbacks dismisses the dialog that was left open. Only
                    // finish and failed touch the stored task row.
                    mHttpCycle.doBindRequest(mDevicePN, result.getTaskID(), new HttpCycle.OnFinishCycle() {
                        @Override
                        public void finish(BaseResult data, String taskID) {
                            if (mLoadingDlg != null) {
                                mLoadingDlg.dismiss();
                            }

                            Toast.makeText(mContext, "绑定设备完成", Toast.LENGTH_SHORT).show();
                            // Uses the taskID passed back by the callback, which is the key of the
                            // row inserted above.
                            new DeviceTaskDBHelper(mContext).update(taskID, DeviceTaskDBHelper.STATE_SUCCESS, DeviceTaskDBHelper.TYPE_BIND);

                            // The bind path records the current device by its phone number, while
                            // addMemberTask records it by device id.
                            DeviceConfig.setCurrentDeviceByPhone(mContext, mDevicePN);

                            // A dialog that cannot be cancelled forces the user through its
                            // button, which opens BabyInfoActivity with BIND_FLAG true and then
                            // closes this screen.
                            new RemindDialog.Builder(mContext)
                                    .setTitle(
                                            "提示")
                                    .setMessage(
                                            "您已配对成功，您是首位绑定设备的家长，如其他家长需绑定设备，需通过您的验证.")
                                    .setCancelable(
                                            false)
                                    .setPositiveButton
                                            (
                                                    "确定", new
                                                            DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface
                                                                                            dialog, int
                                                                                            id) {
                                                                    dialog.dismiss();

                                                                    Bundle bd = new
                                                                            Bundle();
                                                                    bd.putBoolean
                                                                            (
                                                                                    "BIND_FLAG",
                                                                                    true);
                                                                    openActivity
                                                                            (
                                                                                    BabyInfoActivity.class,
                                                                                    bd);

                                                                    mContext.finish();
                                                                }
                                                            }).show();
                        }

                        @Override
                        public void failed(BaseResult data, String taskID) {
                            if (mLoadingDlg != null) {
                                mLoadingDlg.dismiss();
                            }

                            Toast.makeText(mContext, "验证失败，请重试", Toast.LENGTH_SHORT).show();
                            // Timeouts leave the stored task row unchanged; only an explicit
                            // failure marks it failed.
                            new DeviceTaskDBHelper(mContext).update(taskID, DeviceTaskDBHelper.STATE_FAIL, DeviceTaskDBHelper.TYPE_BIND);
                        }

                        @Override
                        public void timeOut(String taskID) {
                            if (mLoadingDlg != null) {
                                mLoadingDlg.dismiss();
                            }

                            Toast.makeText(mContext, "验证失败，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (result.getResult().equals("98")) {
                    if (mLoadingDlg != null) {
                        mLoadingDlg.dismiss();
                    }

                    Toast.makeText(mContext, "绑定设备完成", Toast.LENGTH_SHORT).show();
                    DeviceConfig.setCurrentDeviceByPhone(mContext, mDevicePN);

                    new RemindDialog.Builder(mContext)
                            .setTitle(
                                    "提示")
                            .setMessage(
                                    "您已配对成功，您是首位绑定设备的家长，如其他家长需绑定设备，需通过您的验证.")
                            .setCancelable(
                                    false)
                            .setPositiveButton
                                    (
                                            "确定", new
                                                    DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface
                                                                                    dialog, int
                                                                                    id) {
                                                            dialog.dismiss();

                                                            Bundle bd = new
                                                                    Bundle();
                                                            bd.putBoolean
                                                                    (
                                                                            "BIND_FLAG",
                                                                            true);
                                                            openActivity
                                                                    (
                                                                            BabyInfoActivity.class,
                                                                            bd);

                                                            mContext.finish();
                                                        }
                                                    }).show();
                } else if (result.getResult().equals("99")) {
                    if (mLoadingDlg != null) {
                        mLoadingDlg.dismiss();
                    }

                    Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent();
                    intent.setClass(mContext, CaptureActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP is set on the scanner intent before it is started.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, 1001);
                } else {
                    if (mLoadingDlg != null) {
                        mLoadingDlg.dismiss();
                    }

                    Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (mLoadingDlg != null) {
                    mLoadingDlg.dismiss();
                }

                Toast.makeText(mContext, "绑定失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Used in mode 1: it sends the device id taken from the "91" check together with the
     * verification code.
     */
    private class addMemberTask extends AsyncTask<Void, Void, BaseResult> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoadingDlg = LoadingDialog.show(mContext, "", "正在绑定设备");
            mLoadingDlg.setCancelable(true);
            mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    BindDeviceActivity.this.finish();
                }
            });
        }

        @Override
        protected BaseResult doInBackground(Void... params) {
            // mDevicePN holds the verification code here, not a phone number.
            return DeviceAccessor.addMember(mContext, mDeviceId, mDevicePN);
        }

        @Override
        protected void onPostExecute(BaseResult result) {
            super.onPostExecute(result);

            if (mLoadingDlg != null) {
                mLoadingDlg.dismiss();
            }

            if (result != null) {
                // On success the device is made current by id, and the user goes to
                // BabyInfoActivity with BIND_FLAG true. There is no confirmation dialog here,
                // unlike the bind path.
                if (result.getResult().equals(DeviceAccessor.RESULT_OK)) {
                    Toast.makeText(mContext, "绑定设备完成", Toast.LENGTH_SHORT).show();
                    DeviceConfig.setCurrentDevice(mContext, mDeviceId);

                    Bundle bd = new Bundle();
                    bd.putBoolean("BIND_FLAG", true);
                    openActivity(BabyInfoActivity.class, bd);

                    mContext.finish();
                } else {
                    // On a server refusal the screen stays in code mode, so a corrected code can
                    // be sent again.
                    Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(mContext, "绑定失败，请重试", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
