/*
 * Lists a device's contacts from a DeviceContactResult, showing name, phone, and admin, guardian
 * and no-disturb badges chosen by custodyFlg. Rows recycle a ViewHolder from the view tag, which
 * also records the row position for the shared click listener set on the whole row. Whether a row
 * can be tapped depends on the sync state, on contactResult.isAdmin, on whether the contact's
 * phone matches the logged-in user, and on the contact's flag. setMyRole passes a role string
 * straight through to the result object.
 */
package com.galvonex.qinzaina.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.model.DeviceContact;
import com.galvonex.qinzaina.model.DeviceContactResult;
import com.galvonex.qinzaina.tools.LoginUtils;

public class ContactListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Read on every adapter call; it also holds the role given through setMyRole.
     */
    private DeviceContactResult contactResult;
    private View.OnClickListener clickListener;

    public ContactListAdapter(Context context, DeviceContactResult contactResult,
                              View.OnClickListener clickListener) {
        this.context = context;
        this.contactResult = contactResult;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return contactResult.getSize();
    }

    @Override
    public Object getItem(int position) {
        return contactResult.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_contact_item, null);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvPhone = (TextView) convertView.findViewById(R.id.tvPhone);
            holder.imgGuardian = (ImageView) convertView.findViewById(R.id.imgGuardian);
            holder.imgAdmin = (ImageView) convertView.findViewById(R.id.imgAdmin);
            holder.imgNoDisturb = (ImageView) convertView.findViewById(R.id.imgNoDisturb);
            holder.imgClickable = (ImageView) convertView.findViewById(R.id.imgClickable);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DeviceContact contact = contactResult.getItem(position);
        // The listener receives the whole row view, so it can read this holder from the tag to
        // learn which contact was tapped.
        holder.position = position;
        holder.tvName.setText(contact.familyName);
        holder.tvPhone.setText(contact.phone);
        // custodyFlg: 1 admin, 2 guardian, 3 common contact
        switch (contact.custodyFlg) {
            // Admins always show all three badges, whatever isNodisturb holds.
            case DeviceContact.FLAG_ADMIN:
                holder.imgAdmin.setVisibility(View.VISIBLE);
                holder.imgGuardian.setVisibility(View.VISIBLE);
                holder.imgNoDisturb.setVisibility(View.VISIBLE);
                break;
            case DeviceContact.FLAG_GUARD:
                holder.imgAdmin.setVisibility(View.GONE);
                holder.imgGuardian.setVisibility(View.VISIBLE);
                // Guardians show the no-disturb badge only when isNodisturb equals FLAG_NODISTURB.
                if (DeviceContact.FLAG_NODISTURB == contact.isNodisturb) {
                    holder.imgNoDisturb.setVisibility(View.VISIBLE);
                } else {
                    holder.imgNoDisturb.setVisibility(View.GONE);
                }
                break;
            case DeviceContact.FLAG_OTHER:
                holder.imgAdmin.setVisibility(View.GONE);
                holder.imgGuardian.setVisibility(View.GONE);
                if (DeviceContact.FLAG_NODISTURB == contact.isNodisturb) {
                    holder.imgNoDisturb.setVisibility(View.VISIBLE);
                } else {
                    holder.imgNoDisturb.setVisibility(View.GONE);
                }
                break;
            // Any other flag leaves the badges as a recycled row last had them.
            default:
                break;
        }
        // While syncing, no row is editable, even for an admin.
        if (contactResult.isSync()) {
            holder.imgClickable.setVisibility(View.INVISIBLE);
            convertView.setOnClickListener(null);
            convertView.setBackgroundResource(R.color.white);
        } else {
            // Checks run in order. An admin may open any row. Otherwise the user may open their
            // own entry, matched by phone, or any common contact, and other admin or guardian rows
            // stay locked.
            if (contactResult.isAdmin()) {
                holder.imgClickable.setVisibility(View.VISIBLE);
                convertView.setOnClickListener(clickListener);
                convertView.setBackgroundResource(R.drawable.bg_white2gray_selector);
            } else if (LoginUtils.getUserInfo(context).getPhone().equals(contact.phone)) {
                holder.imgClickable.setVisibility(View.VISIBLE);
                convertView.setOnClickListener(clickListener);
                convertView.setBackgroundResource(R.drawable.bg_white2gray_selector);
            } else if (contact.custodyFlg == DeviceContact.FLAG_OTHER) {
                holder.imgClickable.setVisibility(View.VISIBLE);
                convertView.setOnClickListener(clickListener);
                convertView.setBackgroundResource(R.drawable.bg_white2gray_selector);
            } else {
                holder.imgClickable.setVisibility(View.INVISIBLE);
                convertView.setOnClickListener(null);
                convertView.setBackgroundResource(R.color.white);
            }
        }
        return convertView;
    }

    /**
     * Only stores the role on the result object; nothing here triggers a redraw.
     */
    public void setMyRole(String myRole) {
        contactResult.setMyRole(myRole);
    }

    public class ViewHolder {
        /**
         * Rewritten on every bind, so it matches the row this view currently shows.
         */
        public int position;
        public TextView tvName;
        public TextView tvPhone;
        public ImageView imgAdmin;
        public ImageView imgGuardian;
        public ImageView imgNoDisturb;
        public ImageView imgClickable;
    }
}
