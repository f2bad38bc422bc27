/*
 * Shows the current device's phone number, batch number and version status, and opens the QR page,
 * the upgrade page or unfollowing. Unfollowing asks for confirmation, then removeTask calls
 * DeviceAccessor.delMember in the background with the device id and the logged-in user's id while
 * a loading dialog shows. A result code of "00" removes the device locally with deleteBaby and
 * finishes; any non-null result shows its description.
 */
package com.galvonex.qinzaina.act;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.dialog.RemindDialog;
import com.galvonex.qinzaina.http.DeviceAccessor;
import com.galvonex.qinzaina.model.base.BaseResult;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.tools.StringUtils;

public class MyDeviceInfoActivity extends BaseActivity implements OnClickListener {

	private TextView mDevicePhone, mDeviceVersion, mDeviceVersionType;
	private View mViewVersion;
	private ImageView mImgVersionArrow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_mine_deviceinfo);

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
	 * With no current device nothing is filled in and the version row gets no listener, so the
	 * layout defaults stay.
	 */
	private void initView() {
		if (getCurrentBaby() != null) {
			mDevicePhone.setText(getCurrentBaby().getPhone());
			// The batch-number line is hidden when the value is empty.
			if (!StringUtils.isEmpty(getCurrentBaby().getBatchNo())) {
				mDeviceVersion.setVisibility(View.VISIBLE);
				mDeviceVersion.setText(getCurrentBaby().getBatchNo());
			} else {
				mDeviceVersion.setVisibility(View.GONE);
			}
			// Only the value "1" offers an upgrade; otherwise the row's listener is removed so
			// tapping it opens nothing.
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

			openActivity(MyDeviceInfoUpgradeActivity.class);

			break;
		case R.id.my_qr:
			openActivity(MyQrActivity.class);

			break;
		case R.id.remove:
			removeDevice();
			break;
		}
	}

	private void removeDevice() {
		new RemindDialog.Builder(mContext).setTitle("提示").setMessage("确定要取消关注吗？").setCancelable(true).setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				new removeTask().execute();
			}
		}).show();
	}

	private class removeTask extends AsyncTask<Void, Void, BaseResult> {

		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在取消关注");
			mLoadingDlg.setCancelable(true);
			// The cancel listener does nothing: cancelling only closes the dialog, and the
			// background call still runs and its result is still handled.
			mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});

			super.onPreExecute();
		}

		@Override
		protected BaseResult doInBackground(Void... params) {

			// Runs off the main thread, using mBaby's device id and the id of the logged-in user.
			return DeviceAccessor.delMember(mContext, mBaby.getDeviceId(), LoginUtils.getUserInfo(mContext).getId());
		}

		@Override
		protected void onPostExecute(BaseResult result) {
			if (mLoadingDlg != null) {
				mLoadingDlg.dismiss();
			}

			// A null result means the call failed; a non-null one shows the server's description
			// whatever its code.
			if (result != null) {
				Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();

				// Only code "00" deletes the device locally and closes this page.
				if (result.getResult().equals("00")) {
					deleteBaby();
					finish();
				}
			} else {
				Toast.makeText(mContext, "取消关注失败，请重试", Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(result);
		}

	}

}
