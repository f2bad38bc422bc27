/*
 * Shows the message-notification settings: a master switch for receiving pushes, plus sound and
 * vibration options that are visible only while the switch is on. Checkbox changes stay in the
 * views until onStop, which writes each one to SharedConfig only if it differs from the stored
 * value. Turning the switch on registers with the push service, using the logged-in user id when
 * there is one; turning it off unregisters. A change to sound or vibration rebuilds the push
 * notification builder.
 */
package com.galvonex.qinzaina.act;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.tencent.android.tpush.XGPushManager;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.config.SharedConfig;
import com.galvonex.qinzaina.tools.ToolUtil;

public class SetMessageActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

	private CheckBox mSwitchCheck;
	private CheckBox mVoiceCheck;
	private CheckBox mVibrateCheck;
	private View mTypeLay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_setting_message);
		
		mTypeLay = findViewById(R.id.type_lay);
		mVoiceCheck = (CheckBox)findViewById(R.id.type2);
		mVoiceCheck.setChecked(SharedConfig.messageSound(mContext));
		mVibrateCheck = (CheckBox)findViewById(R.id.type3);
		mVibrateCheck.setChecked(SharedConfig.messageVibrate(mContext));
		
		mSwitchCheck = (CheckBox)findViewById(R.id.type1);
		mSwitchCheck.setChecked(SharedConfig.receiveMessage(mContext));
		// Only the master switch has a listener; the other two boxes are read back when the screen
		// stops.
		mSwitchCheck.setOnCheckedChangeListener(this);
		// Called directly because the stored state was applied before the listener was attached.
		updateView(mSwitchCheck.isChecked());
	}
	
	private void updateView(boolean b){
		if(b){
			mTypeLay.setVisibility(View.VISIBLE);
		}else{
			mTypeLay.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton btn, boolean b) {
		switch (btn.getId()) {
		case R.id.type1:
			updateView(b);
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if(SharedConfig.receiveMessage(mContext) != mSwitchCheck.isChecked()){
			SharedConfig.setReceiveMessage(mContext, mSwitchCheck.isChecked());
			
			if(mSwitchCheck.isChecked()){
				if(LoginUtils.isLogin(this)){
					XGPushManager.registerPush(mContext, LoginUtils.getLoginInfo(mContext).userId);
				}else{
					XGPushManager.registerPush(mContext);
				}
			}else{
				XGPushManager.unregisterPush(this);
			}
		}
		
		boolean bChange = false;
		if(SharedConfig.messageSound(mContext) != mVoiceCheck.isChecked()){
			SharedConfig.setMessageSound(mContext, mVoiceCheck.isChecked());
			bChange = true;
		}
		
		if(SharedConfig.messageVibrate(mContext) != mVibrateCheck.isChecked()){
			SharedConfig.setMessageVibrate(mContext, mVibrateCheck.isChecked());
			bChange = true;
		}
		
		// One rebuild covers a change to either or both options.
		if(bChange){
			ToolUtil.setXGPushNotificationBuilder(mContext);
		}
	}

}
