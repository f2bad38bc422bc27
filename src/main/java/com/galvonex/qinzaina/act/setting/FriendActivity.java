/*
 * Manages the contacts bound to the current device. Each onResume fetches the list with
 * getFirendListTask and binds it to a swipe-to-delete list. Tapping a row opens a name dialog that
 * renames the contact locally and sends it with updateFirendTask. A row's delete action reaches
 * onDelete through the adapter and sends deleteFirendTask. After a successful update or delete the
 * list is fetched again. mSelectFriend carries the chosen contact from the UI callbacks into these
 * tasks, and mNumList is the same list object the adapter renders.
 */
package com.galvonex.qinzaina.act.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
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
import com.galvonex.qinzaina.dialog.NameEditDialog;
import com.galvonex.qinzaina.http.DeviceSettingAccessor;
import com.galvonex.qinzaina.model.Contact;
import com.galvonex.qinzaina.model.DeviceTaskResult;
import com.galvonex.qinzaina.model.base.BaseListResult;
import com.galvonex.qinzaina.view.delslide.DelSlideListView;
import com.galvonex.qinzaina.view.delslide.ListViewonSingleTapUpListenner;
import com.galvonex.qinzaina.view.delslide.OnDeleteListioner;

import java.util.ArrayList;

/***
 * 小伙伴列表
 *
 */
