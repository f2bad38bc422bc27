/*
 * Shows and edits the alarm list of the current device. onCreate starts GetAlarmListTask, which
 * fetches the alarms in the background into alarmResult. That one object is the shared state: the
 * add button, the per-row listener (time picker, on/off toggle, weekday chooser) and
 * onActivityResult all change its items in place, and the adapter renders that same object.
 * SetAlarmListTask then sends the whole list back in one call. alarmResult must be loaded before
 * setListView or any click handler runs, because they all read it.
 */
package com.galvonex.qinzaina.act.setting;

import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.adapter.AlarmClockAdapter;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.http.DeviceSettingAccessor;
import com.galvonex.qinzaina.model.DeviceAlarm;
import com.galvonex.qinzaina.model.DeviceAlarmResult;
import com.galvonex.qinzaina.model.DeviceTaskResult;
import com.galvonex.qinzaina.tools.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AlarmClockActivity extends BaseActivity implements OnClickListener {
	private View viewTip;
	private View viewContainer;
	private ListView listView;
	private View viewAdd;
	private Button btnCommit;
	
	private DeviceAlarmResult alarmResult;
	private AlarmClockAdapter listAdapter;
	/**
	 * Request code that lets onActivityResult tell the weekday chooser's reply apart from other
	 * results.
	 */
	private final int CHOOSER_DAYS_REQUEST = 1001;
	/**
	 * Row index of the last tapped row, parsed from the view tag. The time picker callback and
	 * onActivityResult read it later, so their results land on the row that opened them.
	 */
	private int selectedIndex = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_clock);
		
		viewTip = findViewById(R.id.viewTip);
		viewContainer = findViewById(R.id.viewContainer);
		listView = (ListView) findViewById(R.id.listView);
		viewAdd = findViewById(R.id.viewAdd);
		btnCommit = (Button) findViewById(R.id.btnCommit);
		
		new GetAlarmListTask().execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.viewAdd:
			// A new alarm exists only in memory until committed. It gets id "-1", a name from its
			// one-based position (with two alarms it is built from 3), status 1, the current time
			// formatted as HH:mm (for example 07:05) and alarmDays "0". "12:00" is used only if
			// formatting throws.
			if(alarmResult.canAddAlarm()) {
				DeviceAlarm alarm = new DeviceAlarm();
				alarm.id = "-1";
				alarm.name = DeviceAlarm.getName(alarmResult.getSize() + 1);
				alarm.status = 1;
				Calendar cale = Calendar.getInstance();
				SimpleDateFormat sdf4 = new SimpleDateFormat("HH:mm");
			    try {
					alarm.alarmTime = sdf4.format(cale.getTime());
				} catch (Exception e) {
					alarm.alarmTime = "12:00";
				}
				alarm.alarmDays = "0";
				alarmResult.addItem(alarm);
				setListView();
			}
			else {
				Toast.makeText(mContext, "最多只能设置5个闹钟", Toast.LENGTH_SHORT).show();
			}
			break;
			
		case R.id.btnCommit:
			new SetAlarmListTask().execute();
			break;
			
		default:
			break;
		}
	}
	
	private void setListView() {
		viewTip.setVisibility(View.GONE);
		viewContainer.setVisibility(View.VISIBLE);
		
		// While the list is syncing, adding is hidden and the commit button is greyed out with its
		// listener removed, so nothing can be edited or sent.
		if(alarmResult.isSync()) {
			viewAdd.setVisibility(View.GONE);
			viewAdd.setOnClickListener(null);
			btnCommit.setText("设置中");
			btnCommit.setBackgroundResource(R.color.gray1);
			btnCommit.setOnClickListener(null);
		}
		else {
			if(alarmResult.canAddAlarm()) {
				viewAdd.setVisibility(View.VISIBLE);
				viewAdd.setOnClickListener(this);
			}
			else {
				viewAdd.setVisibility(View.GONE);
				viewAdd.setOnClickListener(null);
			}
			btnCommit.setText("提交");
			btnCommit.setBackgroundResource(R.drawable.btn_blue_selector);
			btnCommit.setOnClickListener(this);
		}
		
		// The adapter is created once, bound to the same alarmResult object. Later calls only
		// notify it, because items are changed in place rather than replaced.
		if(listAdapter == null){
			listAdapter = new AlarmClockAdapter(mContext, alarmResult, clickListener);
			listView.setAdapter(listAdapter);
		}
		else{
			listAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Used when the fetched list is empty. The add button stays active, so the first added alarm
	 * switches the screen to setListView.
	 */
	private void setEmptyView() {
		viewTip.setVisibility(View.VISIBLE);
		viewContainer.setVisibility(View.GONE);
		
		viewAdd.setVisibility(View.VISIBLE);
		viewAdd.setOnClickListener(this);
	}
	
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each row view carries its index as a tag, for example "2", and the value is parsed
			// into an int here.
			selectedIndex = Integer.valueOf(v.getTag().toString());
			switch (v.getId()) {
			case R.id.tvTime:
				String time = alarmResult.getItemAlarmTime(selectedIndex);
				// The time is expected as "HH:mm": characters 0–1 give the hour and 3–4 give the
				// minute, so "07:30" gives 7 and 30. A null time or one shorter than five
				// characters opens no dialog.
				if(time != null && time.length() >= 5) {
					int iHH = StringUtils.parseInt(time.substring(0, 2));
					int iMM = StringUtils.parseInt(time.substring(3, 5));
					new TimePickerDialog(mContext, new OnTimeSetListener(){
				         public void onTimeSet(TimePicker view, int hourOfDay,int minute) {
				        	 // Zero-pads both parts in 24-hour form, so hour 7 and minute 5 become
				        	 // "07:05".
				        	 String time = ((hourOfDay < 10)?("0" + hourOfDay):hourOfDay) + ":" 
				        	    + ((minute < 10)?("0" + minute):minute);
				        	 alarmResult.setItemAlarmTime(selectedIndex, time);
								listAdapter.notifyDataSetChanged();
				         }
			         }, iHH, iMM, true).show();
				}
				 break;
				 
			case R.id.checkSwitch:
				alarmResult.toggleItem(selectedIndex);
				break;
				
			case R.id.viewDay:
				Intent intent = new Intent(mContext, WeekDayChooserActivity.class);
				// Passes the row's current day string and the can_selected_null flag. The
				// chooser's reply comes back through onActivityResult with CHOOSER_DAYS_REQUEST.
				intent.putExtra("selected_days", alarmResult.getItemAlarmDays(selectedIndex));
				intent.putExtra("can_selected_null", true);
				startActivityForResult(intent, CHOOSER_DAYS_REQUEST);
				break;
				
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CHOOSER_DAYS_REQUEST:
			if(resultCode == RESULT_OK) {
				// The returned day string replaces the days of the row recorded in selectedIndex.
				String days = data.getExtras().getString("selected_days");
				alarmResult.setItemAlarmDays(selectedIndex, days);
				listAdapter.notifyDataSetChanged();
			}
			break;
			
		default:
			break;
		}
	}
	
	private class SetAlarmListTask extends AsyncTask<String, Void, DeviceTaskResult>{
		@Override
		protected void onPreExecute() {
			// mLoadingDlg is shared through BaseActivity. Cancelling the dialog closes the whole
			// screen rather than only stopping the request.
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在设置闹钟");
			mLoadingDlg.setCancelable(true);
			mLoadingDlg.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			super.onPreExecute();
		}
		
		@Override
		protected DeviceTaskResult doInBackground(String... params) {
			// Sends the full list, including locally added alarms and unsaved edits, in one
			// request.
			return DeviceSettingAccessor.setAlarm(mContext, mBaby.getDeviceId(), alarmResult.getAlarmList());
		}
		
		@Override
		protected void onPostExecute(DeviceTaskResult result) {
			super.onPostExecute(result);
			if(mLoadingDlg != null && mLoadingDlg.isShowing()){
				mLoadingDlg.dismiss();
			}
			if(result != null){
				// Result "00" shows the server's description and closes the screen. Any other code
				// only shows the description, so the edits stay on screen for another try.
				if(result.getResult().equals("00")) {
					Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
					finish();
				}
				else {
					Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
				}
			}
			else{
				Toast.makeText(mContext, "设置失败，请稍后再试", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private class GetAlarmListTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在查询闹钟");
			mLoadingDlg.setCancelable(true);
			mLoadingDlg.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Writes the field from the background thread. onPostExecute reads it on the UI thread
			// after this returns.
			alarmResult = DeviceSettingAccessor.getAlarmList(mContext, mBaby.getDeviceId());
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(mLoadingDlg != null){
				mLoadingDlg.dismiss();
			}
			if(alarmResult != null) {
				// A non-"00" result or a null response closes the screen, since there is no list
				// to edit.
				if(alarmResult.getResult().equals("00")) {
					if(alarmResult.getSize() > 0){
						setListView();
					}
					else{
						setEmptyView();
					}
				}
				else{
					Toast.makeText(mContext, alarmResult.getDescription(), Toast.LENGTH_SHORT).show();
					finish();
				}
			}
			else {
				Toast.makeText(mContext, "查询失败，请稍后再试", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
}
