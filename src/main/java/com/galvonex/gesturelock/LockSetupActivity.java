/*
 * Walks the user through creating or changing the gesture pattern as a three-step state held in
 * step. When isLocked reports an existing pattern, STEP_1 checks the old drawing first. STEP_2
 * takes the new drawing and keeps a copy, and STEP_3 asks for it again; only if both match is it
 * saved with GestureLockUtil.SavePW and the activity finished. Any drawing under four cells is
 * rejected in every step. The forgot link goes through a login, and a successful one clears the
 * old pattern and jumps straight to STEP_2.
 */
package com.galvonex.gesturelock;

import android.content.Intent;
import com.galvonex.qinzaina.view.LockPatternView;
import com.galvonex.qinzaina.tools.GestureLockUtil;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.login.act.LoginActivity;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class LockSetupActivity extends BaseActivity implements LockPatternView.OnPatternListener
{
	private static final String TAG = "LockSetupActivity";
	private LockPatternView lockPatternView;
	private boolean confirm = false;
	/**
	 * First drawing taken in STEP_2. STEP_3 compares against it, and a mismatch sends the flow
	 * back to STEP_2, where the next drawing replaces it.
	 */
	private List<LockPatternView.Cell> choosePattern;
	private static final int STEP_1 = 1; // 验证设置过的图案
	private static final int STEP_2 = 2; // 知道你在设置一个新的密码
	private static final int STEP_3 = 3; // 要求您再次输入新图案
	/**
	 * Current step, one of STEP_1 to STEP_3. onCreate sets only STEP_1 or STEP_2, depending on
	 * isLocked, so setup never starts at confirmation.
	 */
	private int step;
	private View mForgot;
	private TextView mError;
	private TextView mMessage;
	
	private final int LOGIN_RETURN = 1001;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_lock);
		lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
		lockPatternView.setOnPatternListener(this);
		
		mMessage = (TextView) findViewById(R.id.message);
		mForgot = findViewById(R.id.forgot);
		boolean hasLock = GestureLockUtil.isLocked(this);
		if (hasLock)
		{
			mMessage.setText("绘制旧手势密码");
			step = STEP_1;
			
			mForgot.setVisibility(View.VISIBLE);
			// The forgot link is wired only when an old pattern must be checked; otherwise its
			// visibility is left as the layout sets it.
			mForgot.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					//清理登录信息 跳转登录页面
					LoginUtils.clearLoginInfo(mContext);
					Intent loginIntent = new Intent(mContext, LoginActivity.class);
					startActivityForResult(loginIntent, LOGIN_RETURN);
				}
			});
		}
		else
		{//不需要旧手势验证
			mMessage.setText("绘制新手势密码");
			step = STEP_2;
		}
		
		mError = (TextView) findViewById(R.id.error);
		mError.setVisibility(View.INVISIBLE);
		lockPatternView.clearPattern();
		lockPatternView.enableInput();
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
		
		//少于4个点
		if(pattern.size() < 4)
		{
			// The step is left unchanged here. For example, a three-cell drawing during STEP_3
			// shows this error, and the first drawing kept in choosePattern is still used for the
			// next try.
			lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			mError.setVisibility(View.VISIBLE);
			mError.setText("图案至少4个点，再来一次");
			
			lockPatternView.clearPattern();
			lockPatternView.enableInput();
		}
		else
		{
			switch (step)
			{
				case STEP_1:
					//验证旧手势是否正确
					boolean checkPW = GestureLockUtil.checkPW(mContext, LockPatternView.patternToString(pattern));
					if (checkPW)
					{//验证通过 设置 STEP_2
						mMessage.setText("绘制新手势密码");
						mError.setVisibility(View.INVISIBLE);
						
						step = STEP_2;
						
						lockPatternView.clearPattern();
						lockPatternView.enableInput();
					}
					else
					{//验证失败 设置 STEP_1
						mError.setVisibility(View.VISIBLE);
						mError.setText("图案错误，请重新输入");
						step = STEP_1;
						lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
					}
					break;
				// The drawing is copied into a new list, so the kept first drawing does not share
				// the list object the view passed in.
				case STEP_2:
					//保存新手势
					choosePattern = new ArrayList<>(pattern);
					
					mMessage.setText("确认新手势密码");
					mError.setVisibility(View.INVISIBLE);
					
					step = STEP_3;
					
					lockPatternView.clearPattern();
					lockPatternView.enableInput();
					break;
				case STEP_3:
					//再次确认新手势
					boolean confirm = choosePattern.equals(pattern);
					// List.equals compares element by element in order, so the same cells drawn in
					// another order do not match and the flow returns to STEP_2.
					if (confirm)
					{
						//保存新手势
						GestureLockUtil.SavePW(this, LockPatternView.patternToString(choosePattern));
						finish();
					}
					else
					{//重绘 回到 STEP_2
						mMessage.setText("绘制新手势密码");
						mError.setVisibility(View.VISIBLE);
						mError.setText("两次图案不一致，再来一次");
						step = STEP_2;
						lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
					}
					break;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case LOGIN_RETURN:
				if (resultCode == RESULT_OK)
				{//重新获取手势
					// A successful login stands in for the old-pattern check. The stored pattern
					// is cleared and the flow restarts at STEP_2 without asking for it.
					GestureLockUtil.clear(mContext);
					
					mMessage.setText("绘制新手势密码");
					mError.setVisibility(View.INVISIBLE);
					
					step = STEP_2;
					
					lockPatternView.clearPattern();
					lockPatternView.enableInput();
				}
				
				break;
		}
	}
}
