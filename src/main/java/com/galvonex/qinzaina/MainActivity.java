/*
 * Drives the app's main map screen: it shows the selected tracked device on an AMap map, or the
 * phone's own position when that device has no stored coordinates. Its bottom buttons lead to
 * history, device binding, listening, messages and account screens. Buttons that need an account
 * check the network and login first; without a login they open LoginActivity with a per-button
 * request code, and onActivityResult repeats that button's action once login succeeded. Listening
 * and locating run as AsyncTasks against DeviceAccessor, and a location request answered with a
 * sequence number is polled through HttpCycle, whose completion sends the request again. The map's
 * own-location layer is fed through the activate/deactivate LocationSource callbacks, and a
 * broadcast receiver toggles the unread-message badge.
 */
package com.galvonex.qinzaina;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.galvonex.device.LoadingActivity;
import com.galvonex.qinzaina.tools.GestureLockUtil;
import com.galvonex.gesturelock.LockActivity;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.login.act.LoginActivity;
import com.galvonex.qinzaina.act.HistoryActivity;
import com.galvonex.qinzaina.act.MessagesActivity;
import com.galvonex.qinzaina.act.MineActivity;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.model.base.BaseResult;
import com.galvonex.qinzaina.MainApplication;
import com.galvonex.qinzaina.config.DeviceConfig;
import com.galvonex.qinzaina.config.SharedConfig;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.http.DeviceAccessor;
import com.galvonex.qinzaina.http.HttpCycle;
import com.galvonex.qinzaina.model.BabyDevice;
import com.galvonex.qinzaina.model.BabyLocationResult;
import com.galvonex.qinzaina.model.DeviceTaskResult;
import com.galvonex.qinzaina.sql.DeviceTaskDBHelper;
import com.galvonex.qinzaina.tools.ExitHelper;
import com.galvonex.qinzaina.tools.MapUtil;
import com.galvonex.qinzaina.tools.ShareUtil;
import com.galvonex.qinzaina.tools.StatUtil;
import com.galvonex.qinzaina.tools.StringUtils;
import com.galvonex.qinzaina.tools.UtiNetIO;
import com.galvonex.qinzaina.tools.UpdateUtil;
import com.galvonex.zxing.activity.CaptureActivity;

import java.util.ArrayList;

/**
 * Implements the map's location source, info-window adapter and listener interfaces itself, so all
 * map callbacks land in this activity; mBaby is the device on screen and is re-read from
 * getCurrentBaby in initDeviceInfo and before each post-login action.
 */
public class MainActivity extends BaseActivity implements LocationSource,AMapLocationListener,View.OnClickListener,AMap.OnMarkerClickListener,AMap.OnMarkerDragListener,AMap.OnMapLoadedListener,AMap.OnInfoWindowClickListener,AMap.InfoWindowAdapter {
	private MapView mMapView;
    private AMap mAMap;
	private TextView mTitleText;
	private View mHistory, mAddDevice, mLocation, mListen, mMessages, mMine;
	private ImageView imgMsgNotification;
	private BabyDevice mBaby;
	private HttpCycle mHttpCycle;
	private UiSettings mUiSettings;
	
	/**
	 * Request codes for LoginActivity, one per button, so onActivityResult knows which action to
	 * replay after login; BIND_RETURN instead expects RESULT_OK and reloads the device list.
	 */
	private final int LOGIN_MINE_RETURN = 100;
	private final int LOGIN_HISTORY_RETURN = 101;
	private final int LOGIN_BIND_RETURN = 102;
	private final int LOGIN_MESSAGE_RETURN = 103;
	private final int LOGIN_LISTEN_RETURN = 104;
	private final int LOGIN_LOCATION_RETURN = 105;
	private final int BIND_RETURN = 201;
	
