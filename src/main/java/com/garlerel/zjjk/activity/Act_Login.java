/*
 * Login screen that first clears old local data after an app upgrade, then either auto-logs-in
 * with a stored session or pre-fills the last enterprise id and user name. The login button checks
 * the three fields and sends the login request through RequestHttp; the base class routes the
 * result to onFinishedSucceed or onFinishedErrored. Success for request 2 stores the credentials,
 * clears the previous user's cached state when the account changed, and moves on to the meet-car
 * screen.
 */
package com.garlerel.zjjk.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.navi.R;
import com.iflytek.cloud.SpeechUtility;
import com.garlerel.umeng.UmengSDK;
import com.garlerel.zjjk.db.CarTable;
import com.garlerel.zjjk.db.HistoryTruckOrderTable;
import com.garlerel.zjjk.db.TruckOrderTable;
import com.garlerel.zjjk.network.RequestHttp;
import com.garlerel.zjjk.util.AnimShakeUtil;
import com.garlerel.zjjk.util.IDEAEncrytion;
import com.garlerel.zjjk.util.Logger;
import com.garlerel.zjjk.util.NotificationUtil;
import com.garlerel.zjjk.util.SPRequestUtil;
import com.garlerel.zjjk.util.SPTransitionUtil;
import com.garlerel.zjjk.util.SPUserUtil;
import com.garlerel.zjjk.util.ToastUtil;

