/*
 * Hosts four tab fragments in one container and switches between them in reflashState, which hides
 * every created fragment and then shows or first adds the chosen one, with mCurrentState holding
 * the visible tab. The starting tab comes from the intent's fragment_state extra, used only when
 * the user is logged in, and the chat and mine tabs open LoginActivity instead when not logged in.
 * A receiver registered in onCreate and unregistered in onDestroy drives the unread badge and can
 * reload the chat tab, while onResume re-reads the badge from SharedConfig. kickOut goes through
 * the handler to force the main tab, and onCreate also opens the lock screen when a gesture lock
 * is set and starts an update check.
 */
package com.galvonex.qinzaina.act;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.act.login.LoginActivity;
import com.galvonex.qinzaina.config.SharedConfig;
import com.galvonex.qinzaina.fragment.MainFragment;
import com.galvonex.qinzaina.fragment.MessageFragment;
import com.galvonex.qinzaina.fragment.MineFragment;
import com.galvonex.qinzaina.fragment.MoreFragment;
import com.galvonex.qinzaina.tools.ExitHelper;
import com.galvonex.qinzaina.tools.GestureLockUtil;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.tools.UpdateUtil;

public class MainActivity extends BaseActivity implements OnClickListener {
	public static final int STATE_MAIN = 0;
	public static final int STATE_CHAT = 1;
	public static final int STATE_MINE = 2;
	public static final int STATE_MORE = 3;
	private FragmentManager mFragmentManager;
	/**
	 * -1 matches no tab, so the first reflashState call always passes its state-changed test.
	 */
	private int mCurrentState = -1;
	private ImageView mHomebutton, mChatbutton, mMinebutton, mMorebutton;
	private ImageView mImgNotice;

	private MainFragment mMainFragment;
	private MessageFragment mChatFragment;
	private MineFragment mMineFragment;
	private MoreFragment mMoreFragment;

	/**
	 * Set from the chat_fresh extra of intents and broadcasts; read and cleared by reflashState
	 * when an existing chat fragment is shown again.
	 */
	private boolean freshChatFragment = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mFragmentManager = getSupportFragmentManager();
		// After a recreation the manager has restored the tabs' fragments; they are taken back by
		// tag, so they are hidden and shown rather than added again.
		mMainFragment = (MainFragment) mFragmentManager.findFragmentByTag("main");
		mChatFragment = (MessageFragment) mFragmentManager.findFragmentByTag("chat");
		mMineFragment = (MineFragment) mFragmentManager.findFragmentByTag("mine");
		mMoreFragment = (MoreFragment) mFragmentManager.findFragmentByTag("more");

		mHomebutton = (ImageView) findViewById(R.id.radio_home);
		mHomebutton.setOnClickListener(this);

		mChatbutton = (ImageView) findViewById(R.id.radio_chat);
		mChatbutton.setOnClickListener(this);
		mImgNotice = (ImageView) findViewById(R.id.imgNotice);

		mMinebutton = (ImageView) findViewById(R.id.radio_mine);
		mMinebutton.setOnClickListener(this);

		mMorebutton = (ImageView) findViewById(R.id.radio_more);
		mMorebutton.setOnClickListener(this);

		// The main tab is kept when not logged in, even if the intent names another tab.
		int initState = STATE_MAIN;

		Intent intent = getIntent();
		if (intent != null) {
			setFreshChatFragment(intent.hasExtra("chat_fresh"));
			if (!LoginUtils.isLogin(this)) {
				Toast.makeText(mContext, "请先登录", Toast.LENGTH_SHORT).show();
			} else {
				if (intent.hasExtra("fragment_state")) {
					initState = intent.getIntExtra("fragment_state", STATE_MAIN);
				}
			}
		}

		reflashState(initState);

		// 如启用手势密码，则加载手势锁
		if (GestureLockUtil.isLocked(mContext)) {
			Intent lockIntent = new Intent(this, LockActivity.class);
			startActivity(lockIntent);
		}

		IntentFilter f = new IntentFilter();
		f.addAction("com.qzn.message.action");
		// This registration is undone in onDestroy; the receiver stays active while the activity
		// is paused.
		registerReceiver(messageReceiver, f);

