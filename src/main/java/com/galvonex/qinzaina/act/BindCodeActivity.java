/*
 * Reads a device code typed by the user. Once the trimmed code is non-empty, it passes it as
 * DEVICE_CODE to BindDeviceActivity and closes this screen.
 */
package com.galvonex.qinzaina.act;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.tools.StringUtils;

public class BindCodeActivity extends BaseActivity{
	
	
	private EditText mCode;
	private View mNext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_device_manual);
		
		mCode = (EditText) findViewById(R.id.code);
		mNext = findViewById(R.id.next);
		mNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leading and trailing spaces are dropped, so a code of only spaces counts as
				// empty and shows the prompt.
				String code = mCode.getText().toString().trim();
				if(StringUtils.isEmpty(code)){
					Toast.makeText(mContext, "请输入条形码", Toast.LENGTH_SHORT).show();
				}else{
					Bundle bd = new Bundle();
					bd.putString("DEVICE_CODE", code);
					openActivity(BindDeviceActivity.class, bd);
					// Finishing here means back from the bind screen skips this entry screen.
					finish();
				}
			}
		});
	}
}
