/*
 * Base ArrayAdapter that inflates mItemResourceId for new rows and lets subclasses create and fill
 * a holder, which is stored as the row's tag. Recycled rows are returned untouched, so subclasses
 * bind their data after calling super.getView.
 */
package com.galvonex.qinzaina.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class MyBaseAdapter<T> extends ArrayAdapter<T> {

	protected Context mContext;
	protected int mItemResourceId;
	protected List<T> mDataList;

	public MyBaseAdapter(Context context, int itemResourceId, List<T> objects) {
		// The resource passed is 0 because rows are inflated here from mItemResourceId, not by
		// ArrayAdapter.
		super(context, 0, objects);
		mContext = context;
		mItemResourceId = itemResourceId;
		mDataList = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(mContext);
			convertView = layoutInflater.inflate(mItemResourceId, null);

			// Each new row needs its own holder from getHolder, since initHolder fills it with
			// that row's views.
			BaseViewHolder holder = getHolder();
			initHolder(holder, convertView);
			convertView.setTag(holder);

		}

		return convertView;
	}

	protected abstract void initHolder(BaseViewHolder holder, View convertView);

	protected abstract BaseViewHolder getHolder();

	public abstract class BaseViewHolder {

	}

}
