/*
 * Lets the user set or change the gesture-lock pattern through a three-step flow tracked in step.
 * If GestureLockUtil reports a lock already set, the flow starts by checking the old pattern
 * (STEP_1); otherwise it starts at drawing a new one (STEP_2). Each finished drawing arrives in
 * onPatternDetected, which moves between steps: the pattern from STEP_2 is kept and must be
 * redrawn the same at STEP_3 before it is saved and the activity finishes. The forgot link clears
 * login info and opens login, and a successful login there clears the stored pattern and jumps to
 * STEP_2.
 */
package com.galvonex.qinzaina.act;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.act.login.LoginActivity;
import com.galvonex.qinzaina.tools.GestureLockUtil;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.view.LockPatternView;
import com.galvonex.qinzaina.view.LockPatternView.Cell;
import com.galvonex.qinzaina.view.LockPatternView.DisplayMode;
import com.galvonex.qinzaina.view.LockPatternView.OnPatternListener;

import java.util.ArrayList;
import java.util.List;

public class LockSetupActivity extends BaseActivity implements OnPatternListener {
	private static final String TAG = "LockSetupActivity";

	private static final int STEP_1 = 1; // 验证旧手势密码
	private static final int STEP_2 = 2; // 绘制新手势密码
	private static final int STEP_3 = 3; // 确认新手势密码
	private LockPatternView lockPatternView;

	private TextView mMessage;
	private TextView mError;
	private View mForgot;

	private boolean confirm = false;
	/**
	 * Copy of the pattern drawn at STEP_2, compared against the STEP_3 drawing.
	 */
	private List<Cell> choosePattern;

	private int step;

	/**
	 * Request code for the login started from the forgot link, matched in onActivityResult.
	 */
	private final int LOGIN_RETURN = 1001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_lock);

		lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
		lockPatternView.setOnPatternListener(this);

		mMessage = (TextView) findViewById(R.id.message);
		mForgot = findViewById(R.id.forgot);
		if (GestureLockUtil.isLocked(this)) {
			// 已设置手势密码时，先验证旧密码
			mMessage.setText("绘制旧手势密码");
			step = STEP_1;
			mForgot.setVisibility(View.VISIBLE);
			mForgot.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					LoginUtils.clearLoginInfo(mContext);
					Intent intent = new Intent(mContext, LoginActivity.class);
					startActivityForResult(intent, LOGIN_RETURN);
				}
			});
		} else {
			// 找不到旧密码时
			mMessage.setText("绘制新手势密码");
			step = STEP_2;
		}

		mError = (TextView) findViewById(R.id.error);
		mError.setVisibility(View.INVISIBLE);

		// Starts from an empty grid that accepts input, whichever step was chosen above.
		lockPatternView.clearPattern();
		lockPatternView.enableInput();
	}

	@Override
	public void onPatternStart() {
		Log.d(TAG, "onPatternStart");
	}

	@Override
	public void onPatternCleared() {
		Log.d(TAG, "onPatternCleared");
	}

	@Override
	public void onPatternCellAdded(List<Cell> pattern) {
		Log.d(TAG, "onPatternCellAdded");
	}

	@Override
	public void onPatternDetected(List<Cell> pattern) {
		Log.d(TAG, "onPatternDetected");
		// The four-cell minimum is checked before the step switch, so it applies at every step and
		// leaves step unchanged.
		if (pattern.size() < 4) {
			lockPatternView.setDisplayMode(DisplayMode.Wrong);
			mError.setVisibility(View.VISIBLE);
			mError.setText("图案至少4个点，再来一次");
			lockPatternView.clearPattern();
			lockPatternView.enableInput();
		} else {
			switch (step) {
			case STEP_1:
				// 找到旧密码时,正确才能进入下一步，否则重新进行输入
				if (GestureLockUtil.checkPW(mContext, LockPatternView.patternToString(pattern))) {
					mMessage.setText("绘制新手势密码");
					mError.setVisibility(View.INVISIBLE);
					step = STEP_2;

					lockPatternView.clearPattern();
					lockPatternView.enableInput();
				} else {
					mError.setVisibility(View.VISIBLE);
					mError.setText("图案错误，请重新输入");
					// A wrong old pattern keeps the flow at STEP_1, so the user retries until it
					// matches or uses the forgot link.
					step = STEP_1;
					lockPatternView.setDisplayMode(DisplayMode.Wrong);
				}
				break;
			case STEP_2:
				choosePattern = new ArrayList<Cell>(pattern);
				mMessage.setText("确认新手势密码");
				mError.setVisibility(View.INVISIBLE);
				step = STEP_3;

				lockPatternView.clearPattern();
				lockPatternView.enableInput();
				break;
			case STEP_3:
				// List.equals compares cells in order, so the same four cells drawn in a different
				// order count as a mismatch and do not save.
				if (choosePattern.equals(pattern)) {
					GestureLockUtil.SavePW(this, LockPatternView.patternToString(choosePattern));

					finish();
				} else {
					mMessage.setText("绘制新手势密码");
					mError.setVisibility(View.VISIBLE);
					mError.setText("两次图案不一致，再来一次");
					lockPatternView.setDisplayMode(DisplayMode.Wrong);

					// A mismatch returns to STEP_2, so the next drawing replaces choosePattern and
					// must then be confirmed again.
					step = STEP_2;
				}
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case LOGIN_RETURN:
			// Only RESULT_OK resets the lock; a cancelled login leaves the flow at the step it was
			// on.
			if (resultCode == RESULT_OK) {
				// 重新登录，清除原手势密码，转入新密码输入阶段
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
