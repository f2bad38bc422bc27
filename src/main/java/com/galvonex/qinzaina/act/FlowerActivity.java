/*
 * Shows a web page in an in-app web view, with a URL built from a configured base address plus a
 * fragment that carries the current device id, phone, login token, user id and app version.
 * updateUI builds and loads that URL on every resume, and again from the refresh view with the
 * cache cleared. It loads nothing when the user is not logged in. The web view client logs each
 * navigation and cancels any SSL error.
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

public class FlowerActivity extends BaseActivity {
    private ProgressWebView mWeb;
    private String mUrl;
    /**
     * Device whose id and phone go into the URL; it is re-read from getCurrentBaby on every
     * updateUI call.
     */
    private BabyDevice mBaby;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_flower);
        mWeb = (ProgressWebView) findViewById(R.id.webView);

        // 设置支持javascript脚本
        mWeb.getSettings().setJavaScriptEnabled(true);
        mWeb.getSettings().setBuiltInZoomControls(true);
        // Without this client the error and navigation callbacks below would not run.
        mWeb.setWebViewClient(new WeiboWebViewClient());

        View viewRefresh = findViewById(R.id.viewRefresh);
        viewRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true makes clearCache drop disk files as well as the in-memory cache, so
                // the refresh fetches the page anew.
                updateUI(true);
            }
        });
    }

    @Override
    public void onResume() {
        // Runs on every return to the foreground, so the page is rebuilt with the latest token and
        // device, keeping the cached files.
        updateUI(false);
        super.onResume();
    }

    public void updateUI(boolean clearcache){
        mWeb.clearCache(clearcache);
        String baseUrl = getResources().getString(R.string.h5_url);
        // When logged out the web view keeps whatever it last showed.
        if(LoginUtils.isLogin(mContext)){
            mBaby = getCurrentBaby();
            if(mBaby != null){
                // The values sit after '#', so they are in the fragment: they reach the loaded
                // page but are not sent in the HTTP request.
                mUrl = baseUrl + "/health/health.html#page=flower&babyid="
                        +  mBaby.getId()
                        + "&tel=" + mBaby.getPhone()
                        + "&at=" + LoginUtils.getUserInfo(mContext).getToken()
                        + "&userid=" + LoginUtils.getUserInfo(mContext).getId()
                        + "&version=" + ToolUtil.getVersionName(mContext);
                mWeb.loadUrl(mUrl);
            }else{
                // With no current device, babyid and tel are left blank and the version parameter
                // is left out.
                mUrl = baseUrl + "/health/health.html#page=flower&babyid="
                        +  ""
                        + "&tel=" + ""
                        + "&at=" + LoginUtils.getUserInfo(mContext).getToken()
                        + "&userid=" + LoginUtils.getUserInfo(mContext).getId();
                mWeb.loadUrl(mUrl);
            }
            mWeb.invalidate();
        }
    }

	private class WeiboWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("WebView",url);
            // The default returns false, so the web view itself loads every link after it is
            // logged.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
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
         public void onReceivedSslError(WebView view,SslErrorHandler handler,SslError error) {
            // Cancelling stops any load whose certificate check fails, so such a page shows as a
            // load error.
            handler.cancel();
        }
    }

}
