/*
 * Calendar picker built on MyCalendar. setCustomResource supplies the arrow, title and background
 * resources, and setTitleBar returns an inflated title bar whose back button closes the screen.
 * The lifecycle overrides join the gesture-lock scheme kept by the static BaseActivity.mLockCount:
 * onStart adds one and onStop takes one away. onStop also sets the application's lock flag to
 * true, and onDestroy sets it back to false.
 */
package com.galvonex.qinzaina.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.welnelio.calendar.MyCalendar;
import com.galvonex.qinzaina.MainApplication;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.tools.GestureLockUtil;

/**
 * Class CalendarActivity
 * 日历选择页面
 */

public class CalendarActivity extends MyCalendar {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    @Override
    public void setCustomResource() {
        // 设置自定义资源
        setResourceLeftBtn(R.drawable.calendar_btn_left);
        setResourceRightBtn(R.drawable.calendar_btn_right);
        setResourceTitleDate(R.drawable.calendar_title);
        setResourceCalendarBackground(R.color.white);
    }

    @Override
    public View setTitleBar() {
        // 设置自定义标题
        View layTitle = LayoutInflater.from(this)
                .inflate(R.layout.layout_top_title_calendar, null);
        // 返回button
        layTitle.findViewById(R.id.btn_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        return layTitle;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs before onStart, so this screen's own count is not yet added back. A count
        // of zero or less therefore means no other counted screen is started, and LockActivity
        // opens if GestureLockUtil reports a lock.
        if (BaseActivity.mLockCount <= 0 && GestureLockUtil.isLocked(this)) {
            Intent intent = new Intent(this, LockActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        BaseActivity.mLockCount++;
    }

    @Override
    protected void onStop() {
        super.onStop();
        BaseActivity.mLockCount--;
        ((MainApplication) this.getApplication()).setLock(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((MainApplication) this.getApplication()).setLock(false);
    }
}
