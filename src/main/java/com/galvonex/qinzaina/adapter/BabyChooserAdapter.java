/*
 * Shows a list of BabyDevice entries with name, phone and battery icon, and puts a check mark on
 * the one whose device id equals currentDeviceId. The row and its tag holder come from
 * MyBaseAdapter through getHolder and initHolder, and getView binds the data over them.
 * updateCurrentBaby moves the check mark by swapping the id and redrawing the list.
 */
package com.galvonex.qinzaina.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.adapter.base.MyBaseAdapter;
import com.galvonex.qinzaina.model.BabyDevice;
import com.galvonex.qinzaina.tools.StringUtils;
import com.galvonex.qinzaina.tools.ToolUtil;

import java.util.List;

public class BabyChooserAdapter extends MyBaseAdapter<BabyDevice> {

    /**
     * Compared against each item's getDeviceId with equals, so it must be non-null when rows are
     * drawn.
     */
    private String currentDeviceId;

    public BabyChooserAdapter(Context context, List<BabyDevice> data, String currentDeviceId) {
        super(context, R.layout.layout_baby_chooser_item, data);
        this.currentDeviceId = currentDeviceId;
    }

    public void updateCurrentBaby(String currentDeviceId) {
        this.currentDeviceId = currentDeviceId;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast on the next line needs the returned row's tag to be the ViewHolder built by
        // getHolder and filled by initHolder.
        convertView = super.getView(position, convertView, parent);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        BabyDevice item = mDataList.get(position);
        holder.tvName.setText(item.showName());
        holder.tvPhone.setText(item.getPhone());
        // Battery level arrives as text and is parsed to an int before an icon is chosen.
        int power = StringUtils.parseInt(item.getElc());
        holder.imgBattery.setImageResource(ToolUtil.getBatteryResource(power));
        if (currentDeviceId.equals(item.getDeviceId())) {
            holder.imgChecked.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the mark's space, so names line up across rows.
            holder.imgChecked.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    @Override
    protected MyBaseAdapter<BabyDevice>.BaseViewHolder getHolder() {
        return new ViewHolder();
    }

    @Override
    protected void initHolder(MyBaseAdapter<BabyDevice>.BaseViewHolder holderParent, View convertView) {
        // The type check leaves a holder of any other class untouched.
        if (holderParent instanceof ViewHolder) {
            ViewHolder holder = (ViewHolder) holderParent;
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvPhone = (TextView) convertView.findViewById(R.id.tvPhone);
            holder.imgBattery = (ImageView) convertView.findViewById(R.id.imgBattery);
            holder.imgChecked = (ImageView) convertView.findViewById(R.id.imgChecked);
        }
    }

    private class ViewHolder extends BaseViewHolder {
        public TextView tvName;
        public TextView tvPhone;
        public ImageView imgBattery;
        public ImageView imgChecked;
    }
}
