/*
 * Shows the device's alarms in a swipe-to-delete list and keeps that list in step with the server.
 * Each onResume reloads the list through getAlarmListTask, so edits made in ClockDetailActivity
 * show up on return. mAlarmList is shared by the click, add and delete handlers and is replaced on
 * each successful load. A row's delete action passes its position to onDelete, which runs
 * deleteAlarmListTask and reloads the list when the server answers "00".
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
import com.galvonex.qinzaina.model.DeviceAlarm;
import com.galvonex.qinzaina.model.DeviceTaskResult;
import com.galvonex.qinzaina.model.base.BaseListResult;
import com.galvonex.qinzaina.view.delslide.DelSlideListView;
import com.galvonex.qinzaina.view.delslide.ListViewonSingleTapUpListenner;
import com.galvonex.qinzaina.view.delslide.OnDeleteListioner;

import java.util.ArrayList;

public class ClockActivity extends BaseActivity implements OnDeleteListioner, ListViewonSingleTapUpListenner {
	
	private DelSlideListView mListView;
	private AlarmListAdapter mAdapter;
	/**
	 * Latest list from the server; null until the first successful load and after a failed one.
	 */
	private ArrayList<DeviceAlarm> mAlarmList;
	private DeviceAlarm mAlarmClicked;
	/**
	 * Alarm whose id is being sent to the server for deletion.
	 */
	private DeviceAlarm mSelectAlarm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_clock);
		
		mListView = (DelSlideListView) findViewById(R.id.clock_list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list position maps straight to mAlarmList, since the adapter is built on the
				// same list object.
				mAlarmClicked = mAlarmList.get(position); 
				Bundle bd = new Bundle();
				bd.putSerializable("ALARM", mAlarmClicked);
				// The "ALARM" extra puts ClockDetailActivity in edit mode; with no extra it adds a
				// new alarm.
				openActivity(ClockDetailActivity.class, bd);
			}
		});
		findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Caps the list at five alarms: with 5 loaded it shows a toast, with 4 it opens
				// the editor; a null list (not loaded yet) lets the add go through.
				if (mAlarmList != null && mAlarmList.size() >= 5 ) {
					Toast.makeText(mContext, "最多只能设定5个闹钟",Toast.LENGTH_SHORT).show();
				}else{
					openActivity(ClockDetailActivity.class);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		// Reloads on every resume, including return from the editor.
		new getAlarmListTask().execute();
		super.onResume();
	}
	
	/**
	 * Binds DeviceAlarm rows and forwards row delete taps to the registered OnDeleteListioner by
	 * position.
	 */
	private class AlarmListAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;
		private ArrayList<DeviceAlarm> mData;
		private OnDeleteListioner mOnDeleteListioner;
		private boolean delete = false;
		public AlarmListAdapter(Context context,ArrayList<DeviceAlarm> data) {
			mData = data;
			mInflater = LayoutInflater.from(context);
		}
		
		/**
		 * Swaps in a newly loaded list and redraws, so the adapter and list view are kept across
		 * reloads.
		 */
		public void updateDate(ArrayList<DeviceAlarm> data){
			mData = data;
			notifyDataSetChanged();
		}
		
		public void setOnDeleteListioner(OnDeleteListioner mOnDeleteListioner){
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
			// Ids are positions, not alarm ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (position < 0) {
				throw new AssertionError("tried to get a view out of range");
			}
			// Positions past the end of the data are not bound; the recycled view is returned as
			// it is.
			if (mData != null && position < mData.size()) {
				final DeviceAlarm currentData = mData.get(position);
				// Recycled rows already carry a ViewHolder in their tag, so the child views are
				// not looked up again.
				if (convertView != null) {
					holder = (ViewHolder) convertView.getTag();
				} else {
					convertView = mInflater.inflate(R.layout.activity_mine_clock_item, null);
					// Creates a ViewHolder and store references to the child views
		            // we want to bind data to.
					holder = new ViewHolder();
					
					holder.time =  (TextView) convertView.findViewById(R.id.time);
					holder.days =  (TextView) convertView.findViewById(R.id.days);
					holder.delete_action = (TextView) convertView.findViewById(R.id.delete_action);
					holder.state = convertView.findViewById(R.id.state);
					convertView.setTag(holder);
				}
				
				holder.time.setText(currentData.getAlarmTime());
				holder.days.setText(currentData.getName());
				
				if (currentData.getSyncStatus().equals("0")) {  //同步失败
					holder.state.setVisibility(View.VISIBLE);
				}else {
					holder.state.setVisibility(View.GONE);
				}
				
				// The position rides on the delete view's tag so the shared listener knows which
				// row was hit.
				holder.delete_action.setTag(position);
				holder.delete_action.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Integer id = (Integer) v.getTag();
						if(mOnDeleteListioner!=null){
							mOnDeleteListioner.onDelete(id);
						}
					}
				});
			}
			return convertView;
		}
	}
	
	class ViewHolder{
		public TextView time;
		public TextView days;
		public TextView delete_action;
		public View state;
	}
	
	@Override
	public void onSingleTapUp() {
		
	}

	@Override
	public boolean isCandelete(int position) {
		return true;
	}
	
	@Override
	public void onDelete(int ID) {
		// Guards against a stale position after the list has changed or been cleared.
		if (mAlarmList == null || ID >= mAlarmList.size()) return;
		mSelectAlarm = mAlarmList.get(ID);
		new deleteAlarmListTask().execute(mSelectAlarm.getId());
	}

	@Override
	public void onBack() {
		
	}

	
	/**
	 * Deletes one alarm by id on a background thread and shows a loading dialog while it runs.
	 */
	private class deleteAlarmListTask extends AsyncTask<String, Void, DeviceTaskResult> {

		@Override
		protected void onPreExecute() {
			 // 在发送数据前先显示进度对话框。  
			mLoadingDlg = LoadingDialog.show(mContext, "","正在删除闹钟");
			mLoadingDlg.setCancelable(true);
			// Cancelling the dialog closes the whole screen, not just the request.
			mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			super.onPreExecute();
		}

		@Override
		protected DeviceTaskResult doInBackground(String... params) {
			String alarmId = params[0];
			// Takes the alarm id and the current device id.
			return DeviceAccessor.deleteAlarm(mContext, alarmId, mBaby.getDeviceId());
		}

		@Override
		protected void onPostExecute(final DeviceTaskResult result) {
			if (mLoadingDlg != null) {
				mLoadingDlg.dismiss();
			}
			// "00" is the success code; the list is then fetched again rather than edited in
			// place.
			if (result != null && result.getResult().equals("00")) {
				new getAlarmListTask().execute();
			}else if(result != null){
				Toast.makeText(mContext,result.getDescription(),Toast.LENGTH_SHORT).show();
			}else {
				Toast.makeText(mContext,"删除失败，请稍后再试",Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Fetches the device's alarm list and (re)binds it to the list view.
	 */
	private class getAlarmListTask extends AsyncTask<Void, Void, BaseListResult<DeviceAlarm>> {

		@Override
		protected void onPreExecute() {
			 // 在发送数据前先显示进度对话框。  
			mLoadingDlg = LoadingDialog.show(mContext, "","正在查询闹钟列表");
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
		protected BaseListResult<DeviceAlarm> doInBackground(Void... params) {
			return DeviceAccessor.getAlarmList(mContext,mBaby.getDeviceId());
		}

		@Override
		protected void onPostExecute(final BaseListResult<DeviceAlarm> result) {
			if (mLoadingDlg != null) {
				mLoadingDlg.dismiss();
			}
			if (result != null && result.getResult().equals("00")) {
				mAlarmList = result.getList();
				if (mAlarmList != null) {
					// After the first load the existing adapter is reused; only the first load
					// wires the swipe, tap and delete listeners.
					if (mAdapter != null) {
						mAdapter.updateDate(mAlarmList);
					}else {
						// The adapter holds the same list object as mAlarmList, so positions from
						// either agree.
						mAdapter = new AlarmListAdapter(mContext,mAlarmList);
						
						mListView.setAdapter(mAdapter);
						mListView.setDeleteListioner(ClockActivity.this);
						mListView.setSingleTapUpListenner(ClockActivity.this);
						mAdapter.setOnDeleteListioner(ClockActivity.this);
					}
				}else {
					// A successful reply with no list clears the view.
					mListView.setAdapter(null);
					// the detached adapter must be recreated and attached on the next load
					mAdapter = null;
				}
			}else{
				// On failure the view, adapter and list are all cleared, so the add button skips
				// its five-alarm check until the next load.
				mListView.setAdapter(null);
				mAdapter = null;
				mAlarmList = null;
				if(result != null){
					// Of the error codes in a reply, only "4015" shows its description; the others
					// stay silent.
					if(result.getResult().equals("4015")){
						Toast.makeText(mContext,result.getDescription(),Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(mContext,"查询失败，请稍后再试",Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}
	}
	
}