		UpdateUtil.check(mContext, null);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Unlike onCreate, the tab only changes here when fragment_state is present; otherwise the
		// current tab stays.
		if (intent != null) {
			setFreshChatFragment(intent.hasExtra("chat_fresh"));
			if (!LoginUtils.isLogin(this)) {
				Toast.makeText(mContext, "请先登录", Toast.LENGTH_SHORT).show();
			} else {
				if (intent.hasExtra("fragment_state")) {
					int initState = intent.getIntExtra("fragment_state", STATE_MAIN);
					reflashState(initState);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (SharedConfig.getMessageFlag(this))
			mImgNotice.setVisibility(View.VISIBLE);
		else
			mImgNotice.setVisibility(View.GONE);

	}

	public void backMainTab() {
		reflashState(STATE_MAIN);
	}

	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.qzn.message.action")) {
				// The badge is changed only when the broadcast carries notifiction_flag; other
				// broadcasts leave it as it is.
				if (intent.hasExtra("notifiction_flag")) {
					boolean flag = intent.getBooleanExtra("notifiction_flag", false);

					if (flag)
						mImgNotice.setVisibility(View.VISIBLE);
					else
						mImgNotice.setVisibility(View.GONE);
				}
				// Every broadcast resets the flag, to false when chat_fresh is absent.
				setFreshChatFragment(intent.hasExtra("chat_fresh"));

				// Reloads only when chat is already the current tab, the broadcast has chat_fresh
				// and the badge is visible; reflashState accepts the repeat STATE_CHAT because its
				// badge test passes.
				if (mCurrentState == STATE_CHAT) {
					if (intent.hasExtra("chat_fresh")) {
						if (mImgNotice.getVisibility() == View.VISIBLE)
							reflashState(STATE_CHAT);
					}
				}

			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(messageReceiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.radio_home:
			reflashState(STATE_MAIN);
			break;
		case R.id.radio_chat:
			if (checkLogin(LoginUtils.LOGIN_INDEX)) reflashState(STATE_CHAT);
			break;
		case R.id.radio_mine:
			if (checkLogin(LoginUtils.LOGIN_INDEX)) reflashState(STATE_MINE);
			break;
		case R.id.radio_more:
			reflashState(STATE_MORE);
			break;
		}
	}

	/**
	 * Returns true when logged in; otherwise starts LoginActivity for a result with the given
	 * request code and returns false, so the caller does not switch tabs.
	 */
	private boolean checkLogin(int requestCode) {
		boolean isLogin = true;
		if (!LoginUtils.isLogin(this)) {
			isLogin = false;

			Intent login = new Intent(mContext, LoginActivity.class);
			startActivityForResult(login, requestCode);
		}

		return isLogin;
	}

	/**
	 * Only fragments created so far are hidden; null fields are tabs never opened.
	 */
	private void hideFragments(FragmentTransaction transaction) {
		if (mMainFragment != null) transaction.hide(mMainFragment);
		if (mChatFragment != null) transaction.hide(mChatFragment);
		if (mMineFragment != null) transaction.hide(mMineFragment);
		if (mMoreFragment != null) transaction.hide(mMoreFragment);
	}

	/**
	 * The reset and main-tab switch run later through the handler with message 1, not inside the
	 * caller.
	 */
	public void kickOut() {
		mHandler.sendEmptyMessage(1);
	}

	private void setFreshChatFragment(boolean flag) {
		freshChatFragment = flag;
	}

	/**
	 * Requires the main tab fragment to have been created.
	 */
	public void reflashDevices() {
		mMainFragment.reflashDevices();
	}

	public void reflashState(int state) {
		// && binds tighter than ||, so this runs when the tab changes, or when chat is reselected
		// while the badge is not GONE. Example: on chat with the badge visible,
		// reflashState(STATE_CHAT) rebuilds; with the badge GONE it does nothing.
		if (mCurrentState != state || mCurrentState == STATE_CHAT && mImgNotice.getVisibility() != View.GONE) {
			mCurrentState = state;

			// All icons go back to normal first; the chosen tab's icon is highlighted in its case
			// below.
			mHomebutton.setImageResource(R.drawable.qzn_main_tab_home);
			mChatbutton.setImageResource(R.drawable.qzn_main_tab_chat);
			mMinebutton.setImageResource(R.drawable.qzn_main_tab_mine);
			mMorebutton.setImageResource(R.drawable.qzn_main_tab_more);

			FragmentTransaction ft = mFragmentManager.beginTransaction();
			hideFragments(ft);
			switch (state) {
			case STATE_MAIN:
				if (mMainFragment == null) {
					mMainFragment = new MainFragment();
					// The tag is the one looked up in onCreate, so the fragment can be found again
					// after recreation.
					ft.add(R.id.details, mMainFragment, "main");
				} else {
					mMainFragment.updateUI();
					ft.show(mMainFragment);
				}

				mHomebutton.setImageResource(R.drawable.qzn_main_tab_home_hl);
				break;
			case STATE_CHAT:
				if (mChatFragment == null) {
					mChatFragment = new MessageFragment();
					ft.add(R.id.details, mChatFragment, "chat");
				} else {
					// Reloads messages when the badge shows or a refresh was asked for; the flag
					// is cleared after use so one request gives one reload.
					if (mImgNotice.getVisibility() == View.VISIBLE || freshChatFragment) {
						mChatFragment.loadAllMsg(freshChatFragment);

						if (freshChatFragment) freshChatFragment = false;
					}

					ft.show(mChatFragment);
				}
				mChatbutton.setImageResource(R.drawable.qzn_main_tab_chat_hl);
				break;
			case STATE_MINE:
				if (mMineFragment == null) {
					mMineFragment = new MineFragment();
					ft.add(R.id.details, mMineFragment, "mine");
				} else {
					mMineFragment.updateUI();
					ft.show(mMineFragment);
				}

				mMinebutton.setImageResource(R.drawable.qzn_main_tab_mine_hl);
				break;
			case STATE_MORE:
				if (mMoreFragment == null) {
					mMoreFragment = new MoreFragment();
					ft.add(R.id.details, mMoreFragment, "more");
				} else {
					ft.show(mMoreFragment);
				}

				mMorebutton.setImageResource(R.drawable.qzn_main_tab_more_hl);
				break;
			}
			// commitAllowingStateLoss lets the switch run after the state is saved, as from the
			// receiver or handler, without throwing, though such a change may not be restored.
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public void onBackPressed() {
		// Back returns to the main tab first; on the main tab it closes the gray filter if shown,
		// and only then exits the app.
		if (mCurrentState != STATE_MAIN) {
			reflashState(STATE_MAIN);
		} else {
			if (mMainFragment.isFilterGrayShowing()) {
				mMainFragment.hideFilterGray();
			} else {
				ExitHelper.exitApp(mContext);
			}
		}
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Resetting to -1 makes the next reflashState rebuild the main tab even if it is
				// already current.
				mCurrentState = -1;
				Toast.makeText(mContext, "您的账号已在其他手机登录，为确保账号安全，请重新登录", Toast.LENGTH_LONG).show();
				reflashState(STATE_MAIN);
				break;
			}
		}

	};

}
