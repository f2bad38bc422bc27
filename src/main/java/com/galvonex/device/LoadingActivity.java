/*
 * Start screen for binding a device: its begin button sets DeviceConfig's bind-device-first flag
 * to false, opens the scanner, and finishes itself so going back from the scanner does not return
 * here.
 */
package com.galvonex.device;

import android.os.Bundle;
import android.view.View;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.config.DeviceConfig;
import com.galvonex.zxing.activity.CaptureActivity;

public class LoadingActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_loading);
		
		findViewById(R.id.begin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceConfig.setBindDeviceFirst(mContext, false);
				
				openActivity(CaptureActivity.class);
				
				LoadingActivity.this.finish();
			}
		});
	}
}
