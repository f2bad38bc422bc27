/*
 * Lets the user pick weekdays from seven check boxes. The incoming DAYS extra decides which boxes
 * start checked. Saving writes the checked day numbers back into the same intent as a
 * comma-separated list and finishes with RESULT_OK.
 */
package com.galvonex.qinzaina.act.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.tools.StringUtils;

public class WeekDayActivity extends BaseActivity{
	
	/**
	 * Slot i holds the box for day number i+1, so day 1 is mDays[0] and day 7 is mDays[6].
	 */
	private CheckBox[] mDays = new CheckBox[7];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_weekday);
		
		// Comma-separated day numbers 1-7; "0" means none selected
		String days = getIntent().getStringExtra("DAYS");
		
		mDays[0] = (CheckBox) findViewById(R.id.day1);
		mDays[1] = (CheckBox) findViewById(R.id.day2);
		mDays[2] = (CheckBox) findViewById(R.id.day3);
		mDays[3] = (CheckBox) findViewById(R.id.day4);
		mDays[4] = (CheckBox) findViewById(R.id.day5);
		mDays[5] = (CheckBox) findViewById(R.id.day6);
		mDays[6] = (CheckBox) findViewById(R.id.day7);
		
		if(!StringUtils.isEmpty(days) && !days.equals("0")){
			String[] day = days.split(",");
			if(day != null && day.length > 0){
				for(String item : day){
					if(!StringUtils.isEmpty(item)){
						int iDay = StringUtils.parseInt(item);
						// Numbers outside 1-7 are skipped so that iDay-1 stays a valid index into
						// mDays.
						if(iDay >0 && iDay<8){
							mDays[iDay-1].setChecked(true);
						}
					}
				}
			}
		}
		
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String days = "";
				for(int i=0;i<mDays.length;i++){
					if(mDays[i].isChecked()){
						days += (i+1)+",";
					}
				}
				
				// Each checked day adds a trailing comma, so days 1 and 3 give "1,3," and dropping
				// the last character yields "1,3". An empty string means no box is checked, so a
				// toast asks for a choice and the screen stays open.
				if(days.length()>1){
					days = days.substring(0, days.length()-1);
					Intent intent = getIntent();
					intent.putExtra("DAYS", days);
					setResult(Activity.RESULT_OK,intent);
					finish();
				}else{
					Toast.makeText(mContext, "请选择日期", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

}
