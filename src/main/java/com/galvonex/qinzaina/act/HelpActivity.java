/*
 * Inflates the help layout and loads help.html, found under the base address held in the h5_url
 * string resource, into its WebView.
 */
package com.galvonex.qinzaina.act;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;

/**
 * 帮助：显示 H5 帮助页面
 */
public class HelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_help);

		WebView web = (WebView) findViewById(R.id.webview);
		// 页面内的链接仍在本页打开
		web.setWebViewClient(new WebViewClient());
		// The address is h5_url with "/help.html" appended, so a value that already ends in "/"
		// gives "//help.html".
		web.loadUrl(getResources().getString(R.string.h5_url) + "/help.html");
	}
}
