/*
 * Lets the user place a circular area on the map and save it to the server, either as a new area
 * or by editing one passed in under the "SAFE_AREA" extra. The area's centre is the map camera's
 * target. Each camera move redraws the circle overlay for the current zoom and reverse-geocodes
 * the new centre into the address label. The seek bar sets the radius in 20-metre steps, and
 * moveText keeps the radius label above the thumb. On save, upTask sends the area off the UI
 * thread, and mbAdd decides whether it is added or updated.
 */
package com.galvonex.qinzaina.act;

import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.model.base.BaseResult;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.http.BarrierAccessor;
import com.galvonex.qinzaina.model.SafeArea;
import com.galvonex.qinzaina.tools.MapUtil;
import com.galvonex.qinzaina.tools.StringUtils;
import com.galvonex.qinzaina.view.RoundBGLayout;

public class SafeAreaAddActivity_bk extends BaseActivity implements View.OnClickListener,
		GeocodeSearch.OnGeocodeSearchListener, LocationSource, AMapLocationListener,
		AMap.OnMarkerClickListener, AMap.OnMarkerDragListener, AMap.OnMapLoadedListener,
		AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter {

	private MapView mMapView;
	private EditText mName;
	private TextView mAddress;

	/**
	 * True when no area was passed in, so saving creates a record rather than updating one; set in
	 * onCreate.
	 */
	private boolean mbAdd = false;
	/**
	 * Area being edited, or null when adding; its id and creator id are copied into the update
	 * request.
	 */
	private SafeArea mSafeArea;

	private AMap mAMap;
	private UiSettings mUiSettings;

	private GeocodeSearch geocoderSearch;

	private RoundBGLayout mRoundBG;
	private SeekBar mRadiusSeek;

	private TextView mProcessText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_safearea_add);

		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.onCreate(savedInstanceState);// 此方法必须重写

		if (mAMap == null) {
			mAMap = mMapView.getMap();
			mAMap.setOnMarkerDragListener(this);// 设置marker可拖拽事件监听器
			mAMap.setOnMapLoadedListener(this);// 设置amap加载成功事件监听器
			mAMap.setOnMarkerClickListener(this);// 设置点击marker事件监听器
			mAMap.setOnInfoWindowClickListener(this);// 设置点击infoWindow事件监听器
			mAMap.setInfoWindowAdapter(this);// 设置自定义InfoWindow样式
		}

		geocoderSearch = new GeocodeSearch(mContext);
		geocoderSearch.setOnGeocodeSearchListener(this);

		mUiSettings = mAMap.getUiSettings();
		mUiSettings.setMyLocationButtonEnabled(false);
		mUiSettings.setZoomControlsEnabled(false);
		mUiSettings.setZoomPosition(15);

		mSafeArea = (SafeArea) getIntent().getSerializableExtra("SAFE_AREA");
		mName = (EditText) findViewById(R.id.name);
		mAddress = (TextView) findViewById(R.id.address);
		findViewById(R.id.save).setOnClickListener(this);
		mProcessText = (TextView) findViewById(R.id.process_text);

		mRoundBG = (RoundBGLayout) findViewById(R.id.round_bg);
		mRadiusSeek = (SeekBar) findViewById(R.id.radius_seek);
		// The bar runs from 0 to mSeekCount and starts at the end, which matches the initial
		// 1000-metre radius.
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
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Maps progress to metres: 800 / 40 = 20 metres per step plus a 200-metre floor,
				// so progress 0 gives 200 and progress 40 gives 1000.
				mRadius = mTotalCount / mSeekCount * progress + 200;
				mRoundBG.setRadius(getDrawRadius());
				moveText();
			}
		});

		// Editing loads the stored fields and centres on the area; adding centres on mBaby's
		// position when both of its coordinates are present.
		if (mSafeArea != null) {
			initArea();
			mbAdd = false;
		} else {
			mbAdd = true;
			// Without both coordinates the camera stays where the map starts.
			if (mBaby != null && !StringUtils.isEmpty(mBaby.getLx())
					&& !StringUtils.isEmpty(mBaby.getLy())) {
				LatLng babyLocation = MapUtil.getAmapGps(
						StringUtils.parseFloat(mBaby.getLx()),
						StringUtils.parseFloat(mBaby.getLy()));
				mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
						babyLocation, 15));
			}

		}

		mAMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
			public void onCameraChangeFinish(CameraPosition cameraPosition) {
			}

			// Runs while the camera is still moving, not only when it stops, so a reverse-geocode
			// request goes out for each reported position and every reply that arrives overwrites
			// the address label.
			public void onCameraChange(CameraPosition cameraPosition) {
				Log.d("setOnCameraChangeListener",
						String.valueOf(cameraPosition.zoom));
				mRoundBG.setRadius(getDrawRadius());
				if (geocoderSearch != null) {
					LatLonPoint ll = new LatLonPoint(cameraPosition.target.latitude, cameraPosition.target.longitude);
					// Searches within 200 metres of the new centre; the reply arrives in
					// onRegeocodeSearched.
					RegeocodeQuery query = new RegeocodeQuery(ll, 200.0f,
							"autonavi");
					geocoderSearch.getFromLocationAsyn(query);
				}
			}
		});

		// Draws the circle for the starting zoom before any camera change is reported.
		mRoundBG.setRadius(getDrawRadius());

		// The seek bar and label have zero width until layout, so the label is first placed from a
		// global layout callback.
		ViewTreeObserver vto = mProcessText.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mRoundBG.setRadius(getDrawRadius());
				moveText();
				// once measured; left in place, every pass re-sets the label's margins and lays out again
				mProcessText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}

	/**
	 * Area radius in metres; this is the value saved and shown on the label.
	 */
	private int mRadius = 1000;
	/**
	 * Number of seek bar steps, and the span in metres they cover above the 200-metre floor.
	 */
	private int mSeekCount = 40;
	private int mTotalCount = 800;

	/**
	 * Inverse of the seek bar mapping with integer division: 550 metres gives (550 - 200) / 20 =
	 * 17, and step 17 maps back to 540 metres.
	 */
	private int radius2process() {
		return (mRadius - 200) / (mTotalCount / mSeekCount);
	}

	private float mMoveStep;

	/**
	 * Centres the label over the thumb position for the current radius and shows the radius in
	 * metres.
	 */
	private void moveText() {
		mProcessText.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mProcessText.getLayoutParams();
		// Assumes 25 pixels of padding at each end of the bar: a 450-pixel bar gives (450 - 50) /
		// 40 = 10 pixels per step.
		mMoveStep = (float) (mRadiusSeek.getWidth() - 50) / mSeekCount;

		int process = radius2process();
		// On that bar at progress 40, the label's centre sits 25 + 400 pixels right of the bar's
		// left edge.
		int left = mRadiusSeek.getLeft() + 25 + (int) (mMoveStep * process)
				- mProcessText.getWidth() / 2;
		int right = left + mProcessText.getWidth();
		int top = mProcessText.getTop();
		int bottom = mProcessText.getBottom();
		mProcessText.setText(String.valueOf(mRadius) + "米");
		// Only the left and top margins move the label, and the top margin keeps the label at its
		// current height.
		layoutParams.setMargins(left, top, 0, 0);
		mProcessText.setLayoutParams(layoutParams);
	}

	private void updateDraw() {

	}

	/**
	 * Converts the radius in metres into screen pixels at the current zoom; for example, 1000
	 * metres at 2 metres per pixel draws a 500-pixel circle.
	 */
	private float getDrawRadius() {
		float PerPixel = mAMap.getScalePerPixel();
		return (mRadius / PerPixel);
	}

	/**
	 * mRadius must be set before the circle and label are drawn. setProgress fires the seek bar
	 * listener only when the step differs from the current one, and in that case mRadius is
	 * replaced by the snapped step value.
	 */
	private void initArea() {
		mName.setText(mSafeArea.getBarrierName());
		mAddress.setText(mSafeArea.getBarrierAddr());
		mRadius = StringUtils.parseInt(mSafeArea.getRadius());

		mRoundBG.setRadius(getDrawRadius());
		moveText();
		mRadiusSeek.setProgress(radius2process());

		if (!StringUtils.isEmpty(mSafeArea.getX())
				&& !StringUtils.isEmpty(mSafeArea.getY())) {
			// Y is read as latitude and X as longitude.
			LatLng latLng = new LatLng(StringUtils.parseFloat(mSafeArea.getY()),
					StringUtils.parseFloat(mSafeArea.getX()));
			mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
		} else {
			if (mBaby != null && !StringUtils.isEmpty(mBaby.getLx())
					&& !StringUtils.isEmpty(mBaby.getLy())) {
				LatLng babyLocation = MapUtil.getAmapGps(
						StringUtils.parseFloat(mBaby.getLx()),
						StringUtils.parseFloat(mBaby.getLy()));
				mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
						babyLocation, 15));
			}
		}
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
		deactivate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save:
			String name = mName.getText().toString();
			if (StringUtils.isEmpty(name)) {
				Toast.makeText(this, "请填写区域名称", Toast.LENGTH_LONG).show();
				break;
			}
			// The saved centre is the camera target, so it is wherever the user left the map.
			LatLng center = mAMap.getCameraPosition().target;
			SafeArea sa = new SafeArea();
			sa.setGtype("0");
			sa.setBarrierName(name);
			// Coordinates are written with longitude first, then latitude.
			sa.setCoords(center.longitude + "," + center.latitude);
			sa.setBarrierAddr(mAddress.getText().toString());
			sa.setRadius(mRadius + "");
			sa.setStatus("1");
			new upTask().execute(sa);
			break;
		default:
			break;
		}
	}

	/**
	 * Saves the area off the UI thread; the screen closes on success or when the loading dialog is
	 * cancelled.
	 */
	private class upTask extends AsyncTask<SafeArea, Void, BaseResult> {

		@Override
		protected void onPreExecute() {
			mLoadingDlg = LoadingDialog.show(mContext, "", "正在保存安全区域");
			mLoadingDlg.setCancelable(true);
			mLoadingDlg
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling closes the screen but does not stop the request.
							finish();
						}
					});
			super.onPreExecute();
		}

		@Override
		protected BaseResult doInBackground(SafeArea... postCompanys) {
			SafeArea area = postCompanys[0];
			BaseResult result = null;
			// An update reuses the edited area's id and creator id so that the server changes that
			// record.
			if (mbAdd) {
				result = BarrierAccessor.addArea(mContext, mBaby.getId(), area);
			} else {
				area.setAddUserId(mSafeArea.getAddUserId());
				area.setId(mSafeArea.getId());
				result = BarrierAccessor.updateArea(mContext, mBaby.getId(),
						area);
			}
			return result;
		}

		@Override
		protected void onPostExecute(BaseResult result) {
			if (mLoadingDlg != null) {
				mLoadingDlg.dismiss();
			}
			if (result != null) {
				Toast.makeText(mContext, result.getDescription(),
						Toast.LENGTH_SHORT).show();
				// Only result code "00" closes the screen; any other code shows its description
				// and leaves the form open for another try.
				if (result.getResult().equals("00")) {
					finish();
				}
			} else {
				Toast.makeText(mContext, "返回空", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// Only code 0 is treated as success; otherwise the address label keeps its last text.
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				String addressName = result.getRegeocodeAddress()
						.getFormatAddress();
				mAddress.setText(addressName);
			}
		}
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {

	}

	@Override
	public View getInfoContents(Marker arg0) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker arg0) {
		// Returning null from both adapter methods makes the map use its default info window.
		return null;
	}

	@Override
	public void onInfoWindowClick(Marker arg0) {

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

	@Override
	public boolean onMarkerClick(Marker arg0) {
		// Returning false leaves marker clicks to the map's default handling.
		return false;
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
	public void activate(LocationSource.OnLocationChangedListener arg0) {

	}

	@Override
	public void deactivate() {

	}

	@Override
	public void onLocationChanged(AMapLocation arg0) {

	}
}
