/*
 * Lists class-time periods from a DeviceClassResult, each row showing a numbered name, begin and
 * end times, an on/off switch and the days it applies. Rows reuse a ViewHolder stored in the view
 * tag. The begin time, end time, switch and day views each carry the row position as a tag, so the
 * single click listener passed in can find the period. While the result reports isSync, every row
 * is read-only: listeners are dropped, the arrow is hidden, and the switch is held at its bound
 * state.
 */
package com.galvonex.qinzaina.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.model.DeviceClass;
import com.galvonex.qinzaina.model.DeviceClassResult;
import com.galvonex.qinzaina.tools.StringUtils;

public class ClassModeAdapter extends BaseAdapter {

    private Context context;
    /**
     * Queried on every adapter call, so updates to it appear after notifyDataSetChanged.
     */
    private DeviceClassResult classResult;
    private View.OnClickListener clickListener;

    public ClassModeAdapter(Context context, DeviceClassResult classResult,
                            View.OnClickListener clickListener) {
        this.context = context;
        this.classResult = classResult;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return classResult.getSize();
    }

    @Override
    public Object getItem(int position) {
        return classResult.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Row position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_class_mode_item, null);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvTimeBegin = (TextView) convertView.findViewById(R.id.tvTimeBegin);
            holder.tvTimeEnd = (TextView) convertView.findViewById(R.id.tvTimeEnd);
            holder.checkSwitch = (CheckBox) convertView.findViewById(R.id.checkSwitch);
            holder.viewDay = convertView.findViewById(R.id.viewDay);
            holder.tvDay = (TextView) convertView.findViewById(R.id.tvDay);
            holder.imgArrow = (ImageView) convertView.findViewById(R.id.imgArrow);
            // Saved in the tag so recycled rows skip the findViewById calls.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DeviceClass mode = classResult.getItem(position);
        // The name is derived from the 1-based position, e.g. row 0 shows getName(1).
        holder.tvName.setText(DeviceClass.getName(position + 1));
        holder.tvTimeBegin.setText(mode.timeBegin);
        // Begin and end each carry the position, since either can be tapped to edit that period.
        holder.tvTimeBegin.setTag(position);
        holder.tvTimeEnd.setText(mode.timeEnd);
        holder.tvTimeEnd.setTag(position);
        // Cleared first so a recycled row's earlier listener, such as a locking one from a sync
        // pass, does not react to the setChecked below.
        holder.checkSwitch.setOnCheckedChangeListener(null);
        // Only CLASS_STATUS_OPEN shows as on.
        holder.checkSwitch.setChecked(mode.isOpen == DeviceClass.CLASS_STATUS_OPEN);
        holder.checkSwitch.setTag(position);
        holder.viewDay.setTag(position);
        holder.tvDay.setText(StringUtils.transformDay(mode.nodisturbDays));
        if (classResult.isSync()) {
            holder.tvTimeBegin.setOnClickListener(null);
            holder.tvTimeEnd.setOnClickListener(null);
            holder.checkSwitch.setOnClickListener(null);
            // while syncing, the switch is locked to its current state
            final boolean checked = (mode.isOpen == DeviceClass.CLASS_STATUS_OPEN);
            // Each change is undone at once by restoring the captured value. The restore fires
            // this callback again, and that call finds the state unchanged, so it stops.
            holder.checkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    buttonView.setChecked(checked);
                }
            });
            holder.viewDay.setOnClickListener(null);
            holder.viewDay.setBackgroundResource(R.color.white);
            holder.imgArrow.setVisibility(View.INVISIBLE);
        } else {
            holder.tvTimeBegin.setOnClickListener(clickListener);
            holder.tvTimeEnd.setOnClickListener(clickListener);
            holder.checkSwitch.setOnClickListener(clickListener);
            // In editable mode no checked-change listener remains; toggles reach the caller only
            // through the click listener.
            holder.checkSwitch.setOnCheckedChangeListener(null);
            holder.viewDay.setOnClickListener(clickListener);
            // The pressable background and visible arrow mark the row as editable; sync mode uses
            // plain white with the arrow hidden.
            holder.viewDay.setBackgroundResource(R.drawable.bg_white2gray_selector);
            holder.imgArrow.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    public class ViewHolder {
        public TextView tvName;
        public TextView tvTimeBegin;
        public TextView tvTimeEnd;
        public CheckBox checkSwitch;
        public View viewDay;
        public TextView tvDay;
        public ImageView imgArrow;
    }
}
