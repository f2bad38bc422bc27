/*
 * Lists the alarms of mBaby's device and lets the user open, add or delete them. Every onResume
 * starts getAlarmListTask, which fetches the list through DeviceAccessor and, on result "00",
 * builds a fresh AlarmListAdapter around it and registers this activity as delete and single-tap
 * listener on both the list view and the adapter. Tapping a row opens ClockDetailActivity with
 * that alarm; the add button opens it with no alarm unless five already exist. A delete request
 * comes to onDelete, which runs deleteAlarmListTask and refetches the list on success. The click
 * handler, the add check and onDelete all read mAlarmList, which is replaced only by a successful
 * fetch.
 */
package com.galvonex.qinzaina.act;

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
import com.galvonex.qinzaina.model.base.BaseListResult;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.http.DeviceAccessor;
import com.galvonex.qinzaina.model.DeviceAlarm;
import com.galvonex.qinzaina.model.DeviceTaskResult;
import com.galvonex.qinzaina.view.delslide.DelSlideListView;
import com.galvonex.qinzaina.view.delslide.ListViewonSingleTapUpListenner;
import com.galvonex.qinzaina.view.delslide.OnDeleteListioner;

import java.util.ArrayList;

/**
 * Implements both listener interfaces so getAlarmListTask can hand this activity to the slide list
 * view and the adapter; onDelete and isCandelete are the callbacks with effect.
 */
