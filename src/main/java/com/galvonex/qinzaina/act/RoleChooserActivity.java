/*
 * Lets the user pick one family role, either one of six fixed roles or one of two roles they name
 * themselves, and returns the chosen index and name to the caller. onCreate reads the incoming
 * ROLE_INDEX and ROLE_NAME extras, wires the click and focus listeners, and highlights the
 * starting role. After startup, every row tap or text-box focus goes through setIcons, the only
 * place mFamilyIndex changes. On save, the name comes from ROLE_LIST for indices 0–5 or from the
 * matching text box for 6 and 7, and an empty custom name blocks the return.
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

/**
 * 角色选择器
 */
public class RoleChooserActivity extends BaseActivity implements View.OnClickListener {

    public static final String ROLE_INDEX = "ROLE_INDEX";
    public static final String ROLE_NAME = "ROLE_NAME";
    // 名称列表
    public static String[] ROLE_LIST = { "爸爸", "妈妈", "爷爷", "奶奶", "外公", "外婆" };
    public static final int FATHER_INDEX = 0; // 父亲
    public static final int MOTHER_INDEX = 1; // 母亲
    public static final int GRANDFA1_INDEX = 2; // 爷爷
    public static final int GRANDMA1_INDEX = 3; // 奶奶
    public static final int GRANDFA2_INDEX = 4; // 外公
    public static final int GRANDMA2_INDEX = 5; // 外婆
    /**
     * The two custom roles lie past the end of ROLE_LIST, which is why save reads their names from
     * mOtName1 or mOtName2 instead.
     */
    public static final int OTHER1_INDEX = 6; // 其他男
    public static final int OTHER2_INDEX = 7; // 其他女

    /**
     * Only setIcons rewrites this after startup; the save branch reads it to decide where the name
     * comes from.
     */
    private int mFamilyIndex; // 当前选中的角色索引
    /**
     * The incoming value is only shown back to the user when the starting index is 6 or 7; for
     * fixed roles it is replaced from ROLE_LIST on save.
     */
    private String mFamilyName; // 当前角色称谓

