/*
 * Shows the selected baby device on an AMap 2D map. updateUI reads the host activity's current
 * baby and, if the baby has a stored position, draws a marker whose info window is built by
 * getInfoWindow; otherwise it turns on the phone's own location layer, which gets its fixes
 * through activate and onLocationChanged. The history, add-device and locate buttons check login
 * first, and each login request code lets onActivityResult resume the same action afterwards. A
 * gray overlay with a list switches babies, and LocateDeviceTask fetches a fresh position off the
 * main thread and copies it into the current baby before redrawing.
 */
package com.galvonex.qinzaina.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.galvonex.qinzaina.MainApplication;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.BindHelpActivity;
import com.galvonex.qinzaina.act.HistoryActivity;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.act.login.LoginActivity;
import com.galvonex.qinzaina.adapter.BabyChooseAdapter;
import com.galvonex.qinzaina.config.DeviceConfig;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.http.DeviceAccessor;
import com.galvonex.qinzaina.model.BabyDevice;
import com.galvonex.qinzaina.model.BabyLocationResult;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.tools.MapUtil;
import com.galvonex.qinzaina.tools.StatUtil;
import com.galvonex.qinzaina.tools.StringUtils;
import com.galvonex.qinzaina.tools.ToolUtil;
import com.galvonex.qinzaina.tools.UtiNetIO;
import com.galvonex.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own location source, location listener and info-window adapter, so the map's
 * callbacks all land in this one object.
 */
