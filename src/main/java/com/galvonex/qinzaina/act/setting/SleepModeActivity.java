/*
 * Shows the device's sleep-mode time block in a swipe-to-delete list and queries it from the
 * server again every time the screen resumes. onResume starts getSleepModeTask. A successful
 * result with data fills a one-row list and hides the add button; any other result drops the
 * adapter and shows the add button. Tapping the row opens SleepModeDetailActivity with the block
 * as "TIME_BLOCK" for editing, and the add button opens it with no block for creating one.
 * Deleting the row runs deleteSleepModeTask, which re-runs the query on success. Both tasks use
 * the inherited mLoadingDlg, and cancelling that dialog finishes this screen.
 */
package com.galvonex.qinzaina.act.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.http.DeviceAccessor;
import com.galvonex.qinzaina.model.DeviceSleepResult;
import com.galvonex.qinzaina.model.DeviceTaskResult;
import com.galvonex.qinzaina.model.DeviceTimeBlock;
import com.galvonex.qinzaina.view.delslide.DelSlideListView;
import com.galvonex.qinzaina.view.delslide.ListViewonSingleTapUpListenner;
import com.galvonex.qinzaina.view.delslide.OnDeleteListioner;

import java.util.ArrayList;

public class SleepModeActivity extends BaseActivity implements OnDeleteListioner, ListViewonSingleTapUpListenner {