public class FriendActivity extends BaseActivity implements OnDeleteListioner,ListViewonSingleTapUpListenner{
	private DelSlideListView mListView;
	private ArrayList<Contact> mNumList;
	private FirendListAdapter mAdapter;
	/**
	 * The contact last chosen by a tap or a delete. Renaming changes this object in place before
	 * it is sent.
	 */
	private Contact mSelectFriend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend);
		mListView = (DelSlideListView) findViewById(R.id.friend_list);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes mNumList directly, which is the adapter's own list.
				mSelectFriend = mNumList.get(position);
				//修改昵称
				new NameEditDialog.Builder(mContext)
				.setInitData(mSelectFriend.getName())
				.setTitle("修改昵称")
				.setHint("输入昵称")
				.setPositiveButton("确定",new NameEditDialog.OnCheckComfirm() {
							public void onComfirm(DialogInterface dialog,String input) {
								// The name is changed on the local object before the request. The
								// server copy is reloaded only if the update succeeds.
								mSelectFriend.setName(input);
								new updateFirendTask().execute(mSelectFriend);
								}
						    }
						)
				.setNegativeButton("取消",new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
							}
						}
						)
				.show();
			}
		});
	}

	@Override
	protected void onResume() {
		//获取小伙伴列表
		new getFirendListTask().execute();
		super.onResume();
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
		// ID is the row position taken from the delete_action tag. Positions beyond the list are
		// ignored, and the contact's own id, not the position, is sent to the server.
		if (mNumList != null && ID < mNumList.size()) {
			mSelectFriend = mNumList.get(ID);
			new deleteFirendTask().execute(mSelectFriend.getId());
		}
	}

	/**
	 * Renders the list object it is given without copying it, and reuses row views through a
	 * ViewHolder stored in each view's tag.
	 */
	private class FirendListAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		private ArrayList<Contact> mData;
		private OnDeleteListioner mOnDeleteListioner;
		private boolean delete = false;
		public FirendListAdapter(Context context, ArrayList<Contact> data) {
			mData = data;
			mInflater = LayoutInflater.from(context);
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// A negative position throws. A position at or beyond the list size returns
			// convertView unchanged, without binding it.
			if (position < 0) {
				throw new AssertionError("tried to get a view out of range");
			}

			if (mData != null && position < mData.size()) {
				Contact currentData = mData.get(position);
				ViewHolder holder;
				if (convertView != null) {
					holder = (ViewHolder) convertView.getTag();
				} else {
					convertView = mInflater.inflate(
							R.layout.layout_friend_list_item, null);
					holder = new ViewHolder();

					holder.name = (TextView) convertView
							.findViewById(R.id.name);
					holder.phone = (TextView) convertView
							.findViewById(R.id.phone);
					holder.delete_action = (TextView) convertView
							.findViewById(R.id.delete_action);
					holder.state = convertView
							.findViewById(R.id.state);
					convertView.setTag(holder);
				}
				
				    holder.name.setText(currentData.getName());
				    holder.phone.setText(currentData.getPhone());
				    // The state view is shown only when the sync status is exactly "0".
				    if(currentData.getSyncStatus().equals("0")){
				    	holder.state.setVisibility(View.VISIBLE);
				    }else{
				    	holder.state.setVisibility(View.GONE);
				    }	
					// The row position is stored on the delete view, and a new listener is
					// attached on every bind, because recycled views may now show a different row.
					holder.delete_action.setTag(position);
					holder.delete_action.setOnClickListener(new OnClickListener() {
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
	 * Caches a row's child views so getView avoids repeated findViewById calls when a view is
	 * reused.
	 */
	class ViewHolder {
		public TextView name;
		public TextView phone;
		public TextView delete_action;
		public View state;
	}

	@Override
	public void onBack() {

	}
	
	//获取小伙伴列表异步
	private class getFirendListTask extends AsyncTask<Void, Void, BaseListResult<Contact>>{
		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在查询小伙伴列表");
			mLoadingDlg.setCancelable(true);
			mLoadingDlg.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			super.onPreExecute();
		}
		@Override
		protected BaseListResult<Contact> doInBackground(Void... params) {
			return DeviceSettingAccessor.getFirendList(mContext, mBaby.getDeviceId());
		}
		@Override
		protected void onPostExecute(BaseListResult<Contact> result) {
			if(mLoadingDlg != null){
				mLoadingDlg.dismiss();
			}
			// On "00" with a list, a new adapter is built and all listeners are wired again on
			// every fetch. A null list clears the view. On failure the view is cleared: only code
			// "4015" shows the server description, other codes show nothing, and a null response
			// shows a generic message.
			if(result != null && result.getResult().equals("00")){
			    mNumList = result.getList();
			    if(mNumList != null){
			    	mAdapter = new FirendListAdapter(mContext, mNumList);
			    	mListView.setAdapter(mAdapter);
			    	mListView.setDeleteListioner(FriendActivity.this);
			    	mListView.setSingleTapUpListenner(FriendActivity.this);
			    	mAdapter.setOnDeleteListioner(FriendActivity.this);
			    }else{
			    	mListView.setAdapter(null);
			    }
			}
			else{
				mListView.setAdapter(null);
				if(result != null){
					if(result.getResult().equals("4015")){
						Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
					}
				}
				else{
					Toast.makeText(mContext, "查询失败，请稍后再试", Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}
	}
	
	//修改小伙伴异步
	private class updateFirendTask extends AsyncTask<Contact, Void, DeviceTaskResult>{
		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在更新小伙伴");
			mLoadingDlg.setCancelable(true);
			mLoadingDlg.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			super.onPreExecute();
		}

		@Override
		protected DeviceTaskResult doInBackground(Contact... params) {
			// Only the first contact passed is used.
			Contact firend = params[0];
			return DeviceSettingAccessor.updateFirend(mContext, firend);
		}
		@Override
		protected void onPostExecute(DeviceTaskResult result) {
			if(mLoadingDlg != null){
				mLoadingDlg.dismiss();
			}
			if(result != null && result.getResult().equals("00")){
				Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
				// On success the list is reloaded so names and sync status come from the server.
				new getFirendListTask().execute();
			}
			else{
				if(result != null)
					Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(mContext, "更新失败，请稍后再试", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	
	//删除小伙伴异步
	private class deleteFirendTask extends AsyncTask<String, Void, DeviceTaskResult>{
		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在删除小伙伴");
			mLoadingDlg.setCancelable(true);
			mLoadingDlg.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			super.onPreExecute();
		}

		@Override
		protected DeviceTaskResult doInBackground(String... params) {
			// Only the first id passed is used.
			String firendId = params[0];
			return DeviceSettingAccessor.deleteFirend(mContext, firendId);
		}
		@Override
		protected void onPostExecute(DeviceTaskResult result) {
			if(mLoadingDlg != null){
				mLoadingDlg.dismiss();
			}
			if(result != null && result.getResult().equals("00")){
				Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
				// On success the list is reloaded, so the removed row disappears only after the
				// server confirms.
				new getFirendListTask().execute();
			}
			else{
				if(result != null)
					Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(mContext, "删除失败，请稍后再试", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
