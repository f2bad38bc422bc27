/*
 * Loads the current device's contact list, lets the user edit it locally, and submits the whole
 * list in one call. GetContactListTask fills the shared contactResult when the screen opens.
 * setListView then builds the adapter on that same object, so any later change to contactResult
 * shows after notifyDataSetChanged. Menu actions edit contactResult directly, while adding a
 * contact and changing a role come back through onActivityResult from child screens. Nothing
 * reaches the server until SetContactListTask sends contactResult's list, and a result of "00"
 * closes the screen.
 */
package com.galvonex.qinzaina.act;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.adapter.ContactListAdapter;
import com.galvonex.qinzaina.adapter.ContactListAdapter.ViewHolder;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.http.ContactAccessor;
import com.galvonex.qinzaina.model.DeviceContact;
import com.galvonex.qinzaina.model.DeviceContactResult;
import com.galvonex.qinzaina.model.DeviceTaskResult;
import com.galvonex.qinzaina.tools.LoginUtils;

public class ContactActivity extends BaseActivity implements OnClickListener {

    private ListView lvContact;

    private Button btnCommit;

    private View btnAdd;

    private ContactListAdapter contactAdapter;

    /**
     * Shared by both tasks, the adapter and every menu handler. It is null until
     * GetContactListTask finishes, which is why the button listeners are only attached in
     * setListView.
     */
    private DeviceContactResult contactResult;

    /**
     * The two request codes tell onActivityResult which child screen returned.
     */
    private final int CONTACT_ADD_INDEX = 1001;

    private final int ROLE_CHANGE_INDEX = 1002;

    /**
     * Row whose role is being changed, saved before RoleChooserActivity starts because its result
     * carries only the role. It is -1 until a role change is first started.
     */
    private int roleChangeIndex = -1;

    /**
     * Replaced on every showMenu call; the handlers dismiss whichever window is current.
     */
    private PopupWindow popupWindow;