	public static final LatLng SHANGHAI = new LatLng(31.238068, 121.501654);// 上海市经纬度

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_old);
		mMapView = (MapView) findViewById(R.id.bmapView);
        // MapView must receive the activity lifecycle calls forwarded here and in the overrides
        // below (create, resume, pause, save, destroy), or the map will not draw or release its
        // resources.
        mMapView.onCreate(savedInstanceState);
        if(mAMap == null){
            mAMap = mMapView.getMap();
            mAMap.setOnMarkerDragListener(this);// 设置marker可拖拽事件监听器
            mAMap.setOnMapLoadedListener(this);// 设置amap加载成功事件监听器
            mAMap.setOnMarkerClickListener(this);// 设置点击marker事件监听器
            mAMap.setOnInfoWindowClickListener(this);// 设置点击infoWindow事件监听器
            mAMap.setInfoWindowAdapter(this);// 设置自定义InfoWindow样式
        }
        // Setting this activity as LocationSource before enabling the layer means the map calls
        // activate here, which starts AMap location updates.
        mAMap.setLocationSource(this);// 设置定位监听
        mAMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        mAMap.setMyLocationStyle(new MyLocationStyle());// 定位层有样式才画出手机的位置
        mUiSettings = mAMap.getUiSettings();
        // The map's own location button and zoom controls are hidden; the layout's location button
        // locates the tracked device instead.
        mUiSettings.setMyLocationButtonEnabled(false);
        mUiSettings.setZoomControlsEnabled(false);
		initViews();
		// The two numbers passed to HttpCycle govern the polling used by the location request; see
		// the "01" branch of LocationBabyTask.
		mHttpCycle = new HttpCycle(this, 5000L, 20L);
		// The lock screen is started on top while this activity keeps initialising underneath, so
		// the map, receiver and device list are ready once the user unlocks.
		if (GestureLockUtil.isLocked(mContext)) {
			Intent intent = new Intent(this, LockActivity.class);
			startActivity(intent);
		}
		
		IntentFilter filterMessage = new IntentFilter();
		filterMessage.addAction("com.qzn.message.action");
		
		// Registered here and unregistered only in onDestroy, so badge broadcasts are applied even
		// while the activity is paused.
		this.registerReceiver(messageReceiver, filterMessage);
		
		//未选择设备时刷新设备列表
		if(mBaby == null){
			// mBaby is still null at this point in onCreate, so the device list is always reloaded
			// on creation, and initDeviceInfo draws the chosen device once that load succeeds.
			reflashDevices();
		}
		
		//检查版本更新
		UpdateUtil.check(mContext, null);
	}
	
	
	/**
	 * Asks MainApplication to reload the bound devices and redraws the screen on success; a failed
	 * load leaves the screen as it was.
	 */
	public void reflashDevices(){
		((MainApplication)getApplication()).initDevice(mContext, new MainApplication.OnFinishTask(){

			@Override
			public void onSuccess(ArrayList<BabyDevice> data) {
				initDeviceInfo();
			}

			@Override
			public void onFailed() {
			}
			
		});
	}

	/**
	 * All bottom buttons share this activity's onClick, which switches on the view id.
	 */
	private void initViews() {
		mHistory = findViewById(R.id.history);
		mHistory.setOnClickListener(this);

		mAddDevice = findViewById(R.id.add_device);
		mAddDevice.setOnClickListener(this);

		mListen = findViewById(R.id.listen);
		mListen.setOnClickListener(this);

		mMessages = findViewById(R.id.messages);
		mMessages.setOnClickListener(this);

		mLocation = findViewById(R.id.location);
		mLocation.setOnClickListener(this);

		mMine = findViewById(R.id.mine);
		mMine.setOnClickListener(this);
		
		imgMsgNotification = (ImageView) findViewById(R.id.imgMsgNotification);
	}

	/**
	 * 获取手机设备的信息
	 */
	private void initDeviceInfo() {
		View changeDevice = findViewById(R.id.change_device);

		mTitleText = (TextView) findViewById(R.id.title);
        // Clearing the map first removes the previous device's marker, so at most one marker added
        // here is on the map at a time.
        mAMap.clear();
		// Re-reads the current device on every call, so a change made through setCurrentBaby or a
		// device reload shows up here.
		this.mBaby = getCurrentBaby();
		if (this.mBaby != null) {
			mTitleText.setText(mBaby.showName());
			changeDevice.setVisibility(View.VISIBLE);
			mTitleText.setOnClickListener(this);
			changeDevice.setOnClickListener(this);
            // The own-position layer is turned off when the device has both coordinates, and on
            // (with its style) when either one is missing.
            if(!StringUtils.isEmpty(mBaby.getLx()) && !StringUtils.isEmpty(mBaby.getLy())){
            	//设置为false表示关闭定位层
               mAMap.setMyLocationEnabled(false);
               //经纬度转换
               LatLng babyLocation = MapUtil.getAmapGps(StringUtils.parseFloat(mBaby.getLx()), StringUtils.parseFloat(mBaby.getLy()));
           	   //添加显示宝贝位置的marker
   			   MarkerOptions markerOp = new MarkerOptions ();
   			   //设置小孩的位置
   			   markerOp.position(babyLocation);
   			   //设置marker是否允许拖拽
   			   markerOp.draggable(true);
   			   // The title and icon are not what the user sees; getInfoWindow builds the bubble
   			   // from mBaby, and showInfoWindow opens it at once.
   			   markerOp.title("test");
   			   markerOp.icon(BitmapDescriptorFactory.fromResource(R.drawable.qzn_map_empty));
   			   //添加marker
   			   Marker marker = mAMap.addMarker(markerOp);
   			   //显示InfoWindow
   			   marker.showInfoWindow();
               //设置中心点并且放大
               mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom( babyLocation, 18));
            } else {
               // With no device position, the phone's own position is shown instead.
               mAMap.setMyLocationEnabled(true);
               mAMap.setMyLocationStyle(new MyLocationStyle());
            }
		} else {
			// With no device, the title falls back to the app name and neither the title nor the
			// switcher responds to clicks.
			mTitleText.setText("亲在哪");
			changeDevice.setVisibility(View.INVISIBLE);
			mTitleText.setClickable(false);
			changeDevice.setClickable(false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
        // Disabling the location layer first lets the map call deactivate, which removes this
        // activity from location updates before the MapView is destroyed.
        mAMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
        mMapView = null;
		super.onDestroy();
		unregisterReceiver(messageReceiver);
	}

	@Override
	public void onResume() {
		// The stored flag sets the badge on every resume; messageReceiver changes it between
		// resumes.
		if(SharedConfig.getMessageFlag(this)){
			imgMsgNotification.setVisibility(View.VISIBLE);
		}else{
			imgMsgNotification.setVisibility(View.GONE);
		}
		mMapView.onResume();
		// Redrawing on each resume picks up device changes made while another screen was in front.
		initDeviceInfo();
		super.onResume();
	}

	@Override
	public void onPause() {
		mMapView.onPause();
		super.onPause();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For the login codes the result code is ignored and the login state is checked again, so
		// a cancelled login simply does nothing.
		switch (requestCode) {
		case LOGIN_MINE_RETURN:
			if (LoginUtils.isLogin(this)) {				
				openActivity(MineActivity.class);
			}
			break;
		case LOGIN_HISTORY_RETURN:
			if (LoginUtils.isLogin(this)) {
				mBaby = getCurrentBaby();
				if (this.mBaby != null) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("BABY_DEVICE", this.mBaby);
					openActivity(HistoryActivity.class, bundle);		
				} else {
					Toast.makeText(mContext, "请先添加设备", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case LOGIN_BIND_RETURN:
			if (LoginUtils.isLogin(this)) {
				openActivity(CaptureActivity.class);				
			}
			break;
		case LOGIN_MESSAGE_RETURN:
			if (LoginUtils.isLogin(this)) {
				openActivity(MessagesActivity.class);
			}
			break;
		case LOGIN_LISTEN_RETURN:
			if (LoginUtils.isLogin(this)) {
				mBaby = getCurrentBaby();
				if (this.mBaby != null) {
					new ListenTask().execute();			
				} else {
					Toast.makeText(mContext, "请先添加设备", Toast.LENGTH_SHORT).show();
				}			
			}
			break;
		case LOGIN_LOCATION_RETURN:
			if (LoginUtils.isLogin(this)) {
				mBaby = getCurrentBaby();
				if (this.mBaby != null) {
					new LocationBabyTask().execute();
				} else {
					Toast.makeText(mContext, "请先添加设备", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		// Only a successful bind reloads the device list and redraws the map.
		case BIND_RETURN:
			if (resultCode == RESULT_OK) {
				((MainApplication)getApplication()).initDevice(mContext, new MainApplication.OnFinishTask(){
					@Override
					public void onSuccess(ArrayList<BabyDevice> data) {		
						initDeviceInfo();
					}

					@Override
					public void onFailed() {
						
					}
					
				});
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 监听的请求 网络访问
	 * 
	 *
	 */
	private class ListenTask extends AsyncTask<Void, Void, DeviceTaskResult> {
		/**
		 * The dialog can be cancelled, but cancelling only hides it; the request keeps running and
		 * its toast still appears.
		 */
		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在申请聆听宝贝");
			mLoadingDlg.setCancelable(true);
			mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			super.onPreExecute();
		}

		@Override
		protected DeviceTaskResult doInBackground(Void... params) {
			// mBaby is read when the background work runs, so the request targets whichever device
			// is current at that moment.
			return DeviceAccessor.monitorDevice(mContext,mBaby.getPhone());
		}

		@Override
		protected void onPostExecute(DeviceTaskResult result) {
			if (mLoadingDlg != null) {
				mLoadingDlg.dismiss();
			}
			// A null result means the request failed and gets a fixed message; otherwise the
			// server's description is shown whatever the code.
			if (result != null) {
				Toast.makeText(mContext, result.getDescription(),
						Toast.LENGTH_SHORT).show();	
			} else {
				Toast.makeText(mContext, "聆听失败，请稍后再试",
						Toast.LENGTH_SHORT).show();	
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * 定位的请求 网络访问
	 * 
	 *
	 */
	private class LocationBabyTask extends AsyncTask<Void, Void, BabyLocationResult> {
		// The device the request is sent for; its polling stays on it if the user switches.
		private final String mPhone = mBaby.getPhone();

		@Override
		protected void onPreExecute() {	
			super.onPreExecute();
		}

		@Override
		protected BabyLocationResult doInBackground(Void... params) {
			return DeviceAccessor.locationDevice(mContext, mPhone);
		}

		@Override
		protected void onPostExecute(BabyLocationResult result) {
			if (result != null) {
				// "00" carries a point, which is stored on mBaby and redrawn unless it is empty;
				// "01" with a sequence number starts polling; any other code, or "01" without a
				// sequence, shows the server's description.
				if (result.getResult().equals("00")) {
					Toast.makeText(mContext, "定位成功.", Toast.LENGTH_SHORT).show();	
					if(!result.getPoint().isEmpty()){
						// Writes into the mBaby object; initDeviceInfo re-reads the current device
						// through getCurrentBaby, so the new point is drawn only when that returns
						// this same object.
						mBaby.setLx(result.getPoint().getX());
						mBaby.setLy(result.getPoint().getY());
						mBaby.setLtime(result.getPoint().getRtime());
						mBaby.setAddr(result.getPoint().getAddr());
						initDeviceInfo();
					}
				} else if (result.getResult().equals("01")){
					if(!StringUtils.isEmpty(result.getSeq())){
						// A task row is recorded as begun before polling starts, and each of the
						// three poll outcomes below updates that same row to STATE_SUCCESS.
						new DeviceTaskDBHelper(mContext).insert(result.getSeq(), DeviceTaskDBHelper.STATE_BEGIN, DeviceTaskDBHelper.TYPE_LOCATION);
						// The poll is keyed on the phone the request was sent for, even if the
						// user switched devices while it was in flight.
						mHttpCycle.doLocateRequest(mPhone, result.getSeq(), new HttpCycle.OnFinishCycle(){

							@Override
							public void timeOut(String task) {
								Toast.makeText(mContext, "定位超时", Toast.LENGTH_SHORT).show();	
								new DeviceTaskDBHelper(mContext).update(task, DeviceTaskDBHelper.STATE_SUCCESS, DeviceTaskDBHelper.TYPE_LOCATION);
							}

							@Override
							public void finish(BaseResult data, String task) {
								new DeviceTaskDBHelper(mContext).update(task, DeviceTaskDBHelper.STATE_SUCCESS, DeviceTaskDBHelper.TYPE_LOCATION);
								// When polling finishes, the location request is sent again: a
								// "00" reply then draws the point, while another "01" starts a new
								// poll cycle.
								new LocationBabyTask().execute();
							}

							@Override
							public void failed(BaseResult data, String task) {
								Toast.makeText(mContext, "定位失败", Toast.LENGTH_SHORT).show();	
								new DeviceTaskDBHelper(mContext).update(task, DeviceTaskDBHelper.STATE_SUCCESS, DeviceTaskDBHelper.TYPE_LOCATION);
							}
							
						});
					} else {
						Toast.makeText(mContext, result.getDescription(),
								Toast.LENGTH_SHORT).show();	
					}
				} else {
					Toast.makeText(mContext, result.getDescription(),
							Toast.LENGTH_SHORT).show();	
				}
			} else {
				Toast.makeText(mContext, "定位失败，请稍后再试",
						Toast.LENGTH_SHORT).show();	
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.title:
		case R.id.change_device:
			ArrayList<BabyDevice> babyList = this.getBabylist();
			if (babyList != null && babyList.size() > 0) {
				String[] babyStr = new String[babyList.size()];
				// current defaults to 0, so if mBaby matches no entry the first device is
				// preselected; with devices A, B and C and B current, the loop leaves current at
				// 1.
				int current = 0;
				for (int i = 0; i < babyList.size(); i++) {
					babyStr[i] = babyList.get(i).showName();
					if (mBaby.equals(babyList.get(i))) {
						current = i;
					}
				}
				new AlertDialog.Builder(mContext).setTitle("选择宝贝")
				.setSingleChoiceItems(babyStr, current, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(
				DialogInterface dialog,
				int whichButton) {
					// The list is fetched again and indexed by the tapped row, so it must still be
					// in the order of the names shown; tapping the current device only closes the
					// dialog.
					ArrayList<BabyDevice> babyList = getBabylist();
					if (!babyList.get(whichButton).equals(mBaby)) {
					setCurrentBaby(babyList.get(whichButton));
					initDeviceInfo();
					}
					dialog.dismiss();
					}
					}).show();
			}
			break;
		case R.id.mine :			
			// Every button except messages needs a network connection first, then a login; without
			// a login it opens LoginActivity with that button's request code.
			if(!UtiNetIO.isNetworkAvailable(this)){
				Toast.makeText(this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
			}else {
				if (LoginUtils.isLogin(this)) {
					openActivity(MineActivity.class);
				} else {
					Intent loginIntent = new Intent(mContext, LoginActivity.class);
					startActivityForResult(loginIntent, LOGIN_MINE_RETURN);	
				}
			}
			break;
		case R.id.history:
			if(!UtiNetIO.isNetworkAvailable(this)){
				Toast.makeText(this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
			}else {
				if (LoginUtils.isLogin(this)) {
					if (this.mBaby != null) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("BABY_DEVICE", this.mBaby);
						openActivity(HistoryActivity.class, bundle);		
					} else {
						Toast.makeText(mContext, "请先添加设备", Toast.LENGTH_SHORT).show();
					}
				} else {
					Intent loginIntent = new Intent(mContext, LoginActivity.class);
					startActivityForResult(loginIntent, LOGIN_HISTORY_RETURN);	
				}
			}
			break;
		case R.id.add_device:
			if(!UtiNetIO.isNetworkAvailable(this)){
				Toast.makeText(this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
			}else {
				if (LoginUtils.isLogin(this)) {
					// DeviceConfig decides whether adding a device opens LoadingActivity or goes
					// straight to CaptureActivity.
					if(DeviceConfig.getBindDeviceFirst(mContext)){
						openActivity(LoadingActivity.class);
					} else {
						openActivity(CaptureActivity.class);
					}
				} else {
					Intent loginIntent = new Intent(mContext, LoginActivity.class);
					startActivityForResult(loginIntent, LOGIN_BIND_RETURN);	
				}	
			}
			break;
		case R.id.listen:
			if(!UtiNetIO.isNetworkAvailable(this)){
				Toast.makeText(this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
			}else {
				if (LoginUtils.isLogin(this)) {
					if (this.mBaby != null) {
						// The event is logged only when a device exists and the request is
						// actually sent.
						StatUtil.onEvent(mContext, StatUtil.EVENT_LISTEN, "");
						new ListenTask().execute();				
					} else {
						Toast.makeText(mContext, "请先添加设备", Toast.LENGTH_SHORT).show();
					}
				} else {
					Intent loginIntent = new Intent(mContext, LoginActivity.class);
					startActivityForResult(loginIntent, LOGIN_LISTEN_RETURN);	
				}		
			}
			break;
		case R.id.messages:
			// Messages skip the network check and only need a login.
			if (LoginUtils.isLogin(this)) {
				
				openActivity(MessagesActivity.class);
			} else {
				Intent loginIntent = new Intent(mContext, LoginActivity.class);
				startActivityForResult(loginIntent, LOGIN_MESSAGE_RETURN);	
			}	
			break;
		case R.id.location:
			if(!UtiNetIO.isNetworkAvailable(this)){
				Toast.makeText(this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
			}else {
				if (LoginUtils.isLogin(this)) {
					if (this.mBaby != null) {
						StatUtil.onEvent(mContext, StatUtil.EVENT_LOCATION, "");
						new LocationBabyTask().execute();	
					} else {
						Toast.makeText(mContext, "请先添加设备", Toast.LENGTH_SHORT).show();
					}
				} else {
					Intent loginIntent = new Intent(mContext, LoginActivity.class);
					startActivityForResult(loginIntent, LOGIN_LOCATION_RETURN);	
				}			
			}		
			break;
		default:
			
			break;
		}
	}
	
	/**
	 * A matching broadcast sets the badge from its boolean "extra"; a missing extra counts as
	 * false and hides the badge.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.qzn.message.action")) {
				boolean msg = intent.getBooleanExtra("extra", false);			
				if (msg) {
					imgMsgNotification.setVisibility(View.VISIBLE);
				} else {
					imgMsgNotification.setVisibility(View.GONE);
				}
			}
		}
		
	};

	private LatLng myLocation;
	/**
	 * Only the AMapLocation overload below acts on fixes; this overload and the provider callbacks
	 * are left empty.
	 */
	@Override
	public void onLocationChanged(Location loc) {
	}

	@Override
	public void onProviderDisabled(String arg0) {
		
	}

	@Override
	public void onProviderEnabled(String arg0) {
		
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
		
	}

	/**
	 * Set by activate and cleared by deactivate; fixes that arrive while it is null are dropped.
	 */
	public LocationSource.OnLocationChangedListener mListener;
	private LocationManagerProxy aMapManager;
	/**
	 * Never reset after the first fix, so later fixes move the blue dot without moving the camera.
	 */
	boolean isFirstLoc = true;// 是否首次定位
	/**
	 * 定位回调接口
	 */
	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		if (mListener != null) {
			mListener.onLocationChanged(aMapLocation);// 显示系统小蓝点
			if (isFirstLoc) {// 首次定位将地图中心点移动到定位位置
				mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
						aMapLocation.getLatitude(), aMapLocation.getLongitude()),
                        18));
				isFirstLoc = false;
			}
			myLocation = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
		}
	}

	/**
	 * 激活定位
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
		// Updates are requested only when no manager exists, so repeated activate calls do not
		// register twice; after deactivate nulls the manager, the next activate creates a new one.
		if (aMapManager == null) {
			aMapManager = LocationManagerProxy.getInstance(mContext);
			/*
			 * 第一个参数是定位provider，第二个参数时间最短是2000毫秒，第三个参数距离间隔单位是米，第四个参数是定位监听者
			 */
			aMapManager.requestLocationUpdates(
					"lbs", 2000, 10, this);
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		// Clearing the listener first stops onLocationChanged from forwarding fixes while the
		// manager is torn down.
		mListener = null;
		if (aMapManager != null) {
			aMapManager.removeUpdates(this);
			aMapManager.destory();
		}
		aMapManager = null;
	}

	@Override
	public void onInfoWindowClick(Marker arg0) {
		
	}

	@Override
	public boolean onMarkerClick(Marker arg0) {
		return false;
	}

	@Override
	public void onMarkerDrag(Marker arg0) {
		
	}

	@Override
	public void onMarkerDragEnd(Marker arg0) {
		
	}

	@Override
	public void onMarkerDragStart(Marker arg0) {
		
	}

	@Override
	public void onMapLoaded() {
		
	}

	/**
	 * 自定义infowindow窗口
	 */
	@Override
	public View getInfoWindow(final Marker marker) {
		// The bubble is filled from mBaby rather than from the marker, so it always describes the
		// current device; the address view scrolls so that long addresses fit.
		View infoWindow = mContext.getLayoutInflater().inflate(R.layout.map_bubble,null);
		TextView name = (TextView) infoWindow.findViewById(R.id.name);
		name.setText(mBaby.showName());
		TextView address = (TextView) infoWindow.findViewById(R.id.address);
		TextView time = (TextView) infoWindow.findViewById(R.id.time);
		View share = infoWindow.findViewById(R.id.share);
		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShareUtil.share(mContext, ShareUtil.shareStr);
			}
		});

		address.setMovementMethod(new ScrollingMovementMethod());
		address.setText(mBaby.getAddr());
		time.setText(mBaby.getLtime());
		return infoWindow;
	}
	@Override
	public View getInfoContents(Marker arg0) {
		return null;
	}

	@Override
	public void onBackPressed() {
		// Back goes to ExitHelper instead of the default finish.
		ExitHelper.exitApp(mContext);
	}
}
