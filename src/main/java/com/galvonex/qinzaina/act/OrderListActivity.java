/*
 * Lists the orders for mBaby's phone and lets the user unsubscribe from eligible ones. Each
 * onResume starts getOrderListTask, which fetches the list through PayAccessor on a background
 * thread, then builds a fresh OrderListAdapter and sets it on mListView; a failed fetch shows a
 * toast and closes the screen. Rows with pay type "1" show a cancel area, and when their pay
 * status is "2" a confirmed tap runs cancelOrderTask, which refetches the whole list on success.
 * Both tasks store their loading dialog in the inherited mLoadingDlg, and cancelling either dialog
 * finishes the activity.
 */
package com.galvonex.qinzaina.act;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.model.base.BaseListResult;
import com.galvonex.qinzaina.model.base.BaseResult;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.dialog.RemindDialog;
import com.galvonex.qinzaina.http.PayAccessor;
import com.galvonex.qinzaina.model.Order;

import java.util.ArrayList;

public class OrderListActivity extends BaseActivity {
	private ListView mListView;
	/**
	 * Set by each successful fetch, and set to null when the response carries no list; the adapter
	 * keeps the list it was built with.
	 */
	private ArrayList<Order> mOrderList;
	private OrderListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_order);
		mListView = (ListView) findViewById(R.id.order_list);
	}

	@Override
	protected void onResume() {
		// Fetches on every resume, not only on creation, so orders changed elsewhere appear when
		// the user comes back; each call shows a new loading dialog.
		new getOrderListTask().execute();
		super.onResume();
	}

	/**
	 * Asks the server to unsubscribe for mBaby's phone; started only from the confirm dialog
	 * behind a row's cancel button.
	 */
	private class cancelOrderTask extends
			AsyncTask<Void, Void, BaseResult> {

		@Override
		protected void onPreExecute() {
			// Cancelling this dialog closes the whole activity, not just the request; the task
			// itself keeps running and its result still arrives, but fetches no list then.
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在退订");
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
			return PayAccessor.cancelOrder(mContext,
					mBaby.getPhone(), "安卓退订");
		}

		@Override
		protected void onPostExecute(BaseResult result) {
			if (mLoadingDlg != null) {
				mLoadingDlg.dismiss();
			}
			// Only a result code of "00" counts as success; the isFinishing check keeps a refetch,
			// and its dialog, from starting once the screen is closing.
			if (result != null && result.getResult().equals("00")) {
				if (!isFinishing())
					new getOrderListTask().execute();
			} else {
				// On failure the server's description is shown if a response arrived, otherwise a
				// generic message; unlike a failed fetch, the screen stays open.
				if (result != null) {
					Toast.makeText(mContext,
							result.getDescription(), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, "退订失败，请稍后再试",
							Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}
	}

	private class getOrderListTask extends
			AsyncTask<Void, Void, BaseListResult<Order>> {

		@Override
		protected void onPreExecute() {
			// Overwrites the shared mLoadingDlg reference; cancelOrderTask dismisses its own
			// dialog before starting this task, so the two dialogs do not overlap on that path.
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在查询订单列表");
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
		protected BaseListResult<Order> doInBackground(Void... arg0) {
			return PayAccessor.getOrderList(mContext,
					mBaby.getPhone());
		}

		@Override
		protected void onPostExecute(BaseListResult<Order> result) {
			if (mLoadingDlg != null) {
				mLoadingDlg.dismiss();
			}
			if (result != null && result.getResult().equals("00")) {
				// A successful fetch builds a new adapter rather than updating the old one; when
				// the list is null the ListView keeps whatever adapter it had.
				mOrderList = result.getList();
				if (mOrderList != null) {
					mAdapter = new OrderListAdapter(mContext, mOrderList);
					mListView.setAdapter(mAdapter);
				}
			} else {
				// A failed fetch shows the toast and then closes the activity, whether or not a
				// response arrived.
				if (result != null) {
					Toast.makeText(mContext,
							result.getDescription(), Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(mContext, "查询失败，请稍后再试",
							Toast.LENGTH_SHORT).show();
					finish();
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Binds each Order to one row of activity_mine_order_item, reusing rows through ViewHolder
	 * tags; it reads mData without a null check, and onPostExecute only constructs it with a
	 * non-null list.
	 */
	private class OrderListAdapter extends BaseAdapter {
		private ArrayList<Order> mData;
		private LayoutInflater mInflater = null;

		public OrderListAdapter(Context context, ArrayList<Order> orderList) {
			this.mData = orderList;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return this.mData.size();
		}

		@Override
		public Object getItem(int position) {
			return this.mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// assert valid parameters
			if (position < 0) {
				throw new AssertionError("tried to get a view out of range");
			}

			// Positions at or past the list size return convertView unchanged, which is null when
			// no recycled row was offered.
			if ((mData != null) && (position < mData.size())) {
				// inflate the view contents as necessary
				ViewHolder holder;
				// A recycled row already carries its ViewHolder as its tag, so the findViewById
				// lookups run once per inflated row.
				if (convertView != null) {
					holder = (ViewHolder) convertView.getTag();
				} else {
					// With a null parent the item root's layout attributes are not applied; the
					// ListView supplies default layout params.
					convertView = this.mInflater.inflate(
							R.layout.activity_mine_order_item, null);
					holder = new ViewHolder();
					holder.orderId = (TextView) convertView
							.findViewById(R.id.order_id);
					holder.time = (TextView) convertView
							.findViewById(R.id.time);
					holder.price = (TextView) convertView
							.findViewById(R.id.price);
					holder.monthNum = (TextView) convertView
							.findViewById(R.id.months);
					holder.name = (TextView) convertView
							.findViewById(R.id.name);
					holder.type = (TextView) convertView
							.findViewById(R.id.pay_type);
					holder.deadline = (TextView) convertView
							.findViewById(R.id.deadline);
					holder.totalPrice = (TextView) convertView
							.findViewById(R.id.total_price);
					holder.cancel = (TextView) convertView
							.findViewById(R.id.cancel);
					holder.cancelLay = convertView
							.findViewById(R.id.cancel_lay);

					convertView.setTag(holder);
				}

				Order currentData = this.mData.get(position);
				holder.orderId.setText(currentData.getId());
				// Every space in the creation time becomes a line break, so a date and time
				// separated by a space show on two lines.
				holder.time.setText(currentData.getCreateTime().replace(' ',
						'\n'));
				holder.price.setText("\uffe5" + currentData.getPrice());
				// Quantity is shown with an "x" prefix, so 3 becomes "x3".
				holder.monthNum.setText("x" + currentData.getQuantity());
				holder.name.setText(currentData.getPkgName());
				holder.type
						.setText(Order.getTypeStr(currentData.getPayType()));
				holder.deadline.setText(currentData.getEndDate());
				holder.totalPrice.setText(currentData.getAmt());
				// Both branches set visibility, text and clickability because a recycled row keeps
				// whatever the previous item set; pay status "2" gives an active button, any other
				// status a gray label that cannot be clicked.
				if (currentData.getPayType().equals("1")) {
					holder.cancelLay.setVisibility(View.VISIBLE);
					if (currentData.getPayStatus().equals("2")) {
						holder.cancel.setText("退订");
						holder.cancel.setClickable(true);
						holder.cancel.setBackgroundResource(R.drawable.qzn_color_blue_selector);
						// A new listener is attached on every bind and replaces any listener a
						// recycled row still holds.
						holder.cancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								new RemindDialog.Builder(mContext)
										.setTitle("提示")
										.setMessage("确定要退订吗？")
										.setCancelable(true)
										.setNegativeButton("取消", null)
										.setPositiveButton(
												"确定",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int id) {
														// The confirm dialog is dismissed before the task
														// starts, so the task's loading dialog is the only
														// one showing.
														dialog.dismiss();
														new cancelOrderTask()
																.execute();
													}
												}).show();
							}
						});
					} else {
						holder.cancel.setText("已退订");
						holder.cancel.setClickable(false);
						holder.cancel.setBackgroundResource(R.color.gray_bk);
					}
				} else {
					holder.cancelLay.setVisibility(View.GONE);
				}
			}

			return convertView;
		}
	}

	/**
	 * Holds one row's child views; stored as the row's tag when inflated and read back when the
	 * row is recycled.
	 */
	class ViewHolder {
		public TextView orderId;
		public TextView time;
		public TextView price;
		public TextView monthNum;
		public TextView name;
		public TextView type;
		public TextView deadline;
		public TextView totalPrice;
		public TextView cancel;
		public View cancelLay;
	}
}
