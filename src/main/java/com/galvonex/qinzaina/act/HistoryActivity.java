/*
 * Shows one day's location track of a device on an AMap 2D map, with a seek bar that trims the
 * track to a time of day. onCreate reads the device from the "BABY_DEVICE" extra and starts
 * getHistoryTask for today; the task fetches the points, initSeekBar sizes the seek bar from the
 * last point's time, and initMapLine draws one numbered marker per point. Times are counted in
 * ten-minute slots: hhmToInt turns the hour digits plus the tens-of-minutes digit into a slot
 * index, and intToHHM turns it back. The title or change_date view opens CalendarActivity, and a
 * different date coming back through onActivityResult fetches again. Each marker's title holds its
 * list index, which getInfoWindow uses to show that point's address and time.
 */
package com.galvonex.qinzaina.act;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.http.DeviceAccessor;
import com.galvonex.qinzaina.model.BabyDevice;
import com.galvonex.qinzaina.model.BabyHistoryResult;
import com.galvonex.qinzaina.model.LocationPoint;
import com.galvonex.qinzaina.tools.DateUtil;
import com.galvonex.qinzaina.tools.MapUtil;
import com.galvonex.qinzaina.tools.StringUtils;
import com.galvonex.qinzaina.tools.UtiNetIO;
import com.galvonex.qinzaina.view.TextMoveLayout;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class HistoryActivity extends BaseActivity implements LocationSource,AMapLocationListener,View.OnClickListener,AMap.OnMarkerClickListener,AMap.OnMarkerDragListener,AMap.OnMapLoadedListener,
		AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter{
	/**
	 * Request code that pairs the calendar launch in onClick with its result in onActivityResult.
	 */
	private final int DATE_RETURN=0x0400;
	private MapView mMapView;
	private AMap mAMap;
	private TextView mTitleText;
	private TextView mLastHHM;
	private TextMoveLayout textMoveLayout;
	private TextView mProcessText;
	private SeekBar mTimeSeek;
	private BabyDevice mBaby;
	private UiSettings mUiSettings;
	private PolylineOptions mMapLine;
	/**
	 * Number of ten-minute slots on the seek bar; 24 until initSeekBar sets it to the last point's
	 * slot plus one.
	 */
	private int mSeekCount = 24;
	/**
	 * The fetched day's points; set to null when a fetch starts and left null if it fails.
	 */
	private ArrayList<LocationPoint> mPointList;
	/**
	 * Pixel width of one slot on the seek bar, recomputed on each moveText call.
	 */
	private float mMoveStep;
	private int screenWidth;
	private Date mCurrentDay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		mMapView = (MapView) findViewById(R.id.bmapView);
		// The map view needs the lifecycle calls forwarded to it, here and in onResume, onPause,
		// onSaveInstanceState and onDestroy.
		mMapView.onCreate(savedInstanceState);
		if (mAMap == null) {
			mAMap = mMapView.getMap();
			mAMap.setOnMarkerDragListener(this);// 设置marker可拖拽事件监听器
			mAMap.setOnMapLoadedListener(this);// 设置amap加载成功事件监听器
			mAMap.setOnMarkerClickListener(this);// 设置点击marker事件监听器
			mAMap.setOnInfoWindowClickListener(this);// 设置点击infoWindow事件监听器
			// Of these listeners only getInfoWindow and onMarkerClick supply behaviour; the other
			// callbacks are empty.
			mAMap.setInfoWindowAdapter(this);// 设置自定义InfoWindow样式
		}
		mUiSettings = mAMap.getUiSettings();
		mUiSettings.setMyLocationButtonEnabled(false);
		mUiSettings.setZoomControlsEnabled(false);

		mCurrentDay = DateUtil.getCurrentDateD();
		mTitleText = (TextView)findViewById(R.id.title);
		mTitleText.setOnClickListener(this);
		mTitleText.setText(DateUtil.convertDateToString(mCurrentDay));
		// doInBackground calls getPhone on this device, so the screen must be started with this
		// extra set.
		mBaby = (BabyDevice)getIntent().getSerializableExtra("BABY_DEVICE");
		screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		mLastHHM = (TextView)this.findViewById(R.id.last_hhm);
		mProcessText = (TextView)this.findViewById(R.id.process_text);
		mTimeSeek = (SeekBar)this.findViewById(R.id.radius_seek);
        findViewById(R.id.change_date).setOnClickListener(this);
		new getHistoryTask().execute();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Places the time label above the seek bar position for the given progress.
	 */
	private void moveText(int process){
		mProcessText.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mProcessText.getLayoutParams();
		// 30 px are left as padding at each end of the bar. Example: bar width 660 and 24 slots
		// gives (660 - 60) / 24 = 25 px per slot, so progress 12 puts the label's centre at the
		// bar's left + 30 + 300.
		mMoveStep = (mTimeSeek.getWidth() - 60.0f) / mSeekCount;
		int left = mTimeSeek.getLeft() + 30 + (int)(mMoveStep * process) - (mProcessText.getWidth()/2);
		int right = left + mProcessText.getWidth();
		int top = mProcessText.getTop();
		int bottom = mProcessText.getBottom();
		mProcessText.setText(this.intToHHM(process));
		// Only the left and top margins are set; the label is centred by subtracting half its own
		// width from left.
		layoutParams.setMargins(left, top, 0, 0);
		mProcessText.setLayoutParams(layoutParams);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
		deactivate();
	}
	
	private void initSeekBar(LocationPoint lastP){
		if(lastP != null){
			String lastTime = lastP.getRtime();
			if(!StringUtils.isEmpty(lastTime)){
				// Characters 8 to 10 are the two hour digits and the tens-of-minutes digit.
				// Example: "153" gives slot 15 * 6 + 3 = 93, plus one is 94, and intToHHM(94)
				// shows "15:40" as the end label.
				String HHM = lastTime.substring(8, 11);
				if(!StringUtils.isEmpty(HHM)){
					int hhm = hhmToInt(HHM) + 1;
					mSeekCount = hhm;
					mTimeSeek.setMax(mSeekCount);
					// The bar starts at its maximum so the whole day is reachable; the listener is
					// attached only after this, so this call draws nothing and the first drawing
					// comes from onPostExecute.
					mTimeSeek.setProgress(mSeekCount);
					moveText(mSeekCount);
					mLastHHM.setText(intToHHM(hhm));
					mTimeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							
						}
						
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							
						}
						
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							moveText(progress);
							// Each move redraws only the points at or before the chosen slot;
							// selectPoint returns null when no list is loaded, which initMapLine
							// accepts.
							ArrayList<LocationPoint> tempList = selectPoint(progress);
							initMapLine(tempList);
						}
					});
				}
			}
		}
	}
	
 	/**
 	 * Clears the map and adds one marker per point, each with a 1-based number drawn from
 	 * layout_map_pop and a 0-based index as its title. The camera is then fitted to all points
 	 * with 15 px padding; a null or empty list leaves the map cleared and the camera where it was.
 	 */
 	private void initMapLine(ArrayList<LocationPoint> plist){
		mAMap.clear();
		if(plist != null && plist.size() > 0){
			LatLngBounds.Builder bounds = new LatLngBounds.Builder();
			for(int i = 0; i < plist.size(); i ++){
				LocationPoint item = plist.get(i);				
				LatLng ll = MapUtil.getAmapGps(StringUtils.parseFloat(item.getX()), StringUtils.parseFloat(item.getY()));
				bounds.include(ll);
				MarkerOptions markerOp = new MarkerOptions();
				markerOp.position(ll);
		    	View popView = LayoutInflater.from(mContext).inflate(R.layout.layout_map_pop, null);
		        TextView text = (TextView)popView.findViewById(R.id.text);
		        text.setText(i+1 + "");
				markerOp.icon(BitmapDescriptorFactory.fromView(popView));
				markerOp.draggable(true);
				// getInfoWindow parses this title back to find the point in mPointList, so the
				// index must match that list's order.
				markerOp.title(i + "");
				mAMap.addMarker(markerOp);
			}
			mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 15));
		}
	}
 	
 	private class getHistoryTask extends AsyncTask<Void, Void, BabyHistoryResult>{
		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在获取足迹");
			// Cancelling the loading dialog cancels the request and closes the whole screen.
			mLoadingDlg.setCancelable(true);
			mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the task and finishing together means a cancelled fetch never
					// reaches onPostExecute on a visible screen.
					getHistoryTask.this.cancel(true);
					finish();
				}
			});
			// Clearing here keeps the previous day's markers from showing, and from being looked
			// up in getInfoWindow, while the new day loads.
			mAMap.clear();
			mPointList = null;
			super.onPreExecute();
		}

		@Override
		protected BabyHistoryResult doInBackground(Void... arg0) {
			// The server takes the day as yyyyMMdd.
			return DeviceAccessor.getDeviceHistory(mContext, mBaby.getPhone(), DateUtil.convertDateToString("yyyyMMdd", mCurrentDay));
		}

		@Override
		protected void onPostExecute(BabyHistoryResult result) {
			if(mLoadingDlg != null){
				mLoadingDlg.dismiss();
			}
			if(result != null){
				// Only "00" counts as success; any other code shows the server's description.
				if( result.getResult().equals("00")){
					mPointList = result.getPointList();
					if(mPointList != null && mPointList.size() > 0){
						// The list's last point sets the seek bar range; with no points the seek
						// bar is not set up again.
						initSeekBar(mPointList.get(mPointList.size() - 1));
					}
				}else{
					Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
				}
			}else{
				// 无法获取数据
				Toast.makeText(mContext, "查询失败，请稍后再试", Toast.LENGTH_SHORT).show();
			}
			// Runs on every outcome, drawing the full day at once; after a failure mPointList is
			// null and the map stays cleared.
			initMapLine(mPointList);
			super.onPostExecute(result);
		}
 		
 	}
	
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public View getInfoContents(Marker marker) {
		// Returning null here leaves the whole bubble to getInfoWindow.
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		View infoWindow = mContext.getLayoutInflater().inflate(R.layout.map_bubble_history, null);
		TextView address = (TextView)infoWindow.findViewById(R.id.addr);
		TextView time = (TextView)infoWindow.findViewById(R.id.time);
		int id = StringUtils.parseInt(marker.getTitle());
		// The size check leaves the bubble's fields blank when the index is past the end of the
		// current list.
		if(mPointList != null && mPointList.size() > id){
			LocationPoint p = mPointList.get(id);
			address.setText(p.getAddr());
			time.setText(DateUtil.formatDateTime(p.getRtime()));
		}
		return infoWindow;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
	}

	@Override
	public void onMapLoaded() {
		
	}

	@Override
	public void onMarkerDrag(Marker marker) {
		
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
		
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false leaves the click to the map's default handling.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title:
        case R.id.change_date:
			// Without a network the calendar is not opened and only a toast is shown.
			if(!UtiNetIO.isNetworkAvailable(this)){
				Toast.makeText(this, "手机无网络，请检查网络连接", Toast.LENGTH_LONG).show();
			}else{
				Intent intent = new Intent(mContext, CalendarActivity.class);
				intent.putExtra("date_selected", DateUtil.convertDateToString(mCurrentDay));
				startActivityForResult(intent, DATE_RETURN);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
    public void onLocationChanged(AMapLocation location) {

	}

	
	@Override
	public void activate(OnLocationChangedListener listener) {
	}

	@Override
	public void deactivate() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case DATE_RETURN:
			if(resultCode == RESULT_OK){
				String selected = data.getStringExtra("data_result");
				try {
					Date date = DateUtil.convertStringToDate(selected);
					// Picking the same day again changes nothing and fetches nothing; a date that
					// fails to parse is only logged and the current day stays.
					if(mCurrentDay.compareTo(date) != 0){
						mCurrentDay = date;
						mTitleText.setText(DateUtil.convertDateToString(mCurrentDay));
						new getHistoryTask().execute();
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Keeps the points whose slot is at or before maxHHM, dropping any with a null time or one
	 * shorter than 14 characters. Example: maxHHM 93 keeps times whose digits 8 to 10 are "153"
	 * (slot 93) but drops "154" (slot 94). Since the bar's maximum is the last slot plus one, the
	 * maximum keeps every point.
	 */
	private ArrayList<LocationPoint> selectPoint(int maxHHM){
		if(mPointList != null){
			ArrayList<LocationPoint> list = new ArrayList<LocationPoint>();
			for(LocationPoint item : mPointList){
				String time = item.getRtime();
				if(time != null && time.length() >= 14){
					String HHM = time.substring(8, 11);
					int hhm = hhmToInt(HHM);
					if(hhm <= maxHHM){
						list.add(item);
					}
				}
			}
			return list;
		}else{
			return null;
		}
	}
	
	private int hhmToInt(String hhm){
		int iHHM = StringUtils.parseInt(hhm);
		// Example: "083" is 83, so 8 * 6 + 3 = 51.
		return iHHM / 10 * 6 + iHHM % 10;
	}
	
	private String intToHHM(int iHHM ){
		String HH =  String.format("%02d", iHHM / 6);
		// The format adds a literal 0 after the tens-of-minutes digit. Example: 51 gives 51 / 6 =
		// 8 and 51 % 6 = 3, so "08:30".
		String MM = String.format("%01d"+"0", iHHM % 6);
		return HH + ":" + MM;
	}
	
	private int hhmmToInt(String hhmm){
		int iHHMM = StringUtils.parseInt(hhmm);
		return iHHMM / 100 * 60 + iHHMM % 100;
	}
	
	private String intToHHMM(int iHHMM){
		String HH =  String.format("%02d", iHHMM / 60);
		String MM = String.format("%02d", iHHMM % 60);
		return HH + ":" + MM;
	}
}
