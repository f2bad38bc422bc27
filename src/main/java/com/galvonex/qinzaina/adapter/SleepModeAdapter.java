/*
 * Shows each DeviceSleep entry of a DeviceSleepResult as a list row with its name, begin and end
 * times, an on/off switch and a day summary. getView reuses rows through a ViewHolder kept in the
 * row's tag, puts the row position in the tag of each clickable view, and sends all clicks to the
 * one OnClickListener given to the constructor. While sleepResult.isSync() is true the same rows
 * are drawn read-only: click listeners are removed, the switch is held at its bound state, and the
 * day row loses its pressed background and arrow.
 */
package com.galvonex.qinzaina.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.model.DeviceSleep;
import com.galvonex.qinzaina.model.DeviceSleepResult;
import com.galvonex.qinzaina.tools.StringUtils;

public class SleepModeAdapter extends BaseAdapter{
	
	private Context context;
	/**
	 * Held by reference, and count, items and the sync flag are read from it on each call, so
	 * every redraw shows its current contents.
	 */
	private DeviceSleepResult sleepResult;
	
	private OnClickListener clickListener;
	
	public SleepModeAdapter(Context context,DeviceSleepResult sleepResult,OnClickListener clickListener)
	{
		this.context=context;
		this.sleepResult=sleepResult;		
		this.clickListener=clickListener;
	}

	@Override
	public int getCount() {		
		return sleepResult.getSize();
	}

	@Override
	public Object getItem(int position) {		
		return sleepResult.getItem(position);
	}

	@Override
	public long getItemId(int position) {	
		// The position is the id, so an entry's id shifts when entries before it are added or
		// removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;		
		if(convertView==null)		
		{
			
			// With a null parent, layout_* attributes on the item's root are not applied when it
			// is inflated.
			convertView=LayoutInflater.from(context).inflate(R.layout.layout_class_mode_item, null);
			holder=new ViewHolder();
			
			holder.tvName=(TextView) convertView.findViewById(R.id.tvName);
			
			holder.tvTimeBegin=(TextView) convertView.findViewById(R.id.tvTimeBegin);
			holder.tvTimeEnd=(TextView) convertView.findViewById(R.id.tvTimeEnd);
			
			holder.checkSwitch=(CheckBox) convertView.findViewById(R.id.checkSwitch);
			
			holder.viewDay=convertView.findViewById(R.id.viewDay);			
			holder.tvDay=(TextView) convertView.findViewById(R.id.tvDay);
			holder.imgArrow=(ImageView) convertView.findViewById(R.id.imgArrow);			
			
			convertView.setTag(holder);
		}
		else
		{
			holder=(ViewHolder) convertView.getTag();
		}
		
		DeviceSleep sleep=sleepResult.getItem(position);
		
		holder.tvName.setText(sleep.name);
		holder.tvTimeBegin.setText(sleep.sleepTimeBegin);
		// The position is stored as an Integer tag on each clickable view, because one listener
		// instance serves every row and the clicked view is all it receives.
		holder.tvTimeBegin.setTag(position);
		holder.tvTimeEnd.setText(sleep.sleepTimeEnd);
		holder.tvTimeEnd.setTag(position);
		
		final boolean bOpen=(sleep.isOpen==DeviceSleep.SLEEP_STATUS_OPEN);		
		// The listener must be cleared before setChecked. Otherwise, on a recycled row, a locking
		// listener left from another row would fire and force the switch back to that row's state.
		holder.checkSwitch.setOnCheckedChangeListener(null);
		holder.checkSwitch.setChecked(bOpen);	
		holder.checkSwitch.setTag(position);
		
		holder.viewDay.setTag(position);		
		holder.tvDay.setText(StringUtils.transformDay(sleep.sleepDays));	
		
		if(sleepResult.isSync())
		{
			holder.tvTimeBegin.setOnClickListener(null);
			holder.tvTimeEnd.setOnClickListener(null);
			holder.checkSwitch.setOnClickListener(null);
			// while syncing, the switch is locked to its current state
			holder.checkSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {			
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {					
					// setChecked calls this listener again only when the state actually changes,
					// so one revert ends the loop. For example, with bOpen true, the user
					// unchecks, this rechecks, and the nested call sees no change.
					buttonView.setChecked(bOpen);
				}
			});
			holder.viewDay.setOnClickListener(null);
			
			// A plain white background and a hidden arrow show that the day row cannot be tapped
			// during sync.
			holder.viewDay.setBackgroundResource(R.color.white);
			holder.imgArrow.setVisibility(View.INVISIBLE);
		}
		else
		{
			holder.tvTimeBegin.setOnClickListener(clickListener);
			holder.tvTimeEnd.setOnClickListener(clickListener);
			holder.checkSwitch.setOnClickListener(clickListener);
			// Removes a locking listener left from an earlier sync-mode bind of this recycled row,
			// so the switch toggles freely again.
			holder.checkSwitch.setOnCheckedChangeListener(null);
			holder.viewDay.setOnClickListener(clickListener);
			
			holder.viewDay.setBackgroundResource(R.drawable.bg_white2gray_selector);
			holder.imgArrow.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
	
	public class ViewHolder{
		
		public TextView tvName;
		public TextView tvTimeBegin;
		public TextView tvTimeEnd;
		public CheckBox checkSwitch;
		public View viewDay;		
		public TextView tvDay;
		public ImageView imgArrow;
		
	}		

}
