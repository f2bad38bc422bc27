/*
 * Lists chooser entries, each a map with an "AppIcon" drawable and an "AppLabel" text, by
 * inflating a fresh row for each position and binding those two values into it.
 */
package com.galvonex.qinzaina.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvonex.qinzaina.R;

import java.util.HashMap;
import java.util.List;

public class CreateChooserAdapter extends ArrayAdapter<HashMap<String, Object>>{
	
	private List<HashMap<String, Object>> mChooserList;
	private int mResource = R.layout.comm_module_chooser_list_item;
	private Context mContext;
	
	public CreateChooserAdapter(Context context, List<HashMap<String, Object>> chooserList) {
		super(context, 0, chooserList);
		mChooserList = chooserList;
		mContext = context;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// The passed-in view is ignored and a new row is inflated on every call, so no row is
		// reused.
		view = inflater.inflate(mResource, null);
		ImageView imgAppIcon = (ImageView) view.findViewById(R.id.imgIcon);
		TextView tvAppLabel = (TextView) view.findViewById(R.id.tvLabel);
		// For a position past the list end or a null map, the icon and label keep whatever the
		// layout defines.
		if(mChooserList.size() > position){
			HashMap<String, Object> share = mChooserList.get(position);
			if(share != null){
				imgAppIcon.setImageDrawable((Drawable) share.get("AppIcon"));
				tvAppLabel.setText((CharSequence)share.get("AppLabel"));
			}
		}
		return view;
	}

}
