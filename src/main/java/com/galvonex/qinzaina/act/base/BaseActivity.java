/*
 * Common base for the app's screens: each one registers itself with the MainApplication activity
 * list when created and removes itself when destroyed. Each screen reads and changes the
 * BabyDevice selected in the application, and uses shared navigation helpers with slide
 * animations. A static counter raised in onStart and lowered in onStop tracks how many of these
 * screens are started. onRestart uses it to tell a return from the background from ordinary
 * navigation, and then opens LockActivity if a gesture lock is set. Back buttons are wired in
 * onStart, and the keyboard is hidden on every pause.
 */
package com.galvonex.qinzaina.act.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.galvonex.qinzaina.MainApplication;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.LockActivity;
import com.galvonex.qinzaina.act.MainActivity;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.dialog.RemindDialog;
import com.galvonex.qinzaina.model.BabyDevice;
import com.galvonex.qinzaina.tools.GestureLockUtil;
import com.galvonex.qinzaina.tools.Log;
import com.galvonex.qinzaina.tools.StatUtil;

import java.util.ArrayList;

public class BaseActivity extends FragmentActivity {
    protected Activity mContext = this;
    /**
     * Static, so it is shared by every subclass; onStart adds one and onStop removes one, so it
     * counts started screens across the whole app.
     */
    public static int mLockCount = 0;

    protected LoadingDialog mLoadingDlg;
    protected RemindDialog mRemindDlg;

    /**
     * Captured once in onCreate from the application's current device; nothing in this class
     * refreshes it afterwards, and deleteBaby removes this captured object.
     */
    protected BabyDevice mBaby;

    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, which is why this runs
        // before super.onCreate and before subclasses call setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        ((MainApplication) getApplication()).addActivityToList(this);
        mBaby = BaseActivity.this.getCurrentBaby();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent returns the newest one, as happens when
        // startSingleActivity brings an existing instance back to the front.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        StatUtil.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        StatUtil.onPause(this);

        super.onPause();
        hideSoftInputFromWindow();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // 从后台返回时，若已设置手势锁则跳转到解锁界面
        if (mLockCount <= 0) {
            if (GestureLockUtil.isLocked(mContext)) {
                // Keeps LockActivity from opening another copy of itself when it is the screen
                // being restarted.
                if (mContext.getClass() != LockActivity.class) {
                    Intent intent = new Intent(BaseActivity.this, LockActivity.class);
                    startActivity(intent);
                }
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onStop() {
        super.onStop();
        mLockCount--;
        ((MainApplication) getApplication()).setLock(true);
    }

    protected void onStart() {
        super.onStart();
        mLockCount++;

        // An R.id.back view sends clicks through onBackPressed so subclass overrides apply; the
        // early return means btn_back is wired, to a plain finish, only when no back view exists.
        View view = findViewById(R.id.back);
        if (null != view) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            return;
        }

        view = findViewById(R.id.btn_back);
        if (null != view) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    protected void onDestroy() {
        ((MainApplication) getApplication()).setLock(false);
        ((MainApplication) getApplication()).removeActivityFromList(this);
        // Dismisses a loading dialog a subclass left showing before the window goes away.
        if (mLoadingDlg != null && mLoadingDlg.isShowing()) {
            mLoadingDlg.dismiss();
        }
        super.onDestroy();
    }

    /**
     * 消除Activity堆栈，清除栈内所有Activity，然后新建 MainActivity
     */
    public void backHome() {
        Intent mainIntent = new Intent(mContext, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP removes every screen above an existing MainActivity and hands
        // it the intent through onNewIntent instead of creating a new one; finish then closes this
        // screen as well.
        startSingleActivity(mainIntent);
        finish();

    }

    public void onBackClick(View v) {
        finishWithAnim();
    }

    public void openActivity(Class<?> pClass) {
        openActivity(pClass, null);
    }

    public void openActivity(Class<?> pClass, Bundle pBundle) {
        Intent intent = new Intent(this, pClass);
        if (pBundle != null) {
            intent.putExtras(pBundle);
        }
        startActivity(intent);
        //自定义过度动画
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void openActivity(String pAction) {
        openActivity(pAction, null);
    }

    public void openActivity(String pAction, Bundle pBundle) {
        Intent intent = new Intent(pAction);
        if (pBundle != null) {
            intent.putExtras(pBundle);
        }
        startActivity(intent);
        // 自定义过度动画
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void finishWithAnim() {
        this.finish();
        //自定义过度动画
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    public ArrayList<BabyDevice> getBabylist() {
        return ((MainApplication) getApplication()).getDeviceList();
    }

    public BabyDevice getCurrentBaby() {
        return ((MainApplication) getApplication()).getDevice();
    }

    public void setCurrentBaby(BabyDevice baby) {
        ((MainApplication) getApplication()).setDevice(baby, false);
    }

    public void deleteBaby() {
        ((MainApplication) getApplication()).getDeviceList().remove(mBaby);
        if (((MainApplication) getApplication()).getDeviceList() != null && ((MainApplication) getApplication()).getDeviceList().size() > 0) {
            ((MainApplication) getApplication()).setDevice(((MainApplication) getApplication()).getDeviceList().get(0));
        } else {
            ((MainApplication) getApplication()).setDevice(null);
        }
    }
    
    public void startSingleActivity(Intent intent) {
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * 隐藏软键盘
     */
    protected void hideSoftInputFromWindow() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // getCurrentFocus returns null when no view has focus; any exception here is caught
            // and only logged, so a pause does not fail because of it.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            Log.d("ERROR", "Base_hideSoftInputFromWindow() " + e);
        }
    }

    protected void showSoftInputFromWindow() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the current keyboard state, so it shows the keyboard only when
            // it is hidden; with no focused view nothing is done.
            if (getCurrentFocus() != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            Log.d("ERROR", "Base_showSoftInputFromWindow() " + e);
        }
    }
}
