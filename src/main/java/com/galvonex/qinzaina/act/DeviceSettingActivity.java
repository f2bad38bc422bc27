/*
 * A menu of per-device settings that opens the alarm clock, location mode, sleep mode, class mode
 * and friends screens. Before opening any of them it checks network availability: when offline it
 * shows a long toast, and when online it records a statistics event. The sleep and class rows are
 * hidden according to bits of the device's function list.
 */
package com.galvonex.qinzaina.act;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.act.setting.AlarmClockActivity;
import com.galvonex.qinzaina.act.setting.ClassModeActivity;
import com.galvonex.qinzaina.act.setting.FriendActivity;
import com.galvonex.qinzaina.act.setting.LocationModeActivity;
import com.galvonex.qinzaina.act.setting.SleepModeActivity;
import com.galvonex.qinzaina.tools.StatUtil;
import com.galvonex.qinzaina.tools.UtiNetIO;

public class DeviceSettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setting);
        // Listeners go on the inner rows, while the visibility checks below act on their enclosing
        // _lay containers.
        findViewById(R.id.clocks).setOnClickListener(this);
        findViewById(R.id.loc_freq).setOnClickListener(this);
        findViewById(R.id.sleep_mode).setOnClickListener(this);
        findViewById(R.id.class_time).setOnClickListener(this);
        findViewById(R.id.friends).setOnClickListener(this);

        // Hide entries whose feature bit the device does not support
        if ((mBaby.getFunctionListInt() & (2 << 1)) <= 0) {
            // 2 << 1 is 4, so a function list of 6 keeps both rows, while a list of 2 hides this
            // sleep row. An AND with a positive mask is never negative, so the test amounts to a
            // check for zero.
            findViewById(R.id.sleep_mode_lay).setVisibility(View.GONE);
        }

        // 2 << 0 is 2. A function list of 4 has that bit clear, so the class time row is hidden
        // while sleep mode stays visible.
        if ((mBaby.getFunctionListInt() & (2 << 0)) <= 0) {
            findViewById(R.id.class_time_lay).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Every case follows the same pattern. With no network it shows a long toast and stays on
        // this screen; otherwise it logs a StatUtil event with the case's ID and tag, then opens
        // the screen.
        switch (v.getId()) {
            case R.id.friends:
                if (!UtiNetIO.isNetworkAvailable(DeviceSettingActivity.this)) {
                    Toast.makeText(DeviceSettingActivity.this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
                } else {
                    StatUtil.onEvent(mContext, "1012", "friend");
                    openActivity(FriendActivity.class);
                }
                break;
            case R.id.clocks:
                if (!UtiNetIO.isNetworkAvailable(DeviceSettingActivity.this)) {
                    Toast.makeText(DeviceSettingActivity.this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
                } else {
                    StatUtil.onEvent(mContext, "1006", "clock");
                    openActivity(AlarmClockActivity.class);
                }
                break;
            case R.id.loc_freq:
                if (!UtiNetIO.isNetworkAvailable(DeviceSettingActivity.this)) {
                    Toast.makeText(DeviceSettingActivity.this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
                } else {
                    StatUtil.onEvent(mContext, "1007", "locmode");
                    openActivity(LocationModeActivity.class);
                }
                break;
            case R.id.sleep_mode:
                if (!UtiNetIO.isNetworkAvailable(DeviceSettingActivity.this)) {
                    Toast.makeText(DeviceSettingActivity.this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
                } else {
                    StatUtil.onEvent(mContext, "1013", "sleep");
                    openActivity(SleepModeActivity.class);
                }
                break;
            case R.id.class_time:
                if (!UtiNetIO.isNetworkAvailable(DeviceSettingActivity.this)) {
                    Toast.makeText(DeviceSettingActivity.this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
                } else {
                    StatUtil.onEvent(mContext, "1014", "classmode");
                    openActivity(ClassModeActivity.class);
                }
                break;
        }
    }
}
