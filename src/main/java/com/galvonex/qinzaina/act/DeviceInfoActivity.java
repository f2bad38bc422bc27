/*
 * Shows the current device's phone number, batch number and version status, and lets the user open
 * the QR and upgrade screens or stop following the device. Removal runs as a chain: a confirmation
 * dialog starts removeTask. Its reply either ends the removal at once or hands a server task ID to
 * HttpCycle for polling, and both routes end in deleteFinish. The inherited mLoadingDlg is shared
 * along that chain: removeTask opens it, and whichever step produces the final outcome dismisses
 * it.
 */
package com.galvonex.qinzaina.act;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.dialog.RemindDialog;
import com.galvonex.qinzaina.http.DeviceAccessor;
import com.galvonex.qinzaina.http.HttpCycle;
import com.galvonex.qinzaina.model.DeviceTaskResult;
import com.galvonex.qinzaina.model.base.BaseResult;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.tools.StringUtils;

public class DeviceInfoActivity extends BaseActivity implements View.OnClickListener {

    private View mViewVersion;
    private TextView mDevicePhone;
    private TextView mDeviceVersion;
    private TextView mDeviceVersionType;
    private ImageView mImgVersionArrow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        findViewById(R.id.my_qr).setOnClickListener(this);
        findViewById(R.id.remove).setOnClickListener(this);
        mViewVersion = findViewById(R.id.viewVersion);
        mDevicePhone = (TextView) findViewById(R.id.phone);
        mDeviceVersion = (TextView) findViewById(R.id.version);
        mDeviceVersionType = (TextView) findViewById(R.id.version_type);
        mImgVersionArrow = (ImageView) findViewById(R.id.imgVersionArrow);
        initView();
    }

    /**
     * Fills the views once, from onCreate. If getCurrentBaby() returns null, every view keeps its
     * layout defaults and the version row stays unclickable.
     */
    private void initView() {
        if (getCurrentBaby() != null) {
            mDevicePhone.setText(getCurrentBaby().getPhone());
            // An empty batch number hides the version text rather than showing a blank line.
            if (StringUtils.isEmpty(getCurrentBaby().getBatchNo())) {
                mDeviceVersion.setVisibility(View.GONE);
            } else {
                mDeviceVersion.setVisibility(View.VISIBLE);
                mDeviceVersion.setText(getCurrentBaby().getBatchNo());
            }
            // Only the value "1" shows the arrow and makes the version row clickable. Any other
            // value clears the row's listener, so the viewVersion case in onClick can fire only
            // after this branch.
            if (getCurrentBaby().getNewVersion().equals("1")) {
                mDeviceVersionType.setText("有新版本");
                mImgVersionArrow.setVisibility(View.VISIBLE);
                mViewVersion.setOnClickListener(this);
            } else {
                mDeviceVersionType.setText("已是最新版本");
                mImgVersionArrow.setVisibility(View.GONE);
                mViewVersion.setOnClickListener(null);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.viewVersion:
                openActivity(DeviceUpgradeActivity.class);
                break;
            case R.id.my_qr:
                openActivity(DeviceQrActivity.class);
                break;
            case R.id.remove:
                removeDevice();
                break;
        }

    }

    /**
     * The negative button has no listener, so cancelling just closes the dialog and no request is
     * sent.
     */
    private void removeDevice() {
        new RemindDialog.Builder(mContext)
                .setTitle("提示")
                .setMessage("确定要取消关注吗？")
                .setCancelable(true)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        new removeTask().execute();
                    }
                }).show();

    }

    private class removeTask extends AsyncTask<Void, Void, DeviceTaskResult> {

        @Override
        protected void onPreExecute() {
            // The dialog can be cancelled, but the cancel listener is empty, so cancelling only
            // hides it while the request keeps running and its result is still handled.
            mLoadingDlg = LoadingDialog.show(mContext, "", "正在取消关注，请勿退出应用");
            mLoadingDlg.setCancelable(true);
            mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
            super.onPreExecute();
        }

        @Override
        protected DeviceTaskResult doInBackground(Void... params) {
            return DeviceAccessor.delMember(mContext, mBaby.getDeviceId(), LoginUtils.getUserInfo(mContext).getId());
        }

        @Override
        protected void onPostExecute(DeviceTaskResult result) {
            super.onPostExecute(result);
            // A null result gets the fixed retry message. A non-null result is split by its result
            // code, and only "00" leads on to the success handling.
            if (result != null) {
                if (result.getResult().equals("00")) {
                    // With "00" and no task ID the removal is already complete, so the dialog is
                    // dismissed here. With a task ID the dialog stays open for the polling
                    // callbacks to dismiss.
                    if (StringUtils.isEmpty(result.getTaskID())) {
                        if (mLoadingDlg != null) {
                            mLoadingDlg.dismiss();
                        }
                        deleteFinish();
                    } else {
                        // The server queued a task; poll until it completes
                        doHttpCycle(mBaby.getPhone(), result.getTaskID());
                    }
                } else {
                    // Any other code shows the server's own description as the error text.
                    if (mLoadingDlg != null) {
                        mLoadingDlg.dismiss();
                    }
                    Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (mLoadingDlg != null) {
                    mLoadingDlg.dismiss();
                }
                Toast.makeText(mContext, "取消关注失败，请重试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Each of the three callbacks dismisses the loading dialog first, because removeTask left it
     * open for this step. A failed task shows the description carried in its data, while a timeout
     * falls back to the fixed retry message.
     */
    private void doHttpCycle(String phone, String taskId) {
        HttpCycle httpCycle = new HttpCycle(this, 5000L, 24L);
        httpCycle.doBindRequest(phone, taskId, new HttpCycle.OnFinishCycle() {
            @Override
            public void finish(BaseResult data, String task) {
                if (mLoadingDlg != null) {
                    mLoadingDlg.dismiss();
                }
                deleteFinish();
            }

            @Override
            public void failed(BaseResult data, String task) {
                if (mLoadingDlg != null) {
                    mLoadingDlg.dismiss();
                }
                Toast.makeText(mContext, data.getDescription(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void timeOut(String task) {
                if (mLoadingDlg != null) {
                    mLoadingDlg.dismiss();
                }
                Toast.makeText(mContext, "取消关注失败，请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the success toast, calls the inherited deleteBaby, then closes this screen so it no
     * longer shows the removed device.
     */
    private void deleteFinish() {
        Toast.makeText(mContext, "取消关注成功", Toast.LENGTH_SHORT).show();
        deleteBaby();
        mContext.finish();
    }

}
