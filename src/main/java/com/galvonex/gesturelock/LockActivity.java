/*
 * Shows a pattern lock and reports RESULT_OK to its caller once the drawn pattern passes
 * GestureLockUtil.checkPW. The forgot link clears saved login data and starts LoginActivity with
 * request code LOGIN_RETURN. A successful login clears the stored pattern and also ends this
 * screen with RESULT_OK. Pressing back exits the whole app instead of closing the lock.
 */
package com.galvonex.gesturelock;

import android.content.Intent;
import com.galvonex.qinzaina.view.LockPatternView;
import com.galvonex.qinzaina.tools.GestureLockUtil;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.login.act.LoginActivity;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.MainApplication;
import com.galvonex.qinzaina.tools.Log;

import java.util.List;

public class LockActivity extends BaseActivity implements LockPatternView.OnPatternListener
{
    private static final String TAG = "LockActivity";
    private LockPatternView lockPatternView;
    private View mForgot;
    
    /**
     * Request code that ties the LoginActivity launched from the forgot link to its result in
     * onActivityResult.
     */
    private final int LOGIN_RETURN = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        String patternString = GestureLockUtil.getPW(this);
        // Only a null pattern closes the screen before any layout is set; an empty string still
        // goes on to show the lock view.
        if (patternString == null)
        {
            finish();
            return;
        }
    	
    	setContentView(R.layout.activity_lock);
        
        lockPatternView = (LockPatternView)findViewById(R.id.lock_pattern);
        lockPatternView.setOnPatternListener(this);
        mForgot = findViewById(R.id.forgot);
		mForgot.setVisibility(View.VISIBLE);
		mForgot.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				//清理登录信息 跳转登录页面
				LoginUtils.clearLoginInfo(LockActivity.this);
				Intent loginIntent = new Intent(LockActivity.this, LoginActivity.class);
				startActivityForResult(loginIntent, LOGIN_RETURN);
			}
		});
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    	{//退出程序
    		((MainApplication) getApplication()).exitApp(this);
    		
    		// Returning true consumes the key, so the default back handling never runs; that
    		// handling would finish this activity and show whatever lies beneath it.
    		return true;
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPatternStart()
    {
        Log.d(TAG, "onPatternStart");
    }

    @Override
    public void onPatternCleared()
    {
        Log.d(TAG, "onPatternCleared");
    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern)
    {
        Log.d(TAG, "onPatternCellAdded");
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern)
    {
        Log.d(TAG, "onPatternDetected");
        
        boolean checkPW = GestureLockUtil.checkPW(mContext, LockPatternView.patternToString(pattern));
        if (checkPW)
        {
        	setResult(RESULT_OK);
            finish();
        }
        else
        {
        	// A wrong drawing leaves the activity open with no result set, so another attempt is
        	// needed before the caller gets RESULT_OK.
        	lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            Toast.makeText(this, R.string.lockpattern_error, Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case LOGIN_RETURN:
				// Any other result, such as a cancelled login, leaves the stored pattern untouched
				// and keeps the lock shown.
				if (resultCode == RESULT_OK)
				{//重新获取手势
					// After a new login the old pattern is cleared, so the lock is off until a new
					// pattern is saved.
					GestureLockUtil.clear(LockActivity.this);
					setResult(RESULT_OK);
		            finish();
				}
				
				break;
		}
	}
}
