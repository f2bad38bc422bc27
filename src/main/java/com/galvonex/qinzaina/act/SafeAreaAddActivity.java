/*
 * Lets the user create a circular area on a map, or edit one passed in the intent, and then sends
 * it to the server in the background. A centre can come from a map tap, the first location fix, or
 * a stored point. Each goes through updateCircleDraw, which records it in mLatLng and redraws the
 * circle and marker. Each pick also starts a reverse-geocode, and its result fills the address
 * field. The radius slider maps its 0 to 40 steps onto 200 to 1000 metres in mRadius, and moveText
 * keeps a label over the thumb. Saving needs both a name and a picked centre; upTask then adds or
 * updates the area depending on mbAdd.
 */
package com.galvonex.qinzaina.act;

import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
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
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.Circle;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.http.BarrierAccessor;
import com.galvonex.qinzaina.model.SafeArea;
import com.galvonex.qinzaina.model.base.BaseResult;
import com.galvonex.qinzaina.tools.MapUtil;
import com.galvonex.qinzaina.tools.StringUtils;

public class SafeAreaAddActivity extends BaseActivity implements  View.OnClickListener, GeocodeSearch.OnGeocodeSearchListener, LocationSource, 
		AMapLocationListener, AMap.OnMarkerClickListener, AMap.OnMarkerDragListener, AMap.OnMapLoadedListener, AMap.OnInfoWindowClickListener, 
		AMap.InfoWindowAdapter {
	private MapView mMapView;
	private UiSettings mUiSettings;
	private TextView mProcessText;
	private SeekBar mRadiusSeek;
	
	/**
	 * True when no SafeArea extra was passed; upTask uses it to choose between adding and
	 * updating.
	 */
	private boolean mbAdd=false;
	/**
	 * Current radius in metres; it starts at the slider maximum of 1000, matching the initial full
	 * progress.
	 */
	private int mRadius=1000;
	/**
	 * Number of slider steps; mTotalCount is the 800 m span above the 200 m minimum, so each step
	 * is 20 m.
	 */
	private int mSeekCount=40;
	private int mTotalCount=1000-200;
	private EditText mName;
	private TextView mAddress;
	/**
	 * Centre picked so far; while it is null, saving is refused with a prompt.
	 */
	private LatLng mLatLng;
	private SafeArea mSafeArea;
	private Circle mCircle;
	private MarkerOptions mMarkerOp;
	private AMap mAMap;
	private float mMoveStep;
	private GeocodeSearch geocoderSearch;
	private ViewTreeObserver vto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_safearea_add);
		
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.onCreate(savedInstanceState);
		
		if (mAMap == null) {
			mAMap = mMapView.getMap();
			mAMap.setOnMarkerDragListener(this);
			mAMap.setOnMapLoadedListener(this);
			mAMap.setOnMarkerClickListener(this);
			mAMap.setOnInfoWindowClickListener(this);
			mAMap.setInfoWindowAdapter(this);
		}
		// The listener is attached before any getFromLocationAsyn call below, so every
		// reverse-geocode result reaches onRegeocodeSearched.
		geocoderSearch = new GeocodeSearch(mContext);
		geocoderSearch.setOnGeocodeSearchListener(this);
		
		mUiSettings = mAMap.getUiSettings();
		mUiSettings.setMyLocationButtonEnabled(false);
		mUiSettings.setZoomControlsEnabled(false);
		mUiSettings.setZoomPosition(15);
		
		// A null extra means a new area is being created.
		mSafeArea=(SafeArea) getIntent().getSerializableExtra("SAFE_AREA");
		
		mName=(EditText) findViewById(R.id.name);
		// The watcher only logs the text and cursor position at each stage of an edit, then asks
		// the field to redraw.
		mName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.d("TextChangedListener", "onTextChanged: "+s);
				Log.d("TextChangedListener", "SelectionStart: "+mName.getSelectionStart());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				Log.d("TextChangedListener", "beforeTextChanged: "+s);
				Log.d("TextChangedListener", "SelectionStart: "+mName.getSelectionStart());
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				Log.d("TextChangedListener", "afterTextChanged: "+s);
				Log.d("TextChangedListener", "SelectionStart: "+mName.getSelectionStart());
				mName.postInvalidate();
			}
		});
		mAddress=(TextView) findViewById(R.id.address);
		
		findViewById(R.id.save).setOnClickListener(this);
		
		mProcessText=(TextView) findViewById(R.id.process_text);
		mRadiusSeek=(SeekBar) findViewById(R.id.radius_seek);
		// Max and progress are both 40, so the thumb starts at the 1000 m default held in mRadius.
		mRadiusSeek.setMax(mSeekCount);
		mRadiusSeek.setProgress(mSeekCount);
		
		mRadiusSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Integer division: 800/40 = 20 metres per step, so progress 0 gives 200 m and the
				// full 40 gives 1000 m. The circle's centre is mLatLng, which stays null until a
				// location is picked; till then only mRadius changes, and the centre draws with it.
				mRadius=mTotalCount/mSeekCount*progress+200;
				if(mLatLng!=null) updateCircleDraw(mLatLng,mRadius);
				moveText();
			}
		});
		//开始加载布局和控件不能写在一起
		//先获取View这些可以，但是view的宽高等属性必须在UI界面刷新后才能获取到
		vto = mProcessText.getViewTreeObserver();
		// The listener runs after the first layout, when the slider and label have real widths;
		// calling moveText earlier would place the label from zero widths.
		vto.addOnGlobalLayoutListener(myGlobalLayoutListener);
		
		if(mSafeArea!=null){
			// Edit mode: initArea loads the stored name, address, radius and centre.
			initArea();
			mbAdd = false;
		}else{
			mbAdd = true;
			
			// For a new area, the device's stored position is used when it has both coordinates;
			// otherwise live location is turned on, and the first fix picks the centre.
			if(mBaby!=null){
				if(StringUtils.isEmpty(mBaby.getLx())||StringUtils.isEmpty(mBaby.getLy())){
					mAMap.setLocationSource(this);
					mAMap.setMyLocationEnabled(true);
				}else{
					LatLng babyLocation=MapUtil.getAmapGps(StringUtils.parseFloat(mBaby.getLx()),StringUtils.parseFloat(mBaby.getLy()));
					mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(babyLocation,  mCurrentZoom));
					// A radius of 0 means place the centre; the circle is drawn with the current
					// mRadius.
					updateCircleDraw(babyLocation,0);
					if (geocoderSearch!=null){
				        LatLonPoint ll = new LatLonPoint(babyLocation.latitude, babyLocation.longitude);
				        RegeocodeQuery query = new RegeocodeQuery(ll, 200,
				                GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
				        geocoderSearch.getFromLocationAsyn(query);
				    }
				}
			}
		}
		
		mAMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
			
			@Override
			public void onCameraChangeFinish(CameraPosition position) {
				
			}
			
			@Override
			public void onCameraChange(CameraPosition position) {
				Log.d("setOnCameraChangeListener", ""+position.zoom);
				// Keeping the zoom lets later camera moves to a location keep the user's zoom
				// level.
				mCurrentZoom=position.zoom;
			}
		});
		
		mAMap.setOnMapClickListener(new AMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				if (geocoderSearch!=null){
			        LatLonPoint ll = new LatLonPoint(latLng.latitude, latLng.longitude);
			        RegeocodeQuery query = new RegeocodeQuery(ll, 200,
			                GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
			        geocoderSearch.getFromLocationAsyn(query);
			    }
				
				// A tap moves the centre and keeps the current radius; the address updates once
				// the geocode returns.
				updateCircleDraw(latLng,0);
			}
		});
	}
	
	//强制刷新moveText()
	ViewTreeObserver.OnGlobalLayoutListener myGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		
		@Override
		public void onGlobalLayout() {
			// The listener removes itself after one call, so it positions the label once; after
			// that, slider changes call moveText.
			moveText();
			mProcessText.getViewTreeObserver()
					.removeGlobalOnLayoutListener(myGlobalLayoutListener);
		}
	};
	
	/**
	 * Inverse of the slider formula: (mRadius - 200) / 20. For example, 560 m gives 18. Radii
	 * under 200 give 0.
	 */
	private int  radius2process(){
		if(mRadius<200){
			return 0;
		}
		return (mRadius-200)/(mTotalCount/mSeekCount);
	}
	
	private void moveText(){
		mProcessText.setVisibility(View.VISIBLE);
		
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mProcessText.getLayoutParams();
		
		// Pixels per step, assuming 30 px of padding at each end of the track; for example, a 460
		// px slider gives 400 / 40 = 10 px.
		mMoveStep=(mRadiusSeek.getWidth()-60f)/mSeekCount;
		
		int realX=radius2process();
		// Centres the label over the thumb: with the slider at left 0, step 10 and position 18,
		// the thumb is at 0 + 30 + 180 = 210, and half the label width is taken off.
		int left=(int) (mRadiusSeek.getLeft()+30+mMoveStep*realX)-mProcessText.getWidth()/2;
		int right=left+mProcessText.getWidth();
		int top=mProcessText.getTop();
		int bottom=mProcessText.getBottom();

		mProcessText.setText(mRadius+"米");
		// Only the left and top margins are set; the top reuses the label's current top.
		layoutParams.setMargins(left, top, 0, 0);
		mProcessText.setLayoutParams(layoutParams);
	}

	/**
	 * 刷新圆圈,如果值为0则只刷新圆圈中位置，否则刷新半径，刷新地图
	 */
	private void updateCircleDraw(LatLng latlng, int radius) {
		// With radius 0, or no circle yet, the map is cleared and rebuilt, so only one circle and
		// marker pair exists. Otherwise only the existing circle is resized.
		if(radius==0 || mCircle==null){
			mLatLng=latlng;
			mAMap.clear();
			// The circle takes mRadius rather than the radius argument, so a new centre keeps the
			// slider's current radius.
			mCircle=mAMap.addCircle(new CircleOptions()  
			.center(latlng)  
			.radius(mRadius)  
			.strokeColor(0xff2fbff1)  
			.fillColor(0x222bbff0)  
			.strokeWidth(5));
			
			mMarkerOp = new MarkerOptions();
			mMarkerOp.position(latlng);
			mMarkerOp.icon(BitmapDescriptorFactory.fromResource(R.drawable.qzn_map_areaicon));
			
			// Anchoring at 0.5, 0.5 centres the icon on the point instead of on its bottom edge.
			mMarkerOp.anchor(0.5f,0.5f);
			mAMap.addMarker(mMarkerOp);
		} else if(mCircle!=null){
			mCircle.setRadius(radius);
			mAMap.invalidate();
		}
	}
	
	/**
	 * 返回一个需要的屏幕像素中一个地理距离的距离值,如500米
	 */
	private float getDrawRadius() {
		// Divides the radius in metres by the map's scale per pixel, giving a length in screen
		// pixels.
		float PerPixel = mAMap.getScalePerPixel();
		return (mRadius / PerPixel);
	}

	private void initArea(){
		mName.setText(mSafeArea.getBarrierName());
		mAddress.setText(mSafeArea.getBarrierAddr());
		// The radius is set before moveText and setProgress so the label and thumb match the
		// stored value. When the progress changes, onProgressChanged recomputes mRadius rounded
		// down to a 20 m step; for example, stored 510 gives step 15 and then 500.
		mRadius=StringUtils.parseInt(mSafeArea.getRadius());
		moveText();
		mRadiusSeek.setProgress(radius2process());
		if(!StringUtils.isEmpty(mSafeArea.getX())&&!StringUtils.isEmpty(mSafeArea.getY())){
			// The stored Y is used as latitude and X as longitude.
			LatLng latLngPoint=new LatLng(
					StringUtils.parseFloat(mSafeArea.getY()),
					StringUtils.parseFloat(mSafeArea.getX()));
			mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngPoint, 15));
			updateCircleDraw(latLngPoint, 0);
		}else if(mBaby!=null){
			if(!StringUtils.isEmpty(mBaby.getLx())&&!StringUtils.isEmpty(mBaby.getLy())){
				LatLng babyLocation=MapUtil.getAmapGps(StringUtils.parseFloat(mBaby.getLx()),StringUtils.parseFloat(mBaby.getLy()));
				mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(babyLocation, 15));
				updateCircleDraw(babyLocation,0);
				if (geocoderSearch!=null){
			        LatLonPoint ll = new LatLonPoint(babyLocation.latitude, babyLocation.longitude);
			        RegeocodeQuery query = new RegeocodeQuery(ll, 200,
			                GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
			        geocoderSearch.getFromLocationAsyn(query);
			    }

			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The location layer is switched off before the map view is destroyed, and mMapView is
		// then dropped.
		mAMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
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
		// Location updates stop and the listener is cleared each time the screen leaves the
		// foreground.
		deactivate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.save:
				String name=mName.getText().toString();
				if(StringUtils.isEmpty(name)){
					Toast.makeText(SafeAreaAddActivity.this, "请填写区域名称", Toast.LENGTH_LONG).show();
					break;
				}
				
				// A centre must already have been picked on the map, by a location fix, or from
				// stored data.
				LatLng center=mLatLng;
				if(center==null){
					Toast.makeText(SafeAreaAddActivity.this, "请在地图上选择区域位置", Toast.LENGTH_LONG).show();
					break;
				}
				
				SafeArea sa=new SafeArea();
				sa.setGtype("0");
				sa.setBarrierName(name);
				// Coordinates are sent as "longitude,latitude".
				sa.setCoords(center.longitude+","+center.latitude);
				sa.setBarrierAddr(mAddress.getText().toString());
				sa.setRadius(mRadius+"");
				sa.setStatus("1");
				
				// The network call runs off the main thread in upTask.
				new upTask().execute(sa);
				
				break;
	
			default:
				break;
		}
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
		
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		 // Only rCode 0 with a non-null formatted address updates the field; any other result
		 // leaves the previous address in place.
		 if (rCode == 0) {
		        if (result != null && result.getRegeocodeAddress() != null
		                && result.getRegeocodeAddress().getFormatAddress() != null) {
		        	String addressName = result.getRegeocodeAddress().getFormatAddress();
		        	mAddress.setText(addressName);
		        }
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
	public View getInfoContents(Marker arg0) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker arg0) {
		return null;
	}

	@Override
	public void onInfoWindowClick(Marker arg0) {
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
	public boolean onMarkerClick(Marker arg0) {
		return false;
	}
	
    /**
     * Set by activate and cleared by deactivate; onLocationChanged acts only while it is set.
     */
    public LocationSource.OnLocationChangedListener mListener;  
    private LocationManagerProxy aMapManager;
    /**
     * Only the first fix moves the camera and picks a centre, so later fixes do not override the
     * user's choice.
     */
    boolean isFirstLoc = true;
    private float mCurrentZoom=15;
	
	@Override  
    public void onLocationChanged(AMapLocation aLocation) {  
        if (mListener != null&&isFirstLoc) { 
        	isFirstLoc=false;
    		mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(aLocation.getLatitude(), aLocation.getLongitude()), mCurrentZoom));  
    		
    		if (geocoderSearch!=null){
		        LatLonPoint ll = new LatLonPoint(aLocation.getLatitude(), aLocation.getLongitude());
		        RegeocodeQuery query = new RegeocodeQuery(ll, 200,
		                GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
		        geocoderSearch.getFromLocationAsyn(query);
		    }
    		updateCircleDraw(new LatLng(aLocation.getLatitude(), aLocation.getLongitude()),0);
        }  
    }  
  
    @Override
	public void activate(LocationSource.OnLocationChangedListener listener) {  
        mListener = listener;  
        // The proxy is created once per activation and asks the "lbs" provider for updates every
        // 2000 ms or 10 m.
        if (aMapManager == null) {  
            aMapManager = LocationManagerProxy.getInstance(mContext);  
            aMapManager.requestLocationUpdates(  
                    "lbs", 2000, 10, this);  
        }  
    }  
  
    @Override
	public void deactivate() {  
        mListener = null;  
        if (aMapManager != null) {  
            aMapManager.removeUpdates(this);  
            // After removing updates, the proxy is released and nulled, so the next activate
            // creates a fresh one.
            aMapManager.destory();  
        }  
        aMapManager = null;  
    }
    
    /**
     * Shows a cancellable loading dialog, adds or updates the area off the main thread, then
     * reports the server's description and closes the screen on success.
     */
    private class upTask extends AsyncTask<SafeArea, Void, BaseResult> {
		
		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mContext, "","正在保存安全区域");
			mLoadingDlg.setCancelable(true);
			// Cancelling the dialog closes the whole screen.
			mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			super.onPreExecute();
		}
		
		@Override
		protected BaseResult doInBackground(SafeArea... params) {
			SafeArea area=params[0];
			BaseResult result;
			// An update copies the id and adding-user id from the area being edited, so the
			// request refers to the existing record.
			if(mbAdd){
				result=BarrierAccessor.addArea(mContext,mBaby.getId(),area);
			}else{
				area.setAddUserId(mSafeArea.getAddUserId());
				area.setId(mSafeArea.getId());
				result=BarrierAccessor.updateArea(mContext,mBaby.getId(), area);
			}
			return result;
		}
	
		@Override
		protected void onPostExecute(BaseResult result) {
			if(mLoadingDlg!=null){
				mLoadingDlg.dismiss();
			}
			if(result!=null){
				Toast.makeText(mContext,result.getDescription(), Toast.LENGTH_SHORT).show();
				
				// Only the result "00" closes the screen; any other result shows its description
				// and keeps the form open for another try.
				if(result.getResult().equals("00")){
					finish();
				}
			}else{
				Toast.makeText(mContext, "返回空", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
    }

}
