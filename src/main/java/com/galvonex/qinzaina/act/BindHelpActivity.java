/*
 * Shows the pairing help screen. Its begin button clears the first-bind flag through DeviceConfig,
 * opens the QR scanner and finishes this screen, so pressing back from the scanner skips the help
 * page.
 */
package com.galvonex.qinzaina.act;

import android.os.Bundle;
import android.view.View;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.config.DeviceConfig;
import com.galvonex.zxing.activity.CaptureActivity;

/**
 * Class BindHelpActivity
 * 配对帮助
 */

public class BindHelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_help);

        findViewById(R.id.begin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceConfig.setBindDeviceFirst(mContext, false);
                openActivity(CaptureActivity.class);

                finish();
            }
        });
    }
}
