/*
 * Test screen that joins an AMap 2D map with location updates, a hand-drawn fence polygon,
 * launchers for QR scanning and creation, and the gesture lock. As the map's location source,
 * activate starts updates every 2000 ms or 10 m, and each fix is passed to the map's listener; the
 * first fix also centres the camera. A button toggles a drawing overlay whose traced points
 * getCoordinates turns from screen pixels into LatLng and adds as a polygon. The map view's
 * lifecycle is forwarded from the activity's own callbacks, and a scan result is written into the
 * msg text view.
 */
package com.galvonex.qinzaina;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.Projection;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.PolygonOptions;
import com.galvonex.qinzaina.tools.GestureLockUtil;
import com.galvonex.gesturelock.LockActivity;
import com.galvonex.gesturelock.LockSetupActivity;
import com.galvonex.map.DrawFenceView;
import com.galvonex.map.DrawPath;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.zxing.CreatQrActivity;
import com.galvonex.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.Random;

public class TestMainActivity extends BaseActivity implements LocationSource,
		AMapLocationListener {
	
	/**
	 * Matched in onActivityResult to pick out the scanner's reply.
	 */
	private static final int SCANNING_REQUEST_CODE = 1;

	private AMap mAMap;
	private MapView mMapView;
	private UiSettings mUiSettings;
	private LocationManagerProxy aMapManager;
	/**
	 * Set only between activate and deactivate; onLocationChanged forwards fixes only while it is
	 * non-null.
	 */
	public OnLocationChangedListener mListener;
	private Context mContext;
	boolean isFirstLoc = true;// 是否首次定位
	
	private View mDrawLay;
	private DrawFenceView mFenceView;
	/**
	 * Non-null once any fence has been drawn; the draw button uses it to decide whether to wipe
	 * the old fence before a new drawing.
	 */
	private PolygonOptions mPolygonOption;
	private TextView mMsgView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_test);
		mContext = this;
		initMap(savedInstanceState);
		initLocation();
		initQrModule();
		initGesturePW();
		mMsgView = (TextView) findViewById(R.id.msg);
	}
	
	private void initMap(Bundle savedInstanceState) {
		mMapView = (MapView) findViewById(R.id.bmapView);
		// The view needs onCreate with the saved state before getMap is used; the lifecycle
		// overrides below forward the other calls.
		mMapView.onCreate(savedInstanceState);
		if (mAMap == null) {
			mAMap = mMapView.getMap();
		}
		// Registering this activity as location source and enabling my-location hands the map's
		// listener to activate; onPause calls deactivate.
		mAMap.setLocationSource(this);
		mAMap.setMyLocationEnabled(true);
		mUiSettings = mAMap.getUiSettings();
		mUiSettings.setMyLocationButtonEnabled(false);
		mUiSettings.setZoomControlsEnabled(false);
		// 画围栏
		mDrawLay = findViewById(R.id.drawFenceLay);
		Button scanBtn = (Button) findViewById(R.id.draw_map);
		scanBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opening the overlay after a fence exists clears every map overlay and the
				// strokes on the view, so each drawing replaces the last; closing it only hides
				// it.
				if (mDrawLay.getVisibility() != View.VISIBLE) {
					mDrawLay.setVisibility(View.VISIBLE);
					if (mPolygonOption != null) {

						mAMap.clear();
						mFenceView.clear();
					}
				} else {
					mDrawLay.setVisibility(View.GONE);
				}

			}
		});
		
		// 画
		mFenceView = (DrawFenceView) findViewById(R.id.drawFence);
		mFenceView.setOnFinishDraw(new DrawFenceView.OnFinishDraw() {
			
			@Override
			public void finishDraw(ArrayList<DrawPath.PathAction> data) {
				// Points are converted with the map's projection at the moment drawing ends, so
				// the polygon lands where it was traced over the map as then shown.
				ArrayList<LatLng> lls = getCoordinates(data);
				mPolygonOption = new PolygonOptions();
				// ARGB values with alpha 0xaa, so fill and outline stay partly see-through over
				// the map.
				mPolygonOption.fillColor(0xaaffff00);
				mPolygonOption.strokeColor(0xaa00ff00);
				mPolygonOption.strokeWidth(5);
				mPolygonOption.addAll(lls);
				
				mAMap.addPolygon(mPolygonOption);
				mDrawLay.setVisibility(View.GONE);
				mMapView.invalidate();
			}
		});
	}
	
	// 定位
	private void initLocation() {
	}

	private void initQrModule() {
		Button scanBtn = (Button) findViewById(R.id.qr_get);
		Button createBtn = (Button) findViewById(R.id.qr_create);
		scanBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(TestMainActivity.this,
						CaptureActivity.class);
				// With CLEAR_TOP, a scanner already in the task is brought forward and the
				// activities above it are closed.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, SCANNING_REQUEST_CODE);
			}
		});
		createBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(TestMainActivity.this,
						CreatQrActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The text is a random int put as an int extra under "QR_TEXT", not as a string.
				Random ran = new Random();
				int i = ran.nextInt();
				intent.putExtra("QR_TEXT", i);
				startActivity(intent);
			}
		});
	}

	private void initGesturePW() {
		Button gesturePW = (Button) findViewById(R.id.gesture_pw);
		gesturePW.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, LockSetupActivity.class);
				startActivity(intent);
			}
		});
		
		// With a gesture lock set, the lock screen is started on top during creation, so this
		// screen opens behind it.
		if (GestureLockUtil.isLocked(mContext)) {
			Intent intent = new Intent(this, LockActivity.class);
			startActivity(intent);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the map's state next to the activity's, to be handed back through initMap.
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
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
		// Stops location updates and drops the listener while paused; onResume does not call
		// activate itself.
		deactivate();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SCANNING_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				// Only a RESULT_OK reply is read, taking the "result" string; other replies leave
				// the text unchanged.
				Bundle bundle = data.getExtras();
				mMsgView.setText(bundle.getString("result"));
			}
			break;
		}
	}
	
	/**
	 * Returns null for null or empty input, otherwise one LatLng per path action in order.
	 * Coordinates are cut to whole pixels before projection, e.g. (120.7, 340.2) becomes (120,
	 * 340).
	 */
	private ArrayList<LatLng> getCoordinates(ArrayList<DrawPath.PathAction> data) {
		ArrayList<LatLng> lls = null;
		if (data != null && data.size() > 0) {
			lls = new ArrayList<LatLng>();
			Projection pj = mAMap.getProjection();
			for (DrawPath.PathAction item : data) {
				Point p = new Point();
				p.set((int)item.getX(), (int)item.getY());
				lls.add(pj.fromScreenLocation(p));
			}
		}
		
		return lls;
	}

	/**
	 * Only the AMapLocation overload below acts on fixes.
	 */
	@Override
	public void onLocationChanged(Location arg0) {
		
	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// Fixes after deactivate are dropped, and isFirstLoc stays true until a fix is actually
		// forwarded.
		if (mListener != null) {
			mListener.onLocationChanged(aLocation);// 显示系统小蓝点
			if (isFirstLoc) {
				// Zoom 18 is applied on the first fix only; later fixes move the dot but leave the
				// camera where the user put it.
				mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(aLocation.getLatitude(), aLocation
								.getLongitude()), 18));
				isFirstLoc = false;
			}
		}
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
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
		// Building the manager only when absent keeps one update registration if activate runs
		// again while active; the listener is still replaced.
		if (aMapManager == null) {
			aMapManager = LocationManagerProxy.getInstance(this);
			// 定位provider，时间间隔2000毫秒，距离间隔10米，定位监听者
			aMapManager.requestLocationUpdates(
					"lbs", 2000, 10, this);
		}
	}

	@Override
	public void deactivate() {
		mListener = null;
		if (aMapManager != null) {
			aMapManager.removeUpdates(this);
			// Removes the updates before destroying the proxy; nulling it lets the next activate
			// build a fresh one and register again.
			aMapManager.destory();
		}
		aMapManager = null;
	}

}