	private SleepModeAdapter mAdapter;
	private DelSlideListView mListView;
	/**
	 * Null until the first successful load that returns data, which onDelete checks. Each such
	 * load rebuilds it with exactly one block, and the adapter holds this same list object.
	 */
	private ArrayList<DeviceTimeBlock> mSleepModeList;
	/**
	 * Set on row tap and on delete, but the delete request does not read it because it deletes by
	 * device id.
	 */
	private DeviceTimeBlock mSleepModeClicked;
	private View mAddBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_device_sleepmode);

		mListView = (DelSlideListView) findViewById(R.id.sleep_list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes mSleepModeList, which is the list the adapter draws, so the row
				// and the block match.
				mSleepModeClicked = mSleepModeList.get(position);
				Bundle bd = new Bundle();
				bd.putSerializable("TIME_BLOCK", mSleepModeClicked);
				openActivity(SleepModeDetailActivity.class, bd);
			}
		});

		mAddBtn = findViewById(R.id.add);
		mAddBtn.setVisibility(View.VISIBLE);
		mAddBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bd = new Bundle();
				// The bundle carries no "TIME_BLOCK", so the detail screen receives null and
				// builds a new default block.
				openActivity(SleepModeDetailActivity.class, bd);
			}
		});
	}

	@Override
	protected void onResume() {
		// Running the query on every resume means that returning from the detail screen after a
		// save or add shows the server's current block.
		new getSleepModeTask().execute();
		super.onResume();
	}

	private class getSleepModeTask extends AsyncTask<Void, Void, DeviceSleepResult> {
		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在查询休眠模式");
			// Cancelling the loading dialog closes the whole screen rather than leaving an
			// unloaded list behind.
			mLoadingDlg.setCancelable(true);
			mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					SleepModeActivity.this.finish();
				}
			});
			super.onPreExecute();
		}

		@Override
		protected DeviceSleepResult doInBackground(Void... params) {
			return DeviceAccessor.getSleepMode(mContext, mBaby.getDeviceId());
		}

		@Override
		protected void onPostExecute(DeviceSleepResult result) {
			if (mLoadingDlg != null) {
				mLoadingDlg.dismiss();
			}

			// Only the result code "00" counts as success.
			if (result != null && result.getResult().equals("00")) {// 成功
				if (result.getData() != null) {
					mSleepModeList = new ArrayList<DeviceTimeBlock>();
					mSleepModeList.add(result.getData());
					// The listeners are wired only when the adapter is created; it is then reused
					// across refreshes until a load leaves the list empty.
					if (mAdapter != null) {
						mAdapter.updateDate(mSleepModeList);
					} else {
						mAdapter = new SleepModeAdapter(mContext, mSleepModeList);
						mListView.setAdapter(mAdapter);
						mListView.setDeleteListioner(SleepModeActivity.this);
						mListView.setSingleTapUpListenner(SleepModeActivity.this);
						mAdapter.setOnDeleteListioner(SleepModeActivity.this);
					}
					// While a block exists the add button is hidden, so this screen offers at most
					// one sleep block.
					mAddBtn.setVisibility(View.GONE);
				} else {
					mAddBtn.setVisibility(View.VISIBLE);
					// Detaching the adapter clears any stale row; the detached adapter is dropped
					// so the next success builds and attaches a fresh one.
					mListView.setAdapter(null);
					mAdapter = null;
				}
			} else {
				// On a failed load the list is cleared as well. Only a "4015" code shows the
				// server's description; other non-"00" codes fail silently, and a null result
				// shows a generic message.
				mAddBtn.setVisibility(View.VISIBLE);
				mListView.setAdapter(null);
				mAdapter = null;
				if (result != null) {
					if (result.getResult().equals("4015")) {
						Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
					}
				} else {// 失败
					Toast.makeText(mContext, "查询失败，请稍后再试", Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}
	}

	private class deleteSleepModeTask extends AsyncTask<String, Void, DeviceTaskResult> {
		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在删除休眠模式");
			mLoadingDlg.setCancelable(true);
			mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					SleepModeActivity.this.finish();
				}
			});
			super.onPreExecute();
		}

		@Override
		protected DeviceTaskResult doInBackground(String... params) {
			// The request is keyed by the device id alone, so the device's sleep mode is removed
			// whichever row was swiped.
			return DeviceAccessor.deleteSleepMode(mContext, mBaby.getDeviceId());
		}

		@Override
		protected void onPostExecute(DeviceTaskResult result) {
			if (mLoadingDlg != null) {
				mLoadingDlg.dismiss();
			}

			if (result != null && result.getResult().equals("00")) {// 成功
				// Re-querying after a delete makes the list and the add button reflect what the
				// server now holds, normally an empty list with the add button visible.
				new getSleepModeTask().execute();
			} else if (result != null) { // 删除失败
				Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, "删除失败，请稍后再试", Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(result);
		}
	}

	@Override
	public void onBack() {

	}

	@Override
	public boolean isCandelete(int position) {
		// Every row may be swiped to delete.
		return true;
	}

	@Override
	public void onDelete(int ID) {
		// ID is a row position. The bounds check drops a delete from a row that no longer exists,
		// for example after a refresh shrank the list.
		if (mSleepModeList != null && ID < mSleepModeList.size()) {
			mSleepModeClicked = mSleepModeList.get(ID);
			new deleteSleepModeTask().execute();
		}
	}

	@Override
	public void onSingleTapUp() {

	}

	private class SleepModeAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		private ArrayList<DeviceTimeBlock> mData;
		private boolean delete = false;
		private OnDeleteListioner mOnDeleteListioner;

		public SleepModeAdapter(Context context, ArrayList<DeviceTimeBlock> data) {
			mData = data;
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Replaces the backing list and redraws, keeping the same adapter and its listeners.
		 */
		public void updateDate(ArrayList<DeviceTimeBlock> data) {
			mData = data;
			notifyDataSetChanged();
		}

		public void setOnDeleteListioner(OnDeleteListioner mOnDeleteListioner) {
			this.mOnDeleteListioner = mOnDeleteListioner;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Negative positions throw. Positions at or beyond the data size skip binding and
			// return convertView unchanged.
			if (position < 0) {
				throw new AssertionError("tried to get a view out of range");
			}

			ViewHolder holder;
			if (mData != null && position < mData.size()) {
				DeviceTimeBlock currentData = mData.get(position);
				if (convertView != null) {
					holder = (ViewHolder) convertView.getTag();
				} else {
					convertView = mInflater.inflate(R.layout.activity_mine_clock_item, null);
					holder = new ViewHolder();
					holder.time = (TextView) convertView.findViewById(R.id.time);
					holder.days = (TextView) convertView.findViewById(R.id.days);
					holder.delete_action = (TextView) convertView.findViewById(R.id.delete_action);
					holder.state = convertView.findViewById(R.id.state);
					convertView.setTag(holder);
				}
				// Shows the range as begin-end, for example "08:00-16:00".
				holder.time.setText(new StringBuilder().append(currentData.getTimeBegin()).append("-").append(currentData.getTimeEnd()).toString());
				holder.days.setText(currentData.getName());
				// A sync status of "0" shows the state indicator; any other value hides it.
				if (currentData.getSyncStatus().equals("0")) {
					holder.state.setVisibility(View.VISIBLE);
				} else {
					holder.state.setVisibility(View.GONE);
				}

				// The position is stored on the delete button so that a recycled row reports its
				// current position when clicked.
				holder.delete_action.setTag(position);
				holder.delete_action.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Integer id = (Integer) v.getTag();
						if (mOnDeleteListioner != null) {
							mOnDeleteListioner.onDelete(id);
						}
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * Caches a row's child views in its tag so that recycled rows skip findViewById.
	 */
	class ViewHolder {
		public TextView time;
		public TextView days;
		public TextView delete_action;
		public View state;
	}
}
