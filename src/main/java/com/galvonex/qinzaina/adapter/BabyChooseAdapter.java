/*
 * Shows one row per BabyDevice with its name, phone, a battery icon and a check mark on the row
 * whose device id equals the current one. BaseAdapter inflates each new row, asks getHolder and
 * initHolder for a ViewHolder and stores it as the view tag, and getView here fills that holder.
 * updateCurrentBaby swaps the marked id and refreshes the list.
 */
package com.galvonex.qinzaina.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.adapter.base.BaseAdapter;
import com.galvonex.qinzaina.model.BabyDevice;
import com.galvonex.qinzaina.tools.StringUtils;
import com.galvonex.qinzaina.tools.ToolUtil;

import java.util.List;

public class BabyChooseAdapter extends BaseAdapter<BabyDevice>{
	
	private String currentDeviceId;
	
	public BabyChooseAdapter(Context context, List<BabyDevice> list, String currentDeviceId) {
		super(context, R.layout.layout_baby_choose_item, list);
		this.currentDeviceId = currentDeviceId;
	}
	
	/**
	 * Changing the id alone would not redraw visible rows; notifyDataSetChanged makes getView run
	 * again with the new id.
	 */
	public void updateCurrentBaby(String currentDeviceId){
		this.currentDeviceId = currentDeviceId;
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		ViewHolder holder = (ViewHolder) view.getTag();
		
		BabyDevice item = mDataList.get(position);
		
		holder.tvName.setText(item.showName());
		holder.tvPhone.setText(item.getPhone());
		
		// The charge text is parsed to an int, which ToolUtil maps to a battery drawable.
		int iPower = StringUtils.parseInt(item.getElc());
		holder.imgBattery.setImageResource(ToolUtil.getBatteryResource(iPower));
		
		// currentDeviceId is dereferenced here, so it must not be null. INVISIBLE rather than GONE
		// keeps the check mark's space, so every row has the same layout.
		if(currentDeviceId.equals(item.getDeviceId())){
			holder.imgChecked.setVisibility(View.VISIBLE);
		}else{
			holder.imgChecked.setVisibility(View.INVISIBLE);
		}

		return view;
	}

	@Override
	protected void initHolder(BaseViewHolder baseHolder, View view) {
		// getHolder here returns a ViewHolder, so the instanceof check passes and every new row
		// gets its four views bound.
		if(baseHolder instanceof ViewHolder){
			ViewHolder holder = (ViewHolder) baseHolder;
			holder.tvName = (TextView) view.findViewById(R.id.tvName);
			holder.tvPhone = (TextView) view.findViewById(R.id.tvPhone);
			holder.imgBattery = (ImageView) view.findViewById(R.id.imgBattery);
			holder.imgChecked = (ImageView) view.findViewById(R.id.imgChecked);
		}
	}
	
	
	@Override
	protected BaseViewHolder getHolder() {
		return new ViewHolder();
	}


	private class ViewHolder extends BaseViewHolder{
		public TextView tvName;
		public TextView tvPhone;
		public ImageView imgBattery;
		public ImageView imgChecked;
	}
	
}
