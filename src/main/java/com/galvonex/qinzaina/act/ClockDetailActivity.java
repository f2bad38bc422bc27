/*
 * Creates or edits one alarm for mBaby's device. onCreate reads an optional DeviceAlarm under
 * "ALARM": without it the picker starts at the current time, and with it the name, "HH:mm" time
 * and comma-separated day numbers prefill the form. Seven day toggles in mHolderList keep their
 * selection in their on flag. Send checks that a name and at least one day are given, builds the
 * time and day strings, then runs updateAlarmListTask on the received alarm or addAlarmListTask on
 * a new one. Success finishes the screen, and ClockActivity refetches its list when it resumes.
 */
package com.galvonex.qinzaina.act;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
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

public class ClockDetailActivity extends BaseActivity implements View.OnClickListener
{
    private TextView mBtnSend;
    private TimePicker mTimePicker;
    private DeviceAlarm mAlarm;
    private EditText mAlarmName;
    
    /**
     * One day toggle; its row view's tag points back to the holder so the click listener can flip
     * the right one.
     */
    class ViewHolder
    {
        public View lay;
        public ImageView icon;
        public Boolean on = false;

        /**
         * Calls findViewById, so it must run after setContentView or lay is null and setTag
         * throws.
         */
        public ViewHolder(int layId,int IconId,boolean on)
        {
            lay = ClockDetailActivity.this.findViewById(layId);
            lay.setTag(this);
            lay.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    ViewHolder vh = (ViewHolder)v.getTag();
                    vh.setClick();
                }
            });
            
            icon =(ImageView)ClockDetailActivity.this.findViewById(IconId);
            this.on = on;
        }
        
        /**
         * Flips the flag and recolors the icon; starting from on == false it sets title_bar_bk and
         * on becomes true, and a second call sets gray_text and on becomes false.
         */
        public void setClick(){
            if(on){                 
                icon.setBackgroundResource(R.color.gray_text);                
            }
            else{                 
                icon.setBackgroundResource(R.color.title_bar_bk);
            }
            on = !on;           
        }
    }
    
    // index i is sent as day i+1; the first day view is kept at the last index
    private ViewHolder[] mHolderList = new ViewHolder[7] ;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_clock_detail);
        mTimePicker = (TimePicker) findViewById(R.id.timePicker1);
        // The 24-hour view makes getCurrentHour match the 0–23 hour sent in the time string.
        mTimePicker.setIs24HourView(true);
        // Null when ClockActivity's add button opened this screen, which selects add mode below.
        mAlarm = (DeviceAlarm)getIntent().getSerializableExtra("ALARM");
        
        mAlarmName = (EditText)findViewById(R.id.name);
        
        // The views day2 to day7 send days 1 to 6, and day1 sends 7.
        mHolderList[6]  = new ViewHolder(R.id.day1,R.id.day_icon1,false);
        mHolderList[0]  = new ViewHolder(R.id.day2,R.id.day_icon2,false);
        mHolderList[1]  = new ViewHolder(R.id.day3,R.id.day_icon3,false);
        mHolderList[2]  = new ViewHolder(R.id.day4,R.id.day_icon4,false);
        mHolderList[3]  = new ViewHolder(R.id.day5,R.id.day_icon5,false);
        mHolderList[4]  = new ViewHolder(R.id.day6,R.id.day_icon6,false);
        mHolderList[5]  = new ViewHolder(R.id.day7,R.id.day_icon7,false);
        
        mBtnSend =  (TextView) findViewById(R.id.send);
        mBtnSend.setOnClickListener(this);
        // Add mode: no name or days are prefilled, only the current hour and minute.
        if(mAlarm == null)
        {
            mBtnSend.setText("添加闹钟");
            Calendar cale = Calendar.getInstance();
            Date time = cale.getTime();
            mTimePicker.setCurrentHour(time.getHours());
            mTimePicker.setCurrentMinute(time.getMinutes());
        }
        else
        {
            mBtnSend.setText("修改闹钟");
            String time = mAlarm.getAlarmTime();
            String days = mAlarm.getAlarmDays();
            mAlarmName.setText(mAlarm.getName());
            // Expects "HH:mm", with the hour at characters 0–1 and the minute at 3–4, so "07:30"
            // gives 7 and 30. A shorter string leaves the picker as it is.
            if (time != null && time.length() >= 5)
            {
                int iHH = StringUtils.parseInt(time.substring(0, 2));
                int iMM = StringUtils.parseInt(time.substring(3, 5));
                mTimePicker.setCurrentHour(iHH); 
                mTimePicker.setCurrentMinute(iMM); 
            }
            
            // Each listed day toggles one holder: "0" and "7" both reach index 6, and "1" reaches
            // index 0. For example "1,3,0" selects indices 0, 2 and 6. A repeated day toggles
            // twice and ends unselected, and values outside 0–7 are skipped.
            if(!StringUtils.isEmpty(days))
            {
                String[] day = days.split(",");
                if(day == null || day.length<=0)
                    return;
                for(String item:day)
                {
                    if(StringUtils.isEmpty(item))
                        continue;
                    
                    // The value comes from StringUtils.parseInt, and only 0 to 7 selects a day.
                    int iDay = StringUtils.parseInt(item);
                    if(iDay == 0)
                        mHolderList[6].setClick();
                    else if(iDay>=1&&iDay<8)
                        mHolderList[iDay-1].setClick();
                }
            }
        }

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.send:
            // The name is trimmed, so a name of only spaces counts as empty and no request is
            // sent.
            String name = mAlarmName.getText().toString().trim();
            if(StringUtils.isEmpty(name))
            {
                Toast.makeText(this, "请填写闹钟名称", Toast.LENGTH_LONG).show();
                break;
            }
            
            // Zero-pads both parts, so 7 and 5 give "07:05", the same layout onCreate parses.
            String time = String.format("%02d:%02d", mTimePicker.getCurrentHour(),
                    mTimePicker.getCurrentMinute());
            
            String days = "";
            // Appends i+1 for each selected holder in index order; with indices 0 and 6 on, this
            // builds "1,7,".
            for(int i = 0;i < mHolderList.length ;i++ )
            {
                if(mHolderList[i].on)
                    days += ""+(i+1)+",";
            }
            // Any non-empty result ends in a comma and has at least two characters, so this trims
            // the trailing comma: "1,7," becomes "1,7".
            if(days.length()>1)
                days = days.substring(0, days.length()-1);
            
            if(StringUtils.isEmpty(days))
            {
                Toast.makeText(this, "请选择日期", Toast.LENGTH_LONG).show();
                break;
            }
            
            
            
            // Edit mode changes mAlarm's own fields and sends that object, so it keeps its
            // existing id.
            if(mAlarm != null)
            {
                mAlarm.setAlarmTime(time);
                mAlarm.setAlarmDays(days);  
                mAlarm.setName(name);
                new updateAlarmListTask().execute(mAlarm);
            }
            else
            {
                DeviceAlarm alarm = new DeviceAlarm();
                alarm.setName(name);
                // A new alarm carries the device id inside itself, while an update passes it as a
                // separate argument.
                alarm.setDeviceId(mBaby.getDeviceId());
                alarm.setAlarmTime(time);    
                alarm.setAlarmDays(days);
                new addAlarmListTask().execute(alarm);
            }
        break;
        
        default:
            break;
        }
    }

    private class addAlarmListTask extends AsyncTask<DeviceAlarm, Void, DeviceTaskResult>
    {
        @Override
        protected void onPreExecute()
        {
            // Cancelling the dialog closes the screen, and the form contents are lost.
            mLoadingDlg = LoadingDialog.show(mContext, "", "正在添加闹钟");
            mLoadingDlg.setCancelable(true);
            mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                   ClockDetailActivity.this.finish();
                }
            });
            super.onPreExecute();
        }

        @Override
        protected DeviceTaskResult doInBackground(DeviceAlarm... params)
        {
            DeviceAlarm alarm = params[0];            
            return DeviceAccessor.addAlarm(mContext, alarm);
        }

        @Override
        protected void onPostExecute(DeviceTaskResult result)
        {
            // Every branch dismisses the dialog; success also closes the screen, and the failure
            // branches keep it open with a toast so the user can retry.
            if (result != null && result.getResult().equals("00"))
            {
                if (mLoadingDlg != null)
                    mLoadingDlg.dismiss();
                ClockDetailActivity.this.mContext.finish();
            }
            else if(result != null){
                if (mLoadingDlg != null)
                    mLoadingDlg.dismiss();
                Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
            }
            else
            {
                if (mLoadingDlg != null)
                    mLoadingDlg.dismiss();
                Toast.makeText(mContext, "添加失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }
    private class updateAlarmListTask extends AsyncTask<DeviceAlarm, Void, DeviceTaskResult>
    {
        @Override
        protected void onPreExecute()
        {
            mLoadingDlg = LoadingDialog.show(mContext, "", "正在更新闹钟");
            mLoadingDlg.setCancelable(true);
            mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                   ClockDetailActivity.this.finish();
                }
            });
            super.onPreExecute();
        }

        @Override
        protected DeviceTaskResult doInBackground(DeviceAlarm... params)
        {
            DeviceAlarm alarm = params[0];            
            // The update request sends the edited alarm together with mBaby's device id.
            return DeviceAccessor.updateAlarm(mContext, alarm, mBaby.getDeviceId());
        }

        @Override
        protected void onPostExecute(DeviceTaskResult result)
        {
            // Same handling as the add task: close on "00", otherwise dismiss the dialog and show
            // the server text or a generic failure message.
            if (result != null && result.getResult().equals("00"))
            {
                if (mLoadingDlg != null)
                    mLoadingDlg.dismiss();
                ClockDetailActivity.this.mContext.finish();
            }
            else if(result != null){
                if (mLoadingDlg != null)
                    mLoadingDlg.dismiss();
                Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
            }
            else
            {
                if (mLoadingDlg != null)
                    mLoadingDlg.dismiss();
                Toast.makeText(mContext, "更新失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }
   
}
