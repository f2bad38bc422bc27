/*
 * Edits a single sleep-mode time block, either one passed in as "TIME_BLOCK" or a new default
 * block. initView fills in the default when none is given and sets mType, which decides whether
 * Save sends an add request or an update request. Each row edits one field of mTimeBlock in place:
 * the name through an input dialog, the begin and end times through 24-hour time pickers, and the
 * repeat days through WeekDayActivity, whose result returns in onActivityResult. Save sends the
 * block from a background task and closes the screen on success. On failure it dismisses the
 * loading dialog, shows a toast and leaves the screen open for another try.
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

public class SleepModeDetailActivity extends BaseActivity implements View.OnClickListener {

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

	private DeviceTimeBlock mTimeBlock;
	/**
	 * true means the block is new and Save adds it; false means it came from the list and Save
	 * updates it.
	 */
	private boolean mType = true;

	/**
	 * Request code that ties WeekDayActivity's result back to the days field in onActivityResult.
	 */
	private final int DAYS_RETURN = 1001;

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

		// Null when the screen is opened from the list's add button, which sends an empty bundle.
		mTimeBlock = (DeviceTimeBlock) getIntent().getSerializableExtra("TIME_BLOCK");
		initView();
	}

	private void initView() {
		if (mTimeBlock == null) {
			// Defaults for a new block are weekdays "1,2,3,4,5" from 08:00 to 16:00. The device id
			// is set here because the add request receives only the block.
			mTimeBlock = new DeviceTimeBlock();
			mTimeBlock.setName("上课");
			mTimeBlock.setDays("1,2,3,4,5");
			mTimeBlock.setTimeBegin("08:00");
			mTimeBlock.setTimeEnd("16:00");
			mTimeBlock.setDeviceId(mBaby.getDeviceId());
			mTitle.setText("添加休眠");
			mType = true;
		} else {
			mType = false;
			mTitle.setText("修改休眠");
		}

		mTimeBeginTxt.setText(mTimeBlock.getTimeBegin());
		mTimeEndTxt.setText(mTimeBlock.getTimeEnd());
		// Days are stored as a comma-separated string and shown through StringUtils.transformDay.
		mDaysTxt.setText(StringUtils.transformDay(mTimeBlock.getDays()));
		mNameTxt.setText(mTimeBlock.getName());
	}

	/**
	 * Parses the hour from an "HH:mm" string, for example "08:30" splits into ["08","30"] and
	 * gives 8. A null string or one with no colon gives 0, so the picker then opens at hour 0.
	 */
	private int getHour(String hhmm) {
		int hour = 0;
		if (hhmm != null) {
			String[] time = hhmm.split(":");
			if (time != null && time.length >= 2) {
				hour = StringUtils.parseInt(time[0]);
			}
		}

		return hour;
	}

	/**
	 * Same split as getHour but takes the second part, so "08:30" gives 30; null or no colon gives
	 * 0.
	 */
	private int getMinute(String hhmm) {
		int minute = 0;
		if (hhmm != null) {
			String[] time = hhmm.split(":");
			if (time != null && time.length >= 2) {
				minute = StringUtils.parseInt(time[1]);
			}
		}

		return minute;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save:
			if (mType) {
				// The live mTimeBlock is sent, carrying every edit made on this screen.
				new addClassModeTask().execute(mTimeBlock);
			} else {
				new updateClassModeTask().execute(mTimeBlock);
			}
			break;
		case R.id.name:
			new InputDialog.Builder(mContext).setTitle("添加名称").setHint("输入名称").setInitData(mTimeBlock.getName()).setPositiveButton("确定", new InputDialog.OnCheckComfirm() {

				@Override
				public void onComfirm(DialogInterface dialog, String input) {
					mTimeBlock.setName(input);
					mNameTxt.setText(input);
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
			break;
		case R.id.start_time:
			// The picker opens at the current begin time in 24-hour mode. The chosen value is
			// stored as zero-padded "HH:mm", for example 7 and 5 give "07:05", which is the format
			// getHour and getMinute parse back.
			new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					String hhmm = String.format("%02d:%02d", hourOfDay, minute);
					mTimeBlock.setTimeBegin(hhmm);
					mTimeBeginTxt.setText(hhmm);
				}
			}, getHour(mTimeBlock.getTimeBegin()), getMinute(mTimeBlock.getTimeBegin()), true) {
				public void onClick(DialogInterface dialog, int which) {
					// clear focus so a value typed into the picker is taken over
					if (dialog instanceof TimePickerDialog) {
						((TimePickerDialog) dialog).getWindow().getDecorView().clearFocus();
					}

					super.onClick(dialog, which);
				};
			}.show();
			break;
		case R.id.end_time:
			new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					String hhmm = String.format("%02d:%02d", hourOfDay, minute);
					mTimeBlock.setTimeEnd(hhmm);
					mTimeEndTxt.setText(hhmm);
				}
			}, getHour(mTimeBlock.getTimeEnd()), getMinute(mTimeBlock.getTimeEnd()), true) {
				// Clears focus in the same way as the start-time picker, so a typed end time is
				// kept before the button is handled.
				public void onClick(DialogInterface dialog, int which) {
					if (dialog instanceof TimePickerDialog) {
						((TimePickerDialog) dialog).getWindow().getDecorView().clearFocus();
					}

					super.onClick(dialog, which);
				};
			}.show();
			break;
		case R.id.repeat:
			Intent intent = new Intent(mContext, WeekDayActivity.class);
			intent.putExtra("DAYS", mTimeBlock.getDays());
			// The chosen days come back in onActivityResult under DAYS_RETURN.
			startActivityForResult(intent, DAYS_RETURN);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case DAYS_RETURN:
			// Only RESULT_OK applies the new days, so backing out of WeekDayActivity keeps the old
			// value.
			if (resultCode == RESULT_OK) {
				String days = data.getExtras().getString("DAYS");
				mTimeBlock.setDays(days);
				mDaysTxt.setText(StringUtils.transformDay(days));
			}
			break;
		}
	}

	private class addClassModeTask extends AsyncTask<DeviceTimeBlock, Void, DeviceTaskResult> {
		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在设置休眠模式");
			mLoadingDlg.setCancelable(true);
			mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					SleepModeDetailActivity.this.finish();
				}
			});
			super.onPreExecute();
		}

		@Override
		protected DeviceTaskResult doInBackground(DeviceTimeBlock... params) {
			DeviceTimeBlock timeBlock = params[0];
			// The add request takes only the block, so it relies on the device id set in initView.
			return DeviceAccessor.addSleepMode(mContext, timeBlock);
		}

		@Override
		protected void onPostExecute(DeviceTaskResult result) {
			if (result != null && result.getResult().equals("00")) {// 成功
				if (mLoadingDlg != null) {
					mLoadingDlg.dismiss();
				}
				// Closing this screen returns to the list, and its onResume query then shows the
				// saved block.
				mContext.finish();
			} else if (result != null) {// 创建失败
				if (mLoadingDlg != null) {
					mLoadingDlg.dismiss();
				}
				Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
			} else {
				if (mLoadingDlg != null) {
					mLoadingDlg.dismiss();
				}
				Toast.makeText(mContext, "添加失败，请稍后再试", Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(result);
		}
	}

	private class updateClassModeTask extends AsyncTask<DeviceTimeBlock, Void, DeviceTaskResult> {
		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在设置休眠模式");
			mLoadingDlg.setCancelable(true);
			mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					SleepModeDetailActivity.this.finish();
				}
			});
			super.onPreExecute();
		}

		@Override
		protected DeviceTaskResult doInBackground(DeviceTimeBlock... params) {
			DeviceTimeBlock timeBlock = params[0];
			// Unlike the add request, the update passes the device id separately from the block.
			return DeviceAccessor.updateSleepMode(mContext, timeBlock, mBaby.getDeviceId());
		}

		@Override
		protected void onPostExecute(DeviceTaskResult result) {
			if (result != null && result.getResult().equals("00")) {// 成功
				if (mLoadingDlg != null) {
					mLoadingDlg.dismiss();
				}
				// As with the add request, finishing triggers the list's reload on resume.
				mContext.finish();
			} else if (result != null) {// 更新失败
				if (mLoadingDlg != null) {
					mLoadingDlg.dismiss();
				}
				Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
			} else {
				if (mLoadingDlg != null) {
					mLoadingDlg.dismiss();
				}
				Toast.makeText(mContext, "更新失败，请稍后再试", Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(result);
		}
	}
}
