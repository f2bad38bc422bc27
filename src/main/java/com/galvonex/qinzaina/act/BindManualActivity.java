/*
 * Lets the user type a device barcode by hand and passes it on to the binding screen. When the
 * next button is tapped, empty input only shows a toast and the screen stays open. Any other code
 * goes to BindDeviceActivity in a Bundle under "DEVICE_CODE", and this screen then closes.
 */
package com.galvonex.qinzaina.act;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.tools.StringUtils;

/**
 * @description 手动输入条形码界面
 */
public class BindManualActivity extends BaseActivity {
    private EditText mCode;

    private View mNext;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_manual);

        mCode = (EditText) findViewById(R.id.code);
        mNext = findViewById(R.id.next);
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming first means input made only of spaces counts as empty and is rejected.
                String code = mCode.getText().toString().trim();
                if (StringUtils.isEmpty(code)) {
                    Toast.makeText(mContext, "请输入条形码", Toast.LENGTH_SHORT).show();
                } else {
                    Bundle bd = new Bundle();
                    bd.putString("DEVICE_CODE", code);
                    openActivity(BindDeviceActivity.class, bd);
                    finish();
                }
            }
        });
    }
}
