/*
 * Base for list adapters that keep their data list and row layout id. A row is inflated only when
 * no recycled view is given, and a holder built by the subclass is attached as that row's tag.
 */
package com.galvonex.qinzaina.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * @param <T>
 */
public abstract class BaseAdapter<T> extends ArrayAdapter<T>{
	
	protected List<T> mDataList;
	private int mItemResourceId;
	protected Context mContext;
	
	public BaseAdapter(Context context, int resId, List<T> dataList) {
		super(context, 0, dataList);
		mContext = context;
		mItemResourceId = resId;
		mDataList = dataList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// A recycled view already carries the holder tag set when it was first inflated, so only
		// new rows call getHolder and initHolder.
		if(convertView!=null){
			view = convertView;
		}else{
			LayoutInflater inflater = LayoutInflater.from(mContext);
			view = inflater.inflate(mItemResourceId, null);
			BaseViewHolder holder = getHolder();
			initHolder(holder, view);
			view.setTag(holder);
		}

		return view;
	}

	protected abstract BaseViewHolder getHolder();
	
	protected abstract void initHolder(BaseViewHolder holder, View view);
	
	public abstract class BaseViewHolder{
		
	}
}
