/*
 * Lets the user choose their relation to the child from six fixed roles or two custom-named ones,
 * and returns the choice to the caller. The selection is an index from 0 to 7 kept in
 * mFamilyIndex: 0 to 5 map to mNameList entries, while 6 and 7 take their name from the two text
 * fields. The caller's FAMILY_INDEX and FAMILY_NAME extras set the starting selection. Each tap
 * goes through setIcons to move the highlight, and Save sends both values back with RESULT_OK
 * under the same extra keys.
 */
package com.galvonex.qinzaina.act;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.tools.CustomLengthFilter;
import com.galvonex.qinzaina.tools.StringUtils;

public class MyRoleActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mFa;
    private ImageView mMa;
    private ImageView mGFa1;
    private ImageView mGMa1;
    private ImageView mGFa2;
    private ImageView mGMa2;
    private ImageView mOt1;
    private ImageView mOt2;
    private EditText mOtName1;
    private EditText mOtName2;

    private int mFamilyIndex;
    private String mFamilyName;

    /**
     * Positions match indexes 0 to 5 used by setIcons and the save handler, so reordering this
     * array changes which name each icon returns.
     */
    private String[] mNameList = new String[] { "爸爸", "妈妈", "爷爷", "奶奶", "外公", "外婆" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_babyinfo_role);

        // The index defaults to 0, the first role, when the caller passes none. The name only
        // pre-fills a custom field for index 6 or 7; for fixed roles it is replaced at save time.
        mFamilyIndex = getIntent().getIntExtra("FAMILY_INDEX", 0);
        mFamilyName = getIntent().getStringExtra("FAMILY_NAME");

        mFa = (ImageView) findViewById(R.id.father_icon);
        mMa = (ImageView) findViewById(R.id.mother_icon);
        mGFa1 = (ImageView) findViewById(R.id.grandfa_icon);
        mGMa1 = (ImageView) findViewById(R.id.grandma_icon);
        mGFa2 = (ImageView) findViewById(R.id.grandfa2_icon);
        mGMa2 = (ImageView) findViewById(R.id.grandma2_icon);
        mOt1 = (ImageView) findViewById(R.id.other1_icon);
        mOt2 = (ImageView) findViewById(R.id.other2_icon);
        mOtName1 = (EditText) findViewById(R.id.other1_text);
        mOtName1.setFilters(new InputFilter[] { new CustomLengthFilter(10) });
        mOtName2 = (EditText) findViewById(R.id.other2_text);
        mOtName2.setFilters(new InputFilter[] { new CustomLengthFilter(10) });

        findViewById(R.id.father_lay).setOnClickListener(this);
        findViewById(R.id.mother_lay).setOnClickListener(this);
        findViewById(R.id.grandfa_lay).setOnClickListener(this);
        findViewById(R.id.grandma_lay).setOnClickListener(this);
        findViewById(R.id.grandfa2_lay).setOnClickListener(this);
        findViewById(R.id.grandma2_lay).setOnClickListener(this);
        findViewById(R.id.other1_lay).setOnClickListener(this);
        findViewById(R.id.other2_lay).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        // Moving focus to this layout keeps either text field from holding focus when the screen
        // opens.
        findViewById(R.id.LayoutReceiveFocus).requestFocus();  
        
        setIcons(mFamilyIndex);

        if (mFamilyIndex == 6) {
            mOtName1.setText(mFamilyName);
        } else if (mFamilyIndex == 7) {
            mOtName2.setText(mFamilyName);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 爸爸
            case R.id.father_lay:
                setIcons(0);
                break;
            // 妈妈
            case R.id.mother_lay:
                setIcons(1);
                break;
            // 爷爷
            case R.id.grandfa_lay:
                setIcons(2);
                break;
            // 奶奶
            case R.id.grandma_lay:
                setIcons(3);
                break;
            // 外公
            case R.id.grandfa2_lay:
                setIcons(4);
                break;
            // 外婆
            case R.id.grandma2_lay:
                setIcons(5);
                break;
            // 其他1
            case R.id.other1_lay:
                setIcons(6);
                // Focus and the keyboard are requested after setIcons because setIcons hides the
                // keyboard. In the other order, the keyboard just opened would close again.
                mOtName1.requestFocus();
                showSoftInputFromWindow();
                break;
            // 其他2
            case R.id.other2_lay:
                setIcons(7);
                mOtName2.requestFocus();
                showSoftInputFromWindow();
                break;
            // 保存
            case R.id.save: {
                // A custom role needs a non-empty name from its field. On empty input the toast
                // shows and break leaves the switch, so the screen stays open. For example, with
                // index 7 and field text 舅舅, the result carries FAMILY_INDEX 7 and FAMILY_NAME 舅舅.
                if (mFamilyIndex == 6) {
                    mFamilyName = mOtName1.getText().toString();
                    if (StringUtils.isEmpty(mFamilyName)) {
                        Toast.makeText(mContext, "请输入称谓", Toast.LENGTH_SHORT).show();
                        break;
                    }
                } else if (mFamilyIndex == 7) {
                    mFamilyName = mOtName2.getText().toString();
                    if (StringUtils.isEmpty(mFamilyName)) {
                        Toast.makeText(mContext, "请输入称谓", Toast.LENGTH_SHORT).show();
                        break;
                    }
                } else {
                    // Here mFamilyIndex must be 0 to 5; index 3, for instance, returns 奶奶.
                    mFamilyName = mNameList[mFamilyIndex];
                }
                Intent intent = new Intent();
                intent.putExtra("FAMILY_INDEX", mFamilyIndex);
                intent.putExtra("FAMILY_NAME", mFamilyName);
                setResult(RESULT_OK, intent);
                finish();
            }
                break;
        }
    }

    /**
     * Stores the index as the current selection, resets all eight icons to their plain drawables,
     * then gives only the selected one its highlighted drawable. An index outside 0 to 7 leaves
     * every icon plain. The two custom slots reuse the father and mother drawables.
     */
    private void setIcons(int index) {
        mFamilyIndex = index;

        mFa.setBackgroundResource(R.drawable.qzn_icon_father);
        mMa.setBackgroundResource(R.drawable.qzn_icon_mother);
        mGFa1.setBackgroundResource(R.drawable.qzn_icon_grandfa1);
        mGMa1.setBackgroundResource(R.drawable.qzn_icon_grandma1);
        mGFa2.setBackgroundResource(R.drawable.qzn_icon_grandfa2);
        mGMa2.setBackgroundResource(R.drawable.qzn_icon_grandma2);
        mOt1.setBackgroundResource(R.drawable.qzn_icon_father);
        mOt2.setBackgroundResource(R.drawable.qzn_icon_mother);

        switch (mFamilyIndex) {
            case 0:
                mFa.setBackgroundResource(R.drawable.qzn_icon_father_hl);
                break;
            case 1:
                mMa.setBackgroundResource(R.drawable.qzn_icon_mother_hl);
                break;
            case 2:
                mGFa1.setBackgroundResource(R.drawable.qzn_icon_grandfa1_hl);
                break;
            case 3:
                mGMa1.setBackgroundResource(R.drawable.qzn_icon_grandma1_hl);
                break;
            case 4:
                mGFa2.setBackgroundResource(R.drawable.qzn_icon_grandfa2_hl);
                break;
            case 5:
                mGMa2.setBackgroundResource(R.drawable.qzn_icon_grandma2_hl);
                break;
            case 6:
                mOt1.setBackgroundResource(R.drawable.qzn_icon_father_hl);
                break;
            case 7:
                mOt2.setBackgroundResource(R.drawable.qzn_icon_mother_hl);
                break;
        }

        // Hiding the keyboard here closes it whenever a fixed role is picked after typing in a
        // custom field.
        hideSoftInputFromWindow();
    }

}
