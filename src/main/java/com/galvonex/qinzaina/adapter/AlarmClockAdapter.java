/*
 * Lists alarms from a DeviceAlarmResult, one row each with a numbered name, time, on/off switch
 * and repeat days. Rows are recycled through a ViewHolder kept in the view tag. Each clickable
 * view is tagged with its row position, so the one click listener passed in can tell which alarm
 * was touched. While the result reports isSync, rows are drawn read-only: listeners are removed,
 * the arrow is hidden, and the switch snaps back to its bound state.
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
import com.galvonex.qinzaina.model.DeviceAlarm;
import com.galvonex.qinzaina.model.DeviceAlarmResult;
import com.galvonex.qinzaina.tools.StringUtils;

public class AlarmClockAdapter extends BaseAdapter {

    private Context context;
    /**
     * Queried on every getCount, getItem and getView call, so changes to it appear after
     * notifyDataSetChanged without a new adapter.
     */
    private DeviceAlarmResult alarmResult;
    private View.OnClickListener clickListener;

    public AlarmClockAdapter(Context context, DeviceAlarmResult alarmResult,
                             View.OnClickListener clickListener) {
        this.context = context;
        this.alarmResult = alarmResult;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return alarmResult.getSize();
    }

    @Override
    public Object getItem(int position) {
        return alarmResult.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Row position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_alarm_clock_item, null);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            holder.checkSwitch = (CheckBox) convertView.findViewById(R.id.checkSwitch);
            holder.viewDay = convertView.findViewById(R.id.viewDay);
            holder.tvDay = (TextView) convertView.findViewById(R.id.tvDay);
            holder.imgArrow = (ImageView) convertView.findViewById(R.id.imgArrow);
            // Kept in the tag so recycled rows reuse the found views instead of searching again.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DeviceAlarm alarm = alarmResult.getItem(position);
        // The name comes from the 1-based row number, e.g. row 0 uses getName(1), not from the
        // alarm itself.
        holder.tvName.setText(DeviceAlarm.getName(position + 1));
        holder.tvTime.setText(alarm.alarmTime);
        // Position tags let the shared click listener find the alarm for whichever view was
        // tapped.
        holder.tvTime.setTag(position);
        // Cleared before setChecked, or a recycled row's old listener would react to this bind; a
        // locking listener from an earlier sync pass would force its own value back.
        holder.checkSwitch.setOnCheckedChangeListener(null);
        // Only status 1 shows as on; any other value shows off.
        holder.checkSwitch.setChecked(alarm.status == 1);
        holder.checkSwitch.setTag(position);
        holder.viewDay.setTag(position);
        holder.tvDay.setText(StringUtils.transformDay(alarm.alarmDays));

        if (alarmResult.isSync()) {
            holder.tvTime.setOnClickListener(null);
            holder.checkSwitch.setOnClickListener(null);
            // while syncing, the switch is locked to its current state
            final boolean checked = (alarm.status == 1);
            // A tap changes the state and this callback sets it back to the captured value. That
            // reversal fires the callback once more, and the second setChecked finds the state
            // already matching, so it stops.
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
            // Time, switch and day row all go to the same listener, which must use the view id and
            // position tag to pick the action.
            holder.tvTime.setOnClickListener(clickListener);
            holder.checkSwitch.setOnClickListener(clickListener);
            // In editable mode no checked-change listener stays attached; toggles are reported
            // only through onClick.
            holder.checkSwitch.setOnCheckedChangeListener(null);
            holder.viewDay.setOnClickListener(clickListener);
            // The selector background gives press feedback only when rows respond to taps; sync
            // mode uses plain white.
            holder.viewDay.setBackgroundResource(R.drawable.bg_white2gray_selector);
            holder.imgArrow.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    public class ViewHolder {
        public TextView tvName;
        public TextView tvTime;
        public CheckBox checkSwitch;
        public View viewDay;
        public TextView tvDay;
        public ImageView imgArrow;
    }
}