public class MainFragment extends Fragment implements LocationSource,
		AMapLocationListener, View.OnClickListener, AMap.OnMarkerClickListener,
		AMap.OnMarkerDragListener, AMap.OnMapLoadedListener,
		AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter {
	// UI
	private BaseActivity mActivity;
	private MapView mMapView;
	private View mViewFilterGray;
	private ImageView mImgLocateDevice, mImgChangeDevice;
	private View mLayoutHistory, mLayoutAddDevice;
	private ListView mLvBaby;
	private TextView mTitleText;

	/**
	 * Assigned only in updateUI from the host's current baby; openHistory, locateDevice,
	 * getInfoWindow and the locate task all read this field, so it only changes when updateUI runs
	 * again.
	 */
	private BabyDevice mBaby;

	// 高德地图
	private AMap mAMap;
	/**
	 * Cleared after the first phone fix and never set back, so the camera jumps to the phone once;
	 * later fixes only move the location dot.
	 */
	private boolean isFirstLoc = true; // 是否为第一次定位
	private LocationManagerProxy aMapManager;

	/**
	 * Set by activate and cleared by deactivate; onLocationChanged forwards fixes only while it is
	 * non-null.
	 */
	public LocationSource.OnLocationChangedListener mListener;
	private LatLng myLocation;// 我的位置

	// 切换宝贝
	private List<BabyDevice> babyData;
	/**
	 * Created once over babyData, which updateUI refills in place, so the adapter keeps the same
	 * list object across redraws.
	 */
	private BabyChooseAdapter babyChooseAdapter;
	private Animation mAnimationIn, mAnimationOut;

	private UiSettings mUiSettings;

	private LoadingDialog mLoadingDlg;
	/**
	 * Request codes for the login screen; onActivityResult maps each one back to the action that
	 * needed the login.
	 */
	private final int LOGIN_HISTORY_RETURN = 101;
	private final int LOGIN_ADD_DEVICE_RETURN = 102;
	private final int LOGIN_LOCATE_DEVICE_RETURN = 103;

	/**
	 * mMapView.onCreate gets the saved state before getMap is used, and the listeners are
	 * registered only when mAMap is first obtained.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_main,
				container, false);
		mMapView = (MapView) layout.findViewById(R.id.bmapView);
		mMapView.onCreate(savedInstanceState);

		if (mAMap == null) {
			mAMap = mMapView.getMap();
			mAMap.setOnMarkerDragListener(this);// 设置拖动marker事件监听
			mAMap.setOnMapLoadedListener(this);// 设置amap加载成功事件监听器
			mAMap.setOnMarkerClickListener(this);
			mAMap.setOnInfoWindowClickListener(this);
			mAMap.setInfoWindowAdapter(this);
		}
		mUiSettings = mAMap.getUiSettings();
		mUiSettings.setMyLocationButtonEnabled(false);
		mUiSettings.setZoomControlsEnabled(false);
		mAMap.setLocationSource(this);// 设置定位监听
		mAMap.setMyLocationEnabled(false);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		initViews(layout);
		return layout;
	}

	@Override
	public void onAttach(Activity activity) {
		// The hosting activity must be a BaseActivity; any other host throws ClassCastException
		// here.
		mActivity = (BaseActivity) activity;
		if (mActivity.getCurrentBaby() == null) {
			// With no baby selected, the device list is loaded, and updateUI runs on success and
			// on failure alike. If the load finishes before onCreateView, updateUI returns at once
			// and onResume draws instead.
			reflashDevices();
		}
		super.onAttach(activity);
	}

	public void reflashDevices() {
		((MainApplication) mActivity.getApplication()).initDevice(mActivity,
				new MainApplication.OnFinishTask() {

					@Override
					public void onSuccess(ArrayList<BabyDevice> data) {
						updateUI();
					}

					@Override
					public void onFailed() {
						updateUI();
					}

				});
	}

	private void initViews(View v) {
		mLayoutHistory = v.findViewById(R.id.layoutHistory);// 历史轨迹
		mLayoutHistory.setOnClickListener(this);
		mLayoutAddDevice = v.findViewById(R.id.layoutAddDevice);// 关注宝贝
		mLayoutAddDevice.setOnClickListener(this);
		mImgLocateDevice = (ImageView) v.findViewById(R.id.imgLocateDevice);
		mImgLocateDevice.setOnClickListener(this);
		mImgChangeDevice = (ImageView) v.findViewById(R.id.imgChangeDevice);

		mTitleText = (TextView) v.findViewById(R.id.title);

		mViewFilterGray = v.findViewById(R.id.layoutFilterGray);
		mViewFilterGray.setOnClickListener(this);
		mLvBaby = (ListView) v.findViewById(R.id.lvBaby);
		// Switches only when the tapped row's device id differs from the current one. updateUI
		// runs at once with the new selection and again after initDevice reloads the list; the
		// overlay is hidden in every case.
		mLvBaby.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String currentDeviceId = mActivity.getCurrentBaby()
						.getDeviceId();
				if (!currentDeviceId.equals(mActivity.getBabylist()
						.get(position).getDeviceId())) {
					mActivity.setCurrentBaby(mActivity.getBabylist().get(
							position));
					updateUI();
					((MainApplication) mActivity.getApplication()).initDevice(
							mActivity, new MainApplication.OnFinishTask() {

								@Override
								public void onSuccess(ArrayList<BabyDevice> data) {
									updateUI();
								}

								@Override
								public void onFailed() {
									updateUI();
								}
							});
				}
				hideFilterGray();// 隐藏蒙层
			}
		});
		// Both animations are loaded once here; hideFilterGray attaches the end listener that
		// actually hides the overlay.
		mAnimationIn = AnimationUtils.loadAnimation(mActivity,
				R.anim.list_filter_animation_in);
		mAnimationOut = AnimationUtils.loadAnimation(mActivity,
				R.anim.list_filter_animation_out);
	}

	/**
	 * Rebuilds the map from the current baby. It clears all markers first, so repeated calls never
	 * stack markers. Without a map view (not yet created, or destroyed) it does nothing.
	 */
	public void updateUI() {
		if (mMapView == null) return;
		mAMap.clear();
		mBaby = mActivity.getCurrentBaby();
		// Either missing value counts as no bound device: the title falls back to the app name and
		// the switch arrow is hidden and not clickable.
		if (mBaby == null || mActivity.getBabylist() == null) {// 没有bind设备
			mTitleText.setText(R.string.app_name);
			mTitleText.setClickable(false);
			mImgChangeDevice.setVisibility(View.GONE);
			mImgChangeDevice.setClickable(false);
		} else {
			mTitleText.setText(mBaby.showName());
			mImgChangeDevice.setVisibility(View.VISIBLE);
			mTitleText.setOnClickListener(this);
			mImgChangeDevice.setOnClickListener(this);
			if (babyData == null) {
				babyData = new ArrayList<BabyDevice>();
			}
			babyData.clear();
			babyData.addAll(mActivity.getBabylist());
			if (babyChooseAdapter == null) {
				babyChooseAdapter = new BabyChooseAdapter(mActivity, babyData,
						mActivity.getCurrentBaby().getDeviceId());
				mLvBaby.setAdapter(babyChooseAdapter);
			} else {
				// On later calls the adapter is only told which device id is now current.
				babyChooseAdapter.updateCurrentBaby(mActivity
						.getCurrentBaby().getDeviceId());
			}

			// A baby with no lx or no ly has never been located, so it falls through to the phone
			// location layer below.
			if (StringUtils.isEmpty(mBaby.getLx())
					|| StringUtils.isEmpty(mBaby.getLy())) { // 没有定位过
			} else { // 定位过
				mAMap.setMyLocationEnabled(false);
				// The stored strings are parsed to floats and converted by MapUtil.getAmapGps, lx
				// passed first and ly second.
				LatLng babyLocation = MapUtil.getAmapGps(
						StringUtils.parseFloat(mBaby.getLx()),
						StringUtils.parseFloat(mBaby.getLy()));
				MarkerOptions markerOp = new MarkerOptions();
				markerOp.position(babyLocation);
				markerOp.draggable(true);
				markerOp.title("test");
				markerOp.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.qzn_map_empty));
				Marker marker = mAMap.addMarker(markerOp);
				// Showing the info window makes the map call getInfoWindow, which fills the bubble
				// from mBaby.
				marker.showInfoWindow();// 显示infowindow
				mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(babyLocation,
						18));
				mMapView.invalidate();
				// Returning here keeps the phone location layer off while a baby marker is shown.
				return;
			}
		}
		mMapView.invalidate();
		mUiSettings.setMyLocationButtonEnabled(false);// 显示定位按钮，true为显示，false为隐藏，默认为false
		// Reached when there is no baby or no stored position; enabling the layer makes the map
		// call activate, which starts phone location updates.
		mAMap.setMyLocationEnabled(true);
		// the layer is made anew each time it is turned on; it draws the phone's mark only with a style
		mAMap.setMyLocationStyle(new MyLocationStyle());
	}

	@Override
	public void onDestroy() {
		// Disabling the layer first lets the map call deactivate and stop updates; mMapView is
		// then nulled so any late updateUI call returns early.
		mAMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// updateUI runs on each resume, so changes made to the current baby while another screen
		// was open show when the user comes back.
		mMapView.onResume();
		updateUI();
		super.onResume();
	}

	@Override
	public void onPause() {
		mMapView.onPause();
		// Phone location updates stop in the background; onResume's updateUI turns the layer on again.
		mAMap.setMyLocationEnabled(false);
		// An open baby switcher is closed so it is not left showing after the pause.
		if (isFilterGrayShowing()) {
			hideFilterGray();
		}
		super.onPause();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// The switcher overlay is also closed whenever the fragment is hidden or shown.
		if (isFilterGrayShowing()) {
			hideFilterGray();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful login resumes the stored action; a cancelled login does nothing.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case LOGIN_HISTORY_RETURN:
				openHistory();
				break;
			case LOGIN_ADD_DEVICE_RETURN:
				addDevice();
				break;
			case LOGIN_LOCATE_DEVICE_RETURN:
				locateDevice();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * These plain location callbacks are left empty; fixes are handled in the AMapLocation
	 * overload.
	 */
	@Override
	public void onLocationChanged(Location arg0) {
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

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		// Fixes arriving after deactivate are ignored because mListener is then null.
		if (mListener != null) {
			mListener.onLocationChanged(aMapLocation);// 显示系统小蓝点
			if (isFirstLoc) {
				// 设置地图的中心点和缩放级别
				mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
						aMapLocation.getLatitude(), aMapLocation
								.getLongitude()), 18));
				isFirstLoc = false;
			}
			myLocation = new LatLng(aMapLocation.getLatitude(),
					aMapLocation.getLongitude());
		}
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
		// The proxy is created only once, so a second activate while updates run just replaces the
		// listener.
		if (aMapManager == null) {
			aMapManager = LocationManagerProxy.getInstance(mActivity);
			// 网络定位，间隔2000毫秒，距离间隔10米
			aMapManager.requestLocationUpdates("lbs",
					2000, 10, this);
		}
	}

	@Override
	public void deactivate() {
		mListener = null;
		if (aMapManager != null) {
			aMapManager.removeUpdates(this);
			// The proxy is destroyed and the field cleared, so the next activate builds a new one
			// and requests updates again.
			aMapManager.destory();
		}
		aMapManager = null;
	}

	@Override
	public void onClick(View v) {
		// The title and the arrow toggle the overlay; history and locate need a network and a
		// login, while adding a device needs only a login.
		switch (v.getId()) {
		case R.id.title:
		case R.id.imgChangeDevice:
			if (isFilterGrayShowing()) {
				hideFilterGray();
			} else {
				showFilterGray();
			}
			break;
		case R.id.layoutHistory:
			if (!UtiNetIO.isNetworkAvailable(mActivity)) {
				Toast.makeText(mActivity, "手机无网络，请检查网络连接", Toast.LENGTH_LONG)
						.show();
				return;
			}
			if (LoginUtils.isLogin(mActivity)) {
				openHistory();
			} else {
				// Without a login, the login screen opens with a request code, so onActivityResult
				// can continue with openHistory.
				Intent loginIntent = new Intent(mActivity, LoginActivity.class);
				startActivityForResult(loginIntent, LOGIN_HISTORY_RETURN);
			}
			break;
		case R.id.layoutAddDevice:
			if (LoginUtils.isLogin(mActivity)) {
				addDevice();
			} else {
				Intent loginIntent = new Intent(mActivity, LoginActivity.class);
				startActivityForResult(loginIntent, LOGIN_ADD_DEVICE_RETURN);
			}
			break;
		case R.id.imgLocateDevice:
			if (!UtiNetIO.isNetworkAvailable(mActivity)) {
				Toast.makeText(mActivity, "手机无网络，请检查网络连接", Toast.LENGTH_LONG)
						.show();
				return;
			}
			if (LoginUtils.isLogin(mActivity)) {
				locateDevice();
			} else {
				Intent loginIntent = new Intent(mActivity, LoginActivity.class);
				startActivityForResult(loginIntent, LOGIN_LOCATE_DEVICE_RETURN);
			}
			break;
		case R.id.layoutFilterGray:
			hideFilterGray();
			break;

		default:
			break;
		}
	}

	public boolean isFilterGrayShowing() {
		// The overlay counts as showing until the out animation ends, because hideFilterGray sets
		// it GONE only in onAnimationEnd.
		return mViewFilterGray.getVisibility() == View.VISIBLE;
	}

	private void showFilterGray() {
		// The list slides in and the arrow switches to its close image while the overlay becomes
		// visible.
		mLvBaby.startAnimation(mAnimationIn);
		mViewFilterGray.setVisibility(View.VISIBLE);
		mImgChangeDevice.setImageResource(R.drawable.qzn_main_device_arrow_close);
	}

	public void hideFilterGray() {
		// The end listener is set right after the animation starts and replaces any earlier one,
		// so only one hide runs per animation.
		mLvBaby.startAnimation(mAnimationOut);
		mAnimationOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mViewFilterGray.setVisibility(View.GONE);
			}
		});
		mImgChangeDevice.setImageResource(R.drawable.qzn_main_device_arrow);
	}

	private void openHistory() {
		// The baby is passed to HistoryActivity as a Serializable under the key BABY_DEVICE; with
		// no baby, the user is sent to add one instead.
		if (mBaby != null) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("BABY_DEVICE", mBaby);
			mActivity.openActivity(HistoryActivity.class, bundle);
		} else {
			Toast.makeText(mActivity, "请先关注手表", Toast.LENGTH_SHORT).show();
			addDevice();
		}

	}

	private void addDevice() {
		// The DeviceConfig flag chooses between the bind help screen and the barcode scanner.
		if (DeviceConfig.getBindDeviceFirst(mActivity)) {
			mActivity.openActivity(BindHelpActivity.class);
		} else {
			mActivity.openActivity(CaptureActivity.class);
		}
	}

	private void locateDevice() {
		if (mBaby != null) {
			// A statistics event is logged before the background request starts.
			StatUtil.onEvent(mActivity, StatUtil.EVENT_LOCATION, "locate");
			new LocateDeviceTask().execute();
		} else {
			Toast.makeText(mActivity, "请先关注手表", Toast.LENGTH_SHORT).show();
			addDevice();
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false leaves the map's default handling of the marker click in place.
		return false;
	}

	@Override
	public View getInfoContents(Marker marker) {
		// Returning null leaves the whole bubble to getInfoWindow.
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// A fresh bubble is inflated on each call and filled from mBaby; markers are added only
		// after updateUI has a non-null mBaby.
		View infoWindow = mActivity.getLayoutInflater().inflate(
				R.layout.map_bubble, null);
		TextView name = (TextView) infoWindow.findViewById(R.id.name);
		name.setText(mBaby.showName());
		TextView address = (TextView) infoWindow.findViewById(R.id.address);
		TextView time = (TextView) infoWindow.findViewById(R.id.time);
		TextView mode = (TextView) infoWindow.findViewById(R.id.mode);
		ImageView power = (ImageView) infoWindow.findViewById(R.id.power);
		mode.setText(mBaby.getType());
		// The battery text is parsed to an int and mapped to a battery icon by ToolUtil.
		int iPower = StringUtils.parseInt(mBaby.getElc());
		power.setBackgroundResource(ToolUtil.getBatteryResource(iPower));
		// ScrollingMovementMethod lets a long address scroll inside its TextView.
		address.setMovementMethod(new ScrollingMovementMethod());
		if (StringUtils.isEmpty(mBaby.getAddr())) {
			address.setText("未知地址");
		} else {
			address.setText(mBaby.getAddr());
		}
		time.setText(mBaby.getLtime());
		return infoWindow;
	}

	@Override
	public void onMapLoaded() {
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

	/**
	 * The point is copied into mBaby only when it is present and non-empty; otherwise the baby and
	 * the map stay as they were.
	 */
	private void updateBabyLocationView(BabyLocationResult result) {
		if (result.getPoint() != null && !result.getPoint().isEmpty()) {
			mBaby.setLx(result.getPoint().getX());
			mBaby.setLy(result.getPoint().getY());
			mBaby.setLtime(result.getPoint().getRtime());
			mBaby.setAddr(result.getPoint().getAddr());
			mBaby.setType(result.getPoint().getType());
			mBaby.setElc(result.getPoint().getElc());
			updateUI();
		}
	}

	/**
	 * The server request runs on a background thread, and the loading dialog stays open from
	 * onPreExecute to onPostExecute.
	 */
	private class LocateDeviceTask extends
			AsyncTask<Void, Void, BabyLocationResult> {
		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mActivity, "", "正在申请定位宝贝...");
			// Cancelling only dismisses the dialog; the request still completes and onPostExecute
			// still applies its result.
			mLoadingDlg.setCancelable(true);
			mLoadingDlg
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
						}
					});
			super.onPreExecute();
		}

		@Override
		protected BabyLocationResult doInBackground(Void... params) {
			return DeviceAccessor.locationDevice(mActivity,
					mBaby.getDeviceId());
		}

		@Override
		protected void onPostExecute(BabyLocationResult result) {
			if (mLoadingDlg != null)
				mLoadingDlg.dismiss();
			if (result != null) {
				// Both 00 and 02 carry a point to apply, and 02 also shows the server's text. Any
				// other code shows only that text, and a null result shows a generic failure
				// message.
				if (result.getResult().equals("00")) {// 定位成功
					updateBabyLocationView(result);
				} else if (result.getResult().equals("02")) {// 定位失败，更新定位结果
					updateBabyLocationView(result);
					Toast.makeText(mActivity, result.getDescription(), Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(mActivity, result.getDescription(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(mActivity, "定位失败，请稍后再试", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
