/*
 * Menu screen whose five rows either open the feedback, about, help or novice guide screen through
 * the host's openActivity, or share ShareUtil.shareStr through ShareUtil.
 */
package com.galvonex.qinzaina.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.AboutUsActivity;
import com.galvonex.qinzaina.act.FeedbackActivity;
import com.galvonex.qinzaina.act.HelpActivity;
import com.galvonex.qinzaina.act.MainActivity;
import com.galvonex.qinzaina.act.NoviceGuideActivity;
import com.galvonex.qinzaina.tools.ShareUtil;

/**
 * Keeps no state beyond the host activity, which every click handler uses.
 */
public class MoreFragment extends Fragment {
	private MainActivity mActivity;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_more,
				container, false);
		layout.findViewById(R.id.feedback).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mActivity.openActivity(FeedbackActivity.class);
					}
				});
		layout.findViewById(R.id.share).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ShareUtil.share(mActivity, ShareUtil.shareStr);
					}
				});
		layout.findViewById(R.id.about_us).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mActivity.openActivity(AboutUsActivity.class);
					}
				});

		layout.findViewById(R.id.help).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mActivity.openActivity(HelpActivity.class);
					}
				});
		layout.findViewById(R.id.novice_guide).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mActivity.openActivity(NoviceGuideActivity.class);
					}
				});
		return layout;
	}

	@Override
	public void onAttach(Activity activity) {
		// The host must be a MainActivity, or the cast throws ClassCastException; the click
		// handlers assume it is set before any row is tapped.
		mActivity = (MainActivity) activity;
		super.onAttach(activity);
	}
}
