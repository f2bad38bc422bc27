/*
 * An upgrade screen whose one button asks the server to switch the device into USB mode.
 * UsbModeTask runs the request off the main thread and shows a loading dialog meanwhile. The
 * screen closes only when the server answers with code "00".
 */
package com.galvonex.qinzaina.act;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.http.DeviceAccessor;
import com.galvonex.qinzaina.model.base.BaseResult;

public class DeviceUpgradeActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_upgrade);
        findViewById(R.id.tvUsbMode).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvUsbMode:
                new UsbModeTask().execute();
                break;
        }
    }

    private class UsbModeTask extends AsyncTask<Void, Void, BaseResult> {

        @Override
        protected void onPreExecute() {
            mLoadingDlg = LoadingDialog.show(mContext, "", "正在切换USB模式");
            // Cancelling hides the dialog, but the empty listener leaves the request running, and
            // its result is still shown.
            mLoadingDlg.setCancelable(true);
            mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
            super.onPreExecute();
        }

        @Override
        protected BaseResult doInBackground(Void... params) {
            return DeviceAccessor.usbMode(mContext, mBaby.getDeviceId());
        }

        @Override
        protected void onPostExecute(BaseResult result) {
            super.onPostExecute(result);
            if (mLoadingDlg != null) {
                mLoadingDlg.dismiss();
            }
            // The server's description is shown for every non-null reply, whether it succeeded or
            // not. Only a null reply gets the fixed retry text.
            if (result != null) {
                Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
                if (result.getResult().equals("00")) {
                    finish();
                }
            } else {
                Toast.makeText(mContext, "切换USB模式失败，请重试", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
