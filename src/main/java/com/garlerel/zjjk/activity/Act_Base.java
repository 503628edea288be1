/*
 * Gives every screen three shared behaviours. The screen is on the event bus from onCreate to
 * onDestroy, so a FINISH_SELF post closes it. It owns one lazily created loading dialog. It turns
 * network task messages into overridable callbacks: a subclass calls initHttpCallbackHandler to
 * create defaultCallbackHandler, and each message then passes through receiverMessage to a hook
 * whose default shows or hides the dialog and toasts a reason. onDestroy dismisses the dialog,
 * drops queued handler messages and unregisters, so nothing arrives after the screen is gone.
 */
package com.garlerel.zjjk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.navi.R;
import com.garlerel.eventbus.EventBus;
import com.garlerel.eventbus.Subscriber;
import com.garlerel.sortnetwork.android4task.NetTaskStateListenner;
import com.garlerel.sortnetwork.android4task.UiHandler;
import com.garlerel.zjjk.Declare;
import com.garlerel.zjjk.netlistener.BaseNetListener;
import com.garlerel.zjjk.util.ToastUtil;
import com.garlerel.zjjk.view.CustomAlertDialog;

public class Act_Base extends Activity
{
	/**
	 * Null until initHttpCallbackHandler runs; removeDefaultCallbacHandlerMessages checks for
	 * that.
	 */
	protected UiHandler defaultCallbackHandler;

