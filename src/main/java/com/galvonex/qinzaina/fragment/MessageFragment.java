/*
 * Shows a chat-style list of messages fetched from a server, plays voice messages, resends failed
 * outgoing voice, records and sends voice on press-and-hold, and starts call, listen and
 * watch-recording requests. loadAllMsg runs GetMsgTask, whose onPostExecute fills messageList
 * behind ChatAdapter, and failures reach mHandler, which shows dialogs. Tapping a voice bubble
 * drives AudioPlayManager, which gets this fragment as its VoiceBubbleListener; the play callbacks
 * write playStateMap, and the adapter redraws each row from it. Holding the send button runs
 * voiceStart, a timer thread and recordHandler until voiceFinish hands the file to SendVoiceTask.
 * Device actions check network and login first, and a login started for result reruns the action
 * in onActivityResult.
 */
package com.galvonex.qinzaina.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.BindHelpActivity;
import com.galvonex.qinzaina.act.MainActivity;
import com.galvonex.qinzaina.act.login.LoginActivity;
import com.galvonex.qinzaina.config.DeviceConfig;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.dialog.RemindDialog;
import com.galvonex.qinzaina.http.DeviceAccessor;
import com.galvonex.qinzaina.http.MessageAccessor;
import com.galvonex.qinzaina.http.VoiceAccessor;
import com.galvonex.qinzaina.model.DataSet;
import com.galvonex.qinzaina.model.DeviceTaskResult;
import com.galvonex.qinzaina.model.IMMessage;
import com.galvonex.qinzaina.model.base.BaseResult;
import com.galvonex.qinzaina.tools.AudioPlayManager;
import com.galvonex.qinzaina.tools.AudioRecoderManager;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.tools.StatUtil;
import com.galvonex.qinzaina.tools.StringUtils;
import com.galvonex.qinzaina.tools.ToolUtil;
import com.galvonex.qinzaina.tools.UtiNetIO;
import com.galvonex.qinzaina.tools.VoiceBubbleListener;
import com.galvonex.qinzaina.view.PullLoadListView;
import com.galvonex.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageFragment extends Fragment implements View.OnClickListener,
		VoiceBubbleListener,View.OnTouchListener {
	private PullLoadListView listView;
	private View refreshView;
	private View viewTip;
	private TextView tvTip;
	/**
	 * Keeps the latest load so that loadAllMsg can cancel one that has not finished before
	 * starting another.
	 */
	private GetMsgTask getMsgTask;
	/**
	 * Shared by GetMsgTask, CallDeviceTask, ListenDeviceTask and GetVoiceTask; each onPreExecute
	 * overwrites it, so a task's onPostExecute dismisses whichever of their dialogs was shown
	 * last. ResendVoiceTask and SendVoiceTask hide it behind their own field.
	 */
	private LoadingDialog loadingDialog;
	/**
	 * Created on the first non-empty result and handed to ChatAdapter, so later additions to this
	 * same list appear after notifyDataSetChanged.
	 */
	private List<IMMessage> messageList;
	private ChatAdapter adapter = null;
	private MainActivity mActivity;
	/**
	 * Values of msg.what for mHandler and recordHandler, except RESEND_TYPE, which goes into the
	 * "Type" extra of a DESC_INFO message rather than into what.
	 */
	private final int NETWORK_UNAVAILABLE = 1000, UNKOWN_ERROR = 1001,
			DESC_INFO = 1002,UPDATE_RECORD_IMAGE=1004,SEND_VOICE = 1005, RESEND_TYPE = 1003;

	/**
	 * Request codes for startActivityForResult on LoginActivity; onActivityResult maps each back
	 * to the action that needed the login.
	 */
	private final int LOGIN_CALL_DEVICE_RETURN = 101,
			LOGIN_GET_VOICE_RETURN = 102, LOGIN_LISTEN_DEVICE_RETURN = 103;
	/**
	 * Kept across onCreateView calls so that the layout is inflated only once per fragment
	 * instance.
	 */
	private View currentView;

	/**
	 * The drawable most recently started by a START row, kept so the playback callbacks can stop
	 * it.
	 */
	private AnimationDrawable animationDrawable;
	/**
	 * Turns load failures into dialogs. Confirming switches the screen to the empty tip with a
	 * retry text, so the list is hidden after any load error.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NETWORK_UNAVAILABLE:
				new RemindDialog.Builder(mActivity)
						.setTitle("提示")
						.setMessage(R.string.warning_no_network)
						.setImage(R.drawable.qzn_notice_failed)
						.setCancelable(true)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										setEmptyView("请刷新重试");
									}
								}).show();
				break;
			case UNKOWN_ERROR:
				new RemindDialog.Builder(mActivity)
						.setTitle("提示")
						.setMessage(R.string.unknow_error)
						.setImage(R.drawable.qzn_notice_failed)
						.setCancelable(true)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										setEmptyView("请刷新重试");
									}
								}).show();
				break;
			case DESC_INFO:
				// Code and Description come from the server result; Type is set only by
				// ResendVoiceTask and defaults to 0 for a load failure.
				final String code = msg.getData().getString("Code");
				final int type = msg.getData().getInt("Type", 0);
				new RemindDialog.Builder(mActivity)
						.setTitle("提示")
						.setMessage(msg.getData().getString("Description"))
						.setCancelable(true)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// A failed resend keeps the message list visible; only a
										// failed load replaces it with the retry tip.
										if (type != RESEND_TYPE) {
											setEmptyView("请刷新重试");
										}
										// Codes 4015 and 4009 also send the activity back to its
										// main tab.
										if ("4015".equals(code)
												|| "4009".equals(code)) {
											mActivity.reflashState(MainActivity.STATE_MAIN);
										}
									}
								}).show();
				break;
			default:
				break;
			}
		}
	};
	// 播放语音的显示状态
	private SparseArray<VoiceState> playStateMap = new SparseArray<VoiceState>();
	/**
	 * Marks the positions whose resend succeeded, so their row shows the resend tip instead of the
	 * fail icon. Full reloads clear it because a position then refers to a row of a new list.
	 */
	private SparseBooleanArray resendStateMap = new SparseBooleanArray();
	// 正在播放语音的位置
	private int playingPosition = -1;

	public MessageFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast makes this fragment usable only inside MainActivity; getCurrentBaby,
		// openActivity and reflashState all come from it.
		mActivity = (MainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (currentView == null) {
			// Inflated without attaching, because the view is returned to the framework, which
			// adds it to the container itself.
			currentView = inflater.inflate(R.layout.fragment_message, container,
					false);
		}
		// A view can have only one parent; a reused view still attached to the old container would
		// make the framework throw when it adds the view again.
		ViewGroup parent = (ViewGroup) currentView.getParent();
		if (null != parent) {
			parent.removeView(currentView);
		}

		currentView.findViewById(R.id.exitMessageTab).setOnClickListener(this);
		currentView.findViewById(R.id.viewCallDevice).setOnClickListener(this);
		currentView.findViewById(R.id.viewListenDevice)
				.setOnClickListener(this);
		currentView.findViewById(R.id.viewGetVoice).setOnClickListener(this);
		viewSendVoice = currentView.findViewById(R.id.viewSendVoice);
		viewSendVoice.setOnTouchListener(this);
		tvSendVoice = (TextView) currentView.findViewById(R.id.tvSendVoice);
		imgSendVoice = (ImageView) currentView.findViewById(R.id.sendVoiceImg);
		refreshView = currentView.findViewById(R.id.viewRefresh);
		refreshView.setOnClickListener(this);
		viewTip = currentView.findViewById(R.id.viewTip);
		tvTip = (TextView) currentView.findViewById(R.id.tvTip);
		listView = (PullLoadListView) currentView.findViewById(R.id.lvChat);
		// Pulling loads only unread messages and appends them to the list.
		listView.setOnLoadListener(new PullLoadListView.OnLoadListener() {

			@Override
			public void onLoad() {
				loadAllMsg(false);
			}
		});
		// First load asks for all messages and replaces the list.
		loadAllMsg(true);
		return currentView;
	}

	private void setDataView() {
		listView.setVisibility(View.VISIBLE);
		viewTip.setVisibility(View.GONE);
	}

	private void setEmptyView(String text) {
		listView.setVisibility(View.GONE);
		viewTip.setVisibility(View.VISIBLE);
		tvTip.setText(text);
	}

	/**
	 * With true the server is asked for all messages and the list is replaced; with false only
	 * unread ones (isRead 0) are requested and appended. Playback is stopped and the player
	 * released before any request. Without network the error dialog is posted and the pull spinner
	 * is ended here, since no task will run to end it.
	 */
	public void loadAllMsg(boolean isAllMsg) {
		AudioPlayManager.getInstance(mActivity, this).stopPlay();
		AudioPlayManager.destroy();
		if (!UtiNetIO.isNetworkAvailable(mActivity)) {
			mHandler.sendEmptyMessage(NETWORK_UNAVAILABLE);
			listView.setLoading(false);
		} else {
			if (getMsgTask != null
					&& getMsgTask.getStatus() != AsyncTask.Status.FINISHED) {
				// cancel(true) keeps the older task's onPostExecute from running, so its result
				// cannot overwrite the new one.
				getMsgTask.cancel(true);
			}
			getMsgTask = new GetMsgTask();
			getMsgTask.execute(isAllMsg);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// A fragment hidden by a transaction gets no onPause, so playback and recording are
		// stopped here too.
		if (hidden) {
			AudioPlayManager.getInstance(mActivity,this).stopPlay();
			AudioPlayManager.destroy();
			AudioRecoderManager.destroy();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		AudioPlayManager.getInstance(mActivity, this).stopPlay();
		AudioPlayManager.destroy();
		AudioRecoderManager.destroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful login reruns the action; a cancelled login leaves things as they were.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case LOGIN_CALL_DEVICE_RETURN:
				callDevice();
				break;
			case LOGIN_GET_VOICE_RETURN:
				getVoice();
				break;
			case LOGIN_LISTEN_DEVICE_RETURN:
				listenDevice();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Each device action follows the same pattern: toast when offline, act when logged in,
		// otherwise log in first with a request code that brings the action back.
		switch (v.getId()) {
		case R.id.viewRefresh:
			loadAllMsg(true);
			break;
		case R.id.viewCallDevice:
			if (!UtiNetIO.isNetworkAvailable(mActivity)) {
				Toast.makeText(mActivity, "手机无网络，请检查网络连接",
						Toast.LENGTH_LONG).show();
			} else {
				if (LoginUtils.isLogin(mActivity)) {
					callDevice();
				} else {
					Intent intent = new Intent(mActivity, LoginActivity.class);
					startActivityForResult(intent,
							LOGIN_CALL_DEVICE_RETURN);
				}
			}
			break;
		case R.id.viewListenDevice:
			if (!UtiNetIO.isNetworkAvailable(mActivity)) {
				Toast.makeText(mActivity, "手机无网络，请检查网络连接",
						Toast.LENGTH_LONG).show();
			} else {
				if (LoginUtils.isLogin(mActivity)) {
					listenDevice();
				} else {
					Intent intent = new Intent(mActivity, LoginActivity.class);
					startActivityForResult(intent,
							LOGIN_LISTEN_DEVICE_RETURN);
				}
			}
			break;
		case R.id.viewGetVoice:
			if (!UtiNetIO.isNetworkAvailable(mActivity)) {
				Toast.makeText(mActivity, "手机无网络，请检查网络连接",
						Toast.LENGTH_LONG).show();
			} else {
				if (LoginUtils.isLogin(mActivity)) {
					getVoice();
				} else {
					Intent intent = new Intent(mActivity, LoginActivity.class);
					startActivityForResult(intent,
							LOGIN_GET_VOICE_RETURN);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Fetches the message list in the background and applies it to the list view on the UI thread;
	 * the Boolean parameter chooses a full reload or an unread append.
	 */
	private class GetMsgTask extends AsyncTask<Boolean, Void, DataSet<IMMessage>> {
		private boolean isAllMsg = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = LoadingDialog.show(mActivity, "", "加载中...");
			loadingDialog.setCancelable(true);
		}

		@Override
		protected DataSet<IMMessage> doInBackground(Boolean... params) {
			// Stored in the field because onPostExecute needs it to decide between replacing and
			// appending.
			isAllMsg = params[0];
			HashMap<String, String> map = new HashMap<String, String>();
			// Each request carries the user's token as "at" and the user id; "isRead" 0 narrows
			// the answer to unread messages.
			map.put("at", LoginUtils.getUserInfo(mActivity).getToken());
			map.put("userId", LoginUtils.getUserInfo(mActivity).getId());
			if (!isAllMsg) {
				map.put("isRead", "0");
			}

			return MessageAccessor.getMessageList(mActivity, map);
		}

		@Override
		protected void onPostExecute(DataSet<IMMessage> result) {
			super.onPostExecute(result);
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			if (result != null) {
				// "00" is the success code, here and in the other tasks of this fragment.
				if ("00".equals(result.getResult())) {
					ToolUtil.sendMessageBroadcast(mActivity,false);
					if (result.getList() != null && result.getList().size() > 0) {
						setDataView();
						if (messageList == null) {
							messageList = new ArrayList<IMMessage>();
						}
						// 全部
						if (isAllMsg) {
							listView.addFooterView();
							messageList.clear();
							// 清空重发标记
							resendStateMap.clear();
						}
						messageList.addAll(result.getList());
						// The adapter is created once; later loads only refresh it because it
						// already holds messageList.
						if (adapter == null) {
							adapter = new ChatAdapter(mActivity, messageList);
							listView.setAdapter(adapter);
						} else {
							adapter.notifyDataSetChanged();
						}
						// Scrolls to the last row after every non-empty result, including appended
						// pages.
						listView.setSelection(messageList.size() - 1);

					} else {
						// 无数据
						if (isAllMsg) {
							setEmptyView("您还没有消息");
						}
					}
				} else {
					// A server description is shown as given; without one a generic error dialog
					// is used.
					if (!StringUtils.isEmpty(result.getDescription())) {
						Message msg = new Message();
						msg.what = DESC_INFO;
						Bundle b = new Bundle();
						b.putString("Description", result.getDescription());
						b.putString("Code", result.getResult());
						msg.setData(b);
						mHandler.sendMessage(msg);
					} else {
						mHandler.sendEmptyMessage(UNKOWN_ERROR);
					}
				}
			} else {
				mHandler.sendEmptyMessage(UNKOWN_ERROR);
			}
			// Runs on every outcome so the pull spinner never stays on.
			listView.setLoading(false);
		}
	}

	private void addDevice() {
		// The first-use flag from DeviceConfig chooses between the bind help screen and the QR
		// scanner.
		boolean bindDeviceFirst = DeviceConfig.getBindDeviceFirst(mActivity);
		if (bindDeviceFirst) {
			// 第一次使用,去关注手表
			mActivity.openActivity(BindHelpActivity.class);
		} else {
			// 扫描二维码
			mActivity.openActivity(CaptureActivity.class);
		}
	}

	/**
	 * 呼叫
	 */
	private void callDevice() {
		// Calling needs a selected watch; without one the user is sent to add a device.
		if (mActivity.getCurrentBaby() != null) {
			StatUtil.onEvent(mActivity, StatUtil.EVENT_CALL_PHONE, "call");
			new CallDeviceTask().execute();
		} else {
			Toast.makeText(mActivity, "请先关注手表", Toast.LENGTH_SHORT).show();
			addDevice();
		}
	}

	/**
	 * 获取手表录音
	 */
	private void getVoice() {
		// Same guard as callDevice; the statistics event here is logged after the task starts.
		if (mActivity.getCurrentBaby() != null) {
			new GetVoiceTask().execute();
			StatUtil.onEvent(mActivity, StatUtil.EVENT_VOICE_DEVICE_CMD, "getV");
		} else {
			Toast.makeText(mActivity, "请先关注手表", Toast.LENGTH_SHORT).show();
			addDevice();
		}
	}

	/**
	 * 聆听宝贝
	 */
	private void listenDevice() {
		if (mActivity.getCurrentBaby() != null) {
			StatUtil.onEvent(mActivity, StatUtil.EVENT_LISTEN, "listen");
			new ListenDeviceTask().execute();
		} else {
			Toast.makeText(mActivity, "请先关注手表", Toast.LENGTH_SHORT).show();
			addDevice();
		}
	}

	/**
	 * Binds messageList to two row layouts: direction 1 uses chat_left, every other value uses
	 * chat_right.
	 */
	private class ChatAdapter extends BaseAdapter {
		private Context context;
		private List<IMMessage> items;

		public ChatAdapter(Context context, List<IMMessage> items) {
			this.context = context;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, matching how playStateMap and resendStateMap key their
			// entries.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Only the holder for the row's side is filled; the other stays null.
			ViewHolderLeft holderL = null;
			ViewHolderRight holderR = null;
			try {
				IMMessage message = items.get(position);
				if (convertView == null) {
					if (message.getDirection() == 1) {
						// 接收
						convertView = LayoutInflater.from(context).inflate(
								R.layout.chat_left, null);
						holderL = getLeftView(convertView);
					} else {
						convertView = LayoutInflater.from(context).inflate(
								R.layout.chat_right, null);
						holderR = getRightView(convertView);
					}
				} else {
					// Two layouts share one recycling pool, so a recycled view may belong to the
					// other side; its holder type is checked and a fresh view inflated on
					// mismatch.
					if (message.getDirection() == 1) {
						if (convertView.getTag() instanceof ViewHolderLeft) {
							holderL = (ViewHolderLeft) convertView.getTag();
						} else {
							convertView = LayoutInflater.from(context).inflate(
									R.layout.chat_left, null);
							holderL = getLeftView(convertView);
						}
					} else {
						if (convertView.getTag() instanceof ViewHolderRight) {
							holderR = (ViewHolderRight) convertView.getTag();
						} else {
							convertView = LayoutInflater.from(context).inflate(
									R.layout.chat_right, null);
							holderR = getRightView(convertView);
						}
					}
				}
				if (message.getDirection() == 1) {
					displayLeftView(holderL, position);
				} else {
					displayRightView(holderR, position);
				}
			} catch (Exception e) {
				// Any binding exception is printed and convertView returned as it stands.
				e.printStackTrace();
			}
			return convertView;
		}

		private ViewHolderLeft getLeftView(View convertView) {
			ViewHolderLeft holderL = new ViewHolderLeft();
			holderL.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			holderL.imgAvatar = (ImageView) convertView
					.findViewById(R.id.imgAvatar);
			holderL.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holderL.tvTip = (TextView) convertView.findViewById(R.id.tvTip);
			holderL.tvMsg = (TextView) convertView.findViewById(R.id.tvMsg);
			holderL.imgVoice = (ImageView) convertView
					.findViewById(R.id.imgVoice);
			holderL.progressBar = (ProgressBar) convertView
					.findViewById(R.id.progressBar);
			// viewContent is the bubble that takes taps; the rest are labels and status icons.
			holderL.viewContent = convertView.findViewById(R.id.viewContent);
			convertView.setTag(holderL);
			return holderL;
		}

		private ViewHolderRight getRightView(View convertView) {
			ViewHolderRight holderR = new ViewHolderRight();
			holderR.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			holderR.imgAvatar = (ImageView) convertView
					.findViewById(R.id.imgAvatar);
			holderR.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holderR.tvTip = (TextView) convertView.findViewById(R.id.tvTip);
			holderR.imgVoice = (ImageView) convertView
					.findViewById(R.id.imgVoice);
			holderR.progressBar = (ProgressBar) convertView
					.findViewById(R.id.progressBar);
			holderR.viewContent = convertView.findViewById(R.id.viewContent);
			holderR.imgFail = (ImageView) convertView.findViewById(R.id.imgFail);
			holderR.tvResendTip = (TextView) convertView.findViewById(R.id.tvResendTip);
			
			convertView.setTag(holderR);
			return holderR;
		}

		private void displayLeftView(ViewHolderLeft holderL, int position) {
			IMMessage message = items.get(position);
			displayTime(position, holderL.tvTime);
			// Recorded so that the click listener and the content views can look up playStateMap
			// for this row.
			holderL.position = position;
			holderL.imgAvatar.setImageResource(R.drawable.ic_msg_baby);
			holderL.tvName.setText(message.getName());
			// 0表示文字,其他为语音
			if (message.getType() == 0) {
				// 文字显示
				holderL.tvTip.setVisibility(View.GONE);
				holderL.tvMsg.setVisibility(View.VISIBLE);
				// Text containing "SOS" gets the first occurrence highlighted by getSOSText.
				if (message.getContent().contains("SOS")) {
					holderL.tvMsg.setText(getSOSText(message.getContent()));
				} else {
					holderL.tvMsg.setText(message.getContent());
				}
				// Recycled views may carry the voice click listener, so text rows clear it.
				holderL.viewContent.setOnClickListener(null);
				holderL.viewContent
						.setBackgroundResource(R.drawable.chat_from_bg_normal);
				holderL.progressBar.setVisibility(View.GONE);
				holderL.imgVoice.setVisibility(View.GONE);
			} else {
				// 语音显示
				if (message.getMessageType()== 11) {
					holderL.tvTip.setVisibility(View.VISIBLE);
					holderL.tvTip.setText("(" + message.getVoiceTip()+"发起)");
				} else {
					holderL.tvTip.setVisibility(View.GONE);
				}
				holderL.tvMsg.setVisibility(View.GONE);
				// The message content is the audio location that voiceViewClickListener reads back
				// from this tag.
				holderL.imgVoice.setTag(message.getContent());
				holderL.viewContent.setOnClickListener(voiceViewClickListener);
				holderL.viewContent
						.setBackgroundResource(R.drawable.chat_from_bg_selector);
				// The holder is stored on the bubble so the shared click listener can find the
				// path and position from the tapped view.
				holderL.viewContent.setTag(holderL);
				displayLeftContentView(holderL);
			}
		}

		/**
		 * Outgoing rows are always drawn as voice. The avatar comes from the family index and the
		 * tip names the receiver.
		 */
		private void displayRightView(ViewHolderRight holderR, final int position) {
			final IMMessage message = items.get(position);
			displayTime(position, holderR.tvTime);
			holderR.position = position;
			holderR.imgAvatar.setImageResource(getFamilyImage(message
					.getFamilyIndex()));
			holderR.tvName.setText(message.getName());
			holderR.tvTip.setText("(发给" +message.getVoiceTip()+")");
			
			// voiceFlag 0 shows either the resend tip, when a resend at this position succeeded,
			// or the fail icon that asks to resend. Any other flag hides both.
			if(message.getVoiceFlag() == 0){
				boolean resend =  resendStateMap.get(position, false);
				if(resend)
				{
					holderR.tvResendTip.setVisibility(View.VISIBLE);
					holderR.imgFail.setVisibility(View.GONE);
					// Listeners are reset on every bind because recycled views keep the ones set
					// for an earlier row.
					holderR.imgFail.setOnClickListener(null);
				}
				else
				{
					holderR.tvResendTip.setVisibility(View.GONE);
					holderR.imgFail.setVisibility(View.VISIBLE);
					holderR.imgFail.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							new RemindDialog.Builder(context)
									.setTitle("提示")
									.setMessage("重发该消息？")
									.setCancelable(true)
									.setPositiveButton("确定",new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													// position and message are final captures of this
													// bind, so the task marks the row the dialog was
													// opened from.
													new ResendVoiceTask(position).execute(message);
												}
											})
									.setNegativeButton("取消", null)
									.show();
							
						}
					});
				}
			}
			else
			{
				holderR.tvResendTip.setVisibility(View.GONE);
				holderR.imgFail.setVisibility(View.GONE);
				holderR.imgFail.setOnClickListener(null);
			}
			holderR.imgVoice.setTag(message.getContent());
			holderR.viewContent.setTag(holderR);
			holderR.viewContent.setOnClickListener(voiceViewClickListener);
			displayRightContentView(holderR);
		}

		/**
		 * Shows the time label only when this row's time value exceeds the previous row's by at
		 * least 300 in the units of ToolUtil.stringToTime. For example, 1000 then 1250 hides the
		 * label (250), 1000 then 1300 shows it. The first row compares with 0, so it shows its
		 * time for any value of 300 or more.
		 */
		private void displayTime(int position, TextView tvTime) {
			String time = items.get(position).getTime();
			long curTimeLong = ToolUtil.stringToTime(time);
			long subTimeLong = 0;
			if(position > 0)
				{
				String preTime = items.get(position-1).getTime();
				subTimeLong = ToolUtil.stringToTime(preTime);
				}

			try {
				if(curTimeLong - subTimeLong >= 300){
					tvTime.setVisibility(View.VISIBLE);
					tvTime.setText(ToolUtil.getChatTime(curTimeLong));
				}else{
					tvTime.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Draws the voice icon from playStateMap, adding PREPARE for a row seen for the first
		 * time. PREPARE shows the still icon, DOWNLOAD the spinner, START the running animation,
		 * FAIL the error icon.
		 */
		private void displayLeftContentView(ViewHolderLeft holderL) {
			int position = holderL.position;
			if (playStateMap.get(position) == null) {
				playStateMap.put(position, VoiceState.PREPARE);
			}
			switch (playStateMap.get(position)) {
			case PREPARE:
				holderL.progressBar.setVisibility(View.GONE);
				holderL.imgVoice.setVisibility(View.VISIBLE);
				holderL.imgVoice
						.setImageResource(R.drawable.chat_from_voice_playing_f3);
				break;
			case DOWNLOAD:
				holderL.progressBar.setVisibility(View.VISIBLE);
				holderL.imgVoice.setVisibility(View.GONE);
				break;
			case START:
				holderL.progressBar.setVisibility(View.GONE);
				holderL.imgVoice.setVisibility(View.VISIBLE);
				holderL.imgVoice
						.setImageResource(R.anim.chat_from_voice_playing);
				// Kept in the fragment field so the play callbacks can stop this animation later.
				animationDrawable = (AnimationDrawable) holderL.imgVoice
						.getDrawable();
				animationDrawable.start();
				break;
			case FAIL:
				holderL.progressBar.setVisibility(View.GONE);
				holderL.imgVoice.setVisibility(View.VISIBLE);
				holderL.imgVoice
						.setImageResource(R.drawable.chat_from_voice_playing_error);
				break;
			default:
				break;
			}
		}

		/**
		 * Same state mapping as displayLeftContentView, using the outgoing-side drawables.
		 */
		private void displayRightContentView(ViewHolderRight holderR) {
			int position = holderR.position;
			if (playStateMap.get(position) == null) {
				playStateMap.put(position, VoiceState.PREPARE);
			}
			switch (playStateMap.get(position)) {
			case PREPARE:
				holderR.progressBar.setVisibility(View.GONE);
				holderR.imgVoice.setVisibility(View.VISIBLE);
				holderR.imgVoice
						.setImageResource(R.drawable.chat_to_voice_playing_f3);
				break;
			case DOWNLOAD:
				holderR.progressBar.setVisibility(View.VISIBLE);
				holderR.imgVoice.setVisibility(View.GONE);
				break;
			case START:
				holderR.progressBar.setVisibility(View.GONE);
				holderR.imgVoice.setVisibility(View.VISIBLE);
				holderR.imgVoice.setImageResource(R.anim.chat_to_voice_playing);
				animationDrawable = (AnimationDrawable) holderR.imgVoice
						.getDrawable();
				animationDrawable.start();
				break;
			case FAIL:
				holderR.progressBar.setVisibility(View.GONE);
				holderR.imgVoice.setVisibility(View.VISIBLE);
				holderR.imgVoice
						.setImageResource(R.drawable.chat_to_voice_playing_error);
				break;
			default:
				break;
			}
		}

		/**
		 * Colors and bolds the three characters of the first "SOS" only, since indexOf finds the
		 * first match. The caller has already checked contains, so the start index is never -1.
		 * Example: "Kid SOS" gives the span 4 to 7.
		 */
		private SpannableString getSOSText(String content) {
			SpannableString spannableString = new SpannableString(content);
			int startIndex = content.indexOf("SOS");
			spannableString.setSpan(new ForegroundColorSpan(getResources()
					.getColor(R.color.msg_orange)), startIndex, startIndex + 3,
					SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(new StyleSpan(Typeface.BOLD), startIndex,
					startIndex + 3, SpannableString.SPAN_EXCLUSIVE_INCLUSIVE);
			return spannableString;
		}

		/**
		 * Holds the views of an incoming row plus its position, stored as the view tag for reuse
		 * and click lookup.
		 */
		class ViewHolderLeft {
			TextView tvTime;
			ImageView imgAvatar;
			TextView tvName;
			TextView tvTip;
			TextView tvMsg;
			ImageView imgVoice;
			ProgressBar progressBar;
			View viewContent;
			int position;
		}

		/**
		 * Holds the views of an outgoing row, including the fail icon and resend tip that incoming
		 * rows lack.
		 */
		class ViewHolderRight {
			TextView tvTime;
			ImageView imgAvatar;
			TextView tvName;
			TextView tvTip;
			ImageView imgVoice;
			ProgressBar progressBar;
			View viewContent;
			ImageView imgFail;	
			TextView tvResendTip;
			int position;
		}
	}

	/**
	 * The timer thread of the current recording; recordRunnable compares itself with it so that an
	 * older thread ends once a newer one replaces it.
	 */
	private Thread recordThread;
	private Dialog voiceDialog;
	private ImageView voiceImage;
	private View viewSendVoice;
	private TextView tvSendVoice;
	private ImageView imgSendVoice;
	/**
	 * Plays the tapped bubble. Tapping the row already recorded as playing hands the same index
	 * and path to startStopPlay again. Tapping another row first stops a still-playing earlier row
	 * and resets its state to PREPARE, then starts the new one. A view tagged with neither holder
	 * gives path "" and position -1.
	 */
	private View.OnClickListener voiceViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String path = "";
			int position = -1;
			if (v.getTag() instanceof ChatAdapter.ViewHolderLeft) {
				ChatAdapter.ViewHolderLeft holder = (ChatAdapter.ViewHolderLeft) v
						.getTag();
				path = (String) holder.imgVoice.getTag();
				position = holder.position;
			} else if (v.getTag() instanceof ChatAdapter.ViewHolderRight) {
				ChatAdapter.ViewHolderRight holder = (ChatAdapter.ViewHolderRight) v
						.getTag();
				path = (String) holder.imgVoice.getTag();
				position = holder.position;
			}
			// 点击的是当前播放的语音
			if (playingPosition == position) {
				AudioPlayManager audioManager = AudioPlayManager.getInstance(
						mActivity, MessageFragment.this);
				audioManager.setIndex(position);
				audioManager.setURL(path);
				audioManager.startStopPlay();
			} else {
				AudioPlayManager audioManager = AudioPlayManager.getInstance(
						mActivity, MessageFragment.this);
				if (playingPosition != -1) {
					if (audioManager.isPlaying()) {
						audioManager.stopPlay();
						playStateMap.put(playingPosition, VoiceState.PREPARE);
						adapter.notifyDataSetChanged();
					}
				}
				audioManager.setIndex(position);
				audioManager.setURL(path);
				audioManager.startStopPlay();
			}
			// Remembered after every tap so the next tap can tell whether it hits the same row.
			playingPosition = position;
		}
	};

	/**
	 * Each play callback writes the row's state and redraws the list; all but playStart stop a
	 * running animation, while playStart leaves drawing it to the START case of the content views.
	 */
	@Override
	public void playDownload(int position) {
		playStateMap.put(position, VoiceState.DOWNLOAD);
		adapter.notifyDataSetChanged();
		if (animationDrawable != null && animationDrawable.isRunning()) {
			animationDrawable.stop();
		}
	}

	@Override
	public void playStart(int position) {
		playStateMap.put(position, VoiceState.START);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void playStoped(int position) {
		playStateMap.put(position, VoiceState.PREPARE);
		adapter.notifyDataSetChanged();
		if (animationDrawable != null && animationDrawable.isRunning()) {
			animationDrawable.stop();
		}
	}

	@Override
	public void playCompletion(int position) {
		playStateMap.put(position, VoiceState.PREPARE);
		adapter.notifyDataSetChanged();
		if (animationDrawable != null && animationDrawable.isRunning()) {
			animationDrawable.stop();
		}
	}

	@Override
	public void playFail(int position) {
		playStateMap.put(position, VoiceState.FAIL);
		adapter.notifyDataSetChanged();
		if (animationDrawable != null && animationDrawable.isRunning()) {
			animationDrawable.stop();
		}
	}

	/**
	 * Asks the server whether this user may call the current watch, and dials on approval.
	 */
	private class CallDeviceTask extends
			AsyncTask<Void, Void, DeviceTaskResult> {
		@Override
		protected void onPreExecute() {
			loadingDialog = LoadingDialog.show(mActivity, "", "正在发送请求...");
			loadingDialog.setCancelable(true);
			// Cancelling only closes the dialog; the request keeps running and its result is still
			// shown.
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			super.onPreExecute();
		}

		@Override
		protected DeviceTaskResult doInBackground(Void... params) {
			return DeviceAccessor.canCallPhone(mActivity, mActivity
					.getCurrentBaby().getDeviceId());
		}

		@Override
		protected void onPostExecute(DeviceTaskResult result) {
			super.onPostExecute(result);
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			if (result != null) {
				if ("00".equals(result.getResult())) {
					// A task id of "1" means calling is allowed; any other id shows the hint to
					// set family numbers.
					if ("1".equals(result.getTaskID())) {
						if (StringUtils.isEmpty(mActivity.getCurrentBaby()
								.getPhone())) {
							Toast.makeText(mActivity, "宝贝号码为空号",
									Toast.LENGTH_LONG).show();
						} else {
							// ACTION_CALL dials at once and needs the CALL_PHONE permission.
							Intent intent = new Intent(Intent.ACTION_CALL, Uri
									.parse("tel:"
											+ mActivity.getCurrentBaby()
													.getPhone()));
							startActivity(intent);
						}
					} else {
						Toast.makeText(mActivity,
								"您还没有拨号权限，请设置亲情号码", Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(mActivity, result.getDescription(),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(mActivity, "拨号失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Requests listening on the current watch; the server's description is shown whatever its
	 * result code.
	 */
	private class ListenDeviceTask extends
			AsyncTask<Void, Void, DeviceTaskResult> {
		@Override
		protected void onPreExecute() {
			loadingDialog = LoadingDialog.show(mActivity, "", "正在申请聆听宝贝...");
			loadingDialog.setCancelable(true);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			super.onPreExecute();
		}

		@Override
		protected DeviceTaskResult doInBackground(Void... params) {
			return DeviceAccessor.monitorDevice(mActivity, mActivity
					.getCurrentBaby().getDeviceId());
		}

		@Override
		protected void onPostExecute(DeviceTaskResult result) {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			if (result != null) {
				Toast.makeText(mActivity, result.getDescription(),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mActivity, "聆听失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Asks the watch to record, sending user id, device id and token; the server description is
	 * shown as the outcome.
	 */
	private class GetVoiceTask extends AsyncTask<Void, Void, BaseResult> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = LoadingDialog.show(mActivity, "", "正在申请手表录音...");
			loadingDialog.setCancelable(true);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
		}

		@Override
		protected BaseResult doInBackground(Void... params) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("userId", LoginUtils.getUserInfo(mActivity).getId());
			map.put("deviceId", mActivity.getCurrentBaby().getDeviceId());
			map.put("at", LoginUtils.getUserInfo(mActivity).getToken());
			return VoiceAccessor.voiceDevice(mActivity, map);
		}

		@Override
		protected void onPostExecute(BaseResult result) {
			super.onPostExecute(result);
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}

			if (result == null) {
				Toast.makeText(mActivity, "手表录音申请失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mActivity, result.getDescription(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Set by voiceStart only after the recorder starts; cleared by voiceFinish, which also ends
	 * the timer loop.
	 */
	private boolean isRecording = false;
	/**
	 * Limits in seconds as counted by recordRunnable's 0.2 steps: shorter than MIN_TIME is
	 * rejected, and reaching MAX_TIME ends the recording.
	 */
	private float MIN_TIME = 0.5f;
	private float MAX_TIME = 30;

	/**
	 * Written by the timer thread and read on the UI thread by setDialogImage.
	 */
	private double voiceValue = 0.0; // 录音的音量值

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true for the send button keeps the rest of the gesture, including the release,
		// coming to this listener.
		boolean touched = true;
		switch (v.getId()) {
		case R.id.viewSendVoice:
			voiceTouch(event);
			break;
		default:
			touched = false;
		}
		return touched;
	}
	
	private void voiceTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			voiceStart();
			break;
		// Both release and cancel finish, so a gesture taken over by a parent view still stops the
		// recording.
		case MotionEvent.ACTION_UP:
			voiceFinish();

			break;
		case MotionEvent.ACTION_CANCEL:
			voiceFinish();
			break;
		default:
			break;
		}
	}

	/**
	 * The button changes look on every press, but recording starts only with network, login and a
	 * selected watch. If start throws, isRecording stays false and the later release only resets
	 * the button.
	 */
	private void voiceStart() {
		viewSendVoice.setBackgroundResource(R.drawable.message_recording_bg_hl);
		tvSendVoice.setTextColor(getResources().getColor(R.color.white));
		tvSendVoice.setText("松开发送");
		imgSendVoice.setImageResource(R.drawable.message_recording_ic_hl);
		if (UtiNetIO.isNetworkAvailable(mActivity)) {
			if (LoginUtils.isLogin(mActivity)) {
				if (mActivity.getCurrentBaby() != null) {
					try {
						AudioRecoderManager manager = AudioRecoderManager.getInstance(getActivity());
						manager.start();
						// Set before the thread starts, and recordThread is assigned before start,
						// so the loop's first check passes.
						isRecording = true;
						showVoiceDialog();
						recordThread = new Thread(recordRunnable);
						recordThread.start();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Restores the button and, when a recording ran, stops it and sends the file if it is long
	 * enough. Example: release after two ticks leaves recordTime near 0.4, below MIN_TIME, so it
	 * is rejected; after three ticks, near 0.6, it is sent.
	 */
	private void voiceFinish() {
		viewSendVoice.setBackgroundResource(R.drawable.message_recording_bg);
		tvSendVoice.setTextColor(getResources().getColor(R.color.message_call_gray));
		tvSendVoice.setText("按住说话");
		imgSendVoice.setImageResource(R.drawable.message_recording_ic);
		if (!UtiNetIO.isNetworkAvailable(mActivity)) {
			// A recording in progress ends unsent: the timer thread stops, the dialog closes and
			// the recorder is released.
			isRecording = false;
			if (voiceDialog != null && voiceDialog.isShowing()) {
				voiceDialog.dismiss();
			}
			AudioRecoderManager.destroy();
			Toast.makeText(mActivity, "手机无网络，请检查网络连接",
					Toast.LENGTH_LONG).show();
		} else {
			if (LoginUtils.isLogin(mActivity)) {
				if (mActivity.getCurrentBaby() != null) {
					if (isRecording) {
						try {
							// isRecording is cleared before stopping so the timer thread leaves
							// its loop and posts nothing more.
							voiceValue = 0.0;
							isRecording = false;
							if (voiceDialog != null && voiceDialog.isShowing()) {
								voiceDialog.dismiss();
							}
							String path = AudioRecoderManager.getInstance(getActivity())
									.stop();

							File file = new File(path);
							if (file.exists()) {
								if (recordTime < MIN_TIME) {
									Toast.makeText(mActivity, "录音时间太短",
											Toast.LENGTH_SHORT).show();
								} else {
									StatUtil.onEvent(mActivity, StatUtil.EVENT_SEND_VOICE_2_DEVICE, "sendV");
									new SendVoiceTask().execute(path);
								}
							} else {
								Toast.makeText(mActivity, "请检查是否开启录音功能",
										Toast.LENGTH_SHORT).show();
							}
						} catch (FileNotFoundException fe) {
							fe.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Runs after a send or a rejection, and also when nothing was recording.
					AudioRecoderManager.destroy();
				} else {
					Toast.makeText(mActivity, "请先关注手表", Toast.LENGTH_SHORT).show();
					addDevice();
				}
			} else {
				// Here login is opened without a request code, so the recording is not resumed
				// afterwards.
				Intent intent = new Intent(mActivity, LoginActivity.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * Playback states per row position, written by the play callbacks and the click listener and
	 * read by the content views.
	 */
	enum VoiceState {
		/** 正在播放准备 **/
		PREPARE,
		/** 正在下载 **/
		DOWNLOAD,
		/** 开始播放 **/
		START,
		/** 播放失败 **/
		FAIL;
	}

	/**
	 * Resends an outgoing voice message by its id, audio location and the message's own device id,
	 * then marks the row on success.
	 */
	private class ResendVoiceTask extends AsyncTask<IMMessage, Void, BaseResult> {
		/**
		 * Hides the shared dialog field so this task never dismisses a dialog shown by another
		 * task.
		 */
		private LoadingDialog loadingDialog;
		private int position;
		
		public ResendVoiceTask(int position)
		{
			this.position = position;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = LoadingDialog.show(mActivity, "", "录音重发中...");
			loadingDialog.setCancelable(true);
		}

		@Override
		protected BaseResult doInBackground(IMMessage... msgs) {
			IMMessage im = msgs[0];
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("userId", LoginUtils.getUserInfo(mActivity).getId());
			map.put("deviceId", im.getDeviceId());
			map.put("at", LoginUtils.getUserInfo(mActivity).getToken());
			map.put("messageId", im.getId());
			map.put("audioUrl", im.getContent());
			return VoiceAccessor.sendVoiceToDeviceAgain(mActivity, map);
		}

		@Override
		protected void onPostExecute(BaseResult result) {
			super.onPostExecute(result);
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			if (result != null) {
				if ("00".equals(result.getResult())) {
					resendStateMap.put(position,true);
					if(adapter !=null)
						adapter.notifyDataSetChanged();
				} else {
					if (!StringUtils.isEmpty(result.getDescription())) {
						Message msg = new Message();
						msg.what = DESC_INFO;
						Bundle b = new Bundle();
						b.putString("Description", result.getDescription());
						b.putString("Code", result.getResult());
						// RESEND_TYPE tells mHandler to keep the message list visible after the
						// error dialog.
						b.putInt("Type", RESEND_TYPE);
						msg.setData(b);
						mHandler.sendMessage(msg);
					} else {
						Toast.makeText(mActivity, "录音重发失败，请稍后再试",
								Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				Toast.makeText(mActivity, "录音重发失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}
		}

	}
	
	/**
	 * Uploads the recorded file to the current watch and toasts the outcome.
	 */
	private class SendVoiceTask extends AsyncTask<String, Void, BaseResult> {

		private LoadingDialog loadingDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = LoadingDialog.show(mActivity, "", "录音发送中...");
			loadingDialog.setCancelable(true);

		}

		@Override
		protected BaseResult doInBackground(String... params) {
			String path = params[0];
			return VoiceAccessor.sendVoiceToDevice(mActivity, mActivity
					.getCurrentBaby().getDeviceId(), path);
		}

		@Override
		protected void onPostExecute(BaseResult result) {
			super.onPostExecute(result);
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			if (result == null) {
				Toast.makeText(mActivity, "录音发送失败，请稍后再试", Toast.LENGTH_SHORT)
						.show();
			} else {
				if ("00".equals(result.getResult())) {
					Toast.makeText(mActivity, "录音发送成功！", Toast.LENGTH_SHORT)
							.show();
				} else if (result.getDescription() == null
						|| result.getDescription().equals("")) {
					Toast.makeText(mActivity, "录音发送失败，请稍后再试",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mActivity, result.getDescription(),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Full-screen recording dialog; not cancelable, so only voiceFinish closes it while the finger
	 * is down.
	 */
	void showVoiceDialog() {
		voiceDialog = new Dialog(getActivity(), R.style.VoiceDialogStyle);
		voiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		voiceDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		voiceDialog.setContentView(R.layout.voice_dialog);
		voiceDialog.setCancelable(false);
		voiceDialog.setCanceledOnTouchOutside(false);
		voiceImage = (ImageView) voiceDialog.findViewById(R.id.dialog_img);
		voiceDialog.show();
	}

	/**
	 * Seconds counted by the timer thread in 0.2 steps and read by voiceFinish against MIN_TIME.
	 */
	private float recordTime = 0.0f;
	/**
	 * Runs on its own thread and ticks every 200 ms, adding 0.2 s per tick. recordTime is a float,
	 * so the total drifts slightly; after 150 ticks it is about 30.0, reaching MAX_TIME and asking
	 * the UI thread to finish. The loop ends when voiceFinish sets isRecording to false on the UI
	 * thread, or when a new press has started another thread.
	 */
	private Runnable recordRunnable = new Runnable() {
		@Override
		public void run() {
			// Reset at thread start, so a release before the first tick sees 0 and is rejected as
			// too short.
			recordTime=0.0f;
			while (isRecording && recordThread == Thread.currentThread()) {
				try {
					Thread.sleep(200);
					recordTime += 0.2;
					voiceValue = AudioRecoderManager.getInstance(getActivity()).getAmplitude();
					if (recordTime < MAX_TIME) {
						recordHandler.sendEmptyMessage(UPDATE_RECORD_IMAGE);	
					} else if (recordTime >= MAX_TIME) {
						recordHandler.sendEmptyMessage(SEND_VOICE);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Carries timer ticks to the UI thread: UPDATE_RECORD_IMAGE redraws the level image and
	 * SEND_VOICE finishes. Several SEND_VOICE messages can be queued before voiceFinish clears
	 * isRecording; later ones find isRecording false and only reset the button and release the
	 * recorder.
	 */
	private Handler recordHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_RECORD_IMAGE:
				setDialogImage();
				break;
			case SEND_VOICE:
				voiceFinish();
				break;
			default:
				break;

			}
		}
	};

	/**
	 * Picks one of four level images from voiceValue, for example 4500 gives the second. Values of
	 * exactly 3000, 6000 or 10000 match no branch and leave the current image.
	 */
	void setDialogImage() {
		if (voiceValue < 3000.0) {
			voiceImage.setImageResource(R.drawable.record_animate_01);
		} else if (voiceValue > 3000.0 && voiceValue < 6000.0) {
			voiceImage.setImageResource(R.drawable.record_animate_02);
		} else if (voiceValue > 6000.0 && voiceValue < 10000.0) {
			voiceImage.setImageResource(R.drawable.record_animate_03);
		} else if (voiceValue > 10000.0) {
			voiceImage.setImageResource(R.drawable.record_animate_04);
		}
	}

	/**
	 * Maps family index 0 to 7 to an avatar; 6 and 7 repeat the images of 0 and 1, and any other
	 * value, negative ones included, gives the image of 0.
	 */
	private int getFamilyImage(int familyIndex) {
		int res = R.drawable.ic_msg_father;
		switch (familyIndex) {
		case 0:
		default:
			res = R.drawable.ic_msg_father;
			break;
		case 1:
			res = R.drawable.ic_msg_mother;
			break;
		case 2:
			res = R.drawable.ic_msg_grandfa1;
			break;
		case 3:
			res = R.drawable.ic_msg_grandma1;
			break;
		case 4:
			res = R.drawable.ic_msg_grandfa2;
			break;
		case 5:
			res = R.drawable.ic_msg_grandma2;
			break;
		case 6:
			res = R.drawable.ic_msg_father;
			break;
		case 7:
			res = R.drawable.ic_msg_mother;
			break;
		}
		return res;
	}
}
