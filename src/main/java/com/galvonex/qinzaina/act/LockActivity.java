/*
 * Gesture-lock screen: it checks a drawn pattern against the stored one and finishes with
 * RESULT_OK on a match, or shows the wrong state and a toast otherwise. With no stored pattern it
 * finishes at once without showing anything. Back exits the whole app through
 * MainApplication.exitApp. The forgot view clears the login and opens LoginActivity; after a
 * successful login the stored pattern is cleared, the lock is turned off, LockSetupActivity is
 * opened and this screen finishes with RESULT_OK.
 */
package com.galvonex.qinzaina.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.galvonex.qinzaina.MainApplication;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.act.login.LoginActivity;
import com.galvonex.qinzaina.tools.GestureLockUtil;
import com.galvonex.qinzaina.tools.Log;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.view.LockPatternView;

import java.util.List;

public class LockActivity extends BaseActivity implements LockPatternView.OnPatternListener {
	
	private static final String TAG = "LockActivity";
	private LockPatternView lockPatternView;
    /**
     * Request code that pairs the login launch with its result in onActivityResult.
     */
    private final int LOGIN_RETURN = 1001;
    private View mForgot;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String patternString = GestureLockUtil.getPW(this);
		// No stored pattern means nothing to check; finishing without setResult hands the caller
		// RESULT_CANCELED.
		if(patternString == null){
			finish();
		}else{
			setContentView(R.layout.activity_lock);
			lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
			lockPatternView.setOnPatternListener(this);
			mForgot = findViewById(R.id.forgot);
			mForgot.setVisibility(View.VISIBLE);
			mForgot.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Login data is cleared before the login screen opens, so the user must sign
					// in again to get past the lock.
					LoginUtils.clearLoginInfo(LockActivity.this);
					Intent loginIntent = new Intent(LockActivity.this, LoginActivity.class);
					startActivityForResult(loginIntent, LOGIN_RETURN);
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		// 返回键退出
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			((MainApplication) getApplication()).exitApp(this);
			// Returning true keeps the default back handling from closing only this screen.
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	@Override
	public void onPatternStart() {
		Log.d(TAG , "onPatternStart");
	}

	@Override
	public void onPatternCleared() {
		Log.d(TAG , "onPatternCleared");
	}

	@Override
	public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
		Log.d(TAG , "onPatternCellAdded");
	}

	@Override
	public void onPatternDetected(List<LockPatternView.Cell> pattern) {
		Log.d(TAG , "onPatternDetected");
		// The drawn cells are turned into a string by patternToString and compared by checkPW with
		// the stored pattern.
		if (GestureLockUtil.checkPW(mContext, LockPatternView.patternToString(pattern))) {
			setResult(RESULT_OK);
			finish();
		} else {
			lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			Toast.makeText(this, R.string.lockpattern_error, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case LOGIN_RETURN:
			// A cancelled or failed login leaves the lock screen up with its pattern still stored.
			if(resultCode == RESULT_OK){
				// The old pattern is removed and the lock is turned off before LockSetupActivity
				// opens, so a new pattern can be set.
				GestureLockUtil.clear(this);
				GestureLockUtil.setEnable(this,false);
				openActivity(LockSetupActivity.class);
				setResult(RESULT_OK);
				finish();
			}
		
			break;
		default:
			break;
		}
	}
}