	/**
	 * Built on the first showLoadingDialog call and reused for the activity's lifetime.
	 */
	private CustomAlertDialog loadingDialog;


	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// Paired with unregister in onDestroy; without this call finishAllActivity would not reach
		// this screen.
		EventBus.getDefault().register(this);
	}

	@Subscriber(tag = "FINISH_SELF")
	private void finishSelf( boolean event )
	{
		// The guard skips finish for a screen that is already closing.
		if( !isFinishing())
		{
			finish();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before destruction so it does not outlive its window, and
		// pending messages are cleared so handler callbacks never reach a destroyed activity.
		dismissLoadingDialog();
		removeDefaultCallbacHandlerMessages();
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	protected<T extends View> T getView( int viewId )
	{
		// Unchecked cast to the type the caller expects. A mismatch throws ClassCastException at
		// the call site, and an unknown id gives null.
		return (T) findViewById(viewId);
	}

	protected void showLoadingDialog(String text) {
		try {
			// Only the first call builds the dialog; later calls reuse it and just replace the
			// text.
			if (loadingDialog == null) {
				// 显示加载框
				loadingDialog = new CustomAlertDialog(Act_Base.this,
						R.style.amap_navi_poi_input_type_start, com.antong.truckmarket.R.layout.dialog_loading);
				loadingDialog.setCanceledOnTouchOutside(false);
				// Back can close the dialog, a tap outside cannot.
				loadingDialog.setCancelable(true);
			}
			TextView tv = (TextView) loadingDialog
					.findViewById(com.antong.truckmarket.R.id.loading_dialog_tv);
			tv.setText(text == null ? "" : text);
			// Calls made while the dialog is showing only update its text, so overlapping requests
			// share one dialog.
			if (!loadingDialog.isShowing()) {
				loadingDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void dismissLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}


	protected static void intent2Page( Activity act, Class<?> toClass )
	{
		Intent missionIntent = new Intent( act, toClass );
		act.startActivity(missionIntent);

		// This overload always finishes the caller; use the boolean overload to keep it.
		act.finish();
	}
	
	protected static void intent2Page( Activity act, Class<?> toClass, boolean isFinish )
	{
		Intent missionIntent = new Intent( act, toClass );
		act.startActivity(missionIntent);

		if( isFinish)
		{
			act.finish();
		}
	}

	protected void removeDefaultCallbacHandlerMessages()
	{
		if( defaultCallbackHandler != null )
			defaultCallbackHandler.removeCallbacksAndMessages(null);
	}
	
	protected void initHttpCallbackHandler()
	{
		defaultCallbackHandler = new UiHandler()
		{
			@Override
			public void receiverMessage(Message msg) {
				if (Act_Base.this == null || Act_Base.this.isFinishing())
					return;
				// arg1：请求阶段（100 开始，500 完成，600 超时，700 出错）；arg2：完成结果
				switch (msg.arg1) {
					case NetTaskStateListenner.STARTED:
						onRequestStarted(msg.what);
						break;
					case NetTaskStateListenner.FINISHED:
						switch ( msg.arg2 ) {
							case BaseNetListener.SUCCESS:
								onFinishedSucceed(msg.what, msg.obj);
								break;
							case BaseNetListener.DATA_EXPIRED:
								// String concatenation turns a null obj into the text "null"
								// instead of throwing.
								onFinishedDataExpired(msg.what, "" + msg.obj);
								break;
							case BaseNetListener.ERROR:
								onFinishedErrored(msg.what, "" + msg.obj);
								break;
							case BaseNetListener.SERVER_ERROR:
								onFinishedServerErrored(msg.what, "" + msg.obj);
								break;
							case BaseNetListener.PARSE_ERROR:
								onFinishedParseErrored(msg.what);
								break;
							case BaseNetListener.SESSION_ERROR:
								onFinishedSessionErrored(msg.what);
								break;
							default:
								// An unknown result code hides the dialog without a toast.
								showToastAndDismissLoadingDialog(null);
								break;
						}
						// Runs after every outcome except STARTED, so subclasses can put shared
						// cleanup here.
						onRequestAbsolutelyCompleted(msg.what);
						break;
					case NetTaskStateListenner.TIMEOUT:
						onRequestTimeOuted(msg.what);
						onRequestAbsolutelyCompleted(msg.what);
						break;
					case NetTaskStateListenner.ERROR:
						onRequestErrored(msg.what);
						onRequestAbsolutelyCompleted(msg.what);
						break;
					default:
						break;
				}
			}
		};
		
	}

	protected void showToastAndDismissLoadingDialog( String toastMsg )
	{
		// A null or empty message skips the toast but still dismisses the dialog.
		if( !TextUtils.isEmpty( toastMsg ))
			ToastUtil.showToast( toastMsg, Toast.LENGTH_LONG );

		dismissLoadingDialog();
	}
	
	protected void onRequestStarted( int functionId )
	{
		showLoadingDialog("加载中...");
	}

	protected void onRequestTimeOuted(int functionId)
	{
		showToastAndDismissLoadingDialog("请求超时");
	}

	protected void onRequestErrored(int functionId)
	{
		showToastAndDismissLoadingDialog("请求出错，无法连接到服务器");
	}

	protected void onRequestAbsolutelyCompleted( int functionId )
	{

	}

	/**
	 * 当Http请求成功执行完毕
	 *
	 * @param what
	 * @param obj
     */
	protected void onFinishedSucceed(int what, Object obj)
	{
		showToastAndDismissLoadingDialog(null);
	}


	protected void onFinishedDataExpired( int functionId, String reason )
	{
		showToastAndDismissLoadingDialog("请求失败，" + reason );
	}

	/**
	 * 当请求成功，但业务错误时
	 */
	protected void onFinishedErrored(int functionId, String reason)
	{
		showToastAndDismissLoadingDialog("请求失败，" + reason);
	}

	protected void onFinishedServerErrored(int functionId, String reason) {
		showToastAndDismissLoadingDialog("请求失败，" + reason);
	}

	protected void onFinishedParseErrored(int functionId) {
		showToastAndDismissLoadingDialog("数据解析出错");
	}

	protected void onFinishedSessionErrored(int functionId) {
		showToastAndDismissLoadingDialog("登录验证信息已过期");

		// Closes every screen subscribed to FINISH_SELF, then opens the login screen and finishes
		// this one.
		Declare.getInstance().finishAllActivity();
		intent2Page(Act_Base.this, Act_Login.class);
	}
}
