/*
 * Lets the user tick any of seven weekday checkboxes and returns them as a comma-separated list of
 * day numbers from 1 to 7. onCreate wires each row view to onClick, fills mDays, and pre-checks
 * boxes from the SELECTED_DAYS extra. The save button rebuilds the string from mDays and hands it
 * back through setResult on the launching intent. The CAN_SELECTED_NULL extra decides whether an
 * empty choice is refused with a toast or returned as "0".
 */
package com.galvonex.qinzaina.act.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.tools.StringUtils;

/**
 * 选择重复的日期
 */
public class WeekDayChooserActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 接收已选择日期的关键字
     */
    public static final String SELECTED_DAYS = "selected_days";
    /**
     * 日期是否可以选空的关键字
     */
    public static final String CAN_SELECTED_NULL = "can_selected_null";
    /**
     * Read from the launching intent in onCreate; when false, saving with no day ticked is
     * blocked.
     */
    private boolean canSelectedNull = false;
    /**
     * Index i holds the checkbox for day number i + 1, and both the restore loop and the save
     * handler depend on this mapping.
     */
    private CheckBox[] mDays = new CheckBox[7];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weekday_chooser);
        findViewById(R.id.viewDay1).setOnClickListener(this);
        findViewById(R.id.viewDay2).setOnClickListener(this);
        findViewById(R.id.viewDay3).setOnClickListener(this);
        findViewById(R.id.viewDay4).setOnClickListener(this);
        findViewById(R.id.viewDay5).setOnClickListener(this);
        findViewById(R.id.viewDay6).setOnClickListener(this);
        findViewById(R.id.viewDay7).setOnClickListener(this);
        mDays[0] = (CheckBox) findViewById(R.id.day1);
        mDays[1] = (CheckBox) findViewById(R.id.day2);
        mDays[2] = (CheckBox) findViewById(R.id.day3);
        mDays[3] = (CheckBox) findViewById(R.id.day4);
        mDays[4] = (CheckBox) findViewById(R.id.day5);
        mDays[5] = (CheckBox) findViewById(R.id.day6);
        mDays[6] = (CheckBox) findViewById(R.id.day7);
        canSelectedNull = getIntent().getBooleanExtra(CAN_SELECTED_NULL, false);
        String days = getIntent().getStringExtra(SELECTED_DAYS);
        // "0" stands for no days, so it and an empty extra leave every box unchecked. Example:
        // "1,3,7" checks mDays[0], mDays[2] and mDays[6].
        if (!StringUtils.isEmpty(days) && !days.equals("0")) {
            String[] day = days.split(",");
            if (null != day && day.length > 0) {
                for (String item : day) {
                    if (!StringUtils.isEmpty(item)) {
                        int iDay = StringUtils.parseInt(item);
                        // Items outside 1..7 are skipped, including whatever parseInt returns for
                        // non-numeric text, so mDays[iDay - 1] stays in bounds.
                        if (iDay > 0 && iDay < 8) {
                            mDays[iDay - 1].setChecked(true);
                        }
                    }
                }
            }
        }
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is built in day order whatever the input order was, with each number
                // followed by a comma. For example, days 5 and 2 give "2,5," before trimming.
                String days = "";
                for (int i = 0; i < mDays.length; i++) {
                    if (mDays[i].isChecked()) {
                        days += (i + 1) + ",";
                    }
                }
                // Any ticked day leaves at least two characters, so this drops the trailing comma;
                // an empty string means nothing was ticked.
                if (days.length() > 1) {
                    days = days.substring(0, days.length() - 1);
                } else {
                    if (!canSelectedNull) {
                        Toast.makeText(mContext, "请选择日期", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        days = "0";
                    }
                }
                // Reuses the launching intent, so its other extras, CAN_SELECTED_NULL included, go
                // back with the result.
                Intent intent = getIntent();
                intent.putExtra(SELECTED_DAYS, days);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Tapping anywhere on a row flips its checkbox, so viewDayN maps to mDays[N - 1].
        switch (v.getId()) {
            case R.id.viewDay1:
                mDays[0].toggle();
                break;
            case R.id.viewDay2:
                mDays[1].toggle();
                break;
            case R.id.viewDay3:
                mDays[2].toggle();
                break;
            case R.id.viewDay4:
                mDays[3].toggle();
                break;
            case R.id.viewDay5:
                mDays[4].toggle();
                break;
            case R.id.viewDay6:
                mDays[5].toggle();
                break;
            case R.id.viewDay7:
                mDays[6].toggle();
                break;
            default:
                break;
        }
    }

}
