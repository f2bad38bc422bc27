/*
 * Lets the user choose between two location modes for the current baby's device, 0 low power and 1
 * safe, shown as two radio buttons. onCreate wires the buttons, then queries the device's current
 * mode and the location interval of each mode. Checking a button sends a setLocType request only
 * when the mode differs from mLocMode, so restoring the queried state does not send it back. A
 * failed query, and any response to a set request, closes the screen.
 */
package com.galvonex.qinzaina.act.setting;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.http.DeviceAccessor;
import com.galvonex.qinzaina.model.DeviceTaskResult;
import com.galvonex.qinzaina.model.LocTypeResult;
import com.galvonex.qinzaina.tools.StringUtils;

public class LocationModeActivity extends BaseActivity {
	private TextView tvSafeMode;

	private TextView tvLowPower;

	/**
	 * Also the guard that keeps a check change from resending the mode already held.
	 */
	private int mLocMode;//0省电 1安全
	
	private RadioButton rbSafeMode;

	private RadioButton rbLowPower;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_locationmode);
		tvSafeMode = (TextView) findViewById(R.id.tvSafeMode);
		tvLowPower = (TextView) findViewById(R.id.tvLowPower);
		rbSafeMode = (RadioButton) findViewById(R.id.rbSafeMode);
		rbSafeMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					// The buttons are unchecked by hand; unchecking calls the other listener with
					// false, which does nothing.
					rbLowPower.setChecked(false);
					if(mLocMode!=1){
						mLocMode=1;
						new setLocTypeTask().execute("1");
					}
				}
				
			}
		});
		rbLowPower = (RadioButton) findViewById(R.id.rbLowPower);
		rbLowPower.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					rbSafeMode.setChecked(false);
					if(mLocMode!=0){
						mLocMode=0;
						new setLocTypeTask().execute("0");
					}
				}
				
			}
		});
		// Queried once at creation, unlike a reload on resume.
		new getLocTypeTask().execute();
	}
	private class getLocTypeTask extends AsyncTask<Void, Void, LocTypeResult> {

		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在查询");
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
		protected LocTypeResult doInBackground(Void... params) {
			return DeviceAccessor.getLocType(mContext, mBaby.getDeviceId());
		}

		@Override
		protected void onPostExecute(LocTypeResult result) {
			super.onPostExecute(result);
			if (mLoadingDlg != null)
				mLoadingDlg.dismiss();
			if(result!=null){
				if(result.getResult().equals("00")){
					tvLowPower.setText("定位时间间隔约为" + result.getLowPower() + "分钟");
					tvSafeMode.setText("定位时间间隔约为" + result.getSafeMode() + "分钟");
					// Assigned before a button is checked so its listener sees no change; e.g.
					// locType "1" sets mLocMode to 1, checks rbSafeMode, and the listener skips
					// the request because mLocMode is already 1.
					mLocMode = StringUtils.parseInt(result.getLocType());
					// Values other than 0 or 1 check neither button.
					switch (mLocMode) {
					case 0:
	
						rbLowPower.setChecked(true);
						break;
					case 1:
						rbSafeMode.setChecked(true);
						break;
					}
				}else{
					Toast.makeText(mContext, result.getDescription(),
							Toast.LENGTH_SHORT).show();
					finish();
				}
				
			}else{
				Toast.makeText(mContext, "查询失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
	private class setLocTypeTask extends AsyncTask<String, Void, DeviceTaskResult> {

		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在修改定位模式");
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
		protected DeviceTaskResult doInBackground(String... params) {
			String locType=params[0];
			return DeviceAccessor.setLocType(mContext, mBaby.getDeviceId(),locType);
		}

		@Override
		protected void onPostExecute(DeviceTaskResult result) {
			super.onPostExecute(result);
			if (mLoadingDlg != null)
				mLoadingDlg.dismiss();
			// Any non-null result, success or not, shows the server's description and closes the
			// screen; only a null result shows the generic message.
			if(result!=null){
				Toast.makeText(mContext, result.getDescription(),
						Toast.LENGTH_SHORT).show();
				finish();
			}else{
				Toast.makeText(mContext, "设置失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
	
}
