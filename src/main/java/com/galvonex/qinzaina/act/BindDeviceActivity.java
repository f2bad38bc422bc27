/*
 * Binds a watch to the account from a scanned QR code, then opens BabyInfoActivity on success.
 * onCreate reads the code, checks the network and runs checkDeviceTask. That task's answer sets
 * mType, which decides whether the button sends the watch's phone number (bindTask) or a
 * verification code (addMemberTask). When bindTask gets "00", it records a task in
 * DeviceTaskDBHelper and leaves the rest to mHttpCycle, whose callbacks update that record. A "99"
 * answer reopens the scanner, and its result comes back through onActivityResult to run the check
 * again. The tasks share mDeviceId, mDevicePN, mType and mLoadingDlg, and each task replaces
 * mLoadingDlg with its own dialog.
 */
package com.galvonex.qinzaina.act;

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
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.config.DeviceConfig;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.dialog.RemindDialog;
import com.galvonex.qinzaina.http.DeviceAccessor;
import com.galvonex.qinzaina.http.HttpCycle;
import com.galvonex.qinzaina.model.DeviceTaskResult;
import com.galvonex.qinzaina.model.ScanDeviceResult;
import com.galvonex.qinzaina.model.base.BaseResult;
import com.galvonex.qinzaina.sql.DeviceTaskDBHelper;
import com.galvonex.qinzaina.tools.StringUtils;
import com.galvonex.qinzaina.tools.UtiNetIO;
import com.galvonex.zxing.activity.CaptureActivity;

/**
 * Class BindDeviceActivity
 * 绑定设备
 */
public class BindDeviceActivity extends BaseActivity implements View.OnClickListener{

    //扫描结果
    private TextView mMsg;
    //手表手机号
    private EditText mDevicePhone;
    //绑定手表按钮
    private View mBindBtn;
    //手表号
    private String mDeviceId;

    /**
     * Polls the bind task that bindTask starts; it lives for the whole screen.
     */
    private HttpCycle mHttpCycle;

    //手表手机号
    private String mDevicePN;

