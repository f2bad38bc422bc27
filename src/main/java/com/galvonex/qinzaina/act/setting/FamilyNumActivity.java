/*
 * Shows the family phone numbers stored for the current baby's device and lets the user add, edit,
 * delete and reorder them before sending the whole list back. onCreate starts getNumsTask, whose
 * result fills mNumList and the list adapter. The dialogs, the drag listener and the row delete
 * buttons all change that same list in place. The finish button then sends it with updateNumsTask.
 * Edit mode is not a field of its own: it is read from whether the edit button is GONE, and back
 * handling and the back button both depend on that.
 */
package com.galvonex.qinzaina.act.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.dialog.AddMemberDialog;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.http.FamilyAccessor;
import com.galvonex.qinzaina.http.HttpCycle;
import com.galvonex.qinzaina.model.Contact;
import com.galvonex.qinzaina.model.DeviceTaskResult;
import com.galvonex.qinzaina.model.FamilyNumsResult;
import com.galvonex.qinzaina.model.base.BaseResult;
import com.galvonex.qinzaina.sql.DeviceTaskDBHelper;

import java.util.ArrayList;

public class FamilyNumActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_familynum);
        findViewById(R.id.btn_pre).setOnClickListener(this);
        findViewById(R.id.btn_add).setOnClickListener(this);
        mFinishBtn = (Button) findViewById(R.id.finish);
        mFinishBtn.setOnClickListener(this);
        mEditBtn = findViewById(R.id.btn_edit);
        mEditBtn.setOnClickListener(this);
        mAddBtn = findViewById(R.id.btn_add);
        mList = (DragSortListView) findViewById(R.id.list);
        setEditMode(false);
        // The fetch is started only after the views are bound and edit mode is off, because its
        // result writes straight into those views.
        new getNumsTask().execute();
    }

    @Override
    public void onBackPressed() {
        // GONE on the edit button means edit mode is on, so back first leaves edit mode without
        // submitting, and only a second press closes the screen.
        if (mEditBtn.getVisibility() == View.GONE) {
            setEditMode(false);
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pre:
                if (mEditBtn.getVisibility() == View.GONE) {
                    setEditMode(false);
                } else {
                    finish();
                }
                break;
            case R.id.btn_edit:
                setEditMode(true);
                break;
            case R.id.btn_add:
                new AddMemberDialog.Builder(mContext).setPositiveButton("确定", new AddMemberDialog.OnCheckComfirm() {

                    @Override
                    public void onComfirm(DialogInterface dialog, String name, String phone) {
                        Contact contact = new Contact(name, phone);
                        // A watch with no numbers loads a null list: the first number added starts it.
                        if (mNumList == null) mNumList = new ArrayList<Contact>();
                        // Adding works on mNumList itself, so the adapter built on that list sees
                        // the new entry once initView notifies it.
                        mNumList.add(contact);
                        initView();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
                break;
            case R.id.finish:
                // Submitting needs at least one entry: a null or empty list only shows a toast and
                // stays in edit mode.
                if (mNumList == null || mNumList.size() < 1)
                    Toast.makeText(mContext, "至少需要保留一个亲情号码", Toast.LENGTH_SHORT).show();
                else {
                    setEditMode(false);
                    new updateNumsTask().execute();
                }
                break;
            default:
                break;

        }
    }

    /**
     * Set by getNumsTask when the sync status is "0"; while true, initView keeps the add button
     * hidden.
     */
    private boolean mSyncStatus = false;

    private Button mFinishBtn;

    private View mEditBtn;

    private View mAddBtn;

    private DragSortListView mList;

    /**
     * Holds the working copy of the numbers; the adapter wraps this same list object, so adapter
     * changes and direct changes to it stay in step.
     */
    private ArrayList<Contact> mNumList;

    private NumListAdapter mAdapter;

    /**
     * Builds the adapter on the first call and only notifies it afterwards. It then shows the add
     * button only when there are fewer than 10 entries and no sync is pending, so 10 entries hide
     * it.
     */
    private void initView() {
        if (mNumList != null) {
            if (mAdapter == null) {
                mAdapter = new NumListAdapter(mContext, mNumList);
                mList.setAdapter(mAdapter);
            } else
                mAdapter.notifyDataSetChanged();
        } else {
            mList.setAdapter(null);
        }

        if (mNumList != null && mNumList.size() >= 10)
            mAddBtn.setVisibility(View.GONE);
        else {
            if (mSyncStatus)
                mAddBtn.setVisibility(View.GONE);
            else
                mAddBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dragging is turned on together with the drop listener. Leaving edit mode only turns dragging
     * off, so the listener stays set but unused. The adapter is told too, so rows show or hide
     * their delete and drag views.
     */
    private void setEditMode(boolean mode) {
        if (mode) {
            mList.setDragEnabled(true);
            mList.setDropListener(onDrop);
            mEditBtn.setVisibility(View.GONE);
        } else {
            mList.setDragEnabled(false);
            mEditBtn.setVisibility(View.VISIBLE);
        }
        if (mAdapter != null) mAdapter.enableEdit(mode);

    }

    /**
     * Moves a dragged row by removing it and reinserting it at the target index. For example, from
     * 0 to 2 on [A,B,C] gives [B,C] and then [B,C,A]. Because the adapter's list is mNumList, the
     * new order is what gets submitted.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            Contact item = mAdapter.getItem(from);
            mAdapter.remove(item);
            mAdapter.insert(item, to);

        }
    };

    private class getNumsTask extends AsyncTask<Void, Void, FamilyNumsResult> {

        @Override
        protected void onPreExecute() {
            // Cancelling the loading dialog closes the whole screen, since nothing can be shown
            // until the numbers arrive.
            mLoadingDlg = LoadingDialog.show(mContext, "", "正在获取亲情号码");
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
        protected FamilyNumsResult doInBackground(Void... params) {
            return FamilyAccessor.getFamilyNums(mContext, getCurrentBaby().getDeviceId());
        }

        @Override
        protected void onPostExecute(FamilyNumsResult result) {
            super.onPostExecute(result);
            if (mLoadingDlg != null) mLoadingDlg.dismiss();
            // Only result code "00" fills the screen. Any other code, or a null result, shows a
            // toast and closes the activity.
            if (result != null && result.getResult().equals("00")) {

                if (result.getSyncStatus().equals("0")) {// 同步中
                    mSyncStatus = true;
                    // INVISIBLE rather than GONE keeps the edit button out of the GONE state that
                    // means edit mode. The submit button is greyed and loses its listener, so
                    // nothing can be sent until the pending sync is done.
                    mEditBtn.setVisibility(View.INVISIBLE);
                    mAddBtn.setVisibility(View.INVISIBLE);
                    mFinishBtn.setText("设置中");
                    mFinishBtn.setBackgroundResource(R.color.gray1);
                    mFinishBtn.setOnClickListener(null);
                } else {
                    mEditBtn.setVisibility(View.VISIBLE);
                    mAddBtn.setVisibility(View.VISIBLE);
                    mFinishBtn.setText("提交");
                    mFinishBtn.setBackgroundResource(R.drawable.qzn_color_blue_selector);
                    mFinishBtn.setOnClickListener(FamilyNumActivity.this);
                }
                mNumList = result.getContactList();
                // A null contact list leaves initView uncalled; the add handler creates the list
                // later.
                if (mNumList != null) initView();
            } else {
                if (result != null) Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
                else Toast.makeText(mContext, "查询亲情号码失败，请稍后再试", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

    }

    private class updateNumsTask extends AsyncTask<Object, Void, DeviceTaskResult> {

        @Override
        protected void onPreExecute() {
            mLoadingDlg = LoadingDialog.show(mContext, "", "设置中，请稍候");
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
        protected DeviceTaskResult doInBackground(Object... params) {
            // A FamilyNumsResult is made here only to turn mNumList into the name string and phone
            // string that setFamilyNums takes.
            FamilyNumsResult temp = new FamilyNumsResult();
            temp.setContactList(mNumList);
            return FamilyAccessor.setFamilyNums(mContext, getCurrentBaby().getDeviceId(), temp.getNameStr(), temp.getPhoneStr());
        }

        @Override
        protected void onPostExecute(DeviceTaskResult result) {
            super.onPostExecute(result);
            // On "00" the screen closes after the toast. On any other answer it stays open with
            // the edits kept, so the user can submit again.
            if (result != null && result.getResult().equals("00")) {
                if (mLoadingDlg != null) mLoadingDlg.dismiss();
                Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
                finish();
            } else if (result != null) {
                if (mLoadingDlg != null) mLoadingDlg.dismiss();
                Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
            } else {
                if (mLoadingDlg != null) mLoadingDlg.dismiss();
                Toast.makeText(mContext, "设置失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Reports the end of a device task. finish and failed each record the task's outcome under the
     * family type in DeviceTaskDBHelper; timeOut only dismisses the dialog and shows a toast, so
     * it records no state.
     */
    HttpCycle.OnFinishCycle mCallback = new HttpCycle.OnFinishCycle() {

        @Override
        public void finish(BaseResult data, String task) {
            if (mLoadingDlg != null) mLoadingDlg.dismiss();
            Toast.makeText(mContext, "亲情号码设置完成", Toast.LENGTH_SHORT).show();
            DeviceTaskDBHelper dbHelper = new DeviceTaskDBHelper(mContext);
            dbHelper.update(task, DeviceTaskDBHelper.STATE_SUCCESS, DeviceTaskDBHelper.TYPE_FAMILY);
        }

        @Override
        public void failed(BaseResult data, String task) {
            if (mLoadingDlg != null) mLoadingDlg.dismiss();
            Toast.makeText(mContext, "亲情号码设置失败", Toast.LENGTH_SHORT).show();
            DeviceTaskDBHelper dbHelper = new DeviceTaskDBHelper(mContext);
            dbHelper.update(task, DeviceTaskDBHelper.STATE_FAIL, DeviceTaskDBHelper.TYPE_FAMILY);

        }

        @Override
        public void timeOut(String task) {
            if (mLoadingDlg != null) mLoadingDlg.dismiss();
            Toast.makeText(mContext, "亲情号码设置超时", Toast.LENGTH_SHORT).show();
        }

    };

    private class NumListAdapter extends ArrayAdapter<Contact> {
        private boolean mIsEdit = false;

        public NumListAdapter(Context context, ArrayList<Contact> data) {
            // The name TextView id is the one ArrayAdapter fills by default; getView then sets
            // every field itself.
            super(context, R.layout.activity_mine_familynum_item, R.id.name, data);
        }

        /**
         * Redraws every row so the delete and drag views follow the new mode.
         */
        public void enableEdit(boolean able) {
            mIsEdit = able;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            // A view that differs from convertView was just inflated and has no holder yet. A
            // reused view already carries one from its first bind.
            if (v != convertView && v != null) {
                ViewHolder holder = new ViewHolder();
                holder.name = (TextView) v.findViewById(R.id.name);
                holder.phone = (TextView) v.findViewById(R.id.phone);
                holder.delete = v.findViewById(R.id.delete);
                holder.viewContent = v.findViewById(R.id.viewContent);
                holder.dragHandle = v.findViewById(R.id.drag_handle);
                v.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) v.getTag();
            Contact currentData = getItem(position);
            if (currentData != null) {
                holder.name.setText(currentData.getName());
                holder.phone.setText(currentData.getPhone());
                // The delete button carries its row's contact as a tag, so the shared click code
                // knows which entry to remove even after the row is reused for another position.
                holder.delete.setTag(currentData);
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Contact data = (Contact) v.getTag();
                        // ArrayAdapter.remove works on the list it was given, so this also shrinks
                        // mNumList. That is why the 10-entry check just below reads mNumList.
                        remove(data);
                        notifyDataSetChanged();

                        if (mNumList != null && mNumList.size() >= 10)
                            mAddBtn.setVisibility(View.GONE);
                        else mAddBtn.setVisibility(View.VISIBLE);
                    }
                });
            }
            // The position is kept as a tag so the edit click can find the row's entry in
            // mNumList; adapter positions and mNumList indexes match because they are the same
            // list.
            holder.viewContent.setTag(position);
            if (mIsEdit) {
                holder.delete.setVisibility(View.VISIBLE);
                holder.dragHandle.setVisibility(View.VISIBLE);
                holder.viewContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The index is fixed when the dialog opens. The confirm handler changes
                        // that Contact in place and only redraws, so the list size does not
                        // change.
                        final int index = Integer.valueOf(v.getTag().toString());
                        new AddMemberDialog.Builder(mContext).setTitle("编辑").setPhone(mNumList.get(index).getPhone())
                                .setName(mNumList.get(index).getName()).setCancelable(true)
                                .setPositiveButton("确定", new AddMemberDialog.OnCheckComfirm() {

                                    @Override
                                    public void onComfirm(DialogInterface dialog, String name, String phone) {
                                        mNumList.get(index).setPhone(phone);
                                        mNumList.get(index).setName(name);
                                        notifyDataSetChanged();
                                    }
                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                });
            } else {
                holder.delete.setVisibility(View.GONE);
                holder.dragHandle.setVisibility(View.GONE);
                // Outside edit mode the row ignores taps, so entries can only be changed after the
                // edit button is pressed.
                holder.viewContent.setOnClickListener(null);

            }

            return v;
        }
    }

    /**
     * Caches a row's five child views so getView does not look them up again on each bind.
     */
    class ViewHolder {
        public TextView name;
        public TextView phone;
        public View delete;
        public View viewContent;
        public View dragHandle;
    }

}
