/*
 * Shows the about screen by inflating its layout and filling the version text view with a fixed
 * prefix followed by the version name ToolUtil returns for mContext.
 */
package com.galvonex.qinzaina.act;

import android.os.Bundle;
import android.widget.TextView;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.tools.ToolUtil;

/**
 * About screen: shows the app version from the package info.
 */
public class AboutUsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the version view lookup returns null.
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.tvVersion)).setText("当前版本" + ToolUtil.getVersionName(mContext));
    }
}
