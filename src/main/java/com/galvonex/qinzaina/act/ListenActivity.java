/*
 * Shows the listen screen layout, adding no behaviour beyond what BaseActivity provides.
 */
package com.galvonex.qinzaina.act;

import android.os.Bundle;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;

public class ListenActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listen);
	}

}
