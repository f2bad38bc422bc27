/*
 * Shows the signed-in user's messages as a paged scroll list and lets the user clear them all or
 * swipe-delete one, switching between the clear button and the empty view as data arrives. The
 * base list class drives loading: startSearch asks updateSearchParams for request parameters,
 * getDataSet fetches a page, then updateUI or updateNoDataUI adjusts the views. Clearing and
 * deleting each run in an AsyncTask kept in a field so onDestroy can cancel it. Both tasks call
 * the same accessor method and differ only in whether a messageIds entry is sent. A successful
 * clear closes the screen, and a successful delete reloads page 1.
 */
package com.galvonex.qinzaina.act;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.adapter.MessageListAdapter;
import com.galvonex.qinzaina.adapter.base.BaseAdapter;
import com.galvonex.qinzaina.base.ScrollPageListActivity;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.dialog.RemindDialog;
import com.galvonex.qinzaina.http.MessageAccessor;
import com.galvonex.qinzaina.model.DataSet;
import com.galvonex.qinzaina.model.MessageItem;
import com.galvonex.qinzaina.tools.ToolUtil;
import com.galvonex.qinzaina.view.delslide.DelSlideListView;
import com.galvonex.qinzaina.view.delslide.OnDeleteListioner;

import java.util.HashMap;
import java.util.List;

/**
 * 消息盒子界面
 */
public class MessagesActivity extends ScrollPageListActivity<MessageItem> implements View.OnClickListener,OnDeleteListioner{

    /**
     * Starts hidden and is shown only once updateUI reports data.
     */
    private View mBtnClear;
    /**
     * Kept so a second confirmation can cancel a clear that is still running before starting a new
     * one, and so onDestroy can stop it.
     */
    private ClearTask mClearTask;
    /**
     * Holds only the most recently started delete, which is the one onDestroy cancels.
     */
    private DeleteTask mDeleteTask;
    private View mViewNull;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		mViewNull = findViewById(R.id.ViewNull);
		
        findViewById(R.id.btn_back).setOnClickListener(this);
        mBtnClear = findViewById(R.id.btn_clear);
        mBtnClear.setVisibility(View.GONE);
        mBtnClear.setOnClickListener(this);
		
		// Loads page 1. The list view is cast to DelSlideListView on the next line, so the layout
		// must supply that type or the cast throws ClassCastException.
		startSearch(1);
        ((DelSlideListView)getListView()).setDeleteListioner(this);
	}

    /**
     * isNewTask adds FLAG_ACTIVITY_NEW_TASK, which startActivity requires when context is not an
     * Activity, such as an application or service context.
     */
    public static void start(Context context, boolean isNewTask) {
        Intent it = new Intent(context, MessagesActivity.class);
        if (isNewTask) it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(it);
    }

    @Override
	protected void updateSearchParams(HashMap<String, String> hashParams) {
		// Adds the token and user id to the map it is given, so every page request carries them.
		hashParams.putAll(getParam());
	}

    @Override
	protected BaseAdapter<MessageItem> getAdapter(List<MessageItem> dataList) {
		return new MessageListAdapter(mContext, dataList,this);
	}

    @Override
	protected DataSet<MessageItem> getDataSet(HashMap<String, String> hashParams) throws Exception {
		return MessageAccessor.getMessage(mContext, hashParams);
	}

	@Override
	protected void updateUI(int totalSize) {
		super.updateUI(totalSize);
		// Runs each time a load returns data, so the broadcast is sent on every refresh, including
		// the reload after a delete.
		ToolUtil.sendMessageBroadcast(mContext, false);
		mViewNull.setVisibility(View.GONE);
		mBtnClear.setVisibility(View.VISIBLE);
	}

    @Override
	protected void updateNoDataUI() {
		super.updateNoDataUI();
        mViewNull.setVisibility(View.VISIBLE);
        mBtnClear.setVisibility(View.GONE);
	}

    @Override
	protected void onListItemClick(MessageItem data) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		// 清空
        case R.id.btn_clear:
            new RemindDialog.Builder(mContext).setTitle("提示").setMessage("确定清空消息吗？").setCancelable(true)
					.setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									// Only an unfinished task is cancelled; a finished one is
									// simply replaced.
									if (mClearTask != null && mClearTask.getStatus() != AsyncTask.Status.FINISHED) {
										mClearTask.cancel(true);
									}
									mClearTask = new ClearTask();
									mClearTask.execute();
								}
							}).show();
			break;
		default:
			break;
		}
	}

    private class ClearTask extends AsyncTask<Void, Void, Boolean> {

        LoadingDialog ld = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ld = LoadingDialog.show(mContext, "", "清空中...");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Sends the same request DeleteTask sends, but without a messageIds entry.
            return MessageAccessor.clearMessage(mContext, getParam());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (ld != null && ld.isShowing()) ld.dismiss();
            // On success the empty view is shown, and both the confirm button and cancelling the
            // dialog finish the activity.
            if (result) {
                mViewNull.setVisibility(View.VISIBLE);
                new RemindDialog.Builder(mContext).setTitle("提示").setMessage("清空成功").setCancelable(true).setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }).show();
            } else {
                // On failure the screen and list stay as they were.
                new RemindDialog.Builder(mContext).setTitle("提示").setMessage("清空失败").setCancelable(true).setPositiveButton("确定", null).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onPostExecute from touching dialogs of a destroyed activity, so the
        // loading dialog is closed here. An unfinished DeleteTask is cancelled too.
        if (mClearTask != null && mClearTask.getStatus() != AsyncTask.Status.FINISHED) {
            mClearTask.cancel(true);
            mClearTask.ld.dismiss();
        }
        if (mDeleteTask != null && mDeleteTask.getStatus() != AsyncTask.Status.FINISHED) {
            mDeleteTask.cancel(true);
            mDeleteTask.ld.dismiss();
        }
    }
    
    /**
     * Uses the same keys as getParam plus messageIds holding a single id, so id 42 gives
     * messageIds="42".
     */
    private HashMap<String, String> getDeleteParam(int id) {
        HashMap<String, String> hashParams = new HashMap<String, String>();
        hashParams.put("at", LoginUtils.getUserInfo(mContext).getToken());
        hashParams.put("userId", LoginUtils.getUserInfo(mContext).getId());
        hashParams.put("messageIds", String.valueOf(id));
        return hashParams;
    } 

	private HashMap<String, String> getParam() {
		HashMap<String, String> hashParams = new HashMap<String, String>();
		hashParams.put("at", LoginUtils.getUserInfo(mContext).getToken());
		hashParams.put("userId", LoginUtils.getUserInfo(mContext).getId());
		return hashParams;
	}

    @Override
    public boolean isCandelete(int position) {
        return true;
    }

    @Override
    public void onDelete(int ID) {
        MessageItem topic = getListData().get(ID);
        mDeleteTask = new DeleteTask();
        mDeleteTask.execute(topic.id);
    }

    @Override
    public void onBack() {
        
    }
    
    private class DeleteTask extends AsyncTask<Integer, Void, Boolean>{
        LoadingDialog ld=null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ld=LoadingDialog.show(mContext, "", "删除中...");
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            return MessageAccessor.clearMessage(mContext, getDeleteParam(params[0]));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(ld!=null&&ld.isShowing()) ld.dismiss();
            if(result){
                Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
                // Reloads from page 1 so the removed row disappears and updateUI or updateNoDataUI
                // resets the views.
                startSearch(1);
            }else
            new RemindDialog.Builder(mContext).setTitle("提示").setMessage("删除失败").setCancelable(true).setPositiveButton("确定", null).show();
        }
        
    }
}
