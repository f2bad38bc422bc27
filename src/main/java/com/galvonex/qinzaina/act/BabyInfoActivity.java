/*
 * Edits a baby's profile: nickname, sex, birthday, weight, height, and the user's family role with
 * its icon. The profile comes from getCurrentBaby(), either at once or, when BIND_FLAG is true,
 * after MainApplication.initDevice reloads the device list behind a cancellable loading dialog.
 * initView copies the profile into the form. The role is changed through MyRoleActivity and comes
 * back in onActivityResult, and the birthday is changed through a DatePicker dialog. Save checks
 * that each text field is filled, builds a new BabyDevice that keeps the original id and name, and
 * sends it with SaveTask, which reloads the device list before closing.
 */
package com.galvonex.qinzaina.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.qinzaina.MainApplication;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.http.DeviceAccessor;
import com.galvonex.qinzaina.model.BabyDevice;
import com.galvonex.qinzaina.model.base.BaseResult;
import com.galvonex.qinzaina.tools.CustomLengthFilter;
import com.galvonex.qinzaina.tools.DateUtil;
import com.galvonex.qinzaina.tools.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BabyInfoActivity extends BaseActivity implements View.OnClickListener {
	
	
	
	private RadioGroup mRadioSex;
	private ImageView mUserIcon;
	private TextView mUserName;
	private EditText mBabyName, mWeight, mHeight;
	private TextView mBirthdayTxt;
	private AlertDialog.Builder timeDialog;
	/**
	 * Request code that ties the MyRoleActivity result back to onActivityResult.
	 */
	private final int MYROLE_RETURN = 1001;
	private final int PICK_DATE_DIALOG = 0;
	private int mYear, mMonth,mDay;
	/**
	 * Icons indexed by family index 0 to 7; the last two entries reuse the father and mother
	 * icons, and index 2, for example, shows qzn_icon_grandfa1.
	 */
	private int[] mIconList = new int[]{R.drawable.qzn_icon_father,R.drawable.qzn_icon_mother,R.drawable.qzn_icon_grandfa1,R.drawable.qzn_icon_grandma1,R.drawable.qzn_icon_grandfa2,R.drawable.qzn_icon_grandma2,R.drawable.qzn_icon_father,R.drawable.qzn_icon_mother};
	/**
	 * Current family index and role name; these are what Save sends, starting as index 0 and the
	 * father role until a profile or MyRoleActivity result replaces them.
	 */
	private int mCurrent = 0;
	private String mCurrentRole ="爸爸";
	private View mModify,mBirthdayLay,mSave;
	private BabyDevice mBaby;
	/**
	 * Read once in onCreate from the BIND_FLAG extra, defaulting to false.
	 */
	private boolean mBindFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_babyinfo);
		
		mRadioSex = (RadioGroup) findViewById(R.id.baby_sex);
		mUserIcon = (ImageView) findViewById(R.id.my_icon);
		mUserName = (TextView) findViewById(R.id.my_name);
		mBabyName = (EditText) findViewById(R.id.baby_name);
		// Nickname input is capped through CustomLengthFilter with a limit of 10.
		mBabyName.setFilters(new InputFilter[]{ new CustomLengthFilter(10)});
		// The hint is cleared while the field has focus and restored to the default nickname when
		// focus leaves.
		mBabyName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					mBabyName.setHint(null);
				}else{
					mBabyName.setHint("宝贝");
				}
				
			}
		});
		
		mWeight = (EditText) findViewById(R.id.baby_weight);
		mHeight = (EditText) findViewById(R.id.baby_height);
		mBirthdayTxt = (TextView) findViewById(R.id.baby_birthday);
		mModify = findViewById(R.id.modify);
		mModify.setOnClickListener(this);
		mSave = findViewById(R.id.BtnSave);
		mSave.setOnClickListener(this);
		mBirthdayLay = findViewById(R.id.baby_birthday_lay);
		mBirthdayLay.setOnClickListener(this);
		
		
		/**进入此页面有两种可能，第一种是已绑定宝贝点到此页面，此种情况OnCreate即可获取宝贝信息进行界面填充；第二种是未绑定宝贝（登陆前），
		 * 此页面需要进行查询宝贝信息操作才能显示
		 */
		mBindFlag = getIntent().getBooleanExtra("BIND_FLAG", false);
		if(mBindFlag){
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在查询宝贝信息");
			mLoadingDlg.setCancelable(true);
			// Cancelling the lookup closes the screen, because no profile would be available to
			// fill the form.
			mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			((MainApplication)getApplication()).initDevice(mContext, new MainApplication.OnFinishTask() {
				
				@Override
				public void onSuccess(ArrayList<BabyDevice> data) {
					if(mLoadingDlg != null){
						mLoadingDlg.dismiss();
					}
					// The profile is read only after the reload finishes.
					mBaby = getCurrentBaby();
					initView();
				}
				
				@Override
				public void onFailed() {
					if(mLoadingDlg != null){
						mLoadingDlg.dismiss();
					}
					Toast.makeText(mContext, "查询宝贝信息失败", Toast.LENGTH_SHORT).show();
					// A failed lookup leaves nothing to edit, so the screen closes after the
					// message.
					finish();
				}
			});
			
		}else{
			mBaby = getCurrentBaby();
			initView();
		}
		
		
		// Requests focus on icon_bb, away from the input fields, when the screen opens.
		findViewById(R.id.icon_bb).requestFocus();
	}
	
	
	private void initView(){
		
		// With no current baby the form keeps its layout defaults.
		if(mBaby != null){
			mCurrentRole = mBaby.getFamilyName();
			mCurrent = StringUtils.parseInt(mBaby.getFamilyIndex());
			// Indexes 0 to 7 match mIconList and also set the icon. Any other index leaves the
			// icon alone and shows the stored role name, or the father role when that name is
			// empty.
			if(mCurrent>=0&&mCurrent<8){
				mUserName.setText("我是宝贝的"+mBaby.getFamilyName());
				mUserIcon.setBackgroundResource(mIconList[mCurrent]);
			}else if(StringUtils.isEmpty(mBaby.getFamilyName())){
				mUserName.setText("我是宝贝的爸爸");
			}else{
				mUserName.setText("我是宝贝的"+mBaby.getFamilyName());
			}
			
			// Sex "1" selects radio0 and any other value selects radio1; Save maps them back the
			// same way.
			if(mBaby.getSex().equals("1")){
				mRadioSex.check(R.id.radio0);
			}else{
				mRadioSex.check(R.id.radio1);
			}
			
			if(!StringUtils.isEmpty(mBaby.getBirthday())){
				mBirthdayTxt.setText(mBaby.getBirthday());
			}else{
				// An empty stored birthday shows the current date instead, so the picker and the
				// save check start from text.
				mBirthdayTxt.setText(DateUtil.getCurrentDate());
			}
			
			if(!StringUtils.isEmpty(mBaby.getNickName())){
				mBabyName.setText(mBaby.getNickName());
			}
			
			// Weight and height pass through StringUtils.parseInt and are shown as whole numbers.
			mWeight.setText(StringUtils.parseInt(mBaby.getWeight())+"");
			mHeight.setText(StringUtils.parseInt(mBaby.getHeight())+"");
		}
		
	}
	
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.modify:
			Intent loginIntent = new Intent(mContext,MyRoleActivity.class);
			// The current index and name go out as FAMILY_INDEX and FAMILY_NAME, and the answer
			// returns under the same keys.
			loginIntent.putExtra("FAMILY_INDEX", mCurrent);
			loginIntent.putExtra("FAMILY_NAME", mCurrentRole);
			startActivityForResult(loginIntent, MYROLE_RETURN);
			break;

		case R.id.baby_birthday_lay:
			SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
			try {
				Date date = sdfDate.parse(mBirthdayTxt.getText().toString());
				// Date.getYear counts from 1900 and getMonth is zero-based like DatePicker, so
				// only the year is shifted. Text that does not parse as yyyy-MM-dd opens the
				// picker at year 2010, month index 0, day 1.
				mYear = date.getYear()+1900;
				mMonth = date.getMonth();
				mDay = date.getDate();
			} catch (ParseException e) {
				mYear = 2010;
				mMonth = 0;
				mDay = 1;
				e.printStackTrace();
			}
			final DatePicker mDatePicker = new DatePicker(mContext);
			mDatePicker.init(mYear, mMonth, mDay, null);
			timeDialog = new AlertDialog.Builder(mContext);
			timeDialog.setTitle(null);
			timeDialog.setIcon(null);
			timeDialog.setCancelable(true);
			timeDialog.setView(mDatePicker);
			// This button only dismisses, leaving mYear, mMonth and mDay as last parsed.
			timeDialog.setPositiveButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setNegativeButton("设定", new DialogInterface.OnClickListener() {
				// This button stores the picked values and writes them back as yyyy-MM-dd;
				// subtracting 1900 offsets what the Date constructor adds.
				public void onClick(DialogInterface dialog, int which) {
					mYear = mDatePicker.getYear();
					mMonth = mDatePicker.getMonth();
					mDay = mDatePicker.getDayOfMonth();
					SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
					Date date = new Date(mYear-1900,mMonth,mDay);
					mBirthdayTxt.setText(sdfDate.format(date));
				}
			}).create();
			timeDialog.show();
			break;
		case R.id.BtnSave:
			
			// Fields are checked in order and the first empty one stops Save with a message;
			// values are sent as typed, with no numeric check.
			String name = mBabyName.getText().toString();
			if(StringUtils.isEmpty(name)){
				Toast.makeText(this, "请填写宝贝姓名", Toast.LENGTH_LONG).show();
				break;
			}
			
			String birthday = mBirthdayTxt.getText().toString();
			if(StringUtils.isEmpty(birthday)){
				Toast.makeText(this, "请填写宝贝生日", Toast.LENGTH_LONG).show();
				break;
			}
			String weight = mWeight.getText().toString();
			if(StringUtils.isEmpty(weight)){
				Toast.makeText(this, "请填写宝贝体重", Toast.LENGTH_LONG).show();
				break;
			}
			String height = mHeight.getText().toString();
			if(StringUtils.isEmpty(height)){
				Toast.makeText(this, "请填写宝贝身高", Toast.LENGTH_LONG).show();
				break;
			}
			
			// Only id and name carry over from mBaby; everything else comes from the form and the
			// role fields.
			BabyDevice baby = new BabyDevice();
			baby.setId(mBaby.getId());
			baby.setName(mBaby.getName());
			baby.setNickName(name);
			// When neither button is checked, sex is left unset.
			if(mRadioSex.getCheckedRadioButtonId() == R.id.radio0){
				baby.setSex("1");
			}else if(mRadioSex.getCheckedRadioButtonId() == R.id.radio1){
				baby.setSex("0");
			}
			baby.setBirthday(birthday);
			baby.setWeight(weight);
			baby.setHeight(height);
			
			baby.setFamilyName(mCurrentRole);
			baby.setFamilyIndex(mCurrent+"");
			new SaveTask().execute(baby);
			
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case MYROLE_RETURN:
			if (resultCode == RESULT_OK) {
				// Only RESULT_OK changes the role; the returned index, 0 when absent, picks the
				// icon from mIconList.
				mCurrent = data.getIntExtra("FAMILY_INDEX", 0);
				mCurrentRole = data.getStringExtra("FAMILY_NAME");
				mUserName.setText("我是宝贝的"+mCurrentRole);
				mUserIcon.setBackgroundResource(mIconList[mCurrent]);
			}
			break;
		default:
			break;
		}
	}
	
	private class SaveTask extends AsyncTask<BabyDevice, Void, BaseResult> {

		@Override
		protected void onPreExecute() {
			// The dialog is kept in the shared mLoadingDlg field, and cancelling it closes the
			// screen while the update is still running.
			mLoadingDlg = LoadingDialog
					.show(mContext, "", "正在保存宝贝信息");
			mLoadingDlg.setCancelable(true);
			mLoadingDlg
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
			super.onPreExecute();
		}

		@Override
		protected BaseResult doInBackground(BabyDevice... params) {
			// Runs off the main thread, and the returned result, possibly null, decides the branch
			// in onPostExecute.
			return DeviceAccessor.updateDevice(mContext, params[0]);
		}

		@Override
		protected void onPostExecute(BaseResult result) {

			// A result code of "00" counts as success and triggers a device list reload; the
			// screen closes whether that reload succeeds or fails.
			if (result != null && result.getResult().equals("00")) {
				((MainApplication) getApplication()).initDevice(
						mContext, new MainApplication.OnFinishTask() {
							@Override
							public void onSuccess(ArrayList<BabyDevice> data) {
								if (mLoadingDlg != null) {
									mLoadingDlg.dismiss();
								}
								finish();
							}

							@Override
							public void onFailed() {
								if (mLoadingDlg != null) {
									mLoadingDlg.dismiss();
								}
								finish();
							}
						});
			} else if(result != null){
				if (mLoadingDlg != null) {
					mLoadingDlg.dismiss();
				}
				Toast.makeText(mContext, result.getDescription(),
						Toast.LENGTH_SHORT).show();
			}else{
				if (mLoadingDlg != null) {
					mLoadingDlg.dismiss();
				}
				Toast.makeText(mContext, "修改宝贝信息失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	}
	
}
