/*
 * Edit form for one time block: start time, end time, repeat days and name. With a "TIME_BLOCK"
 * extra it edits that block and saves it with an update call; without one it builds a default
 * block for the current device and saves it with an add call. Each picker writes its value
 * straight into mTimeBlock and its label, so the block sent on save holds the values on screen.
 * Days are chosen in WeekDayActivity and come back through onActivityResult. A successful save
 * closes the screen, and ClassModeActivity reloads its list when it resumes.
 */
package com.galvonex.qinzaina.act.setting;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.dialog.InputDialog;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.http.DeviceAccessor;
import com.galvonex.qinzaina.model.DeviceTaskResult;
import com.galvonex.qinzaina.model.DeviceTimeBlock;
import com.galvonex.qinzaina.tools.StringUtils;

public class ClassModeDetailActivity extends BaseActivity implements View.OnClickListener{
	
	private TextView mTitle;
	
	private View mTimeBegin;
	private TextView mTimeBeginTxt;
	
	private View mTimeEnd;
	private TextView mTimeEndTxt;
	
	private View mDays;
	private TextView mDaysTxt;
	
	private View mName;
	private TextView mNameTxt;
	
	private View mAdd;
	
	/**
	 * The one block every field handler changes and the save tasks send.
	 */
	private DeviceTimeBlock mTimeBlock;
	/**
	 * True means save with add, false means save with update; initView sets it from whether an
	 * extra was passed.
	 */
	private boolean mType = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_block);
		mTitle = (TextView) findViewById(R.id.title);
		
		mTimeBegin = findViewById(R.id.start_time);
		mTimeBegin.setOnClickListener(this);
		mTimeBeginTxt = (TextView) findViewById(R.id.start_time_txt);
		
		mTimeEnd = findViewById(R.id.end_time);
		mTimeEnd.setOnClickListener(this);
		mTimeEndTxt = (TextView) findViewById(R.id.end_time_txt);
		
		mDays = findViewById(R.id.repeat);
		mDays.setOnClickListener(this);
		mDaysTxt = (TextView) findViewById(R.id.repeat_txt);
		
		mName = findViewById(R.id.name);
		mName.setOnClickListener(this);
		mNameTxt = (TextView) findViewById(R.id.name_txt);
		
		mAdd = findViewById(R.id.save);
		mAdd.setOnClickListener(this);
		
		// Null when opened from the list's add button.
		mTimeBlock = (DeviceTimeBlock) getIntent().getSerializableExtra("TIME_BLOCK");
		
		initView();
	}
	
	private void initView(){
		if(mTimeBlock == null){
			// A new block starts with a default name, days "1,2,3,4,5" and hours 08:00 to 16:00.
			mTimeBlock = new DeviceTimeBlock();
			mTimeBlock.setName("上课");
			mTimeBlock.setDays("1,2,3,4,5");
			mTimeBlock.setTimeBegin("08:00");
			mTimeBlock.setTimeEnd("16:00");
			// Add sends only the block, so a new block must carry the device id itself; update
			// passes the id separately.
			mTimeBlock.setDeviceId(mBaby.getDeviceId());
			mTitle.setText("添加时段");
			mType = true;
		}else{
			mType = false;
			mTitle.setText("修改时段");
		}
		mTimeBeginTxt.setText(mTimeBlock.getTimeBegin());
		mTimeEndTxt.setText(mTimeBlock.getTimeEnd());
		// The block keeps the raw days string; only the label shows the transformed text.
		mDaysTxt.setText(StringUtils.transformDay(mTimeBlock.getDays()));
		mNameTxt.setText(mTimeBlock.getName());
	}
	
	/**
	 * Returns 0 for null or for text without a colon. For "08:30" the split gives "08" and "30",
	 * and "08" is parsed as the hour.
	 */
	private int getHour(String hhmm){
		int i = 0;
		if(hhmm != null){
			String[] time = hhmm.split(":");
			if(time != null && time.length >= 2){
				i = StringUtils.parseInt(time[0]);
			}
		}
		return i;
	}
	
	/**
	 * Same split as getHour, but parses the second piece, "30" for "08:30".
	 */
	private int getMinute(String hhmm){
		int i = 0;
		if(hhmm != null){
			String[] time = hhmm.split(":");
			if(time != null && time.length >= 2){
				i = StringUtils.parseInt(time[1]);
			}
		}
		return i;	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.name:
			// Confirm writes the input to the block and the label; cancel leaves both unchanged.
			new InputDialog.Builder(mContext)
			.setTitle("设置免打扰名称")
			.setHint("输入名称")
			.setInitData(mTimeBlock.getName())
			.setPositiveButton("确定",new InputDialog.OnCheckComfirm() {
				@Override
				public void onComfirm(DialogInterface dialog,String input) {
					mTimeBlock.setName(input);
					mNameTxt.setText(input);
				}})
			.setNegativeButton("取消",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
				}})
			.show();
			break;

		case R.id.start_time:
			new TimePickerDialog(mContext,new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) { 
                	// %02d zero-pads, so 9:05 becomes "09:05", the HH:mm form that getHour and
                	// getMinute split back apart.
                	String hhmm = String.format("%02d:%02d", hourOfDay, minute);
                	mTimeBlock.setTimeBegin(hhmm);
                	mTimeBeginTxt.setText(hhmm);
                }
            },
            getHour(mTimeBlock.getTimeBegin()),
            getMinute(mTimeBlock.getTimeBegin()),
            true) {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// clearing focus commits a value still being typed into the picker
					if(dialog instanceof TimePickerDialog){
						((TimePickerDialog)dialog).getWindow().getDecorView().clearFocus();
					}
					// The superclass handles the button and passes the committed time to
					// onTimeSet.
					super.onClick(dialog, which);
				}}.show();
			break;
		case R.id.end_time:
			new TimePickerDialog(mContext,new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) { 
                	String hhmm = String.format("%02d:%02d", hourOfDay, minute);
                	mTimeBlock.setTimeEnd(hhmm);
                	mTimeEndTxt.setText(hhmm);
                }

            },
            getHour(mTimeBlock.getTimeEnd()),
            getMinute(mTimeBlock.getTimeEnd()),
            true) {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Same focus clearing as the start-time picker, so a value still being typed
					// is kept.
					if(dialog instanceof TimePickerDialog){
						((TimePickerDialog)dialog).getWindow().getDecorView().clearFocus();
					}
					super.onClick(dialog, which);
				}}.show();
			break;
		case R.id.repeat:
			Intent intent = new Intent(mContext,WeekDayActivity.class);
			intent.putExtra("DAYS", mTimeBlock.getDays());
			// The current days go out under "DAYS", and the chosen days come back under the same
			// key.
			startActivityForResult(intent, DAYS_RETURN);
			break;
		case R.id.save:
			if(mType){
				// Sends the block as it stands; the fields have already been written into it.
				new addClassModeTask().execute(mTimeBlock);
			}else{
				new updateClassModeTask().execute(mTimeBlock);
			}
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Request code that onActivityResult matches to know the result came from WeekDayActivity.
	 */
	private final int DAYS_RETURN = 1001;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case DAYS_RETURN:
			// A cancelled pick leaves the block's days and their label unchanged.
			if(resultCode == RESULT_OK){
				Bundle bd = data.getExtras();
				String days = bd.getString("DAYS");
				mTimeBlock.setDays(days);
				mDaysTxt.setText(StringUtils.transformDay(days));
			}
			break;
		default:
			break;
		}
	}
	
	private class addClassModeTask extends AsyncTask<DeviceTimeBlock, Void, DeviceTaskResult>{

		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在添加免打扰时段");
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
		protected DeviceTaskResult doInBackground(DeviceTimeBlock... params) {
			DeviceTimeBlock timeBlock = params[0];
			// The device id travels inside the block, set in initView for new blocks.
			return DeviceAccessor.addClassMode(mContext, timeBlock);
		}
		
		@Override
		protected void onPostExecute(DeviceTaskResult result) {
			// On "00" the screen closes; on failure it stays open with the edits kept so the user
			// can retry.
			if(result != null
					&& result.getResult().equals("00")){
				if(mLoadingDlg != null){
					mLoadingDlg.dismiss();
				}
				// Closing returns to ClassModeActivity, whose onResume reloads the list.
				mContext.finish();
			}else{
				if(result != null){
					if(mLoadingDlg != null){
						mLoadingDlg.dismiss();
					}
					Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
				}else{
					if(mLoadingDlg != null){
						mLoadingDlg.dismiss();
					}
					Toast.makeText(mContext, "添加失败，请稍后再试", Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}

	}
	
	private class updateClassModeTask extends AsyncTask<DeviceTimeBlock, Void, DeviceTaskResult>{

		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在更新免打扰时段");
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
		protected DeviceTaskResult doInBackground(DeviceTimeBlock... params) {
			DeviceTimeBlock timeBlock = params[0];
			// Unlike add, update passes the device id from mBaby alongside the block.
			return DeviceAccessor.updateClassMode(mContext, timeBlock, mBaby.getDeviceId());
		}
		
		@Override
		protected void onPostExecute(DeviceTaskResult result) {
			if(result != null
					&& result.getResult().equals("00")){
				if(mLoadingDlg != null){
					mLoadingDlg.dismiss();
				}
				mContext.finish();
			}else{
				if(result != null){
					if(mLoadingDlg != null){
						mLoadingDlg.dismiss();
					}
					Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
				}else{
					if(mLoadingDlg != null){
						mLoadingDlg.dismiss();
					}
					Toast.makeText(mContext, "更新失败，请稍后再试", Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}

	}

}
