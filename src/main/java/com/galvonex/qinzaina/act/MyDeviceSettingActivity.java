/*
 * Shows the device settings menu and sends each row tap to its own settings screen. onCreate makes
 * this activity the click listener for six rows, and hides the sleep-mode and class-time rows when
 * the device's function bitmask lacks their bit. onClick first checks for a network connection.
 * Without one it shows a toast and opens nothing; otherwise it logs a StatUtil event and opens the
 * matching activity through openActivity. mBaby and mContext come from BaseActivity.
 */
package com.galvonex.qinzaina.act;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.act.setting.ClassModeActivity;
import com.galvonex.qinzaina.act.setting.ClockActivity;
import com.galvonex.qinzaina.act.setting.FamilyNumActivity;
import com.galvonex.qinzaina.act.setting.FriendNumActivity;
import com.galvonex.qinzaina.act.setting.LocationModeActivity;
import com.galvonex.qinzaina.act.setting.SleepModeActivity;
import com.galvonex.qinzaina.tools.StatUtil;
import com.galvonex.qinzaina.tools.UtiNetIO;

/**
 * 设置菜单
 */
public class MyDeviceSettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_device_setting);

        findViewById(R.id.phones).setOnClickListener(this);
        findViewById(R.id.clocks).setOnClickListener(this);
        findViewById(R.id.loc_freq).setOnClickListener(this);
        findViewById(R.id.sleep_mode).setOnClickListener(this);
        findViewById(R.id.class_time).setOnClickListener(this);
        findViewById(R.id.friends).setOnClickListener(this);

        // Bit value 4 of the function list enables sleep mode and bit value 2 enables class mode.
        // For example, 6 (binary 110) keeps both rows, while 2 keeps class time and hides the
        // sleep-mode row. A set bit leaves the row as the layout defines it, which is why the if
        // branch is empty.
        if ((mBaby.getFunctionListInt() & 4) > 0) {
        } else {
            findViewById(R.id.sleep_mode_lay).setVisibility(View.GONE);
        }
        
        if ((mBaby.getFunctionListInt() & 2) > 0) {
        } else {
            findViewById(R.id.class_time_lay).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Every case uses the same guard: the break inside the if leaves the switch, so the stat
        // event and the new screen happen only when a network is available.
        switch (v.getId()) {
        // 亲友电话
            case R.id.phones: {
                if (!UtiNetIO.isNetworkAvailable(this)) {
                    Toast.makeText(this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
                    break;
                }
                // The first argument is the event code and the second a tag, and each row has its
                // own pair, such as 1003 with familyphone here.
                StatUtil.onEvent(mContext, "1003", "familyphone");
                openActivity(FamilyNumActivity.class);
                break;
            }
            // 常用联系人
            case R.id.friends: {
                if (!UtiNetIO.isNetworkAvailable(this)) {
                    Toast.makeText(this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
                    break;
                }
                StatUtil.onEvent(mContext, "1012", "friend");
                openActivity(FriendNumActivity.class);
                break;
            }
            // 闹钟
            case R.id.clocks: {
                if (!UtiNetIO.isNetworkAvailable(this)) {
                    Toast.makeText(this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
                    break;
                }
                StatUtil.onEvent(mContext, "1006", "clock");
                openActivity(ClockActivity.class);
                break;
            }
            // 定位模式
            case R.id.loc_freq:
                if (!UtiNetIO.isNetworkAvailable(this)) {
                    Toast.makeText(this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
                    break;
                }
                StatUtil.onEvent(mContext, "1007", "locmode");
                openActivity(LocationModeActivity.class);
                break;
            // 睡眠模式
            case R.id.sleep_mode:
                if (!UtiNetIO.isNetworkAvailable(this)) {
                    Toast.makeText(this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
                    break;
                }
                StatUtil.onEvent(mContext, "1013", "sleep");
                openActivity(SleepModeActivity.class);
                break;
            // 课堂模式
            case R.id.class_time:
                if (!UtiNetIO.isNetworkAvailable(this)) {
                    Toast.makeText(this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
                    break;
                }
                StatUtil.onEvent(mContext, "1014", "classmode");
                openActivity(ClassModeActivity.class);
                break;
        }
    }

}
