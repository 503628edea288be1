/*
 * Base fragment that gives subclasses a reusable loading dialog, a helper that switches to another
 * screen and finishes the current one, and a UiHandler that maps HTTP callback messages to
 * overridable hooks. A subclass must call initHttpCallbackHandler before passing
 * defaultCallbackHandler anywhere; the field stays null until then. Each default hook shows an
 * optional toast and closes the loading dialog, and onDestroyView also closes it.
 */
package com.garlerel.zjjk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.navi.R;
import com.garlerel.sortnetwork.android4task.UiHandler;
import com.garlerel.zjjk.Declare;
import com.garlerel.zjjk.util.Logger;
import com.garlerel.zjjk.util.ToastUtil;
import com.garlerel.zjjk.view.CustomAlertDialog;

public class Frag_Base extends Fragment {

	protected UiHandler defaultCallbackHandler;

	private CustomAlertDialog loadingDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returns no view; subclasses override this to supply their layout.
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// Closes the loading dialog before the view goes away so it is not left on screen.
		dismissLoadingDialog();
		super.onDestroyView();
	}

	/**
	 * Starts toClass, then finishes act, so back does not return to it.
	 */
	protected void intent2Page(Activity act, Class<?> toClass) {
		Intent missionIntent = new Intent(act, toClass);
		act.startActivity(missionIntent);
		act.finish();
	}
	
	/**
	 * 方法描述：显示加载对话框
	 */
	protected void showLoadingDialog(String text) {
		try {
			// The dialog is created lazily once and reused; each call only replaces its text, with
			// null shown as empty.
			if (loadingDialog == null) {
				loadingDialog = new CustomAlertDialog(getActivity(),
						R.style.amap_navi_poi_input_type_start,
						com.antong.truckmarket.R.layout.dialog_loading);
			}
			loadingDialog.show();
			TextView tv = (TextView) loadingDialog
					.findViewById(com.antong.truckmarket.R.id.loading_dialog_tv);
			tv.setText(text == null ? "" : text);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.setCancelable(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 方法描述：关闭loadingDialog
	 */
	protected void dismissLoadingDialog() {
		// Safe to call repeatedly: does nothing when no dialog exists or it is already hidden.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
	
	@SuppressLint("HandlerLeak")
	protected void initHttpCallbackHandler() {

		defaultCallbackHandler = new UiHandler() {
			@Override
			public void receiverMessage(Message msg) {
				// Messages that arrive after the activity is gone or finishing are dropped.
				if (getActivity() != null && !getActivity().isFinishing()) {
					// arg1 is the request phase, arg2 the result code for phase 500, and what is
					// passed to the hooks; e.g. arg1=500, arg2=-2 calls onFinishedSessionErrored,
					// then onRequestAbsolutelyCompleted.
					switch (msg.arg1) {
					case 100: // 请求开始
						onRequestStarted(msg.what);
						break;
					case 500: // 请求完成
						if (msg.obj != null)
							Logger.d(msg.obj.toString());

						switch (msg.arg2) {

						case 1:
							onFinishedSucceed(msg.what, msg.obj);
							break;
						case -3:
							onFinishedDataExpired(msg.what, "" + msg.obj);
							break;
						case -100:
							onFinishedParseErrored(msg.what);
							break;
						case -5:
							onFinishedServerErrored(msg.what, "" + msg.obj);
							break;
						case -1:
							onFinishedErrored(msg.what, "" + msg.obj);
							break;
						case -2:
							onFinishedSessionErrored(msg.what);
							break;
						default:
							// An unknown result code only closes the loading dialog.
							showToastAndDismissLoadingDialog(null);
							break;

						}

						// Runs after every 500, 600 and 700 message, but not after the start
						// message (100).
						onRequestAbsolutelyCompleted(msg.what);
						break;
					case 600: // 请求超时
						onRequestTimeOuted(msg.what);
						onRequestAbsolutelyCompleted(msg.what);
						break;
					case 700: // 请求出错
						if (msg.obj != null) {
							Logger.d(msg.obj.toString());
						}
						onRequestErrored(msg.what);
						onRequestAbsolutelyCompleted(msg.what);
						break;
					default:
						break;
					}
				}

			}

		};

	}

	protected void showToastAndDismissLoadingDialog(String toastMsg) {
		// A null or empty message skips the toast, but the dialog is still closed.
		if (!TextUtils.isEmpty(toastMsg)) {
			ToastUtil.showToast(toastMsg, Toast.LENGTH_LONG);
		}
		this.dismissLoadingDialog();
	}

	protected void onRequestStarted(int functionId) {
		showLoadingDialog("正在提交");
	}

	protected void onRequestTimeOuted(int functionId) {
		showToastAndDismissLoadingDialog("请求超时");
	}

	protected void onRequestErrored(int functionId) {
		showToastAndDismissLoadingDialog("请求出错，无法连接到服务器");
	}

	/**
	 * The default only closes the dialog; subclasses override this to use msgObj.
	 */
	protected void onFinishedSucceed(int what, Object msgObj) {
		showToastAndDismissLoadingDialog(null);

	}

	protected void onFinishedDataExpired(int functionId, String reason) {
		showToastAndDismissLoadingDialog("请求失败，" + reason);
	}

	protected void onFinishedErrored(int functionId, String reason) {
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
		// On an expired session, all tracked activities are finished and the login screen is
		// opened.
		Declare.getInstance().finishAllActivity(); // 会话过期，清除activity进行账号注销
		intent2Page(getActivity(), Act_Login.class);
	}

	/**
	 * Empty hook that subclasses can override for cleanup after any finished request.
	 */
	protected void onRequestAbsolutelyCompleted(int functionId) {
	}

}
