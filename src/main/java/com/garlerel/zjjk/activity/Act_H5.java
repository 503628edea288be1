/*
 * Shows a web page in a WebView under a title bar whose left button closes the screen and whose
 * right button is hidden. onCreate sets up the bar and then calls initWebView, which must run
 * before any back press because onBackPressed reads webView to step back through pages before
 * leaving.
 */
package com.garlerel.zjjk.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.amap.api.navi.R;

public class Act_H5 extends Act_Base{
	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.amap_navi_lbs_navi_fragment_textture);
		findViewById(com.antong.truckmarket.R.id.left_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(com.antong.truckmarket.R.id.right_btn).setVisibility(View.GONE);
		((TextView)findViewById(com.antong.truckmarket.R.id.title_tv)).setText("用户服务协议");
		initWebView();
	}
	
	private void initWebView(){
		webView=(WebView) findViewById(com.antong.truckmarket.R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to an external browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl("http://www.truckapp.example/agreement.html");
	}
	
	@Override
	public void onBackPressed() {
		// Back first walks the page history, so the screen only closes once no earlier page is
		// left.
		if(webView.canGoBack()){
			webView.goBack();
		}else{
			super.onBackPressed();
		}
	}
}
