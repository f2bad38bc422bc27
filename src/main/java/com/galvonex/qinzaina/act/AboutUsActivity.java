package com.galvonex.qinzaina.act;

import android.os.Bundle;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.base.BaseActivity;

/**
 * Static screen: only inflates the about-us layout, no data or listeners.
 */
public class AboutUsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_aboutus);
    }
}
