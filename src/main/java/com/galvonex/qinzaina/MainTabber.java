/*
 * Hosts four tab pages in one container and switches between them with hide and show transactions,
 * creating each page only when its tab is first chosen. onCreate takes back any restored pages by
 * tag, wires the four image buttons to onClick and selects the home tab. onClick asks for login
 * before allowing any switch. reflashState resets every icon, hides every existing page, then adds
 * or shows the chosen one and highlights its icon. Back returns to the home tab first and exits
 * the app only from there.
 */
package com.galvonex.qinzaina;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.login.act.LoginActivity;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.fragment.DiscoverFragment;
import com.galvonex.qinzaina.fragment.HealthFragment;
import com.galvonex.qinzaina.fragment.MainFragment;
import com.galvonex.qinzaina.fragment.MineFragment;
import com.galvonex.qinzaina.tools.ExitHelper;

/**
 * 主界面tab
 * 
 */
public class MainTabber extends BaseActivity implements View.OnClickListener{

	/**
	 * Tab codes passed to reflashState; onClick maps each button id to one of them.
	 */
	private final int STATE_MAIN = 0;
	private final int STATE_DISCOVER = 1;
	private final int STATE_HEALTH = 2;
	private final int STATE_MINE = 3;
	/**
	 * -1 matches no tab code, so the first reflashState(STATE_MAIN) from onCreate runs in full
	 * instead of being skipped as already current.
	 */
	private int mCurrentState = -1;

	/**
	 * Each page stays null until its tab is first chosen or the manager restores it; hideFragments
	 * and reflashState treat null as "not added yet".
	 */
	private MainFragment mMainFragment;
	private DiscoverFragment mDiscoverFragment;
	private HealthFragment mHealthFragment;
	private MineFragment mMineFragment;
	
	private FragmentManager mFragmentManager;
	private ImageView mHomebutton, mDiscoverbutton, mHealthbutton,mMinebutton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab);
		mFragmentManager = getSupportFragmentManager();
		// After a recreation the manager has restored the tabs' fragments; they are taken back by
		// tag, so they are hidden and shown rather than added again.
		mMainFragment = (MainFragment) mFragmentManager.findFragmentByTag("main");
		mDiscoverFragment = (DiscoverFragment) mFragmentManager.findFragmentByTag("discover");
		mHealthFragment = (HealthFragment) mFragmentManager.findFragmentByTag("health");
		mMineFragment = (MineFragment) mFragmentManager.findFragmentByTag("mine");
		mHomebutton = (ImageView) findViewById(R.id.radio_home);
		mHomebutton.setOnClickListener(this);
		mDiscoverbutton = (ImageView) findViewById(R.id.radio_discover);
		mDiscoverbutton.setOnClickListener(this);
		mHealthbutton = (ImageView) findViewById(R.id.radio_health);
		mHealthbutton.setOnClickListener(this);
		mMinebutton = (ImageView) findViewById(R.id.radio_mine);
		mMinebutton.setOnClickListener(this);
		// On a fresh start this adds MainFragment; after recreation it shows the restored one.
		reflashState(STATE_MAIN);
	}

	@Override
	public void onClick(View v) {
		// 检测登录
		if (!LoginUtils.isLogin(this)) {
			// While logged out, no tap changes the tab: the login screen opens instead, and the
			// requested tab is not remembered, so the user taps again after logging in.
			Intent loginIntent = new Intent(mContext, LoginActivity.class);
			startActivityForResult(loginIntent, LoginUtils.LOGIN_INDEX);
		} else {
			switch (v.getId()) {
			case R.id.radio_home:
				reflashState(STATE_MAIN);
				break;
			case R.id.radio_discover:
				reflashState(STATE_DISCOVER);
				break;
			case R.id.radio_health:
				reflashState(STATE_HEALTH);
				break;
			case R.id.radio_mine:
				reflashState(STATE_MINE);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Queues a hide for every existing page, including the one about to be shown; the show queued
	 * after it in the same transaction leaves that page visible.
	 */
	private void hideFragments(FragmentTransaction transaction) {
		if (mMainFragment != null) {
			transaction.hide(mMainFragment);
		}
		if (mDiscoverFragment != null) {
			transaction.hide(mDiscoverFragment);
		}
		if (mHealthFragment != null) {
			transaction.hide(mHealthFragment);
		}
		if (mMineFragment != null) {
			transaction.hide(mMineFragment);
		}
	}

	/**
	 * Does nothing for null; otherwise hides all pages and shows the given one in one transaction,
	 * without updating mCurrentState or the icons.
	 */
	private void showFragments(Fragment fragment) {
		if (fragment != null) {
			FragmentTransaction ft = mFragmentManager.beginTransaction();
			hideFragments(ft);
			ft.show(fragment);
			ft.commit();
		}
	}
	
	public void tabClick(View v) {

	}

	/**
	 * Returns at once when the state is already current, so tapping the active tab does no work.
	 * For example, going from home to health the first time hides MainFragment, creates
	 * HealthFragment, adds it under tag "health" in R.id.details and swaps the health icon to its
	 * highlighted image.
	 */
	private void reflashState(int state) {
		if (mCurrentState != state) {
			mCurrentState = state;
			// Resetting all four icons first leaves only the chosen tab highlighted.
			mHomebutton.setImageResource(R.drawable.qzn_main_tab_home);
			mDiscoverbutton.setImageResource(R.drawable.qzn_main_tab_discover);
			mHealthbutton.setImageResource(R.drawable.qzn_main_tab_health);
			mMinebutton.setImageResource(R.drawable.qzn_main_tab_mine);

			FragmentTransaction ft = mFragmentManager.beginTransaction();
			hideFragments(ft);

			switch (state) {
			case STATE_MAIN:
				if (mMainFragment == null) {
					mMainFragment = new MainFragment();
					// The tag must match the one looked up in onCreate, or a recreated activity
					// would add a second copy of the page.
					ft.add(R.id.details, mMainFragment, "main");
				} else {
					ft.show(mMainFragment);
				}
				mHomebutton.setImageResource(R.drawable.qzn_main_tab_home_hl);
				break;
			case STATE_DISCOVER:
				if (mDiscoverFragment == null) {
					mDiscoverFragment = new DiscoverFragment();
					ft.add(R.id.details, mDiscoverFragment, "discover");
				} else {
					ft.show(mDiscoverFragment);
				}
				mDiscoverbutton.setImageResource(R.drawable.qzn_main_tab_discover_hl);
				break;
			case STATE_HEALTH:
				if (mHealthFragment == null) {
					mHealthFragment = new HealthFragment();
					ft.add(R.id.details, mHealthFragment, "health");
				} else {
					ft.show(mHealthFragment);
				}
				mHealthbutton.setImageResource(R.drawable.qzn_main_tab_health_hl);
				break;
			case STATE_MINE:
				if (mMineFragment == null) {
					mMineFragment = new MineFragment();
					ft.add(R.id.details, mMineFragment, "mine");
				} else {
					ft.show(mMineFragment);
				}
				mMinebutton.setImageResource(R.drawable.qzn_main_tab_mine_hl);
				break;

			// An unknown code still commits a transaction that only hides pages, leaving the
			// container empty while mCurrentState holds that code.
			default:
				break;
			}
			ft.commit();
		}
	}
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed is never called: back from another tab goes home, and back on home
		// calls ExitHelper.exitApp.
		if (mCurrentState != STATE_MAIN) {
			reflashState(STATE_MAIN);
		} else {
			ExitHelper.exitApp(mContext);
		}
	}
	
	
}
