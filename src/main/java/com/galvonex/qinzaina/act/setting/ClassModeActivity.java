/*
 * Shows the current device's time blocks as a list fetched from the server, and reloads it each
 * time the screen resumes. Tapping a row opens ClassModeDetailActivity with that block for
 * editing. The add button opens the same screen empty unless five blocks are already loaded. A
 * row's delete action reports its position to onDelete, which starts a delete task; on success the
 * list task runs again so the rows match the server. Both tasks show progress in the shared
 * mLoadingDlg, and cancelling that dialog closes the activity.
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
import com.galvonex.qinzaina.model.DeviceClassResult;
import com.galvonex.qinzaina.model.DeviceTaskResult;
import com.galvonex.qinzaina.model.DeviceTimeBlock;
import com.galvonex.qinzaina.view.delslide.DelSlideListView;
import com.galvonex.qinzaina.view.delslide.ListViewonSingleTapUpListenner;
import com.galvonex.qinzaina.view.delslide.OnDeleteListioner;

import java.util.ArrayList;

public class ClassModeActivity extends BaseActivity implements OnDeleteListioner, ListViewonSingleTapUpListenner{
	
	private DelSlideListView mListView;
	/**
	 * Last list the server returned; rows, clicks and deletes all index into it by position. It is
	 * null before the first successful query, and stays null when the server sends no list.
	 */
	private ArrayList<DeviceTimeBlock> mClassModeList;
	/**
	 * Block most recently tapped or picked for deletion.
	 */
	private DeviceTimeBlock mClassClicked;
	/**
	 * Built on the first successful non-null list and reused after that. It is reset to null when
	 * a query fails or returns no list, so the next success rebuilds it and registers the
	 * listeners again.
	 */
	private ClassModeAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_device_classmode);
		
		mListView = (DelSlideListView) findViewById(R.id.class_list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions line up with mClassModeList because the adapter is bound to that same
				// list.
				mClassClicked = mClassModeList.get(position);
				Bundle bd = new Bundle();
				// ClassModeDetailActivity reads this key; a block being present puts it in edit
				// mode instead of add mode.
				bd.putSerializable("TIME_BLOCK", mClassClicked);
				openActivity(ClassModeDetailActivity.class, bd);
			}
			
		});
		
		findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null list (not loaded yet, or the last query failed) lets the add go ahead.
				if(mClassModeList != null && mClassModeList.size() >= 5){
					Toast.makeText(mContext, "最多只能设定5个免打扰时段", Toast.LENGTH_SHORT).show();
				}else{
					openActivity(ClassModeDetailActivity.class);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		// Reloading on every resume picks up adds and edits made in the detail screen once it
		// finishes.
		new getClassModeListTask().execute();
		super.onResume();
	}

	@Override
	public void onBack() {
		
	}
	
	private class ClassModeAdapter extends BaseAdapter{
		
		private LayoutInflater mInflater = null;
		private ArrayList<DeviceTimeBlock> mData;
		
		private OnDeleteListioner mOnDeleteListioner;
		
		private boolean delete = false;
		
		public ClassModeAdapter(Context context,ArrayList<DeviceTimeBlock> data){
			this.mData = data;
			this.mInflater = LayoutInflater.from(context);
		}
		
		public void updateDate(ArrayList<DeviceTimeBlock> data){
			// Keeps the caller's list reference rather than a copy, so the adapter and
			// mClassModeList stay the same object.
			this.mData = data;
			this.notifyDataSetChanged();
		}
		
		public void setOnDeleteListioner(OnDeleteListioner l){
			this.mOnDeleteListioner = l;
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
			// Ids are row positions, not the blocks' server ids.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(position < 0){
				throw new AssertionError("tried to get a view out of range");
			}
			if(mData != null 
					&& position < mData.size()){
				DeviceTimeBlock currentData = mData.get(position);
				
				ViewHolder holder;
				
				// Recycled rows keep their ViewHolder in the view tag, so the lookups below run
				// only for newly inflated rows.
				if(convertView != null){
					holder = (ViewHolder) convertView.getTag();
				}else{
					convertView = mInflater.inflate(R.layout.activity_mine_clock_item, null);
					holder = new ViewHolder();
					holder.time = (TextView) convertView.findViewById(R.id.time);
					holder.days = (TextView) convertView.findViewById(R.id.days);
					holder.delete_action = (TextView) convertView.findViewById(R.id.delete_action);
					holder.state = (View) convertView.findViewById(R.id.state);
					convertView.setTag(holder);
				}
				
				// Begin "08:00" and end "16:00" display as "08:00-16:00".
				holder.time.setText(new StringBuilder(String.valueOf(currentData.getTimeBegin())).append("-").append(currentData.getTimeEnd()).toString());
				holder.days.setText(currentData.getName());
				
				// "0" marks a time block not yet synced to the device
				if(currentData.getSyncStatus().equals("0")){
					holder.state.setVisibility(View.VISIBLE);
				}else{
					holder.state.setVisibility(View.GONE);
				}
				
				
				// The position is stored again on every bind because a recycled view can move to
				// another row. The click listener reads it back to report the right index.
				holder.delete_action.setTag(position);
				holder.delete_action.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						Integer id = (Integer) v.getTag();
						if(mOnDeleteListioner != null){
							mOnDeleteListioner.onDelete(id);
						}
					}
					
				});
			}
			return convertView;
		}
		
	}
	
	class ViewHolder {
		public TextView time;
		public TextView days;
		public TextView delete_action;
		public View state;
	}

	@Override
	public void onSingleTapUp() {
		
	}

	@Override
	public boolean isCandelete(int ID) {
		return true;
	}

	@Override
	public void onDelete(int ID) {
		// Checks the position against the current list, which a refresh may have replaced since
		// the row was drawn.
		if(mClassModeList != null 
				&& ID < mClassModeList.size()){
			mClassClicked = mClassModeList.get(ID);
			// Sends the block's server id, not its list position.
			new deleteClassModeTask().execute( mClassClicked.getId());
		}
	}

	private class getClassModeListTask extends AsyncTask<Void, Void, DeviceClassResult>{

		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在查询时段列表");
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
		protected DeviceClassResult doInBackground(Void... params) {
			// Runs off the main thread; the device id comes from mBaby.
			return DeviceAccessor.getClassModeList(mContext, mBaby.getDeviceId());
		}
		
		@Override
		protected void onPostExecute(DeviceClassResult result) {
			if(mLoadingDlg != null){
				mLoadingDlg.dismiss();
			}
			// The code treats "00" as success.
			if(result != null
					&& result.getResult().equals("00")){
				mClassModeList = result.getDataList();
				if(mClassModeList != null){
					if(mAdapter != null){
						mAdapter.updateDate(mClassModeList);
					}else{
						mAdapter = new ClassModeAdapter(mContext, mClassModeList);
						mListView.setAdapter(mAdapter);
						mListView.setDeleteListioner(ClassModeActivity.this);
						mListView.setSingleTapUpListenner(ClassModeActivity.this);
						mAdapter.setOnDeleteListioner(ClassModeActivity.this);
					}
				}else{
					// A success with no list clears the view, so the next non-null list builds a
					// fresh adapter.
					mListView.setAdapter(null);
					mAdapter = null;
				}
			}else{
				mListView.setAdapter(null);
				mAdapter = null;
				if(result != null){
					// Only "4015" shows the server's description; other non-success codes clear
					// the list with no message.
					if(result.getResult().equals("4015")){
						Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(mContext, "查询失败，请稍后再试", Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}

	}
	
	private class deleteClassModeTask extends AsyncTask<String, Void, DeviceTaskResult>{

		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在删除时段");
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
		protected DeviceTaskResult doInBackground(String... params) {
			String classModeId = params[0];
			return DeviceAccessor.deleteClassMode(mContext, classModeId, mBaby.getDeviceId());
		}
		
		@Override
		protected void onPostExecute(DeviceTaskResult result) {
			if(mLoadingDlg != null){
				mLoadingDlg.dismiss();
			}
			if(result != null
					&& result.getResult().equals("00")){
				// Re-queries instead of removing the row locally, so positions stay aligned with
				// the server's list.
				new getClassModeListTask().execute();
			}else{
				if(result != null){
					Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(mContext, "删除失败，请稍后再试", Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}

	}

}
