/*
 * Collects and submits a payment for one of three methods chosen by the PAY_TYPE extra: bill
 * payment confirmed by an SMS code, Alipay for a chosen number of months, or an authorization card
 * number. initUI shows the matching layout and looks up only that layout's inputs, so mSmsCode,
 * mMonthTxt or mCardNum stay null for the other methods, and each later use is guarded by the same
 * pay type. Pressing pay checks the network and the required input, then payTask calls PayAccessor
 * on a background thread; success closes the screen, after opening AliWebPayActivity with the
 * returned URL for Alipay. For bill payment, GetSmsCodeTask requests a code and on success starts
 * a one-second Timer whose messages drive mHandler's countdown on the main thread.
 */
package com.galvonex.qinzaina.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.model.base.BaseResult;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.http.PayAccessor;
import com.galvonex.qinzaina.model.PayResult;
import com.galvonex.qinzaina.tools.StringUtils;
import com.galvonex.qinzaina.tools.UtiNetIO;

import java.util.Timer;
import java.util.TimerTask;

public class PayDetailActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Values of the PAY_TYPE extra; any other value makes initUI finish the activity.
	 */
	public static final int BILL_PAY_INDEX = 1;
	public static final int ALI_PAY_INDEX = 2;
	public static final int CARD_PAY_INDEX = 3;

	/**
	 * The SMS button counts down from mTimeCount seconds; mTimeIndex is raised once a second by
	 * the timer thread, which passes each value to the main thread in its message.
	 */
	private int mTimeCount = 30;
	private int mTimeIndex = 0;
	/**
	 * Fixed in onCreate; it selects the layout, the input check in onClick and the request made in
	 * payTask.
	 */
	private int mPayType;
	private View mBillLay;
	private View mAliLay;
	private View mCardLay;
	private TextView mBtnSmsCode;
	private EditText mSmsCode;
	private EditText mCardNum;
	private TextView mPayTypeTxt;
	private TextView mMonthTxt;
	private TextView mError;
	/**
	 * Created anew for each successful code request and cancelled by mHandler when the countdown
	 * ends.
	 */
	private Timer mCheckTimer;
	/**
	 * Months to buy with Alipay; always a value from mMonthList, because only the month dialog
	 * changes it.
	 */
	private int mMonth = 1;
	/**
	 * Parallel arrays: the label at index i describes mMonthList[i], so the dialog's chosen index
	 * maps straight to a month count.
	 */
	private String[] mMonthStrList = { "1个月", "3个月", "6个月", "12个月" };
	private int[] mMonthList = { 1, 3, 6, 12 };

	/**
	 * Message 1 comes from the countdown timer, with mTimeIndex as arg1; once it reaches mTimeCount
	 * the timer stops and the button can be pressed again. For example, at 5 the button shows "25秒".
	 */
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				if (msg.arg1 < mTimeCount) {
					mBtnSmsCode.setText(mTimeCount - msg.arg1 + "秒");
				} else {
					mBtnSmsCode.setText("获取验证码");
					// Cancelling stops further ticks; a tick already queued could reach this
					// branch again, and calling cancel on an already-cancelled Timer has no
					// effect.
					mCheckTimer.cancel();
					mBtnSmsCode.setClickable(true);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_pay_confirm);

		// Defaults to BILL_PAY_INDEX when the extra is missing.
		mPayType = this.getIntent().getIntExtra("PAY_TYPE", BILL_PAY_INDEX);
		mPayTypeTxt = (TextView) findViewById(R.id.pay_type);
		mError = (TextView) findViewById(R.id.error);
		mBillLay = (View) findViewById(R.id.bill_pay);
		mAliLay = (View) findViewById(R.id.ali_pay);
		mCardLay = (View) findViewById(R.id.card_pay);

		findViewById(R.id.pay).setOnClickListener(this);
		initUI(mPayType);
	}

	private void initUI(int payType) {
		switch (payType) {
		case BILL_PAY_INDEX:
			mPayTypeTxt.setText("电信账单支付");
			mBillLay.setVisibility(View.VISIBLE);
			mAliLay.setVisibility(View.GONE);
			mCardLay.setVisibility(View.GONE);

			TextView phone = (TextView) findViewById(R.id.phone);
			phone.setText(LoginUtils.getUserInfo(mContext).getPhone());

			mBtnSmsCode = (TextView) findViewById(R.id.BtnSmsCode);
			mBtnSmsCode.setOnClickListener(this);
			mSmsCode = (EditText) findViewById(R.id.SmsCode);
			break;
		case ALI_PAY_INDEX:
			mPayTypeTxt.setText("支付宝");
			mBillLay.setVisibility(View.GONE);
			mAliLay.setVisibility(View.VISIBLE);
			mCardLay.setVisibility(View.GONE);
			mMonthTxt = (TextView) findViewById(R.id.month_txt);
			// Appending "" turns the int into text; setText(int) would treat the number as a
			// resource id.
			mMonthTxt.setText(mMonth + "");
			findViewById(R.id.month_lay).setOnClickListener(this);
			break;
		case CARD_PAY_INDEX:
			mPayTypeTxt.setText("授权卡");
			mBillLay.setVisibility(View.GONE);
			mAliLay.setVisibility(View.GONE);
			mCardLay.setVisibility(View.VISIBLE);
			mCardNum = (EditText) findViewById(R.id.card_number);
			break;
		default:
			// An unknown pay type closes the screen before any input field is looked up.
			finish();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.BtnSmsCode) {
			// Each tap starts a new request; the button becomes unclickable only after a
			// successful response.
			new GetSmsCodeTask().execute();
		} else if (v.getId() == R.id.pay) {
			if (!UtiNetIO.isNetworkAvailable(this)) {
				Toast.makeText(this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
				return;
			}
			// Alipay needs no check here because mMonth always holds a value.
			switch (mPayType) {
			case BILL_PAY_INDEX:
				if (StringUtils.isEmpty(mSmsCode.getText().toString())) {
					Toast.makeText(this, "请输入短信验证码",
							Toast.LENGTH_LONG).show();
					return;
				}
				break;
			case CARD_PAY_INDEX:
				if (StringUtils.isEmpty(mCardNum.getText().toString())) {
					Toast.makeText(this, "请输入授权卡号",
							Toast.LENGTH_LONG).show();
					return;
				}
				break;

			default:
				break;
			}
			new payTask().execute();
		} else if (v.getId() == R.id.month_lay) {
			// Finds the index of the current month for the dialog's preselected item, so mMonth 6
			// gives index 2; mMonth is always in mMonthList, so the loop never runs past the end.
			int iCurrent = 0;
			for (; iCurrent < mMonthList.length; iCurrent++) {
				if (mMonth == mMonthList[iCurrent]) {
					break;
				}
			}
			new AlertDialog.Builder(mContext)
					.setTitle("购买月数")
					.setSingleChoiceItems(mMonthStrList, iCurrent,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// whichButton is the index of the tapped item.
									mMonth = mMonthList[whichButton];
									mMonthTxt.setText(mMonth + "");
									dialog.dismiss();
								}
							}).show();
		}
	}

	private class payTask extends AsyncTask<Void, Void, PayResult> {

		@Override
		protected void onPreExecute() {
			// Clears the previous error before a new attempt.
			mError.setText("");
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在申请支付");
			mLoadingDlg.setCancelable(true);
			mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			super.onPreExecute();
		}

		@Override
		protected PayResult doInBackground(Void... arg0) {
			PayResult result = null;
			// Bill payment and Alipay share submitPay, told apart by the "1" or "2" argument, and
			// Alipay sends an empty code; card payment uses funcardPay. The EditText contents are
			// read on the background thread.
			switch (mPayType) {
			case BILL_PAY_INDEX:
				result = PayAccessor.submitPay(mContext,
						mBaby.getPhone(), mSmsCode.getText().toString(), "1",
						mMonth);
				break;
			case ALI_PAY_INDEX:
				result = PayAccessor.submitPay(mContext,
						mBaby.getPhone(), "", "2", mMonth);
				break;
			case CARD_PAY_INDEX:
				result = PayAccessor.funcardPay(mContext,
						mBaby.getPhone(), mCardNum.getText().toString());
				break;
			}
			return result;
		}

		@Override
		protected void onPostExecute(PayResult result) {
			if (mLoadingDlg != null) {
				mLoadingDlg.dismiss();
			}
			if (result != null) {
				// On "00", Alipay must also return a pay URL; without one the description is
				// shown, and the return skips finish() so the screen stays. The other methods
				// finish at once.
				if (result.getResult().equals("00")) {
					if (mPayType == ALI_PAY_INDEX) {
						if (StringUtils.isEmpty(result.getPayUrl())) {
							Toast.makeText(mContext, result.getDescription(),
									Toast.LENGTH_SHORT).show();
							return;
						}
						Bundle bd = new Bundle();
						bd.putString("PAY_URL", result.getPayUrl());
						openActivity(AliWebPayActivity.class, bd);
					}
					finish();
				} else {
					// A server rejection is shown inline in mError, while a missing response
					// becomes a toast; in both cases the screen stays so the user can retry.
					mError.setText(result.getDescription());
				}
			} else {
				Toast.makeText(mContext, "支付失败，请重试", Toast.LENGTH_SHORT)
						.show();
			}
			super.onPostExecute(result);
		}

	}

	private class GetSmsCodeTask extends AsyncTask<Void, Void, BaseResult> {

		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在生成验证码");
			mLoadingDlg.setCancelable(true);
			mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			super.onPreExecute();
		}

		@Override
		protected BaseResult doInBackground(Void... arg0) {
			return PayAccessor.sendpaycode(mContext);
		}

		@Override
		protected void onPostExecute(BaseResult result) {
			super.onPostExecute(result);
			if (mLoadingDlg != null) {
				mLoadingDlg.dismiss();
			}
			if (result != null) {
				if (result.getResult().equals("00")) {
					// Blocks further code requests until the countdown ends.
					mBtnSmsCode.setClickable(false);
					// Reset before scheduling, so the first tick, sent at once with a delay of 0,
					// shows the full 30 seconds.
					mTimeIndex = 0;
					mCheckTimer = new Timer();
					mCheckTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							Message msg = new Message();
							msg.what = 1;
							// Runs on the Timer thread: each tick sends the current index to
							// mHandler and then raises it, so the values sent are 0, 1, 2 and so
							// on, one per second, until the handler cancels the timer at
							// mTimeCount.
							msg.arg1 = mTimeIndex;
							mHandler.sendMessage(msg);
							mTimeIndex++;
						}
					}, 0, 1000);
				} else {
					// The duration 1 is the value of Toast.LENGTH_LONG.
					Toast.makeText(mContext, result.getDescription(), 1).show();
				}
			} else {
				Toast.makeText(mContext, "验证码发送失败，请稍后再试", 1).show();
			}
		}

	}
}
