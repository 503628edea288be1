/*
 * Account-settings screen: it inflates its layout, fills in the user name and the app version, and
 * sends taps on each row to another screen, to a version check or to logout. Views are looked up
 * in initView, the return-car dialog is built in initData, and only then does initMonitor attach
 * one shared listener to those views. Logout is gated on the stored transition id: when it is
 * empty a confirm dialog ends the session, otherwise the user is offered a jump to
 * Act_Transitions. Each resume re-syncs the switch with the stored easy-password value.
 */
package com.garlerel.zjjk.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.antong.truckmarket.R;
import com.garlerel.zjjk.Declare;
import com.garlerel.zjjk.network.RequestHttp;
import com.garlerel.zjjk.push.PushUtil;
import com.garlerel.zjjk.util.CustomDialogUtil;
import com.garlerel.zjjk.util.SPTransitionUtil;
import com.garlerel.zjjk.util.SPUserUtil;
import com.garlerel.zjjk.util.VersionCheck;
import com.garlerel.zjjk.view.MyCheckBox;
import com.garlerel.zjjk.view.QueRenDialog;

public class Frag_Account extends Frag_Base {

	private View rootView;
	
	private RelativeLayout updatePasswordRL, myTaskRL, versionCheckRL;
	private Button logoutBtn;
	private MyCheckBox jyMima_kaiguan;
	private RelativeLayout rl_setMiMa;

