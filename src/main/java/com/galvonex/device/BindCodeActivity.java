/*
 * Lets the user type a device barcode by hand instead of scanning it. A non-empty, trimmed code is
 * passed on to BindDeviceActivity under the same "DEVICE_CODE" key that its onCreate reads.
 */
package com.galvonex.device;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.tools.StringUtils;

public class BindCodeActivity extends BaseActivity {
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
                // Trimming first means a field holding only spaces counts as empty and gets the
                // prompt toast.
                String code = mCode.getText().toString().trim();

                if (StringUtils.isEmpty(code)) {
                    Toast.makeText(mContext, "请输入条形码", Toast.LENGTH_SHORT).show();
                } else {
                    Bundle bd = new Bundle();
                    bd.putString("DEVICE_CODE", code);
                    openActivity(BindDeviceActivity.class, bd);
                    // Finishing here drops the manual-entry screen from the back stack, so leaving
                    // the bind screen does not return to it.
                    finish();
                }
            }
        });
    }
}