    //0。绑定手表  1。输入验证码
    private int mType = 0;
    //loading 加载框
    private LoadingDialog mLoadingDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_device);


        mMsg = (TextView) findViewById(R.id.msg);
        mDevicePhone = (EditText) findViewById(R.id.phoneNum);
        mBindBtn = findViewById(R.id.bindDevice);
        mBindBtn.setOnClickListener(this);

        // Built before any early finish() below, so onDestroy can always call cancel() on it, even
        // when the scan code is empty or there is no network.
        mHttpCycle = new HttpCycle(this, 5000L, 24L);

        //获取扫描结果
        mDeviceId = getIntent().getStringExtra("DEVICE_CODE");
        if(StringUtils.isEmpty(mDeviceId)){
            Toast.makeText(mContext, "扫描二维码失败", Toast.LENGTH_SHORT).show();

            finish();
        }else{
            if (!UtiNetIO.isNetworkAvailable(this)) {
                Toast.makeText(this, "手机无网络，请检查网络连接",
                        Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // The check must finish before the first submit, because its answer decides whether
            // the button treats the text field as a phone number or a code.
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
            // 1001 is the request code bindTask uses when it reopens CaptureActivity on "99". The
            // scanner returns the code under the extra "result", not "DEVICE_CODE".
            case 1001:
                //处理扫描结果
                if (resultCode == RESULT_OK) {
                    Bundle b = data.getExtras();
                    mDeviceId = b.getString("result");
                    if(StringUtils.isEmpty(mDeviceId)){
                        Toast.makeText(mContext, "扫描二维码失败", Toast.LENGTH_SHORT).show();

                        finish();
                    }else{

                        if (!UtiNetIO.isNetworkAvailable(this)) {
                            Toast.makeText(this, "手机无网络，请检查网络连接",
                                    Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }

                        new checkDeviceTask().execute();
                    }
                } else {
                    // Leaving the scanner without a result closes this screen as well.
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bindDevice:
                if (!UtiNetIO.isNetworkAvailable(this)) {
                    Toast.makeText(this, "手机无网络，请检查网络连接",
                            Toast.LENGTH_LONG).show();
                }else{
                    // The same text field holds either the watch phone number (mType 0) or the
                    // verification code (mType 1).
                    mDevicePN = mDevicePhone.getText().toString();
                    if(mType == 0){
                        // invalidName returns true for bad input. For example, the 10-digit
                        // "1380000000" fails, shows a toast and starts no task.
                        if (!invalidName(mDevicePN)) {
                            new bindTask().execute();
                        }
                    }else{
                        if(StringUtils.isEmpty(mDevicePN)){
                            mDevicePhone.requestFocus();
                            Toast.makeText(this, "请填写验证码", Toast.LENGTH_LONG).show();
                        }else{
                            new addMemberTask().execute();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Returns true when the input must be rejected, after focusing the field and showing a toast.
     * Null or "" gets its own message. Otherwise the text must be exactly 11 digits, so
     * "138-0000-0000" or 12 digits fail.
     */
    private boolean invalidName(String s) {
        boolean flag = true;
        if (null == s || s.equals("")) {
            mDevicePhone.requestFocus();
            Toast.makeText(this, "请填写手表手机号", Toast.LENGTH_LONG).show();
        } else if (!s.matches("[0-9]{11}")) {
            mDevicePhone.requestFocus();
            Toast.makeText(this, "请填写正确的手表手机号", Toast.LENGTH_LONG).show();
        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * Asks the server about the scanned code and sets up the screen for one of the two submit
     * paths, or closes it.
     */
    private class checkDeviceTask extends AsyncTask<Void, Void, ScanDeviceResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoadingDlg = LoadingDialog.show(mContext, "", "正在验证手表");
            mLoadingDlg.setCancelable(true);
            // While nothing has been checked yet, backing out of the dialog closes the whole
            // screen.
            mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
        }

        @Override
        protected ScanDeviceResult doInBackground(Void... p) {
            return DeviceAccessor.scanDevice(mContext, mDeviceId);
        }

        @Override
        protected void onPostExecute(ScanDeviceResult result) {
            super.onPostExecute(result);
            if(mLoadingDlg != null){
                mLoadingDlg.dismiss();
            }
            if(result != null){

                // "90" changes nothing: mType stays 0 and the field keeps asking for the watch
                // phone number.
                if(result.getResult().equals("90")){

                }else if(result.getResult().equals("91")){//被添加过，需要验证
                    mMsg.setText("已经向该手表的管理员" + result.getAdminPhone() + "发送验证码，请向其索取。");
                    mDevicePhone.setHint("请输入验证码");
                    // setMaxEms only changes the field's width; the LengthFilter caps the input at
                    // 6 characters, so a 7th typed character is dropped.
                    mDevicePhone.setMaxEms(6);
                    mDevicePhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});

                    // From here on mDeviceId holds the server's id instead of the scanned code.
                    // addMemberTask sends this id, and it becomes the current device on success.
                    mDeviceId = result.getId();

                    mType = 1;
                }else{
                    Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();

                    finish();
                }
            }else{
                // A null result, meaning no usable answer, also closes the screen.
                Toast.makeText(mContext, "二维码验证失败", Toast.LENGTH_SHORT).show();

                finish();
            }
        }
    }

    /**
     * Second path, used after "91": sends the verification code with mDeviceId and makes that id
     * the current device on success.
     */
    private class addMemberTask extends AsyncTask<Void, Void, BaseResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoadingDlg = LoadingDialog.show(mContext, "", "正在绑定手表");
            mLoadingDlg.setCancelable(true);
            mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
        }

        @Override
        protected BaseResult doInBackground(Void... p) {
            return DeviceAccessor.addMember(mContext, mDeviceId, mDevicePN);
        }

        @Override
        protected void onPostExecute(BaseResult result) {
            super.onPostExecute(result);
            if(mLoadingDlg != null){
                mLoadingDlg.dismiss();
            }
            if(result != null){
                // Only "00" counts as bound. Any other code shows the server's description and
                // keeps the screen open so the code can be typed again.
                if(result.getResult().equals("00")){
                    Toast.makeText(mContext, "绑定手表完成", Toast.LENGTH_SHORT).show();

                    DeviceConfig.setCurrentDevice(mContext, mDeviceId);

                    Bundle bd = new Bundle();
                    bd.putBoolean("BIND_FLAG", true);
                    openActivity(BabyInfoActivity.class, bd);
                    mContext.finish();
                }else{
                    Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(mContext, "绑定失败，请重试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * First path (mType 0): asks the server to pair the watch by its phone number. The answer code
     * picks among polling, instant success, rescanning or an error.
     */
    private class bindTask extends AsyncTask<Void, Void, DeviceTaskResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mLoadingDlg = LoadingDialog.show(mContext, "", "正在配对，大约需要1分钟左右，请勿退出应用");
            mLoadingDlg.setCancelable(true);
            mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
        }

        @Override
        protected DeviceTaskResult doInBackground(Void... p) {
            return DeviceAccessor.bandDevice(mContext, mDeviceId, mDevicePN);
        }

        @Override
        protected void onPostExecute(DeviceTaskResult result) {
            super.onPostExecute(result);
            if(result != null){
                // On "00" the loading dialog stays open while mHttpCycle polls. Only one of the
                // three callbacks below dismisses it.
                if(result.getResult().equals("00")){
                    // The task is stored as STATE_BEGIN before polling starts, so the finish and
                    // failed callbacks can update the same task ID.
                    new DeviceTaskDBHelper(mContext).insert(result.getTaskID(), DeviceTaskDBHelper.STATE_BEGIN, DeviceTaskDBHelper.TYPE_BIND);

                    mHttpCycle.doBindRequest(mDevicePN,
                            result.getTaskID(),
                            new HttpCycle.OnFinishCycle() {
                        @Override
                        public void finish(BaseResult data, String taskId) {
                            if(mLoadingDlg != null){
                                mLoadingDlg.dismiss();
                            }
                            Toast.makeText(mContext, "绑定手表完成", Toast.LENGTH_SHORT).show();

                            new DeviceTaskDBHelper(mContext).update(taskId, DeviceTaskDBHelper.STATE_SUCCESS, DeviceTaskDBHelper.TYPE_BIND);

                            DeviceConfig.setCurrentDeviceByPhone(mContext, mDevicePN);

                            new RemindDialog.Builder(mContext)
                                    .setTitle("提示")
                                    .setMessage("您已配对成功，您是首位绑定手表的家长，如其他家长需绑定手表，需通过您的验证.")
                                    .setCancelable(false)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();

                                            Bundle bd = new Bundle();
                                            bd.putBoolean("BIND_FLAG", true);
                                            openActivity(BabyInfoActivity.class, bd);
                                            mContext.finish();
                                        }
                                    })
                                    .show();
                        }

                        @Override
                        public void failed(BaseResult data, String taskId) {
                            if(mLoadingDlg != null){
                                mLoadingDlg.dismiss();
                            }
                            Toast.makeText(mContext, "验证失败，请重试", Toast.LENGTH_SHORT).show();

                            new DeviceTaskDBHelper(mContext).update(taskId, DeviceTaskDBHelper.STATE_FAIL, DeviceTaskDBHelper.TYPE_BIND);
                        }

                        @Override
                        public void timeOut(String taskId) {
                            if(mLoadingDlg != null){
                                mLoadingDlg.dismiss();
                            }
                            Toast.makeText(mContext, "验证失败，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }else if(result.getResult().equals("98")){
                    if(mLoadingDlg != null){
                        mLoadingDlg.dismiss();
                    }
                    Toast.makeText(mContext, "绑定手表完成", Toast.LENGTH_SHORT).show();
                    DeviceConfig.setCurrentDeviceByPhone(mContext, mDevicePN);

                    new RemindDialog.Builder(mContext)
                            .setTitle("提示")
                            .setMessage("您已配对成功，您是首位绑定手表的家长，如其他家长需绑定手表，需通过您的验证.")
                            .setCancelable(false)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();

                                    Bundle bd = new Bundle();
                                    bd.putBoolean("BIND_FLAG", true);
                                    openActivity(BabyInfoActivity.class, bd);
                                    mContext.finish();
                                }
                            })
                            .show();
                }else if(result.getResult().equals("99")){
                    if(mLoadingDlg != null){
                        mLoadingDlg.dismiss();
                    }

                    Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent();
                    intent.setClass(mContext, CaptureActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, 1001);
                }else{
                    if(mLoadingDlg != null){
                        mLoadingDlg.dismiss();
                    }
                    Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
                }
            }else{
                if(mLoadingDlg != null){
                    mLoadingDlg.dismiss();
                }
                Toast.makeText(mContext, "绑定失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
