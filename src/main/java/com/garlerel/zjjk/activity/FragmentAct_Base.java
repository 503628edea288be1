/*
 * Every subclass is registered with EventBus from onCreate to onDestroy, so one FINISH_SELF event
 * closes each live screen of this kind. The loading dialog is built on first use and reused; the
 * hooks show it when a request starts and close it with a toast for each kind of failure.
 * onRequestAbsolutelyCompleted does nothing here, left for subclasses to override, and a session
 * error closes all screens and opens login.
 */
package com.garlerel.zjjk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.navi.R;
import com.garlerel.eventbus.EventBus;
import com.garlerel.eventbus.Subscriber;
import com.garlerel.zjjk.Declare;
import com.garlerel.zjjk.util.ToastUtil;
import com.garlerel.zjjk.view.CustomAlertDialog;

/**
 * Base of the screens that hold support fragments: Act_Base's FINISH_SELF subscription, loading
 * dialog and request hooks on a support FragmentActivity; a screen's own UiHandler calls the hooks.
 */
public class FragmentAct_Base extends FragmentActivity {

	/**
	 * Null until the first showLoadingDialog; the same dialog is reused after that.
	 */
	private CustomAlertDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// EventBus finds the private @Subscriber method below through this registration.
		EventBus.getDefault().register(this);
	}

	@Subscriber(tag = "FINISH_SELF")
	private void finishSelf(boolean event) {
		// A screen already closing is not finished a second time.
		if (!isFinishing()) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// The dialog is closed before the screen goes, so it does not outlive its window.
		dismissLoadingDialog();
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	protected void showLoadingDialog(String text) {
		try {
			if (loadingDialog == null) {
				// The style comes from the AMap navigation R and the layout from the app's own R.
				loadingDialog = new CustomAlertDialog(this, R.style.amap_navi_poi_input_type_start,
						com.antong.truckmarket.R.layout.dialog_loading);
				loadingDialog.setCanceledOnTouchOutside(false);
				// Back cancels the dialog; a touch outside does not.
				loadingDialog.setCancelable(true);
			}
			TextView tv = (TextView) loadingDialog.findViewById(com.antong.truckmarket.R.id.loading_dialog_tv);
			// A null text shows as an empty line.
			tv.setText(text == null ? "" : text);
			if (!loadingDialog.isShowing()) {
				loadingDialog.show();
			}
		} catch (Exception e) {
			// Any failure building or showing the dialog is printed and swallowed, so the caller
			// carries on without it.
			e.printStackTrace();
		}
	}

	protected void dismissLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/** Opens toClass and finishes act. */
	protected static void intent2Page(Activity act, Class<?> toClass) {
		intent2Page(act, toClass, true);
	}

	protected static void intent2Page(Activity act, Class<?> toClass, boolean isFinish) {
		act.startActivity(new Intent(act, toClass));
		if (isFinish) {
			act.finish();
		}
	}

	protected void showToastAndDismissLoadingDialog(String toastMsg) {
		// A null or empty message shows no toast and only closes the dialog.
		if (!TextUtils.isEmpty(toastMsg)) {
			ToastUtil.showToast(toastMsg, Toast.LENGTH_LONG);
		}
		dismissLoadingDialog();
	}

	protected void onRequestStarted(int functionId) {
		showLoadingDialog("加载中...");
	}

	protected void onRequestTimeOuted(int functionId) {
		showToastAndDismissLoadingDialog("请求超时");
	}

	protected void onRequestErrored(int functionId) {
		showToastAndDismissLoadingDialog("请求出错，无法连接到服务器");
	}

	protected void onRequestAbsolutelyCompleted(int functionId) {
	}

	protected void onFinishedDataExpired(int functionId, String reason) {
		showToastAndDismissLoadingDialog("请求失败，" + reason);
	}

	protected void onFinishedServerErrored(int functionId, String reason) {
		showToastAndDismissLoadingDialog("请求失败，" + reason);
	}

	protected void onFinishedParseErrored(int functionId) {
		showToastAndDismissLoadingDialog("数据解析出错");
	}

	/** The session is unknown: every screen closes and the login screen opens. */
	protected void onFinishedSessionErrored(int functionId) {
		showToastAndDismissLoadingDialog("登录验证信息已过期");
		// All screens are closed first; intent2Page then opens login and finishes this one too.
		Declare.getInstance().finishAllActivity();
		intent2Page(this, Act_Login.class);
	}
}