    /**
     * Dimming overlay shown while the menu is open and hidden by the menu's dismiss listener.
     */
    private View viewGray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        btnCommit = (Button) findViewById(R.id.btnCommit);
        btnAdd = findViewById(R.id.btnAdd);
        viewGray = findViewById(R.id.viewGray);
        lvContact = (ListView) findViewById(R.id.lvContact);
        // The buttons and list get no listeners until this load succeeds and setListView runs.
        new GetContactListTask().execute();
    }

    /**
     * Renders contactResult after a successful load. While the device is syncing, the commit
     * button turns grey with no listener and the add button is hidden, so nothing can be submitted
     * or added. Otherwise both buttons use this activity as their listener.
     */
    private void setListView() {
        findViewById(R.id.viewBottom).setVisibility(View.VISIBLE);
        if (contactResult.isSync()) {
            btnCommit.setText("设置中");
            btnCommit.setBackgroundResource(R.color.gray1);
            btnCommit.setOnClickListener(null);
            btnAdd.setVisibility(View.GONE);
        } else {
            btnCommit.setText("提交");
            btnCommit.setBackgroundResource(R.drawable.btn_blue_selector);
            btnCommit.setOnClickListener(this);
            btnAdd.setVisibility(View.VISIBLE);
            btnAdd.setOnClickListener(this);
        }
        // The adapter is created once with contactResult itself, so later calls only refresh it.
        if (contactAdapter == null) {
            contactAdapter = new ContactListAdapter(mContext, contactResult, listItemclickListener);
            lvContact.setAdapter(contactAdapter);
        } else {
            contactAdapter.notifyDataSetChanged();

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnCommit:
            // All earlier local edits are saved only here, in one request for the whole list.
            new SetContactListTask().execute();
            break;
        case R.id.btnAdd:
            // canAddContact enforces the list cap; the toast states that cap as 20 contacts.
            if (contactResult.canAddContact()) {
                Intent addIntent = new Intent(mContext, ContactAddActivity.class);
                // The add screen shows its guard and no-disturb checkboxes only where
                // contactResult allows them: guard for admins, and no-disturb when
                // canSettingNoDisturb holds.
                addIntent.putExtra(ContactAddActivity.SETTING_GUARD, contactResult.isAdmin());
                addIntent.putExtra(ContactAddActivity.SETTING_NODISTURB, contactResult.canSettingNoDisturb());
                startActivityForResult(addIntent, CONTACT_ADD_INDEX);
            } else {
                Toast.makeText(mContext, "最多只能设定20位联系人", Toast.LENGTH_SHORT).show();
            }
            break;
        }
    }

    /**
     * Row click handler given to the adapter; it reads the row position from the ViewHolder stored
     * in the view's tag.
     */
    private OnClickListener listItemclickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            showMenu(holder.position);
        }
    };

    /**
     * Builds and shows the bottom action menu for one contact. Each handler captures position,
     * changes contactResult in place, refreshes the adapter and dismisses the menu. Which actions
     * appear depends on whether the user is admin and whether the row is the user's own phone.
     */
    public void showMenu(final int position) {
        viewGray.setVisibility(View.VISIBLE);
        View view = LayoutInflater.from(this).inflate(R.layout.layout_contact_menu, null);

        View viewChangeAdmin = view.findViewById(R.id.viewChangeAdmin);
        viewChangeAdmin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handing over admin also changes the user's own role, so the adapter's role is
                // updated before the refresh.
                contactResult.changeAdmin(position);
                contactAdapter.setMyRole(contactResult.getMyRole());
                contactAdapter.notifyDataSetChanged();
                popupWindow.dismiss();
            }
        });

        View viewNoDistrub = view.findViewById(R.id.viewNoDistrub);
        viewNoDistrub.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                contactResult.setNoDistrub(position);
                contactAdapter.notifyDataSetChanged();
                popupWindow.dismiss();
            }
        });

        View viewChangeRole = view.findViewById(R.id.viewChangeRole);
        viewChangeRole.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kept for onActivityResult, since the chooser's result does not say which row it
                // belongs to.
                roleChangeIndex = position;
                DeviceContact contact = contactResult.getItem(position);
                Intent roleIntent = new Intent(mContext, RoleChooserActivity.class);
                roleIntent.putExtra("ROLE_INDEX", contact.familyIndex);
                roleIntent.putExtra("ROLE_NAME", contact.familyName);
                startActivityForResult(roleIntent, ROLE_CHANGE_INDEX);
                popupWindow.dismiss();
            }
        });

        View viewDelete = view.findViewById(R.id.viewDelete);
        viewDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                contactResult.removeItem(position);
                // Deleting frees a slot, so the add button may come back under the cap, but not
                // while the device is syncing.
                if (contactResult.canAddContact() && !contactResult.isSync()) {
                    btnAdd.setVisibility(View.VISIBLE);
                } else {
                    btnAdd.setVisibility(View.GONE);
                }
                contactAdapter.notifyDataSetChanged();
                popupWindow.dismiss();
            }
        });

        View viewCancel = view.findViewById(R.id.viewCancel);
        viewCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // Example: an admin opens a guard contact that is not in no-disturb. Change-admin,
        // no-disturb and delete are all shown, with top, middle and bottom borders in that order.
        DeviceContact item = contactResult.getItem(position);

        if (contactResult.isAdmin()) {
            // On the user's own row only the role change is offered, so it gets the single-item
            // border.
            if (LoginUtils.getUserInfo(mContext).getPhone().equals(item.phone)) {
                viewChangeAdmin.setVisibility(View.GONE);
                viewNoDistrub.setVisibility(View.GONE);
                viewDelete.setVisibility(View.GONE);
                viewChangeRole.setVisibility(View.VISIBLE);
                viewChangeRole.setBackgroundResource(R.drawable.bg_border_w_selector);
            } else {
                // Only guard contacts can be made admin.
                if (item.custodyFlg == DeviceContact.FLAG_GUARD) {
                    viewChangeAdmin.setVisibility(View.VISIBLE);
                } else {
                    viewChangeAdmin.setVisibility(View.GONE);
                }
                // The no-disturb action is hidden for a contact that already has it.
                if (contactResult.isNoDisturb(position)) {
                    viewNoDistrub.setVisibility(View.GONE);
                } else {
                    viewNoDistrub.setVisibility(View.VISIBLE);
                }
                viewDelete.setVisibility(View.VISIBLE);
                viewChangeRole.setVisibility(View.GONE);

                // The first visible item takes the top border so the shown items look like one
                // joined group.
                if (viewChangeAdmin.getVisibility() == View.VISIBLE) {
                    viewChangeAdmin.setBackgroundResource(R.drawable.bg_border_t_selector);
                    viewNoDistrub.setBackgroundResource(R.drawable.bg_border_m_selector);
                } else {
                    viewNoDistrub.setBackgroundResource(R.drawable.bg_border_t_selector);
                }
                // Delete takes the bottom border when anything is shown above it, otherwise the
                // single-item border.
                if (viewChangeAdmin.getVisibility() == View.VISIBLE || viewNoDistrub.getVisibility() == View.VISIBLE) {
                    viewDelete.setBackgroundResource(R.drawable.bg_border_b_selector);
                } else {
                    viewDelete.setBackgroundResource(R.drawable.bg_border_w_selector);
                }

            }
        } else {
            // Non-admins never see change-admin or no-disturb. They may delete contacts that are
            // not guards and not themselves, or change their own role.
            viewChangeAdmin.setVisibility(View.GONE);
            viewNoDistrub.setVisibility(View.GONE);
            viewDelete.setBackgroundResource(R.drawable.bg_border_w_selector);
            viewChangeRole.setBackgroundResource(R.drawable.bg_border_w_selector);

            if (LoginUtils.getUserInfo(mContext).getPhone().equals(item.phone)) {
                viewDelete.setVisibility(View.GONE);
                viewChangeRole.setVisibility(View.VISIBLE);
            } else {
                if (item.custodyFlg == DeviceContact.FLAG_GUARD) {
                    viewDelete.setVisibility(View.GONE);
                } else {
                    viewDelete.setVisibility(View.VISIBLE);
                }
                viewChangeRole.setVisibility(View.GONE);
            }
        }

        // A new window each time. A background plus outside-touchable and focusable settings let a
        // tap outside or the back key dismiss it.
        popupWindow = new PopupWindow(this);
        popupWindow.setContentView(view);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.AnimationBottomUp);
        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        // Every dismissal, whether from a menu action, an outside tap or the back key, hides the
        // grey overlay again.
        popupWindow.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                ContactActivity.this.viewGray.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child screen changes nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case ROLE_CHANGE_INDEX:
                // Uses the row saved when the chooser opened; a missing role index falls back to
                // 0.
                DeviceContact contact = contactResult.getItem(roleChangeIndex);
                contact.familyIndex = data.getIntExtra("ROLE_INDEX", 0);
                contact.familyName = data.getStringExtra("ROLE_NAME");
                contactAdapter.notifyDataSetChanged();
                break;
            case CONTACT_ADD_INDEX:
                DeviceContact contact2 = (DeviceContact)data.getSerializableExtra(ContactAddActivity.CONTACT_ADD_RESULT);
                // A duplicate phone is rejected with a toast, so each number appears only once.
                // The add button is checked again after adding, because the new contact may reach
                // the cap.
                if (contactResult.isDuplicatePhone(contact2.phone)) {
                    Toast.makeText(mContext, "该号码已存在", Toast.LENGTH_SHORT).show();
                } else {
                    contactResult.addItem(contact2);
                    contactAdapter.notifyDataSetChanged();
                    if (contactResult.canAddContact()) {
                        btnAdd.setVisibility(View.VISIBLE);
                    } else {
                        btnAdd.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    }

    /**
     * Fetches the list off the main thread into the shared contactResult field, which
     * onPostExecute then reads on the main thread. Cancelling the loading dialog closes the
     * activity, since the screen has nothing to show without data.
     */
    private class GetContactListTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            mLoadingDlg = LoadingDialog.show(mContext, "", "正在获取联系人");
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
        protected Void doInBackground(final Void... params) {
            contactResult = ContactAccessor.getContactList(mContext, mBaby.getDeviceId());
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            if (mLoadingDlg != null && mLoadingDlg.isShowing()) {
                mLoadingDlg.dismiss();
            }
            // A null result means the request failed. A code other than "00" shows the server's
            // description. Either case closes the screen, because there is no list to edit.
            if (contactResult != null) {
                if (contactResult.getResult().equals("00")) {
                    setListView();
                } else {
                    Toast.makeText(mContext, contactResult.getDescription(), Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                Toast.makeText(mContext, "查询失败，请稍后再试", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Sends contactResult's current list. A result of "00" shows the description and closes the
     * screen. Any other code shows the description and leaves the screen open so the user can
     * commit again. A null result shows a generic failure toast.
     */
    private class SetContactListTask extends AsyncTask<Void, Void, DeviceTaskResult> {
        @Override
        protected void onPreExecute() {
            mLoadingDlg = LoadingDialog.show(mContext, "", "正在设置联系人");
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
        protected DeviceTaskResult doInBackground(final Void... params) {
            return ContactAccessor.setContactList(mContext, mBaby.getDeviceId(), contactResult.getContactList());
        }

        @Override
        protected void onPostExecute(final DeviceTaskResult result) {
            super.onPostExecute(result);
            if (mLoadingDlg != null && mLoadingDlg.isShowing()) {
                mLoadingDlg.dismiss();
            }
            if (result != null) {
                if (result.getResult().equals("00")) {
                    Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(mContext, "设置失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
