/*
 * Builds a WebView in code as the whole screen, turns on scripts and loads the address passed in
 * the launching intent's "PAY_URL" extra.
 */
package com.galvonex.qinzaina.act;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvonex.qinzaina.act.base.BaseActivity;

/**
 * 支付宝网页支付：打开 "PAY_URL" 给出的支付页面
 */
public class AliWebPayActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view is made in code, so this screen uses no layout resource.
		WebView web = new WebView(this);
		setContentView(web);

		// 支付页面需要脚本，跳转也留在本页
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(getIntent().getStringExtra("PAY_URL"));
	}
}