    private ImageView mFa; // 爸爸
    private ImageView mMa; // 妈妈
    private ImageView mGFa1; // 爷爷
    private ImageView mGMa1; // 奶奶
    private ImageView mGFa2; // 外公
    private ImageView mGMa2; // 外婆
    private ImageView mOt1; // 其他男
    private ImageView mOt2; // 其他女
    private EditText mOtName1;
    private EditText mOtName2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_role_chooser);

        // A missing extra gives 0, so the father row starts highlighted.
        mFamilyIndex = getIntent().getIntExtra(ROLE_INDEX, 0);
        mFamilyName = getIntent().getStringExtra(ROLE_NAME);

        mFa = (ImageView) findViewById(R.id.father_icon);
        mMa = (ImageView) findViewById(R.id.mother_icon);
        mGFa1 = (ImageView) findViewById(R.id.grandfa_icon);
        mGMa1 = (ImageView) findViewById(R.id.grandma_icon);
        mGFa2 = (ImageView) findViewById(R.id.grandfa2_icon);
        mGMa2 = (ImageView) findViewById(R.id.grandma2_icon);
        mOt1 = (ImageView) findViewById(R.id.other1_icon);
        mOt2 = (ImageView) findViewById(R.id.other2_icon);

        mOtName1 = (EditText) findViewById(R.id.other1_text);
        // Both custom boxes get the same CustomLengthFilter(10) limit.
        mOtName1.setFilters(new InputFilter[] { new CustomLengthFilter(10) });
        // Focusing the box selects its custom role even without tapping the row, so typing a name
        // and selecting that role stay in step.
        mOtName1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) { // 如果获得焦点，则设置对应角色
                    setIcons(RoleChooserActivity.OTHER1_INDEX);
                }
            }
        });

        mOtName2 = (EditText) findViewById(R.id.other2_text);
        mOtName2.setFilters(new InputFilter[] { new CustomLengthFilter(10) });
        mOtName2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) { // 如果获得焦点，则设置对应角色
                    setIcons(RoleChooserActivity.OTHER2_INDEX);
                }
            }
        });

        findViewById(R.id.father_lay).setOnClickListener(this);
        findViewById(R.id.mother_lay).setOnClickListener(this);
        findViewById(R.id.grandfa_lay).setOnClickListener(this);
        findViewById(R.id.grandma_lay).setOnClickListener(this);
        findViewById(R.id.grandfa2_lay).setOnClickListener(this);
        findViewById(R.id.grandma2_lay).setOnClickListener(this);
        findViewById(R.id.other1_lay).setOnClickListener(this);
        findViewById(R.id.other2_lay).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);

        // 默认虚焦点以便输入框失去焦点
        findViewById(R.id.LayoutReceiveFocus).requestFocus();
        setIcons(mFamilyIndex);
        // Restores a previous custom name into its box; for example, index 7 with name "舅舅" fills
        // mOtName2.
        if (mFamilyIndex == OTHER1_INDEX) {
            mOtName1.setText(mFamilyName);
        }
        else if (mFamilyIndex == OTHER2_INDEX) {
            mOtName2.setText(mFamilyName);
        }
    }

    // 监听器
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.father_lay: {
                setIcons(FATHER_INDEX);
                break;
            }
            case R.id.mother_lay: {
                setIcons(MOTHER_INDEX);
                break;
            }
            case R.id.grandfa_lay: {
                setIcons(GRANDFA1_INDEX);
                break;
            }
            case R.id.grandma_lay: {
                setIcons(GRANDMA1_INDEX);
                break;
            }
            case R.id.grandfa2_lay: {
                setIcons(GRANDFA2_INDEX);
                break;
            }
            case R.id.grandma2_lay: {
                setIcons(GRANDMA2_INDEX);
                break;
            }
            case R.id.other1_lay: {
                setIcons(OTHER1_INDEX);

                // Order matters: setIcons, and the focus listener this request triggers, both hide
                // the keyboard, so showing it must come last or it would be hidden again at once.
                mOtName1.requestFocus();
                showSoftInputFromWindow(); // 显示输入键盘
                break;
            }
            case R.id.other2_lay: {
                setIcons(OTHER2_INDEX);

                mOtName2.requestFocus();
                showSoftInputFromWindow(); // 显示输入键盘
                break;
            }
            case R.id.save: {
                // For a custom role with an empty box, the toast appears and break leaves the
                // activity open with no result set; for example, index 6 with nothing typed stays
                // on screen.
                if (mFamilyIndex == OTHER1_INDEX) {
                    mFamilyName = mOtName1.getText().toString();
                    if (StringUtils.isEmpty(mFamilyName)) {
                        Toast.makeText(mContext, "请输入称谓", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
                else if (mFamilyIndex == OTHER2_INDEX) {
                    mFamilyName = mOtName2.getText().toString();
                    if (StringUtils.isEmpty(mFamilyName)) {
                        Toast.makeText(mContext, "请输入称谓", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
                else {
                    // For example, index 3 gives "奶奶".
                    mFamilyName = ROLE_LIST[mFamilyIndex];
                }

                // 传递参数并返回
                Intent intent = new Intent();
                intent.putExtra(ROLE_INDEX, mFamilyIndex);
                intent.putExtra(ROLE_NAME, mFamilyName);
                // The caller reads back the same ROLE_INDEX and ROLE_NAME keys it used to start
                // this activity.
                setResult(RESULT_OK, intent);
                finish();
                break;
            }
            default:
                break;
        }
    }

    /**
     * 设置对应角色图标
     * 
     * @param index 角色索引
     */
    private void setIcons(int index) {
        // Resets all eight icons to their normal drawables, then swaps only the selected one to
        // its _hl drawable, so at most one is highlighted; the two custom rows reuse the father
        // and mother images. Every call also hides the keyboard.
        mFamilyIndex = index;
        mFa.setBackgroundResource(R.drawable.role_father);
        mMa.setBackgroundResource(R.drawable.role_mother);
        mGFa1.setBackgroundResource(R.drawable.role_grandfa1);
        mGMa1.setBackgroundResource(R.drawable.role_grandma1);
        mGFa2.setBackgroundResource(R.drawable.role_grandfa2);
        mGMa2.setBackgroundResource(R.drawable.role_grandma2);
        mOt1.setBackgroundResource(R.drawable.role_father);
        mOt2.setBackgroundResource(R.drawable.role_mother);
        switch (mFamilyIndex) {
            case FATHER_INDEX:
                mFa.setBackgroundResource(R.drawable.role_father_hl);
                break;
            case MOTHER_INDEX:
                mMa.setBackgroundResource(R.drawable.role_mother_hl);
                break;
            case GRANDFA1_INDEX:
                mGFa1.setBackgroundResource(R.drawable.role_grandfa1_hl);
                break;
            case GRANDMA1_INDEX:
                mGMa1.setBackgroundResource(R.drawable.role_grandma1_hl);
                break;
            case GRANDFA2_INDEX:
                mGFa2.setBackgroundResource(R.drawable.role_grandfa2_hl);
                break;
            case GRANDMA2_INDEX:
                mGMa2.setBackgroundResource(R.drawable.role_grandma2_hl);
                break;
            case OTHER1_INDEX:
                mOt1.setBackgroundResource(R.drawable.role_father_hl);
                break;
            case OTHER2_INDEX:
                mOt2.setBackgroundResource(R.drawable.role_mother_hl);
                break;
            default:
                break;
        }

        hideSoftInputFromWindow(); // 隐藏输入键盘
    }
}
