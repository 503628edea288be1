/*
 * Checks the three password fields locally, then sends the old and new passwords through
 * RequestHttp. On a successful response it saves the new password with SPUserUtil and closes.
 * submit keeps the new password in newPassword because onFinishedSucceed receives nothing that
 * carries it.
 */
package com.garlerel.zjjk.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.antong.truckmarket.R;
import com.garlerel.zjjk.network.RequestHttp;
import com.garlerel.zjjk.util.AnimShakeUtil;
import com.garlerel.zjjk.util.SPUserUtil;
import com.garlerel.zjjk.util.ToastUtil;

/**
 * Changes the login password: the old one, the new one twice. The backend checks the old one and
 * says why it refuses; on success the new password is kept for the next login.
 */
public class Act_UpdatePassword extends Act_Base {

	private EditText oldPwdET, newPwdET, confirmPwdET;
	private String newPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_update_password);
		initHttpCallbackHandler();

		((TextView) findViewById(R.id.title_tv)).setText("修改密码");
		findViewById(R.id.right_btn).setVisibility(View.GONE);
		oldPwdET = (EditText) findViewById(R.id.oldPwdET);
		newPwdET = (EditText) findViewById(R.id.newPwdET);
		confirmPwdET = (EditText) findViewById(R.id.confirmPwdET);

		findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.updatePwdBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void submit() {
		String oldPassword = oldPwdET.getText().toString().trim();
		String password = newPwdET.getText().toString().trim();
		String confirm = confirmPwdET.getText().toString().trim();
		// Checks run in field order and stop at the first failure, shaking only that field; for
		// example, an empty old password is reported even when the two new ones differ.
		if (oldPassword.length() == 0) {
			AnimShakeUtil.shake(oldPwdET);
		} else if (password.length() == 0) {
			AnimShakeUtil.shake(newPwdET);
		} else if (!password.equals(confirm)) {
			AnimShakeUtil.shake(confirmPwdET);
			ToastUtil.showToast("两次输入的新密码不一致", Toast.LENGTH_SHORT);
		} else {
			// Kept for onFinishedSucceed, which stores it as the login password.
			newPassword = password;
			RequestHttp.updatePassword(defaultCallbackHandler, oldPassword, password);
		}
	}

	@Override
	protected void onFinishedSucceed(int what, Object obj) {
		// The request id is not checked, since this screen sends only the password request.
		SPUserUtil.setPassword(newPassword);
		showToastAndDismissLoadingDialog("密码修改成功！");
		finish();
	}
}
