/*
 * Lets the user view and edit up to eight family phone numbers for the current device. On creation
 * it binds eight text fields and starts getNumsTask, which splits the server's comma-separated
 * list into mPhones and fills the fields. The finish button checks the fields, compares them with
 * mPhones, rejects duplicates, and only then runs updateNumsTask with a comma-joined string. Both
 * tasks show the inherited mLoadingDlg, and cancelling that dialog closes the screen.
 */
package com.galvonex.qinzaina.act;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.model.base.BaseResult;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.http.FamilyAccessor;
import com.galvonex.qinzaina.http.HttpCycle;
import com.galvonex.qinzaina.model.DeviceTaskResult;
import com.galvonex.qinzaina.model.FamilyNumsResult;
import com.galvonex.qinzaina.sql.DeviceTaskDBHelper;
import com.galvonex.qinzaina.tools.StringUtils;

public class FamilyNumActivity extends BaseActivity implements View.OnClickListener {

	private HttpCycle mHttpCycle;
	/**
	 * Numbers last loaded from the server. Null until getNumsTask succeeds, and it can hold fewer
	 * than eight entries because String.split drops trailing empty strings.
	 */
	private String[] mPhones;
	
	/**
	 * One field per family number slot, matching the eight slots that onClick checks and sends.
	 */
	private EditText[] mPhineEt = new EditText[8];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_familynum);
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.finish).setOnClickListener(this);
		
		mPhineEt[0] = (EditText) findViewById(R.id.EtPhone1);
		mPhineEt[1] = (EditText) findViewById(R.id.EtPhone2);
		mPhineEt[2] = (EditText) findViewById(R.id.EtPhone3);
		mPhineEt[3] = (EditText) findViewById(R.id.EtPhone4);
		mPhineEt[4] = (EditText) findViewById(R.id.EtPhone5);
		mPhineEt[5] = (EditText) findViewById(R.id.EtPhone6);
		mPhineEt[6] = (EditText) findViewById(R.id.EtPhone7);
		mPhineEt[7] = (EditText) findViewById(R.id.EtPhone8);
		
		mHttpCycle = new HttpCycle(this, 5000, 20);
		// The fields stay empty until this fetch succeeds.
		new getNumsTask().execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.finish:	//setting family nums
			// Every slot is appended, empty or not, each followed by a comma, so slot positions
			// are kept: only slot 1 set as 13800000000 gives that number followed by eight commas.
			String temp ="";
			String[] tempStr =  new String[8];
			// Stays true only if every slot equals its stored value, or is blank where no stored
			// value exists.
			Boolean bSame = true;
			for (int i = 0; i < tempStr.length; i++) {
				tempStr[i] = mPhineEt[i].getText().toString().trim();
				// An empty slot is allowed, but a non-empty one must be exactly eleven digits
				// because matches tests the whole string. The first bad slot stops with a toast
				// giving its 1-based position.
				if(!StringUtils.isEmpty(tempStr[i]) && !tempStr[i].matches("[0-9]{11}")){
					Toast.makeText(this, "亲情号码"+(i+1)+"的手机号码有误，请重新输入", Toast.LENGTH_LONG).show();
					return;
				}else{
					if(mPhones != null && i < mPhones.length){
						if(!tempStr[i].equals(mPhones[i])){
							bSame = false;
						}
					}else if(!StringUtils.isEmpty(tempStr[i])){	//phones.length < 8
						bSame = false;
					}
				}
				
				temp += tempStr[i]+",";
			}
			
			// Unchanged input sends nothing.
			if(bSame){
				Toast.makeText(mContext, "亲情号码没有变化", Toast.LENGTH_SHORT).show();
				break;
			}
			
			//check for duplicate numbers
			Boolean bSameNum = false;
			// Blank slots are skipped, so several empty slots never count as duplicates; each
			// non-empty slot is compared with every later one.
			for (int i = 0; i < tempStr.length; i++) {
				if(!StringUtils.isEmpty(tempStr[i])){
					for (int j = i+1; j < tempStr.length; j++) {
						if(tempStr[i].equals(tempStr[j])){
							bSameNum = true;
						}
					}
				}
			}
			
			if(bSameNum){
				Toast.makeText(mContext, "亲情号码不可以重复设置", Toast.LENGTH_SHORT).show();
				break;
			}
			
			// Reached only when the input is valid, changed and free of duplicates.
			new updateNumsTask().execute(temp);
			
			
			break;
			
		default:
			break;
		}
	}

	/**
	 * Copies the loaded numbers into the fields in order; fields past mPhones.length keep their
	 * current text.
	 */
	private void initView() {
		for (int i = 0; i < mPhones.length; i++) {
			mPhineEt[i].setText(mPhones[i]);
		}
	}

	private class getNumsTask extends AsyncTask<Void, Void, FamilyNumsResult> {

		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在获取亲情号码");
			mLoadingDlg.setCancelable(true);
			mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			super.onPreExecute();
		}

		@Override
		protected FamilyNumsResult doInBackground(Void... params) {
			return FamilyAccessor.getFamilyNums(mContext, getCurrentBaby().getDeviceId());
		}

		@Override
		protected void onPostExecute(FamilyNumsResult result) {
			super.onPostExecute(result);
			if (mLoadingDlg != null) {
				mLoadingDlg.dismiss();
			}
			// A result code of "00" means success; any other outcome shows a message and closes
			// the screen.
			if (result != null && result.getResult().equals("00")) {
				mPhones = result.getPhoneStr().split(",");
				if (mPhones != null) {
					initView();
				}
			} else {
				if (result != null) {
					Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, "查询亲情号码失败，请稍后再试", Toast.LENGTH_SHORT).show();
				}
				finish();
			}
		}

	}

	private class updateNumsTask extends AsyncTask<Object, Void, DeviceTaskResult> {

		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mContext, "", "设置中，请稍候");
			mLoadingDlg.setCancelable(true);
			mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			super.onPreExecute();
		}

		@Override
		protected DeviceTaskResult doInBackground(Object... params) {
			// params[0] is the comma-joined string built in onClick.
			String str= (String) params[0];
			
			return FamilyAccessor.setFamilyNums(mContext, getCurrentBaby().getDeviceId(), "", str);
		}

		@Override
		protected void onPostExecute(DeviceTaskResult result) {
			super.onPostExecute(result);
			// Success closes the screen. A server error or a null result only dismisses the dialog
			// and keeps the screen open, so the numbers can be corrected and sent again.
			if (result != null && result.getResult().equals("00")) {
				if (mLoadingDlg != null) {
					mLoadingDlg.dismiss();
				}
				Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
				finish();
			} else if (result != null ){
				if (mLoadingDlg != null) {
					mLoadingDlg.dismiss();
				}
				Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
			}else {
				if (mLoadingDlg != null) {
					mLoadingDlg.dismiss();
				}
				Toast.makeText(mContext, "设置失败，请稍后再试", Toast.LENGTH_SHORT).show();
			}
		}

	}
	
	
	/**
	 * finish and failed record the task's outcome in DeviceTaskDBHelper under TYPE_FAMILY, while
	 * timeOut only dismisses the dialog and shows a toast, leaving the stored state unchanged.
	 */
	HttpCycle.OnFinishCycle mCallback = new HttpCycle.OnFinishCycle() {

		@Override
		public void finish(BaseResult data, String task) {
			if (mLoadingDlg != null) {
				mLoadingDlg.dismiss();
			}
			Toast.makeText(mContext, "亲情号码设置完成", Toast.LENGTH_SHORT).show();
			new DeviceTaskDBHelper(mContext).update(task, DeviceTaskDBHelper.STATE_SUCCESS, DeviceTaskDBHelper.TYPE_FAMILY);
		}

		@Override
		public void failed(BaseResult data, String task) {
			if (mLoadingDlg != null) {
				mLoadingDlg.dismiss();
			}
			Toast.makeText(mContext, "亲情号码设置失败", Toast.LENGTH_SHORT).show();
			new DeviceTaskDBHelper(mContext).update(task, DeviceTaskDBHelper.STATE_FAIL, DeviceTaskDBHelper.TYPE_FAMILY);
		}

		@Override
		public void timeOut(String task) {
			if (mLoadingDlg != null) {
				mLoadingDlg.dismiss();
			}
			Toast.makeText(mContext, "亲情号码设置超时", Toast.LENGTH_SHORT).show();
		}
	};
}
