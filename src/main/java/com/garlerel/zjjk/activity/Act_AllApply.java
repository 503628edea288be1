/*
 * Menu screen listing every feature entry. initView hides the right title button and routes the
 * back button and eight entry labels to one click handler. onClick picks an action by view id.
 * Most entries open another screen of this app through intent2act. The financing entry only shows
 * an under-construction toast, and back finishes the screen. The accessories entry launches a
 * separate installed app by explicit component, passing the stored enterprise id and user name,
 * and shows a not-installed toast when that launch fails.
 */
package com.garlerel.zjjk.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.navi.R;
import com.garlerel.zjjk.finance.FinanceMainActivity;
import com.garlerel.zjjk.util.SPUserUtil;
import com.garlerel.zjjk.util.ToastUtil;

public class Act_AllApply extends Act_Base implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before initView and the title lookup, because findViewById
		// returns null without an inflated layout and the calls on its result would then throw.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.amap_navi_api_hudlayout);

		// 加载页面
		initView();

		((TextView)findViewById(com.antong.truckmarket.R.id.title_tv)).setText("全部应用");

	}


	private void initView() {
		//隐藏右上角图标
		findViewById(com.antong.truckmarket.R.id.right_btn).setVisibility(View.GONE);
		// This activity is the listener for every entry, so onClick tells them apart by view id
		// alone.
		findViewById(com.antong.truckmarket.R.id.left_btn).setOnClickListener(this);
		findViewById(com.antong.truckmarket.R.id.txt_buy_accessories).setOnClickListener(this);
		findViewById(com.antong.truckmarket.R.id.txt_financing).setOnClickListener(this);
		findViewById(com.antong.truckmarket.R.id.txt_financial_transactions).setOnClickListener(this);
		findViewById(com.antong.truckmarket.R.id.txt_oil_price_inquiry).setOnClickListener(this);
		findViewById(com.antong.truckmarket.R.id.txt_violation_inquiry).setOnClickListener(this);
		findViewById(com.antong.truckmarket.R.id.txt_perimeter_search).setOnClickListener(this);
		findViewById(com.antong.truckmarket.R.id.txt_compass).setOnClickListener(this);
		findViewById(com.antong.truckmarket.R.id.txt_weather).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case com.antong.truckmarket.R.id.txt_buy_accessories: //购买配件

				//打开APP
				String appName = "指尖商城";//应用名称
				String packageName = "com.garlerel.fingershop";//包名
				String activityName = "com.garlerel.fingershop.LoginActivity";//类名
				// Launches by package and class name, so only that exact activity of the other app
				// can receive the intent.
				OpenApp(appName,"http://www.baidu.com",packageName,activityName);
				break;
			case com.antong.truckmarket.R.id.txt_financing: //融资

				ToastUtil.showToast("系统正在建设中...");
				break;
			case com.antong.truckmarket.R.id.txt_financial_transactions: //金融交易
				 intent2act(FinanceMainActivity.class);
				break;
			case com.antong.truckmarket.R.id.txt_oil_price_inquiry: //油价查询
				intent2act(Act_OilPriceInquiry.class);
				break;
			case com.antong.truckmarket.R.id.txt_violation_inquiry: //违章查询
				intent2act(ViolationsListActivity.class);
				break;
			case com.antong.truckmarket.R.id.txt_perimeter_search: //周边搜索
				intent2act(NearbyActivity.class);
				break;
			case com.antong.truckmarket.R.id.txt_compass: //指南针
				intent2act(CompassActivity.class);
				break;
			case com.antong.truckmarket.R.id.txt_weather: //天气预报
				intent2act(Act_WeatherScreen.class);
				break;
			case com.antong.truckmarket.R.id.left_btn: //左上角返回
				finish();
				break;
			// Ids without a case, such as the hidden right button, do nothing.
			default:
				break;
		}
	}

	/**
	 * 根据传入的class  跳转页面
	 * @param toClass
	 */
	private void intent2act(Class<?> toClass) {
		// Explicit intent to a class in this app; the menu is not finished, so back returns to it.
		Intent intent = new Intent(this,toClass);
		startActivity(intent);
	}

	/**
	 * 打开APP，如果没安装该应用则提示未安装
	 * @param appName
	 * @param appUrl
	 * @param packageName
	 * @param activityName
	 */
	private void OpenApp(String appName,String appUrl,String packageName,String activityName){
		try
		{
			// Setting a component makes the intent explicit, so the VIEW action added below does
			// not change which activity is chosen.
			Intent intent = new Intent();
			ComponentName comp = new ComponentName(packageName, activityName);
			intent.setComponent(comp);
			// The receiving app gets the saved enterprise id and user name under these two extra
			// keys.
			intent.putExtra("enterpriseId", SPUserUtil.getEnterpriseId());
			intent.putExtra("userName", SPUserUtil.getUserName());
			intent.setAction("android.intent.action.VIEW");
			startActivity(intent);//跳转到APP
		}
		catch( Exception e )
		{
			// startActivity throws ActivityNotFoundException when the package or class is not
			// installed. Any exception in the block lands here and gets the same not-installed
			// toast.
			e.printStackTrace();
			ToastUtil.showToast("您尚未安装" + appName);
		}
	}

	/**
	 * 提示窗，询问是否下载安装应用
	 * @param appName
	 * @param appUrl
	 */
	private void dialog(final String appName, final String appUrl) {
		// Asks whether to install the named app. Cancel just dismisses. Confirm dismisses and then
		// opens appUrl with ACTION_VIEW, which the system resolves to whatever handles that URI;
		// for a web link that is usually a browser.
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setTitle("提示");
		builder.setMessage( "您尚未安装"+appName+"，是否下载安装");
		builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		builder.setPositiveButton( "确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// 取消dialog
				dialogInterface.dismiss();
				// 跳转到链接
				Uri uri = Uri.parse(appUrl);// appUrl为链接地址
				Intent sendIntent = new Intent( Intent.ACTION_VIEW, uri );
				startActivity( sendIntent );

			}
		});
		builder.create().show();
	}

}
