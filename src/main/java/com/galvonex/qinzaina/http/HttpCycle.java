/*
 * Polls a server endpoint on a fixed period until it answers with a final result code or runs out
 * of ticks, then reports the outcome on the thread that constructed the object. doBindRequest and
 * doLocateRequest store a task id and pass a URL and parameters to doRequestForString. That method
 * starts a java.util.Timer whose background task makes the request, parses the JSON reply and
 * posts a what-code to myHandler, which calls timeOut, finish or failed on the current
 * OnFinishCycle. The timer, tick counter, listener and task id are shared instance state, so a new
 * request replaces the running poll.
 */
package com.galvonex.qinzaina.http;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.model.base.BaseResult;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpCycle {

	//<--------周期轮询参数-------------
	private String mServerUrl;
	private int mRemoteType;
	private HashMap<String, String> mHashMap;
	/**
	 * Delay before the first poll and period between polls, in milliseconds; the three-argument
	 * constructor overrides it.
	 */
	private long mCycleTime = 5000;
	/**
	 * Number of requests made before giving up: with the defaults of 5000 ms and 24, requests run
	 * at 5 s through 120 s and the timeout is posted on the run at 125 s.
	 */
	private long mTotalCount = 24;
	private final String RESULT_OK = "00";
	private final String RESULT_FAIL = "01";
	private final String RESULT_DOING = "02";
	/**
	 * Requests made by the current poll; it goes back to 0 only when stopTimer stops the current
	 * mRollTimer.
	 */
	private long mTickCount = 0;
	private Activity mContext;
	private OnFinishCycle mOnFinishCycle=null;
	private String mTaskID;
	private Timer mRollTimer;
	// 定义处理函数

	public Handler myHandler = new Handler() {
		// handlerMessage要重写这个方法
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			// Codes come from the timer task: 0 when the tick limit is used up, 1 for result "00",
			// 2 for "01"; the null checks drop messages that arrive after cancel.
			switch (msg.what) // 有msg对象传进来的所携带的what字段，类似于广播中的识别位
			{
			case 0: {
				if(mOnFinishCycle!=null){
					mOnFinishCycle.timeOut(mTaskID);
				}
				break;
			}
			case 1: {
				BaseResult mBaseResult = (BaseResult) msg.obj;
				if(mOnFinishCycle!=null){
					mOnFinishCycle.finish(mBaseResult,mTaskID);
				}
				break;
			}
			case 2: {
				BaseResult mBaseResult = (BaseResult) msg.obj;
				if(mOnFinishCycle!=null){
					mOnFinishCycle.failed(mBaseResult,mTaskID);
				}
				break;
			}
			}
		}
	};
	
	public HttpCycle(Activity context){
		this.mContext=context;
	}
	
	public HttpCycle(Activity context,long cycle,long count){
		this.mContext=context;
		this.mCycleTime=cycle;
		this.mTotalCount=count;
	}
	
	/**
	 * 绑定管家终端设备
	 * @param phone
	 * @param seq
	 * @param callback
	 */
	public void doBindRequest(String phone,String seq,OnFinishCycle callback){
		String url = mContext.getResources().getString(R.string.base_url)
				+ "/operator/01/getBindStatus";
		this.mTaskID=seq;
		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("deviceMobile", phone);
		reqMap.put("seq", seq);
		doRequestForString(url,MyHttpHelper.HTTP_GET,reqMap,callback);
	}
	
	/**
	 * 定位
	 * @param phone
	 * @param seq
	 * @param callback
	 */
	public void doLocateRequest(String phone,String seq,OnFinishCycle callback){
		String url = mContext.getResources().getString(R.string.base_url)
				+ "/operator/01/getBindStatus";
		this.mTaskID=seq;
		HashMap<String, String> reqMap = new HashMap<String, String>();
		reqMap.put("deviceMobile", phone);
		reqMap.put("seq", seq);
		doRequestForString(url,MyHttpHelper.HTTP_GET,reqMap,callback);
	}
	
	/**
	 * Does not set mTaskID, so callbacks carry the id stored by the last doBindRequest or
	 * doLocateRequest, or null if neither ran. The parameters go into fields that the timer task
	 * reads on every tick.
	 */
	public void doRequestForString(String serverUrl, int remoteType, HashMap<String, String> hashMap,OnFinishCycle callback){
		//开启定时器，每隔mCycleTime轮询一次
		//停止之前的请求
		this.mServerUrl=serverUrl;
		this.mRemoteType=remoteType;
		this.mHashMap=hashMap;
		setOnFinishCycle(callback);
		// Stopping the current timer also resets mTickCount, so the new poll gets its full number
		// of attempts.
		if(mRollTimer!=null){
			stopTimer(mRollTimer);
		}
		final Timer timer = new Timer();
		TimerTask mTimerTask = new TimerTask() {
			public void run() {
				// 轮训全部完成...返回并发通知
				if (mTickCount >= mTotalCount) {
					myHandler.sendEmptyMessage(0);// 发送通知
					stopTimer(timer);
				} else {
					// Counted before the request, so a reply that fails to parse still uses one of
					// the mTotalCount attempts.
					mTickCount++;
					String strResult = MyHttpHelper.doRequestForString(mContext, mServerUrl, mRemoteType, mHashMap);
					try {
						// Text that is not valid JSON lands in the empty catch, and polling
						// continues at the next period.
						JSONObject resultJSON = new JSONObject(strResult);
						if (resultJSON != null) {
							BaseResult result = new BaseResult();
							result.setResult(mContext, resultJSON.optString("result"));
							result.setDescription(resultJSON.optString("description"));
							
							// Only "00" and "01" end the poll; any other code, such as "02",
							// leaves the timer running for the next tick.
							if (result.getResult().equals(RESULT_OK)) {
								Message msg = new Message();
								msg.what = 1;
								msg.obj = result;
								myHandler.sendMessage(msg);
								stopTimer(timer);
							} else if (result.getResult().equals(RESULT_FAIL)) {
								Message msg = new Message();
								msg.what = 2;
								msg.obj = result;
								myHandler.sendMessage(msg);
								stopTimer(timer);
							}// if
						}//if
					} catch (JSONException e) {
					}// try
				}// else
			}// run
		};
		mRollTimer = timer;
		// The first run waits one full period, then repeats every mCycleTime on the Timer's own
		// background thread.
		mRollTimer.schedule(mTimerTask, mCycleTime, mCycleTime);
	}
	
	/**
	 * 停止轮询，之后不再回调（界面销毁时调用）
	 */
	public void cancel() {
		// The listener is cleared first so that a result message already queued to myHandler is
		// dropped by its null check instead of reaching the caller.
		setOnFinishCycle(null);
		stopTimer(mRollTimer);
	}
	
	// 只停止给定的定时器; 已被新请求替换的旧任务不再清除新的定时器和计数
	private synchronized void stopTimer(Timer timer) {
		if (timer != null) timer.cancel();
		if (timer != mRollTimer) return;
		mTickCount = 0;
		mRollTimer = null;
	}
	
	private void setOnFinishCycle(OnFinishCycle listener) {
		this.mOnFinishCycle = listener;
	}
	
	/**
	 * Callers implement this to receive one of three outcomes, each with the mTaskID stored when
	 * the poll began.
	 */
	public interface OnFinishCycle{
		//返回轮询的任务类型以及結果
		public void finish(BaseResult result,String taskId);
		public void failed(BaseResult result,String taskId);
		public void timeOut(String taskId);
	}
	
}
