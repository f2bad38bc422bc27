/*
 * Offers a single action: tapping the USB mode item runs UsbModeTask, which shows a loading
 * dialog, calls DeviceAccessor.usbMode for the current device in the background, then shows the
 * returned description, finishing on code "00" or showing a failure message when the result is
 * null.
 */
package com.galvonex.qinzaina.act;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.http.DeviceAccessor;
import com.galvonex.qinzaina.model.base.BaseResult;

public class MyDeviceInfoUpgradeActivity extends BaseActivity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_mine_deviceinfo_upgrade);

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
			mLoadingDlg.setCancelable(true);
			// Cancelling the dialog only closes it; the request keeps running and onPostExecute
			// still handles its result.
			mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});

			super.onPreExecute();
		}

		@Override
		protected BaseResult doInBackground(Void... params) {

			// Runs off the main thread with mBaby's device id.
			return DeviceAccessor.usbMode(mContext, mBaby.getDeviceId());
		}

		@Override
		protected void onPostExecute(BaseResult result) {
			super.onPostExecute(result);
			if (mLoadingDlg != null) {
				mLoadingDlg.dismiss();
			}

			if (result != null) {
				Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();

				// Only code "00" closes this page; other codes leave it open for another try.
				if (result.getResult().equals("00")) {
					finish();
				}
			} else {
				Toast.makeText(mContext, "切换USB模式失败，请重试", Toast.LENGTH_SHORT).show();
			}

		}

	}

}
