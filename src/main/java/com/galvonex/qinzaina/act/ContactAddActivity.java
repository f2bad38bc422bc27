/*
 * Collects one new contact (role, phone, guard and no-disturb flags) and returns it to the caller
 * as a DeviceContact under CONTACT_ADD_RESULT. The caller's SETTING_GUARD and SETTING_NODISTURB
 * extras decide which flag rows are shown. Shown rows start checked and toggle when tapped, while
 * hidden rows stay unchecked. The role comes back from RoleChooserActivity through
 * onActivityResult, and the phone is checked before the result is returned.
 */
package com.galvonex.qinzaina.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.model.DeviceContact;

public class ContactAddActivity extends BaseActivity implements OnClickListener {

    public static final String CONTACT_ADD_RESULT = "CONTACT_ADD_RESULT";

    public static final String SETTING_GUARD = "SETTING_GUARD";

    public static final String SETTING_NODISTURB = "SETTING_NODISTURB";

    private TextView tvName;

    private EditText etPhone;

    private CheckBox checkGuard;

    private CheckBox checkNoDisturb;

    private View viewGuard;

    private View viewNoDisturb;

    private View viewSetting;

    /**
     * Index into RoleChooserActivity.ROLE_LIST; it starts at the first entry and is updated from
     * the chooser's result.
     */
    private int familyIndex = 0;

    private final int ROLE_CHOOSER = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_add);
        tvName = (TextView) findViewById(R.id.tvName);
        tvName.setText(RoleChooserActivity.ROLE_LIST[familyIndex]);
        findViewById(R.id.viewName).setOnClickListener(this);
        etPhone = (EditText) findViewById(R.id.etPhone);
        checkGuard = (CheckBox) findViewById(R.id.checkGuard);
        viewGuard = findViewById(R.id.viewGuard);
        checkNoDisturb = (CheckBox) findViewById(R.id.checkNoDisturb);
        viewNoDisturb = findViewById(R.id.viewNoDisturb);
        viewSetting = findViewById(R.id.viewSetting);

        // A missing extra defaults to true, so a caller that passes neither extra shows both rows.
        boolean canSettingGuard = getIntent().getBooleanExtra(SETTING_GUARD, true);
        boolean canSettingNoDisturb = getIntent().getBooleanExtra(SETTING_NODISTURB, true);
        if (canSettingGuard) {
            viewGuard.setVisibility(View.VISIBLE);
            viewGuard.setOnClickListener(this);
            checkGuard.setChecked(true);
        } else {
            viewGuard.setVisibility(View.GONE);
        }
        if (canSettingNoDisturb) {
            viewNoDisturb.setVisibility(View.VISIBLE);
            viewNoDisturb.setOnClickListener(this);
            checkNoDisturb.setChecked(true);
        } else {
            viewNoDisturb.setVisibility(View.GONE);
        }
        // The whole settings block is hidden when neither row is available.
        if (!canSettingGuard && !canSettingNoDisturb) {
            viewSetting.setVisibility(View.GONE);
        } else {
            viewSetting.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.btnCommit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.viewName:
            Intent roleIntent = new Intent(mContext, RoleChooserActivity.class);
            roleIntent.putExtra("ROLE_INDEX", familyIndex);
            // The current choice is passed so the chooser can start from it.
            roleIntent.putExtra("ROLE_NAME", tvName.getText());
            startActivityForResult(roleIntent, ROLE_CHOOSER);
            break;
        case R.id.viewGuard:
            checkGuard.toggle();
            break;
        case R.id.viewNoDisturb:
            checkNoDisturb.toggle();
            break;
        case R.id.btnCommit:
            // 校验电话号码
            if (invalidPhone(etPhone.getText().toString())) {
                // 无效
            } else {
                Intent intent = new Intent();
                DeviceContact contact = new DeviceContact();
                // Every contact built here gets the id "-1".
                contact.id = "-1";
                contact.familyName = tvName.getText().toString();
                contact.familyIndex = familyIndex;
                // A hidden row's checkbox is never checked, so its contact gets FLAG_OTHER or
                // FLAG_NODISTURB_NOT.
                if (checkGuard.isChecked()) {
                    contact.custodyFlg = DeviceContact.FLAG_GUARD;
                } else {
                    contact.custodyFlg = DeviceContact.FLAG_OTHER;
                }
                if (checkNoDisturb.isChecked()) {
                    contact.isNodisturb = DeviceContact.FLAG_NODISTURB;
                } else {
                    contact.isNodisturb = DeviceContact.FLAG_NODISTURB_NOT;
                }
                contact.phone = etPhone.getText().toString();
                intent.putExtra(CONTACT_ADD_RESULT, contact);
                setResult(RESULT_OK, intent);
                finish();
            }
            break;
        }
    }

    /**
     * Returns true when the phone must be rejected, after focusing the field and showing a toast.
     * The text is not trimmed and must be 7 to 15 ASCII digits: "1234567" passes, while "123456"
     * or "+861234567" fail.
     */
    private boolean invalidPhone(final String name) {
        boolean result = true;

        if (name == null || name.equals("")) {
            etPhone.requestFocus();
            Toast.makeText(this, "请输入电话号码", Toast.LENGTH_LONG).show();
        } else {
            if (!name.matches("[0-9]{7,15}")) {
                etPhone.requestFocus();
                Toast.makeText(this, "您输入电话号码有误，请重新输入", Toast.LENGTH_LONG).show();
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case ROLE_CHOOSER:
            if (resultCode == RESULT_OK) {
                // A cancelled chooser leaves the previous role and index unchanged.
                familyIndex = data.getIntExtra("ROLE_INDEX", 0);
                tvName.setText(data.getStringExtra("ROLE_NAME"));
            }
            break;
        }
    }
}
