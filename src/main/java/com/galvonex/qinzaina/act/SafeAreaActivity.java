/*
 * Shows the current baby device's safe areas in a swipe-to-delete list and reloads them from the
 * server each time the screen resumes. onResume starts getAreaListTask, whose result builds a
 * SafeAreaAdapter and registers this activity as the list's delete and tap listener. The row's
 * delete button and the list's slide gesture both call onDelete, which stores the chosen area in
 * mSelectArea and starts deleteAreaTask. A successful delete starts a fresh list load, so the
 * screen is redrawn from server data rather than edited locally. Tapping a row opens
 * SafeAreaAddActivity with that area, and the add button opens it with no area.
 */
package com.galvonex.qinzaina.act;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.http.BarrierAccessor;
import com.galvonex.qinzaina.model.BabyDevice;
import com.galvonex.qinzaina.model.SafeArea;
import com.galvonex.qinzaina.model.SafeAreaListResult;
import com.galvonex.qinzaina.model.base.BaseResult;
import com.galvonex.qinzaina.tools.StringUtils;
import com.galvonex.qinzaina.view.delslide.DelSlideListView;
import com.galvonex.qinzaina.view.delslide.ListViewonSingleTapUpListenner;
import com.galvonex.qinzaina.view.delslide.OnDeleteListioner;

import java.util.ArrayList;

