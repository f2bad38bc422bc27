/*
 * Lists the family members for the current mBaby and, for an administrator, offers actions on the
 * other members. getFamilyListTask loads the list, initMine finds the signed-in user's entry and
 * decides whether mActionList exists, and FamilyListAdapter renders the rows. A row tap stores the
 * member in mMemberClicked, which the admin-transfer and delete tasks read in the background; each
 * of those tasks reloads the list on success. Every task shows the shared mLoadingDlg, and
 * cancelling that dialog finishes the activity.
 */
package com.galvonex.qinzaina.act;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.dialog.RemindDialog;
import com.galvonex.qinzaina.http.DeviceAccessor;
import com.galvonex.qinzaina.http.FamilyAccessor;
import com.galvonex.qinzaina.model.FamilyMember;
import com.galvonex.qinzaina.model.FamilyMemberListResult;
import com.galvonex.qinzaina.model.base.BaseResult;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.tools.PhoneUtil;

import java.util.ArrayList;

public class FamilyMemberActivity extends BaseActivity {
    private ListView mListView;
    private FamilyListAdapter mAdapter;
    /**
     * Replaced on each successful load; row positions in the list view index into it.
     */
    private ArrayList<FamilyMember> mFamilyList;
    /**
     * The signed-in user's own entry, set by initMine.
     */
    private FamilyMember mMine;
    /**
     * The member chosen by the last row tap. Both change tasks read it later, including from their
     * background threads.
     */
    private FamilyMember mMemberClicked;
    /**
     * Labels for the action dialog, in the order the switch in the click handler expects: 0 dials,
     * 1 transfers admin, 2 deletes. Null means no actions are offered.
     */
    private String[] mActionList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_familymember);
        mListView = (ListView) findViewById(R.id.member_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mMemberClicked = mFamilyList.get(position);

                // Tapping your own row does nothing.
                if (mMemberClicked.equals(mMine))
                    return;

                // Non-administrators have no action list, so their taps are ignored.
                if (mActionList == null)
                    return;

                new AlertDialog.Builder(mContext)
                        .setTitle("请选择")
                        .setSingleChoiceItems(mActionList, -1,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        switch (whichButton) {
                                            case 0:
                                                PhoneUtil.dialPhone(mContext, mMemberClicked.getPhone());
                                                break;
                                            case 1:
                                                // Transfer and delete both ask for confirmation
                                                // first; only the positive button starts the task.
                                                new RemindDialog.Builder(mContext)
                                                        .setTitle("提示")
                                                        .setMessage("确定要转让管理员吗？")
                                                        .setCancelable(true)
                                                        .setNegativeButton("取消", null)
                                                        .setPositiveButton("确定",
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                        dialog.dismiss();
                                                                        new changeAdminTask().execute();
                                                                    }
                                                                }).show();
                                                break;
                                            case 2:
                                                new RemindDialog.Builder(mContext)
                                                        .setTitle("提示")
                                                        .setMessage("确定要删除该家庭成员吗？")
                                                        .setCancelable(true)
                                                        .setNegativeButton("取消", null)
                                                        .setPositiveButton("确定",
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                        dialog.dismiss();
                                                                        new deleteFamilyMemberTask().execute();
                                                                    }
                                                                }).show();
                                                break;
                                        }
                                        // The choice dialog closes after any pick, while a
                                        // confirmation dialog opened above stays on screen.
                                        dialog.dismiss();
                                    }
                                }).show();

            }
        });
        // Loading starts right away. The list view has no adapter until the load succeeds, so no
        // tap can reach the still-null mFamilyList.
        new getFamilyListTask().execute();
    }

    /**
     * Scans every entry for the one whose user id equals the logged-in user's id, and the last
     * match wins. An admin flag of "1" enables the three actions; any other flag clears them. With
     * no match, mMine and mActionList keep their earlier values. getUserId and getAdminFlg must
     * not return null, since equals is called on them.
     */
    private void initMine(ArrayList<FamilyMember> list) {
        if (list == null)
            return;
        for (FamilyMember item : list) {
            if (item.getUserId().equals(LoginUtils.getUserInfo(mContext).getId())) {
                mMine = item;
                if (mMine.getAdminFlg().equals("1"))
                    mActionList = new String[]{"拨打电话", "转让管理员", "删除"};
                else
                    mActionList = null;
            }
        }
    }

    /**
     * Adapter over the member list it is given. It keeps that list, so the activity builds a new
     * adapter after each reload.
     */
    private class FamilyListAdapter extends BaseAdapter {

        private ArrayList<FamilyMember> mData;
        private LayoutInflater mInflater = null;

        public FamilyListAdapter(Context context, ArrayList<FamilyMember> data) {
            mData = data;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mData.size();
        }

        public Object getItem(int position) {
            return mData.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Negative positions fail fast, and positions past the end return the recycled view
         * untouched. Recycled rows carry their ViewHolder as the tag, so findViewById runs only
         * when a row is first inflated.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < 0)
                throw new AssertionError("tried to get a view out of range");

            if (mData == null || position >= mData.size())
                return convertView;

            FamilyMember currentData = mData.get(position);
            ViewHolder holder;

            if (convertView != null)
                holder = (ViewHolder) convertView.getTag();
            else {
                convertView = mInflater.inflate(R.layout.activity_mine_familymember_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.phone = (TextView) convertView.findViewById(R.id.phone);
                holder.type = (TextView) convertView.findViewById(R.id.type);
                convertView.setTag(holder);
            }

            holder.name.setText("宝贝的" + currentData.getFamilyName());
            holder.phone.setText(currentData.getPhone());

            // INVISIBLE rather than GONE keeps the badge's space, so rows line up whether or not
            // the member is an administrator.
            if (currentData.getAdminFlg().equals("1"))
                holder.type.setVisibility(View.VISIBLE);
            else
                holder.type.setVisibility(View.INVISIBLE);

            return convertView;
        }

    }

    /**
     * Holds a row's views so that recycled rows can skip the lookups.
     */
    class ViewHolder {
        public TextView name;
        public TextView phone;
        public TextView type;
    }

    /**
     * Transfers administrator rights from the user's own entry to the tapped member.
     */
    private class changeAdminTask extends AsyncTask<Void, Void, BaseResult> {

        @Override
        protected void onPreExecute() {
            mLoadingDlg = LoadingDialog.show(mContext, "", "正在转让管理员");
            mLoadingDlg.setCancelable(true);
            // Cancelling the loading dialog closes the whole activity; the task itself is not
            // cancelled here.
            mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            super.onPreExecute();
        }

        @Override
        protected BaseResult doInBackground(Void... params) {
            // Passes getId of both entries, whereas deletion passes the tapped member's getUserId.
            return FamilyAccessor.changeAdmin(mContext, mMine.getId(), mMemberClicked.getId());
        }

        @Override
        protected void onPostExecute(BaseResult result) {
            if (mLoadingDlg != null)
                mLoadingDlg.dismiss();
            // A result code of "00" counts as success. Any other returned result shows the
            // server's description, and a null result shows a fixed retry message.
            if (result != null && result.getResult().equals("00")) {
                Toast.makeText(mContext, "转让管理员成功。", Toast.LENGTH_SHORT).show();
                // Reloading runs initMine again, so after a transfer the user's actions are
                // recomputed from the new admin flags.
                new getFamilyListTask().execute();
            } else if (result != null) {
                Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, "转让失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Removes the tapped member from the device identified by mBaby's device id.
     */
    private class deleteFamilyMemberTask extends AsyncTask<Void, Void, BaseResult> {

        @Override
        protected void onPreExecute() {
            mLoadingDlg = LoadingDialog.show(mContext, "", "正在删除家庭成员");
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
        protected BaseResult doInBackground(Void... params) {
            return DeviceAccessor.delMember(mContext, mBaby.getDeviceId(), mMemberClicked.getUserId());
        }

        @Override
        protected void onPostExecute(BaseResult result) {
            if (mLoadingDlg != null)
                mLoadingDlg.dismiss();
            if (result != null && result.getResult().equals("00")) {
                // On success, the server's description is shown rather than a fixed text.
                Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
                new getFamilyListTask().execute();
            } else if (result != null) {
                Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, "删除失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }

    private class getFamilyListTask extends AsyncTask<Void, Void, FamilyMemberListResult> {

        @Override
        protected void onPreExecute() {
            mLoadingDlg = LoadingDialog.show(mContext, "", "正在获取家庭成员");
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
        protected FamilyMemberListResult doInBackground(Void... params) {
            // Asks for the members of mBaby's id, passing the fixed arguments "1" and "20".
            return FamilyAccessor.getMemberList(mContext, mBaby.getId(), "1", "20");
        }

        @Override
        protected void onPostExecute(FamilyMemberListResult result) {
            if (mLoadingDlg != null)
                mLoadingDlg.dismiss();
            // On success, the list and the adapter are replaced together; a null list leaves the
            // old ones in place. Any failure closes the screen, since there is nothing to show.
            if (result != null && result.getResult().equals("00")) {
                mFamilyList = result.getList();
                if (mFamilyList != null) {
                    initMine(mFamilyList);
                    mAdapter = new FamilyListAdapter(mContext, mFamilyList);
                    mListView.setAdapter(mAdapter);
                }
            } else if (result != null) {
                Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(mContext, "查询失败，请稍后再试", Toast.LENGTH_SHORT).show();
                finish();
            }
            super.onPostExecute(result);
        }
    }
}
