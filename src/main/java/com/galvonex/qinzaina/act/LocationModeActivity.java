/*
 * Lets the user pick one of three location modes for the current device. On creation it makes
 * three radio buttons act as one exclusive group, then starts getLocTypeTask to read the current
 * mode into mLocMode and check the matching button. Checking a different mode updates mLocMode and
 * runs setLocTypeTask to send the new value, and the screen closes once that request returns. Both
 * tasks use the inherited mLoadingDlg, and cancelling it closes the screen.
 */
package com.galvonex.qinzaina.act;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.http.DeviceAccessor;
import com.galvonex.qinzaina.http.HttpCycle;
import com.galvonex.qinzaina.model.DeviceTaskResult;
import com.galvonex.qinzaina.model.LocTypeResult;
import com.galvonex.qinzaina.tools.StringUtils;

public class LocationModeActivity extends BaseActivity {

	private HttpCycle mHttpCycle;
	
	private RadioButton mSafeMode;
	private RadioButton mSaveMode;
	private RadioButton mSleepMode;
	// 0 = save mode, 1 = safe mode, 2 = sleep mode
	private int mLocMode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_locationmode);
		
		mSafeMode = (RadioButton) findViewById(R.id.type1);
		mSaveMode = (RadioButton) findViewById(R.id.type2);
		mSleepMode = (RadioButton) findViewById(R.id.type3);
		
		
		// Each listener unchecks the other two buttons so at most one stays selected; the
		// resulting unchecked events do nothing because every listener acts only when isChecked is
		// true.
		mSafeMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					mSaveMode.setChecked(false);
					mSleepMode.setChecked(false);
					// A request goes out only when the mode actually changes, so the programmatic
					// check after loading sends nothing.
					if(mLocMode != 1){
						mLocMode = 1;
						new setLocTypeTask().execute(mLocMode+"");
					}
				}
			}
		});

		mSaveMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					mSafeMode.setChecked(false);
					mSleepMode.setChecked(false);
					if(mLocMode != 0){
						mLocMode = 0;
						new setLocTypeTask().execute(mLocMode+"");
					}
				}
			}
		});

		mSleepMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					mSaveMode.setChecked(false);
					mSafeMode.setChecked(false);
					if(mLocMode != 2){
						mLocMode = 2;
						new setLocTypeTask().execute(mLocMode+"");
					}
				}
			}
		});
		mHttpCycle = new HttpCycle(this, 5000, 20);
		new getLocTypeTask().execute();
	}

	private class getLocTypeTask extends AsyncTask<Void, Void, LocTypeResult> {

		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在查询");
			mLoadingDlg.setCancelable(true);
			mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			super.onPreExecute();
		}

		@Override
		protected LocTypeResult doInBackground(Void... params) {
			return  DeviceAccessor.getLocType(mContext, mBaby.getDeviceId());
		}

		@Override
		protected void onPostExecute(LocTypeResult result) {
			if (mLoadingDlg != null) {
				mLoadingDlg.dismiss();
			}
			if (result != null && result.getResult().equals("00")) {
				// mLocMode is set before the button is checked, so the listener sees no change and
				// does not send the loaded value back. For example, if the server reports "2",
				// mLocMode becomes 2, mSleepMode is checked, and its guard skips setLocTypeTask.
				mLocMode = StringUtils.parseInt(result.getLocType());
				switch (mLocMode) {
				case 0:
					mSaveMode.setChecked(true);
					break;
				case 1:
					mSafeMode.setChecked(true);
					break;
				case 2:
					mSleepMode.setChecked(true);
					break;
				// An unrecognised mode leaves every button unchecked.
				default:
					break;
				}
			} else {
				if (result != null) {
					Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, "查询失败，请稍后再试", Toast.LENGTH_SHORT).show();
				}
				// A failed load closes the screen after the toast.
				finish();
			}
			super.onPostExecute(result);
		}

	}
	
	private class setLocTypeTask extends AsyncTask<String, Void, DeviceTaskResult> {

		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在修改定位模式");
			mLoadingDlg.setCancelable(true);
			mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			super.onPreExecute();
		}

		@Override
		protected DeviceTaskResult doInBackground(String... params) {
			// The mode number as a string, using the same 0/1/2 coding as mLocMode, e.g. "1" for
			// safe mode.
			String locType = params[0];
			
			return DeviceAccessor.setLocType(mContext, mBaby.getDeviceId(), locType);
		}

		@Override
		protected void onPostExecute(DeviceTaskResult result) {
			// Every outcome dismisses the dialog, shows a toast and closes the screen; only the
			// message differs, either the server description or a fixed text when the result is
			// null.
			if (result !=null&&result.getResult().equals("00")) {
				if (mLoadingDlg != null) {
					mLoadingDlg.dismiss();
				}
				Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
				finish();
			} else if (result != null) {
				if (mLoadingDlg != null) {
					mLoadingDlg.dismiss();
				}
				Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
				finish();
			} else {
				if (mLoadingDlg != null) {
					mLoadingDlg.dismiss();
				}
				Toast.makeText(mContext, "设置失败，请稍后再试", Toast.LENGTH_SHORT).show();
				finish();
			}
			super.onPostExecute(result);
		}

	}


}
