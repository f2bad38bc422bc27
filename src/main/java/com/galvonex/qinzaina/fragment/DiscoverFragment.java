/*
 * Shows the discover page with two entries, sport and flower, each opening its activity through
 * the host's openActivity. The host is stored in onAttach, so it must be a BaseActivity or the
 * cast there throws ClassCastException.
 */
package com.galvonex.qinzaina.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.FlowerActivity;
import com.galvonex.qinzaina.act.SportActivity;
import com.galvonex.qinzaina.act.base.BaseActivity;

/**
 * 发现：运动和小红花两个入口
 */
public class DiscoverFragment extends Fragment {

	/**
	 * Set in onAttach, which runs before onCreateView, so the click handlers find it non-null.
	 */
	private BaseActivity mActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_discover, container, false);
		layout.findViewById(R.id.viewSport).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.openActivity(SportActivity.class);
			}
		});
		layout.findViewById(R.id.viewFlower).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.openActivity(FlowerActivity.class);
			}
		});
		return layout;
	}

	@Override
	public void onAttach(Activity activity) {
		// Cast before super.onAttach, so mActivity is ready as soon as the fragment counts as
		// attached.
		mActivity = (BaseActivity) activity;
		super.onAttach(activity);
	}
}
