/*
 * Shows the splash layout and, when a network connection exists, asks MainApplication to load the
 * device list. When that request ends it waits SPLASHTIME, opens the novice guide or the main
 * screen, and closes itself. Without a network connection it shows a message and closes at once.
 */
package com.galvonex.qinzaina.act;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.galvonex.qinzaina.MainApplication;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.config.SharedConfig;
import com.galvonex.qinzaina.model.BabyDevice;
import com.galvonex.qinzaina.tools.ExitHelper;
import com.galvonex.qinzaina.tools.UtiNetIO;

import java.util.ArrayList;

public class AppStartActivity extends BaseActivity {

	/** 闪屏消息停留时间 */
	private int SPLASHTIME = 1000;

	private View view;
	private Animation animation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		view = View.inflate(this, R.layout.activity_app_start, null);
		setContentView(view);

		/** 无网络则不能进入APP */
		if (!UtiNetIO.isNetworkAvailable(this)) {
			Toast.makeText(this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
			finish();
		}else{
			((MainApplication)getApplication()).initDevice(mContext, new MainApplication.OnFinishTask() {
				
				@Override
				public void onSuccess(ArrayList<BabyDevice> data) {
					intoActivity();
				}
				
				@Override
				public void onFailed() {
					intoActivity();
				}
			});
		}
		
	}

	private void init() {
		animation = AnimationUtils.loadAnimation(this, R.anim.anim_splash);
		view.startAnimation(animation);

		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				intoActivity();
			}
		});
	}

	private void intoActivity() {

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				/** 这里判断是否首次登陆 */
				if (SharedConfig.showGuide(mContext)) {
					Bundle b = new Bundle();
					b.putBoolean("App_Start_Guide", true);
					openActivity(NoviceGuideActivity.class, b);
				} else {
					openActivity(MainActivity.class);
				}
				// Finishing keeps the splash out of the back stack, so back from the next screen
				// does not return here.
				finish();
			}
		}, SPLASHTIME);
	}

	@Override
	public void onBackPressed() {
		// Back on the splash screen goes through ExitHelper.exitApp rather than only closing this
		// activity.
		ExitHelper.exitApp(mContext);
	}

}
