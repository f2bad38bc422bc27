/*
 * Edits one alarm, or creates one when no "ALARM" extra is passed, and sends it to the server. A
 * 24-hour time picker, a name field and seven day toggles make up the form. A repeat checkbox
 * shows or hides those toggles. On send the time is formatted as "HH:mm" and the chosen days as a
 * comma list of 1 to 7, or "0" for no repeat. addAlarmListTask or updateAlarmListTask then posts
 * the alarm. On a "00" reply the screen closes, so ClockActivity reloads its list on resume.
 */
package com.galvonex.qinzaina.act.setting;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.http.DeviceAccessor;
import com.galvonex.qinzaina.model.DeviceAlarm;
import com.galvonex.qinzaina.model.DeviceTaskResult;
import com.galvonex.qinzaina.tools.StringUtils;

import java.util.Calendar;
import java.util.Date;

public class ClockDetailActivity extends BaseActivity implements View.OnClickListener {
	
	private TimePicker mTimePicker;
	private EditText mAlarmName;
	private DeviceAlarm mAlarm;
	private View mDayLay;
	private CheckBox mCheckBox;
	private TextView mBtnSend;
	/**
	 * Index i holds day number i+1; the day1 views sit at index 6 and day2 to day7 at indexes 0 to
	 * 5.
	 */
	private ViewHolder[] mHolderList = new ViewHolder[7];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_clock_detail);
		mTimePicker = (TimePicker) findViewById(R.id.timePicker1);
		mTimePicker.setIs24HourView(true);
		// Null means add mode and sets the button text and default time below.
		mAlarm = (DeviceAlarm) this.getIntent().getSerializableExtra("ALARM");
		mAlarmName = (EditText) findViewById(R.id.name);
		mDayLay = findViewById(R.id.day_lay);
		mHolderList[6] = new ViewHolder(R.id.day1,R.id.day_icon1,false); 
		mHolderList[0] = new ViewHolder(R.id.day2,R.id.day_icon2,false); 
		mHolderList[1] = new ViewHolder(R.id.day3,R.id.day_icon3,false); 
		mHolderList[2] = new ViewHolder(R.id.day4,R.id.day_icon4,false); 
		mHolderList[3] = new ViewHolder(R.id.day5,R.id.day_icon5,false); 
		mHolderList[4] = new ViewHolder(R.id.day6,R.id.day_icon6,false); 
		mHolderList[5] = new ViewHolder(R.id.day7,R.id.day_icon7,false);
		
		mBtnSend =  (TextView) findViewById(R.id.send);
		mBtnSend.setOnClickListener(this);
		mCheckBox = (CheckBox) findViewById(R.id.remember);
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (isChecked) {
					mDayLay.setVisibility(View.VISIBLE);
				}else {
					mDayLay.setVisibility(View.GONE);
				}
			}
		});
		
		if (mAlarm == null) {
			mBtnSend.setText("添加闹钟");
			
			Calendar cale = Calendar.getInstance();
			Date time = cale.getTime();
			mTimePicker.setCurrentHour(time.getHours());
			mTimePicker.setCurrentMinute(time.getMinutes());
		}else {
			mBtnSend.setText("修改闹钟");
			String time = mAlarm.getAlarmTime();
			String days = mAlarm.getAlarmDays();
			mAlarmName.setText(mAlarm.getName());
			
			// Reads "HH:mm" by position, e.g. "07:30" gives hour 7 and minute 30.
			if(time!= null && time.length() >= 5){
				int iHH = StringUtils.parseInt(time.substring(0, 2));
				int iMM = StringUtils.parseInt(time.substring(3, 5));
			    mTimePicker.setCurrentHour(iHH);
			    mTimePicker.setCurrentMinute(iMM);
			}
			
			if(!StringUtils.isEmpty(days)){
				// "0" means the alarm does not repeat, so the day row stays hidden.
				if (days.equals("0")) {
					mCheckBox.setChecked(false);
				}else {
					mCheckBox.setChecked(true);
					String[] day = days.split(",");
					if(day!=null && day.length>0){
						for (String item : day) {
							if(!StringUtils.isEmpty(item)){
								int iDay = StringUtils.parseInt(item);
								// Only day numbers 1 to 7 are applied; each one toggles its holder
								// on, and a number listed twice toggles it back off.
								if(iDay != 0 && iDay >=1 && iDay < 8){
									mHolderList[iDay-1].setClick();     
								}
							}
						}
					}
				}
			}
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.send:
				String name = mAlarmName.getText().toString().trim();
				if (StringUtils.isEmpty(name)) {
					Toast.makeText(this, "请填写闹钟名称", Toast.LENGTH_LONG).show();
					return;
				}
				// Zero-pads both parts, e.g. 7 and 5 become "07:05".
				String time = String.format("%02d:%02d", mTimePicker.getCurrentHour(),mTimePicker.getCurrentMinute());
				String days = "";
				if (mCheckBox.isChecked()) {
					// Builds the day list in index order, e.g. indexes 0 and 2 on give "1,3,"
					// before the trailing comma is cut.
					for (int i = 0; i< mHolderList.length;i++) {
						if (mHolderList[i].on) {
							days += (i+1)+",";
						}
					}
					if(days.length() > 1){
						days = days.substring(0, days.length()-1);
					}
					
					// With repeat checked but no day selected, nothing is sent.
					if (StringUtils.isEmpty(days)) {
						Toast.makeText(this, "请选择日期", Toast.LENGTH_LONG).show();
						return;
					}
				}else {
					days = "0";
				}
				// In edit mode the passed-in alarm is changed in place, keeping its id for the
				// update call.
				if (mAlarm != null) {
					mAlarm.setAlarmTime(time);
					mAlarm.setAlarmDays(days);
					mAlarm.setName(name);
					new updateAlarmListTask().execute(mAlarm);
				}else {
					DeviceAlarm alarm = new DeviceAlarm();
					alarm.setName(name);
					// New alarms take the device id here; updates pass it separately to the task.
					alarm.setDeviceId(mBaby.getDeviceId());
					alarm.setAlarmTime(time);
					alarm.setAlarmDays(days);
					new addAlarmListTask().execute(alarm);
				}
				break;
		}
	}
	
	/**
	 * Wraps one day toggle: its clickable layout, its icon and whether it is selected.
	 */
	class ViewHolder{
		public View lay;
		public ImageView icon;
		public Boolean on = false;
		/**
		 * The constructor looks up views in the activity, so it must run after setContentView.
		 */
		public ViewHolder(int layId,int IconId,boolean on){
			lay = findViewById(layId);
			lay.setTag(this);
			lay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewHolder vh = (ViewHolder) v.getTag();
					vh.setClick();
				}
			});
			icon = (ImageView)findViewById(IconId);
			this.on = on; 
		}
		/**
		 * Flips the selection and recolours the icon by the state before the flip: on turns grey,
		 * off takes the title bar colour.
		 */
		public void setClick(){
			if(on){
				icon.setBackgroundResource(R.color.gray_text);
			}else{
				icon.setBackgroundResource(R.color.title_bar_bk);
			}
			on = !on;
		}
	}
		
	/**
	 * Posts a new alarm in the background behind a cancellable loading dialog.
	 */
	private class addAlarmListTask extends AsyncTask<DeviceAlarm, Void, DeviceTaskResult> {

		@Override
		protected void onPreExecute() {
			 // 在发送数据前先显示进度对话框。  
			mLoadingDlg = LoadingDialog.show(mContext, "","正在添加闹钟");
			mLoadingDlg.setCancelable(true);
			// Cancelling the dialog closes the editor.
			mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			super.onPreExecute();
		}

		@Override
		protected DeviceTaskResult doInBackground(DeviceAlarm... params) {
			DeviceAlarm alarm = params[0];
			return DeviceAccessor.addAlarm(mContext, alarm);
		}

		@Override
		protected void onPostExecute(final DeviceTaskResult result) {
			// On "00" the editor closes; any other reply keeps it open with the server
			// description, and a null reply shows a generic failure toast.
			if (result != null && result.getResult().equals("00")) {
				if (mLoadingDlg != null) {
					mLoadingDlg.dismiss();
				}
				mContext.finish();
			}else if(result != null){
				if (mLoadingDlg != null) {
					mLoadingDlg.dismiss();
				}
				Toast.makeText(mContext,result.getDescription(),Toast.LENGTH_SHORT).show();
			}else {
				if (mLoadingDlg != null) {
					mLoadingDlg.dismiss();
				}
				Toast.makeText(mContext,"添加失败，请稍后再试",Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Same flow as addAlarmListTask, but it updates an existing alarm for the current device.
	 */
	private class updateAlarmListTask extends AsyncTask<DeviceAlarm, Void, DeviceTaskResult> {

		@Override
		protected void onPreExecute() {
			 // 在发送数据前先显示进度对话框。  
			mLoadingDlg = LoadingDialog.show(mContext, "","正在更新闹钟");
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
		protected DeviceTaskResult doInBackground(DeviceAlarm... params) {
			DeviceAlarm alarm = params[0];
			return DeviceAccessor.updateAlarm(mContext, alarm,mBaby.getDeviceId());
		}

		@Override
		protected void onPostExecute(final DeviceTaskResult result) {
			if (result != null && result.getResult().equals("00")) {
				if (mLoadingDlg != null) {
					mLoadingDlg.dismiss();
				}
				mContext.finish();
			}else if(result != null){
				if (mLoadingDlg != null) {
					mLoadingDlg.dismiss();
				}
				Toast.makeText(mContext,result.getDescription(),Toast.LENGTH_SHORT).show();
			}else {
				if (mLoadingDlg != null) {
					mLoadingDlg.dismiss();
				}
				Toast.makeText(mContext,"更新失败，请稍后再试",Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	
	
	
}