	private QueRenDialog toReturnCarDialog;
	private TextView versionNameTV;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frag_account, null);

		// Order matters: initMonitor uses the view fields set in initView, and logout() shows the
		// dialog that initData creates.
		initView();
		initData();
		initMonitor();

		return rootView;
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		 // The shared title bar's side buttons are hidden; this screen only shows a title.
		 rootView.findViewById(R.id.left_btn).setVisibility(View.GONE);
		 rootView.findViewById(R.id.right_btn).setVisibility(View.GONE);
		 ((TextView) rootView.findViewById(R.id.title_tv)).setText("我的账户");

		versionCheckRL = (RelativeLayout) rootView
				.findViewById(R.id.system_edition);
		updatePasswordRL = (RelativeLayout) rootView
				.findViewById(R.id.update_password);
		myTaskRL = (RelativeLayout)rootView.findViewById(R.id.myTaskRL);
		logoutBtn = (Button) rootView.findViewById(R.id.logoutBtn);
		TextView nameTV = (TextView) rootView.findViewById(R.id.nameTV);
		// The name is read once when the view is created and is not refreshed on resume.
		nameTV.setText(SPUserUtil.getPersonName());
		
		jyMima_kaiguan = (MyCheckBox)rootView.findViewById(R.id.JYmima_kaiguan);
		rl_setMiMa = (RelativeLayout)rootView.findViewById(R.id.set_mima);
		
		versionNameTV = (TextView) rootView.findViewById(R.id.tv_banben_number);
		setVersionName();
	}

	private void setVersionName() {
		String versionName;
		try {
			// Version comes from the installed package info; if the package lookup fails, a fixed
			// message is shown instead of a version.
			versionName = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName = "应用程序损坏,无法识别版本";
		}
		versionNameTV.setText(versionName);
	}

	private void initData() {

		initReturnCarDialog();

	}
	
	/**
	 * 切换车辆，去交车
	 */
	private void initReturnCarDialog() {
		// Built once per view creation and reused every time logout is blocked.
		toReturnCarDialog = new QueRenDialog(getActivity());
		this.toReturnCarDialog.setTitleText("提示");
		this.toReturnCarDialog.setContentText("请先交车才能注销登录！");
		this.toReturnCarDialog.setButton1Text("前往交车");
		this.toReturnCarDialog.setButton2Text("取消");
		this.toReturnCarDialog.setButtonFuntion(new QueRenDialogBtnFunction());
	}

	/**
	 * Button 1 dismisses and opens Act_Transitions; button 2 only dismisses.
	 */
	private class QueRenDialogBtnFunction implements QueRenDialog.QuerenInterface {

		@Override
		public void button1function() {
			toReturnCarDialog.dismiss();
			
			Intent intent = new Intent(getActivity(), Act_Transitions.class);
			startActivity(intent);
		}

		@Override
		public void button2function() {
			toReturnCarDialog.dismiss();
		}

	}
	
	private void initMonitor() {
		ClickListener clickListener = new ClickListener();
		myTaskRL.setOnClickListener(clickListener);
		logoutBtn.setOnClickListener(clickListener);
		jyMima_kaiguan.setOnClickListener(clickListener);
		rl_setMiMa.setOnClickListener(clickListener);
		versionCheckRL.setOnClickListener(clickListener);
		updatePasswordRL.setOnClickListener(clickListener);
		rootView.findViewById(R.id.rl_yhfwxy).setOnClickListener(clickListener);
		rootView.findViewById(R.id.rl_yszc).setOnClickListener(clickListener);
	}

	/**
	 * One instance serves every clickable row, dispatching on the view id; an id not listed falls
	 * through to default and does nothing.
	 */
	private class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.myTaskRL:
				intent = new Intent(getActivity(), FragmentAct_MyTask.class);
				startActivity(intent);
				break;
			case R.id.set_mima:
				// The row and the switch behave the same: toggle, then open Act_EasyPwd with
				// KG_State true whatever the new checked state is; onResume later resets the
				// switch from storage.
				jyMima_kaiguan.toggle();
				
				intent = new Intent(getActivity(), Act_EasyPwd.class);
				intent.putExtra("KG_State", true);
				startActivity(intent);
				break;
			case R.id.JYmima_kaiguan:
				jyMima_kaiguan.toggle();
				
				intent = new Intent(getActivity(), Act_EasyPwd.class);
				intent.putExtra("KG_State", true);
				startActivity(intent);
				break;
			case R.id.update_password:
				intent = new Intent(getActivity(),
						Act_UpdatePassword.class);
				startActivity(intent);
				break;	
			case R.id.rl_yhfwxy:
				intent = new Intent(getActivity(),
						Act_H5.class);
				startActivity(intent);
				break;
			case R.id.rl_yszc:
				intent = new Intent(getActivity(),
						Act_PrivacyPolicy.class);
				startActivity(intent);
				break;
			case R.id.system_edition:
				// A new VersionCheck is created on each tap, using the URL from RequestHttp.
				new VersionCheck().check(getActivity(),
						RequestHttp.getVersionCheckUrl(), true);
				break;
			case R.id.logoutBtn:
				logout();
				break;
			default:
				break;
			}

		}
	}

	private void logout() {

		// An empty transition id means the user may log out, e.g. "" has length 0 so
		// showLogoutDialog runs; any non-empty id shows the return-car dialog instead.
		boolean isFree = SPTransitionUtil.getTransitionId().length() == 0;
		if (isFree)
			showLogoutDialog();
		else
			toReturnCarDialog.show();
	}
	
	private void showLogoutDialog() {

		// Any exception while building the dialog is printed, so the tap then has no visible
		// effect.
		try {
			final Dialog dialog = CustomDialogUtil.getTwoBtnDialog(
					getActivity(), "提示", "确定注销登陆？");
			Button sure_btn = (Button) dialog.findViewById(R.id.ok);
			Button cancle_btn = (Button) dialog.findViewById(R.id.cancel);
			sure_btn.setText("确 定");
			cancle_btn.setText("取 消");

			// Only the confirm button gets a listener here.
			sure_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Steps run in order: stop push, clear the session id, close the dialog,
					// finish tracked activities, then open Act_Login from the host activity via
					// intent2Page.
					PushUtil.stopPush();
					SPUserUtil.setSessionId("");
					dialog.dismiss();
					Declare.getInstance().finishAllActivity();
					intent2Page(getActivity(), Act_Login.class);
				}
			});
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		
		String easyPwd = SPUserUtil.getEasyPwdPreferences().trim();
		// Checked only when the stored value is non-empty after trimming, so a whitespace-only
		// value leaves the switch off; doing this on every resume picks up changes made in
		// Act_EasyPwd.
		jyMima_kaiguan.setChecked(!"".equals(easyPwd));
		
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