public class ClockActivity extends BaseActivity implements OnDeleteListioner,ListViewonSingleTapUpListenner
{
    private DelSlideListView mListView;
    private AlarmListAdapter mAdapter;
    /**
     * Last tapped alarm, used only to fill the extras passed to ClockDetailActivity.
     */
    private DeviceAlarm mAlarmClicked;
    /**
     * Null until a fetch returns a list; each successful fetch replaces the whole reference rather
     * than changing its contents.
     */
    private ArrayList< DeviceAlarm> mAlarmList;
    /**
     * Alarm chosen in onDelete; its id is what deleteAlarmListTask sends.
     */
    private DeviceAlarm mSelectAlarm;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_clock);
        mListView = (DelSlideListView)ClockActivity.this.findViewById(R.id.clock_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {           
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position indexes mAlarmList, which backs the adapter set in getAlarmListTask, so
                // positions match as long as the adapter is rebuilt with each new list.
                mAlarmClicked = mAlarmList.get(position);
                Bundle bd = new Bundle();
                // ClockDetailActivity reads this same "ALARM" key; opening it without the extra
                // puts it in add mode.
                bd.putSerializable("ALARM", mAlarmClicked);
                openActivity(ClockDetailActivity.class ,bd);                
            }
        });

        findViewById(R.id.add).setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // With five or more fetched alarms the add is refused with a toast. A null list
                // (no successful fetch yet) lets the add through.
                if(mAlarmList != null && mAlarmList.size()>=5){
                    Toast.makeText(mContext, "最多只能设定5个闹钟", Toast.LENGTH_SHORT).show();
                    return;
                }
                openActivity(ClockDetailActivity.class);

            }
        });

    }
    
    @Override
    protected void onResume()
    {
        // Fetching on every resume means returning from ClockDetailActivity after an add or update
        // shows the new list without any result callback.
        new getAlarmListTask().execute();
        super.onResume();
    }
    
    
    /**
     * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
     */
    class ViewHolder
    {
        public TextView time;
        public TextView days;
        public TextView delete_action;
        public View state;
    }
    
    /**
     * Adapts a list of DeviceAlarm rows; mData is the same list object as mAlarmList at creation,
     * so row positions index mAlarmList too.
     */
    private class AlarmListAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater = null;      
        private ArrayList<DeviceAlarm> mData;
        private boolean delete = false;
        public AlarmListAdapter(Context context, ArrayList<DeviceAlarm> data)
        {
            mData = data;            
            mInflater = LayoutInflater.from(context);
        }
        
        private OnDeleteListioner mOnDeleteListioner;
        public void setOnDeleteListioner(OnDeleteListioner lis)
        {
            mOnDeleteListioner = lis;
        }
        
        @Override
        public int getCount()
        {
            return mData.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The position doubles as the id, so ids are not stable across refetches.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A negative position throws, while a position past the end returns convertView
            // unchanged, which can be null.
            if (position < 0)
            {
                throw new java.lang.AssertionError("tried to get a view out of range");
            }

            if (mData == null || position >= mData.size())
            {
                return convertView;
            }
           
            DeviceAlarm currentData = mData.get(position);
            ViewHolder holder = null;
            // A recycled row already carries its ViewHolder in its tag; a new row is inflated and
            // gets one.
            if (convertView != null)
            {
                holder = (ViewHolder) convertView.getTag();
            }
            else
            {
                convertView = mInflater.inflate(R.layout.activity_mine_clock_item, null);
                holder = new ViewHolder();
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.days = (TextView) convertView.findViewById(R.id.days);
                
                holder.delete_action = (TextView) convertView.findViewById(R.id.delete_action);
                holder.state = (View)convertView.findViewById(R.id.state);
                convertView.setTag(holder);
            }
            
            holder.time.setText(currentData.getAlarmTime());
            holder.days.setText(currentData.getName());
            // Status "0" shows the state marker and any other value hides it; both branches are
            // needed because recycled rows keep the previous row's visibility.
            if(currentData.getSyncStatus().equals("0"))
                holder.state.setVisibility(View.VISIBLE);//未同步
            else
                holder.state.setVisibility(View.GONE);   
            
            
            // The position is re-tagged on every bind, because a recycled delete view would
            // otherwise report the row it last showed.
            holder.delete_action.setTag(position);
            holder.delete_action.setOnClickListener(new View.OnClickListener()
            {                
                @Override
                public void onClick(View v)
                {
                   // The tagged position goes straight to onDelete, which uses it as an index into
                   // mAlarmList.
                   Integer id = (Integer)v.getTag();
                   if(mOnDeleteListioner != null) mOnDeleteListioner.onDelete(id);
                }
            });
            return convertView;
        }
    }

    
    private class getAlarmListTask extends AsyncTask<Void, Void, BaseListResult<DeviceAlarm>>
    {
        @Override
        protected void onPreExecute()
        {
            // Stored in the shared mLoadingDlg so onPostExecute can dismiss it; cancelling the
            // dialog closes the whole screen instead of just the request.
            mLoadingDlg = LoadingDialog.show(mContext, "", "正在查询闹钟列表");
            mLoadingDlg.setCancelable(true);
            mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    ClockActivity.this.finish();
                }
            });
            
            super.onPreExecute();
        }

        @Override
        protected BaseListResult<DeviceAlarm> doInBackground(Void... params)
        {
            
            // Runs off the main thread, so only the network call happens here and all view changes
            // wait for onPostExecute.
            return DeviceAccessor.getAlarmList(mContext, mBaby.getDeviceId());
        }

        @Override
        protected void onPostExecute(BaseListResult<DeviceAlarm> result)
        {
            if (mLoadingDlg != null)
            {
                mLoadingDlg.dismiss();
            }
            // "00" is the success code; any other code or a null result falls to the failure
            // branch.
            if (result != null &&  result.getResult().equals("00"))
            {
                mAlarmList = result.getList();
                
                if(mAlarmList != null)
                {
                    // A new adapter for each list keeps adapter positions aligned with the current
                    // mAlarmList, and the listeners are re-attached to the new adapter.
                    mAdapter = new AlarmListAdapter(mContext, mAlarmList);
                    mListView.setAdapter(mAdapter);
                    mListView.setDeleteListioner(ClockActivity.this);
                    mListView.setSingleTapUpListenner(ClockActivity.this);
                    mAdapter.setOnDeleteListioner(ClockActivity.this);
                    
                }
                else
                {
                    // An empty response clears the view; mAlarmList is now null, so adds are
                    // allowed and onDelete ignores requests.
                    mListView.setAdapter(null);
                }
            }
            else
            {
                // The view is cleared but mAlarmList keeps the last successfully fetched list,
                // which the add limit and onDelete still read.
                mListView.setAdapter(null);
                if (result != null)
                {
                    // Only code "4015" shows the server's description; other failure codes clear
                    // the list silently.
                    if (result.getResult().equals("4015"))
                    {
                        Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Toast.makeText(mContext, "查询失败，请稍后再试", Toast.LENGTH_SHORT).show();
                }
            }
            super.onPostExecute(result);
        }
    }
    
    @Override
    public void onSingleTapUp()
    {
        
        
    }

    /**
     * Every row is reported as deletable.
     */
    @Override
    public boolean isCandelete(int position)
    {
        
        return true;
    }
    @Override
    public void onDelete(int ID)
    {
        // ID is a list position; with three alarms, ID 3 fails the size check and nothing is sent.
        if(mAlarmList == null ||!(ID < mAlarmList.size() )) return;
        mSelectAlarm = mAlarmList.get(ID);
        // The task receives the alarm's id string rather than its position, so a later refresh
        // cannot change which alarm is deleted.
        new deleteAlarmListTask().execute(mSelectAlarm.getId());
    }

    private class deleteAlarmListTask extends AsyncTask<String, Void, DeviceTaskResult>
    {
        @Override
        protected void onPreExecute()
        {
            mLoadingDlg = LoadingDialog.show(mContext, "", "正在删除闹钟");
            mLoadingDlg.setCancelable(true);
            mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                   ClockActivity.this.finish();
                }
            });
            super.onPreExecute();
        }

        @Override
        protected DeviceTaskResult doInBackground(String... params)
        {
            String alarmId = params[0];            
            // The delete request names both the alarm and mBaby's device.
            return DeviceAccessor.deleteAlarm(mContext, alarmId, mBaby.getDeviceId());
        }

        @Override
        protected void onPostExecute(DeviceTaskResult result)
        {
            if (mLoadingDlg != null)
            {
                mLoadingDlg.dismiss();
            }

            // On success the server's description is shown and the list is fetched again; a
            // failure shows the description, and no response shows a generic message.
            if (result != null && result.getResult().equals("00"))
            {
                Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
                new getAlarmListTask().execute();
            }
            else if(result != null){
                Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(mContext, "删除失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }

    @Override
    public void onBack()
    {
        
        
    }
   
}