public class SafeAreaActivity extends BaseActivity implements OnClickListener, OnDeleteListioner, ListViewonSingleTapUpListenner {
	/**
	 * Set in onCreate from getCurrentBaby; its id is the key sent to listArea.
	 */
	private BabyDevice mBaby;
	private DelSlideListView mListView;
	private SafeAreaAdapter mAdapter;
	/**
	 * Replaced whole by each successful load; the item click handler and onDelete index into it by
	 * position, so it must be the list the adapter shows.
	 */
	private ArrayList<SafeArea> mAreaList;
	/**
	 * Passes the area chosen in onDelete to deleteAreaTask's background thread; it is set just
	 * before that task starts.
	 */
	private SafeArea mSelectArea;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_safearea);
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.add).setOnClickListener(this);
		
		mListView = (DelSlideListView) findViewById(R.id.area_list);
		
		// The position maps straight into mAreaList because the adapter is built from that same
		// list.
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Bundle bd = new Bundle();
				bd.putSerializable("SAFE_AREA", mAreaList.get(position));
				openActivity(SafeAreaAddActivity.class, bd);
			}
		});
		
		mBaby = getCurrentBaby();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.add:
			openActivity(SafeAreaAddActivity.class);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading here rather than in onCreate refreshes the list after returning from
		// SafeAreaAddActivity, where an area may have been added or changed.
		new getAreaListTask().execute();
	}

	@Override
	public void onSingleTapUp() {}

	@Override
	public boolean isCandelete(int position) { return true; }

	@Override
	public void onDelete(int ID) {
		// A null list or a position at or past its size does nothing; for example, with 2 areas an
		// ID of 2 is ignored.
		if (mAreaList != null && ID < mAreaList.size()) {
			mSelectArea = mAreaList.get(ID);
			new deleteAreaTask().execute();
		}		
	}
	
	@Override
	public void onBack() {}
	
	private class getAreaListTask extends AsyncTask<Void, Void, SafeAreaListResult>{

		@Override
		protected void onPreExecute() {
			// Cancelling this dialog closes the whole screen, not only the request.
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在获取安全区域");
			mLoadingDlg.setCancelable(true);
			mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() { 
				public void onCancel(DialogInterface dialog) {
					finish();
			    }
			});
			super.onPreExecute();
		}

		@Override
		protected SafeAreaListResult doInBackground(Void... params) {
			// Runs on a background thread and reads mBaby, which onCreate sets before onResume can
			// start this task.
			return BarrierAccessor.listArea(mContext, mBaby.getId(), "1", "10");
		}

		@Override
		protected void onPostExecute(SafeAreaListResult result) {
			if (mLoadingDlg != null) mLoadingDlg.dismiss();
			// Only the "00" result code takes the path that fills the list; any other code shows
			// the server's description, and a null result shows a fixed message.
			if (result != null && result.getResult().equals("00")) {
				mAreaList = result.getList();
				if (mAreaList != null) {
					mAdapter = new SafeAreaAdapter(mContext, mAreaList);
					mListView.setAdapter(mAdapter);
					// The listeners are attached again on every load because each load builds a
					// new adapter.
					mListView.setDeleteListioner(SafeAreaActivity.this);
					mListView.setSingleTapUpListenner(SafeAreaActivity.this);
					mAdapter.setOnDeleteListioner(SafeAreaActivity.this);
				} else {
					// Clearing the adapter keeps rows from an earlier load from staying on screen.
					mListView.setAdapter(null);
				}
			} else {
				mListView.setAdapter(null);
				if (result != null) Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
				else {
					Toast.makeText(mContext, "查询失败，请稍后再试", Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}
	}	
	
	private class deleteAreaTask extends AsyncTask<Void, Void, BaseResult>{
		
		@Override
		protected void onPreExecute() {
			// Uses the same loading dialog field as the list task, and cancelling it also closes
			// the screen.
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在删除安全区域");
			mLoadingDlg.setCancelable(true);
			mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() { 
				public void onCancel(DialogInterface dialog) {
					finish();
			    }
			});
			super.onPreExecute();
		}

		@Override
		protected BaseResult doInBackground(Void... params) {
			// Reads mSelectArea, which onDelete sets on the UI thread before calling execute.
			return BarrierAccessor.deleteArea(mContext, mSelectArea);
		}

		@Override
		protected void onPostExecute(BaseResult result) {
			if (mLoadingDlg != null) mLoadingDlg.dismiss();
			if (result != null && result.getResult().equals("00")) {
				// On success the list is reloaded instead of the row being removed locally, so
				// positions and button tags follow the server's new list.
				new getAreaListTask().execute();
			} else {
				if (result != null) Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
				else {
					Toast.makeText(mContext, "查询失败，请稍后再试", Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Holds the same list reference it is given, so it shows exactly the list stored in mAreaList.
	 */
	private class SafeAreaAdapter extends BaseAdapter{
		private LayoutInflater mInflater = null;
		private ArrayList<SafeArea> mData;
		private OnDeleteListioner mOnDeleteListioner;
		
		public SafeAreaAdapter( Context context, ArrayList<SafeArea> data ) {
			mData = data;
			mInflater = LayoutInflater.from( context );
		}

		public void setOnDeleteListioner( OnDeleteListioner OnDelListioner ){
			this.mOnDeleteListioner = OnDelListioner;
		}

		@Override
		public int getCount() { return mData.size(); }

		@Override
		public Object getItem( int position ) { return mData.get( position ); }

		/**
		 * Ids are positions, so they shift after a delete and reload.
		 */
		@Override
		public long getItemId( int position ) { return position; }

		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			// A negative position is an error; a null list or a position past the end returns
			// convertView unchanged, which may be null.
			if( position < 0 )
				throw new AssertionError("tried to get a view out of range");
			
			if(mData == null || position >= mData.size())
				return convertView; 
			
			SafeArea currentData = mData.get( position );
			ViewHolder holder;
			
			// A recycled row reuses the ViewHolder stored in its tag and skips the findViewById
			// lookups.
			if( convertView != null ){
				holder = (ViewHolder) convertView.getTag();
			}else{
				convertView = mInflater.inflate( R.layout.activity_mine_safearea_item, null );
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById( R.id.name );
				holder.note = (TextView) convertView.findViewById( R.id.note );
				holder.delete_action = (TextView) convertView.findViewById( R.id.delete_action );
				convertView.setTag( holder );
			}
			holder.name.setText(currentData.getBarrierName());
			
			// When there is no address, the note asks the user to set a location and includes the
			// area's name.
			if (StringUtils.isEmpty(currentData.getBarrierAddr())) {
				holder.note.setText("点击设置" + currentData.getBarrierName() + "的位置");
			} else {
				holder.note.setText(currentData.getBarrierAddr());
			}
			
			
			// The position is set again on every call because a recycled row may now show another
			// position; a row first drawn at 5 and reused at 0 sends 0 to onDelete.
			holder.delete_action.setTag( Integer.valueOf( position ) );
			holder.delete_action.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View v) {
					Integer id = (Integer) v.getTag();
					if (mOnDeleteListioner != null ){
						mOnDeleteListioner.onDelete( id );
					}
				}
			});
			return convertView;
		}
		
		/**
		 * Caches the three text views of one row so that rebinding does not look them up again.
		 */
		class ViewHolder {
			public TextView name;
			public TextView note;
			public TextView delete_action;
		}
	}
}
