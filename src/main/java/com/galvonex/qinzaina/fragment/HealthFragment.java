/*
 * Hosts a health screen whose body area shows exactly one of two sub-layouts. onAttach keeps the
 * host as a MainTabber, and onCreateView saves the inflater and first shows the sport layout.
 * initBody uses the saved inflater and body container, so it can only run after onCreateView.
 */
package com.galvonex.qinzaina.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.galvonex.qinzaina.MainTabber;
import com.galvonex.qinzaina.R;

public class HealthFragment extends Fragment {

	private MainTabber mActivity;
	private LinearLayout mBodyLay;
	private View mBody;
	/**
	 * Kept so that initBody can inflate a new body later, outside onCreateView.
	 */
	private LayoutInflater mInflater;

	//false为运动健康 //true为体温健康
	private boolean mBodyType = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 为了切换不同的身体数据界面，肯定要保存inflater;
		mInflater = inflater;

		View layout = inflater.inflate(R.layout.activity_health,
				container, false);
		mBodyLay = (LinearLayout) layout.findViewById(R.id.body);
		// Starts on the sport body. The flag is always reset here when the view is rebuilt.
		initBody(false);

		return layout;
	}

	@Override
	public void onAttach(Activity activity) {
		// The cast throws ClassCastException if the hosting activity is not a MainTabber.
		mActivity = (MainTabber) activity;
		super.onAttach(activity);
	}

	private void initBody(boolean type) {
		// Clears the previous body first, so switching types leaves only one body view in the
		// container.
		mBodyLay.removeAllViewsInLayout();

		mBodyType = type;
		
		if (mBodyType) {
			mBody = mInflater.inflate(R.layout.activity_health_temperature,
					mBodyLay, false);
			mBodyLay.addView(mBody);
		} else {
			mBody = mInflater
					.inflate(R.layout.activity_health_sport, mBodyLay, false);
			mBodyLay.addView(mBody);
		}

	}

}
