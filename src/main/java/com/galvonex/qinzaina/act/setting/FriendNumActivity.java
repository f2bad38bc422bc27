/*
 * Shows the contacts list fetched for the current baby's device and lets the user rename an entry
 * through an input dialog or remove one through the list's delete action. Each server call runs in
 * an AsyncTask that shows a cancelable loading dialog, calls FamilyAccessor in the background and
 * reports the outcome in a toast. A successful rename or delete ("00") starts a new list query, so
 * the adapter is always rebuilt from server data rather than patched in place. Cancelling any
 * loading dialog closes the activity.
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
import com.galvonex.qinzaina.dialog.InputDialog;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.http.FamilyAccessor;
import com.galvonex.qinzaina.model.Contact;
import com.galvonex.qinzaina.model.DeviceTaskResult;
import com.galvonex.qinzaina.model.base.BaseListResult;
import com.galvonex.qinzaina.view.delslide.DelSlideListView;
import com.galvonex.qinzaina.view.delslide.ListViewonSingleTapUpListenner;
import com.galvonex.qinzaina.view.delslide.OnDeleteListioner;

import java.util.ArrayList;

public class FriendNumActivity extends BaseActivity implements OnDeleteListioner,ListViewonSingleTapUpListenner{
	private DelSlideListView mListView;
	private FirendListAdapter mAdapter;
	/**
	 * Replaced by each successful query and null before the first; click and delete positions
	 * index into this same list the adapter shows.
	 */
	private ArrayList<Contact> mNumList;
	/**
	 * Contact the pending rename or delete acts on, set just before the dialog or task starts.
	 */
	private Contact mSelectFriend;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_friendnum);
		mListView=(DelSlideListView) findViewById(R.id.friend_list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mSelectFriend=mNumList.get(position);
				new InputDialog.Builder(mContext)
				.setInitData(mSelectFriend.getName())
		        .setTitle("修改昵称")
		        .setHint("输入昵称")
		        .setPositiveButton("确定",new InputDialog.OnCheckComfirm() {
					
					@Override
					public void onComfirm(DialogInterface dialog, String input) {
						// The local contact takes the new name before the request, and the whole
						// contact object is handed to the update task.
						mSelectFriend.setName(input);
						new updateFirendTask().execute(mSelectFriend);
					}
				})
		        .setNegativeButton("取消",
		                new android.content.DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog,
		                            int which) {
		                    	 dialog.dismiss();
		                    }
		                }).show();
			}
		});
	}
	
	@Override
	protected void onResume() {
		// Runs on every resume, including the first one after onCreate, so the list is refetched
		// whenever the screen comes back into view.
		new getFirendListTask().execute();
		super.onResume();
	}
	@Override
	public void onBack() {
		
	}
	class ViewHolder {
		public TextView name;
		public TextView phone;
		public TextView delete_action;
	    public View state;
		
	}

	@Override
	public void onSingleTapUp() {
		
	}

	@Override
	public boolean isCandelete(int paramInt) {
		// Every row may be swiped for deletion.
		return true;
	}

	@Override
	public void onDelete(int ID) {
		// Guards against a position from a list that has since been replaced or shortened, and
		// against no list being loaded yet.
		if(mNumList==null||ID>=mNumList.size()){
			return;
		}
		mSelectFriend=mNumList.get(ID);
		// The server deletes by the contact's id, not by its list position.
		new deleteFirendTask().execute(mSelectFriend.getId());
	}
	
	/**
	 * Binds contacts to rows and forwards taps on a row's delete action to the registered
	 * OnDeleteListioner with the row position.
	 */
	private class FirendListAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;
		private ArrayList<Contact> mData;
		private boolean delete = false;

		public FirendListAdapter(Context context, ArrayList<Contact> data) {
			mData = data;
			mInflater = LayoutInflater.from(context);
		}

		
		private OnDeleteListioner mOnDeleteListioner;

		public void setOnDeleteListioner(
				OnDeleteListioner onDeleteListioner) {
			mOnDeleteListioner = onDeleteListioner;
		}
		
		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			// The id is just the position, so it does not identify a contact.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < 0)
				throw new AssertionError("tried to get a view out of range");
			// Past the end of the data, the given view is returned unchanged, which may be null.
			if (mData == null || position >= mData.size())
				return convertView;
			Contact currentData = mData.get(position);
			ViewHolder holder;
			// Recycled rows carry their ViewHolder in the tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.activity_mine_friendnum_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.name);
				holder.phone = (TextView) convertView
						.findViewById(R.id.phone);
				holder.delete_action=(TextView) convertView
				.findViewById(R.id.delete_action);
				holder.state=convertView.findViewById(R.id.state);
				convertView.setTag(holder);
			}
			// 此处以name填充
			holder.name.setText(currentData.getName());
			holder.phone.setText(currentData.getPhone());
			// The state view is shown only when the sync status is exactly "0"; any other value
			// hides it.
			if(currentData.getSyncStatus().equals("0")){
				holder.state.setVisibility(View.VISIBLE);
			}else{
				holder.state.setVisibility(View.GONE);
			}
			// The tag carries the current position, so a recycled row reports the row it now
			// shows; the click handler reads it back and passes it to onDelete.
			holder.delete_action.setTag(position);
			holder.delete_action.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Integer id=(Integer)v.getTag();
					if(mOnDeleteListioner!=null){
						mOnDeleteListioner.onDelete(id);
					}
				}
			});
			return convertView;
		}
	}
	
	private class getFirendListTask extends AsyncTask<Void, Void, BaseListResult<Contact>> {

		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在查询小伙伴列表");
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
		protected BaseListResult<Contact> doInBackground(Void... params) {
			return FamilyAccessor.getFirendNums(mContext, mBaby.getDeviceId());
		}

		@Override
		protected void onPostExecute(BaseListResult<Contact> result) {
			if (mLoadingDlg != null)
				mLoadingDlg.dismiss();
			// A null result clears the list and shows a generic failure toast; a non-"00" code
			// also clears it, but only code "4015" shows the server's description.
			if (result==null||!result.getResult().equals("00")) {
				mListView.setAdapter(null);
				if(result!=null){
					if(result.getResult().equals("4015")){
						Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(mContext, "查询失败，请稍后再试", Toast.LENGTH_SHORT).show();
				}
				
			} else {
				mNumList=result.getList();
				if(mNumList!=null){
					// A new adapter is built for each successful load, and the delete and tap
					// listeners are registered again on the list view and adapter.
					mAdapter = new FirendListAdapter(mContext, mNumList);
					mListView.setAdapter(mAdapter);
					mListView.setDeleteListioner(FriendNumActivity.this);
					mListView.setSingleTapUpListenner(FriendNumActivity.this);
					mAdapter.setOnDeleteListioner(FriendNumActivity.this);
				}else{
					mListView.setAdapter(null);
				}			
			}
			super.onPostExecute(result);
		}
	} 
	
	private class deleteFirendTask extends AsyncTask<String, Void, DeviceTaskResult> {

		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在删除小伙伴");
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
			String firendId=params[0];
			return FamilyAccessor.deleteFirend(mContext, firendId);
		}

		@Override
		protected void onPostExecute(DeviceTaskResult result) {
			if (mLoadingDlg != null)
				mLoadingDlg.dismiss();
			if (result!=null&&result.getResult().equals("00")) {
				Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
				// A successful delete reloads the whole list instead of removing the row locally.
				new getFirendListTask().execute();
			}else{
				if(result!=null){
					Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(mContext, "删除失败，请稍后再试", Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}
	}
	
private class updateFirendTask extends AsyncTask<Contact, Void, DeviceTaskResult> {

		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在更新小伙伴");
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
		protected DeviceTaskResult doInBackground(Contact... params) {
			Contact firend=params[0];
			return FamilyAccessor.updateFirend(mContext, firend);
		}

		@Override
		protected void onPostExecute(DeviceTaskResult result) {
			if (mLoadingDlg != null)
				mLoadingDlg.dismiss();
			if (result!=null&&result.getResult().equals("00")) {
				Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
				// A successful rename reloads the list, so the names shown come from the server.
				new getFirendListTask().execute();
			}else{
				if(result!=null){
					Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(mContext, "更新失败，请稍后再试", Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}
	}
}
