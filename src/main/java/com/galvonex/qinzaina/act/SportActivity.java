/*
 * Shows a web page for the selected device in a ProgressWebView. Its URL is built from a
 * configured base address, the device id and phone, the logged-in user's token and id, and the app
 * version. The page loads on every resume, and again with the cache cleared when the refresh view
 * is tapped; nothing loads while logged out.
 */
package com.galvonex.qinzaina.act;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.model.BabyDevice;
import com.galvonex.qinzaina.tools.Log;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.tools.ToolUtil;
import com.galvonex.qinzaina.view.ProgressWebView;

public class SportActivity extends BaseActivity {
	private ProgressWebView mWeb;
	private String mUrl;
	private BabyDevice mBaby;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_sport);
		
		 mWeb = (ProgressWebView) findViewById(R.id.webView);
		 
		 mWeb.getSettings().setJavaScriptEnabled(true);
		 mWeb.getSettings().setBuiltInZoomControls(true);//可缩放
		 mWeb.setWebViewClient(new WeiboWebViewClient());

		 View viewRefresh = findViewById(R.id.viewRefresh);
		 viewRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateUI(true);
			}
		});
	}
	
	@Override
	public void onResume() {
		// Each resume reloads the page without clearing the cache, before the base class resumes.
		updateUI(false);
		super.onResume();
	}

	public void updateUI(boolean clearcache) {
		// With true, the disk cache is cleared as well; with false, only the in-memory cache is
		// cleared.
		mWeb.clearCache(clearcache);

		String baseUrl=getResources().getString(R.string.h5_url);
		if(LoginUtils.isLogin(mContext)){
			mBaby = getCurrentBaby();

			if(mBaby!=null){
				mUrl=baseUrl+"/health/health.html#page=sports&babyid="+mBaby.getId()+"&tel="+mBaby.getPhone()+
						"&at="+LoginUtils.getUserInfo(mContext).getToken()+"&userid="+LoginUtils.getUserInfo(mContext).getId()+
						"&version="+ToolUtil.getVersionName(mContext);
				mWeb.loadUrl(mUrl);
			}else{
				// Without a device, the id and phone parameters are left empty and the version is
				// left out.
				mUrl=baseUrl+"/health/health.html#page=sports&babyid="+"&tel="+"&at="+LoginUtils.getUserInfo(mContext).getToken()+
						"&userid="+LoginUtils.getUserInfo(mContext).getId();
				mWeb.loadUrl(mUrl);
			}
			
			mWeb.invalidate();
		}
	}
	
	private class WeiboWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("WebView",url);
			// Links open inside this WebView; the override only logs the URL.
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError err) {
			// Any SSL error cancels the load rather than continuing.
			handler.cancel();  
		}

	}
}