public class Act_Login extends BaseCheckPermissionActivity implements View.OnClickListener {
    private TextView txt_yhxy;
    private TextView txt_yszc;
	private TextView errorTV;
	private Button loginBtn;
    private EditText enterpriseIdET;
	private EditText nameET;
	private EditText pwdET;
	private TextView forgetPassword;
	private String usernameStr;
	private String pwdStr;
	private String enterpriseIdStr;
    private String deviceToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amap_navi_lbs_naviinfo_land);
        // The speech SDK is set up before anything else, with its app id read from a string
        // resource.
        SpeechUtility.createUtility(this, "appid=" + getString(R.string.quickautonavi_padding_right));

        Logger.i("LoginActivity----onCreate--" + this.toString() + ",taskId:" + getTaskId());
        // The handler must exist before requests are sent, and initView must precede initData
        // because initData fills and focuses those fields.
        initHttpCallbackHandler();
        initView();
        initData();
        initMonitor();

    }

    @Override
    protected String[] getNeedPermissions() {
        return new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.CAMERA",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    }

    @Override
    protected void permissionGrantedSuccess() {
    }

    @Override
    protected void permissionGrantedFail() {

    }

    private void initView() {
        txt_yhxy = (TextView) findViewById(com.antong.truckmarket.R.id.txt_yhxy);
        txt_yszc = (TextView) findViewById(com.antong.truckmarket.R.id.txt_yszc);
        errorTV = (TextView) findViewById(com.antong.truckmarket.R.id.login_error_tv);
        loginBtn = (Button) findViewById(com.antong.truckmarket.R.id.login_btn);
        enterpriseIdET = (EditText) findViewById(com.antong.truckmarket.R.id.enterpriseIdET);
        nameET = (EditText) findViewById(com.antong.truckmarket.R.id.nameET);
        pwdET = (EditText) findViewById(com.antong.truckmarket.R.id.pwdET);
        forgetPassword = (TextView) findViewById(com.antong.truckmarket.R.id.forgetPassword);
    }

    private void initData() {
        // The upgrade cleanup runs before any auto-login, so an upgraded install never continues
        // with stale tables.
        compatibleOldVersionIfNeed();
        NotificationUtil.clearMessageNoti();

        // Auto-login needs both a normal previous exit and a non-empty session id; otherwise the
        // form is pre-filled instead.
        if (isExitNormal()) {
            String sessionId = SPUserUtil.getSessionId();
            if (sessionId.length() > 0) {
                autoLogin();
                return;
            }
        }
        setLastLoginInfo();
    }

    private void setLastLoginInfo() {
        // The && short-circuits: with no stored enterprise id the user name is not filled and
        // focus stays on the enterprise field; with both present focus moves to the password.
        if (setLastEnterpriseId() && setLastUserName()) {
            pwdET.requestFocus();
        }
    }

    private boolean setLastEnterpriseId() {
        boolean hasEnterpriseId;
        String enterpriseId = SPUserUtil.getEnterpriseId();
        if(!enterpriseId.isEmpty()) {
            enterpriseIdET.setText(enterpriseId);
            hasEnterpriseId = true;
        } else {
            enterpriseIdET.requestFocus();
            hasEnterpriseId = false;
        }
        return hasEnterpriseId;
    }

    private boolean setLastUserName() {
        boolean hasUserName;
        String userName = SPUserUtil.getUserName();
        if(!userName.isEmpty()) {
            nameET.setText(userName);
            hasUserName = true;
        } else {
            nameET.requestFocus();
            hasUserName = false;
        }
        return hasUserName;
    }

    /**
     * After an abnormal exit the flag is set back to normal here, so the warning shows once and
     * the next start may auto-login again.
     */
    private boolean isExitNormal() {
        boolean isNormal = false;
        if (!SPUserUtil.isNormalExit()) {
            SPUserUtil.setIsNormalExit(true);
            ToastUtil.showToast("您上一次发生异常退出，请重新登录", Toast.LENGTH_SHORT);
        } else {
            isNormal = true;
        }
        return isNormal;
    }

    /**
     * A stored easy password leads to Act_EasyPwd and finishes this screen; otherwise the meet-car
     * screen opens.
     */
    private void autoLogin() {
        startPush();
        String strEasyPwd = SPUserUtil.getEasyPwdPreferences();
        if (strEasyPwd.length() > 0) {
            Intent intent = new Intent(this, Act_EasyPwd.class);
            startActivity(intent);
            finish();
        } else {
            intentToMeetCar();
        }
    }

    private void intentToMeetCar() {
        intent2Page(this, Act_MeetCar.class);
    }

    private void initMonitor() {
        loginBtn.setOnClickListener(this);
        forgetPassword.setOnClickListener(this);
        txt_yhxy.setOnClickListener(this);
        txt_yszc.setOnClickListener(this);
    }



    @Override
    public void onClick(View v) {
        // One Intent is shared by whichever branch starts another screen.
        Intent intent = new Intent();
        switch (v.getId()) {
            case com.antong.truckmarket.R.id.login_btn:
                errorTV.setText("");
                // The request is sent only for a valid form; the values it uses were stored into
                // fields by the check, and loginSucceed reads them later.
                if (checkInputContentIsValid()) {
                    RequestHttp.loginWithBindUmengToken(
                            defaultCallbackHandler,
                            usernameStr,
                            pwdStr,
                            "1",
                            enterpriseIdStr,
                            deviceToken,
                            "0");
                }
                break;
            case com.antong.truckmarket.R.id.forgetPassword:
                intent.setClass(this, Act_ForgetPassword.class);
                startActivity(intent);
                break;
            case com.antong.truckmarket.R.id.txt_yhxy:
                intent.setClass(this, Act_H5.class);
                startActivity(intent);
                break;
            case com.antong.truckmarket.R.id.txt_yszc:
                intent.setClass(this, Act_PrivacyPolicy.class);
                startActivity(intent);
                break;
        }
    }

    private boolean checkInputContentIsValid() {
        boolean isValid = false;

        // Every call rereads the device token and the trimmed inputs into fields.
        deviceToken = UmengSDK.getInstance().getDeviceToken();
        enterpriseIdStr = enterpriseIdET.getText().toString().trim();
        usernameStr = nameET.getText().toString().trim();
        pwdStr = pwdET.getText().toString().trim();

        // Fields are checked in order and only the first empty one shakes; for example an
        // enterprise id of "  " trims to empty and shakes that field even if the password is empty
        // too.
        if (enterpriseIdStr.length() == 0) {
            AnimShakeUtil.shake(enterpriseIdET);
        } else if (usernameStr.length() == 0) {
            AnimShakeUtil.shake(nameET);
        } else if (pwdStr.length() == 0) {
            AnimShakeUtil.shake(pwdET);
        } else {
            isValid = true;
        }
        return isValid;
    }

	@Override
	public void onRequestStarted(int functionId) {
        // The same loading text is shown for any request id.
        showLoadingDialog("正在登录");
	}
	@Override
	public void onFinishedErrored(int functionId, String reason) {
		// Passing null dismisses the loading dialog, and the server's reason is shown in the error
		// line instead.
		showToastAndDismissLoadingDialog(null);
		errorTV.setText(reason);
		AnimShakeUtil.shake(errorTV);
	}

	@Override
	public void onFinishedSucceed(int what, Object msgObj) {
		// Only request 2 is handled; any other id is ignored without calling the base class.
		switch (what) {
			case 2:
				loginSucceed();
				super.onFinishedSucceed(what, msgObj);
				break;
		}
	}

	private void loginSucceed() {
        // The tag joins enterprise id and user name, e.g. "E1" and "bob" give "E1_bob", and is
        // compared with the stored one.
        String newUserTag = enterpriseIdStr + "_" + usernameStr;
        // a different account drops the previous user's cached state
        if(!SPUserUtil.getUserTag().equals(newUserTag)) {
            SPTransitionUtil.clear();
            SPRequestUtil.clear();
        }

		SPUserUtil.setEnterpriseId(enterpriseIdStr);
		SPUserUtil.setUserName(usernameStr);
		// The password is stored as typed, after trimming.
		SPUserUtil.setPassword(pwdStr);
		startPush();
		intentToMeetCar();
	}

    private void startPush() {

    }


	private String encodeUserName(String userName, String salt) {
		return IDEAEncrytion.getEncString(userName + salt);
	}

	private String encodePassword(String password, String salt) {
		return IDEAEncrytion.getEncString(IDEAEncrytion.getEncString(password) + "#" + salt);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


    private void compatibleOldVersionIfNeed(){
        int curVersion = SPUserUtil.getCurVersion();
        // A stored version of 0 means no earlier version was recorded, so no cleanup runs; e.g.
        // stored 5 and current 6 runs doCompatible, then 6 is stored.
        if(curVersion > 0 && curVersion < getVersionCode()){
           doCompatible();
        }
        SPUserUtil.setCurVersion(getVersionCode());
    }
    /**
     * Drops every stored car, current and history truck order, and the request preferences.
     */
    private void doCompatible() {
        Logger.i("----版本升级，兼容旧版本处理----");
        CarTable.deleteAllCar();
        TruckOrderTable.deleteAll();
        HistoryTruckOrderTable.deleteAll();
        SPRequestUtil.clear();
    }

    private int getVersionCode(){
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            if(pi != null){
                return pi.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A NameNotFoundException or a null PackageInfo yields 0, which is then stored as the
        // current version.
        return 0;
    }

    @Override
	protected void onDestroy() {
		// Dismissing first keeps a still-visible loading dialog from outliving the activity's
		// window.
		dismissLoadingDialog();
		super.onDestroy();
	}
}
