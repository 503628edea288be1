/*
 * Runs a face-photo login: the login button opens the camera, and the photo is cropped, scaled and
 * compressed to JPEG bytes. If the enterprise id and account fields are filled in, the user id is
 * fetched and used as the face-verification auth id. The photo is then checked by an iFlytek
 * FaceRequest, and a passed check calls the HTTP face login. The server steps report back through
 * the base activity's onRequestStarted/onFinishedSucceed callbacks, keyed by function id. A
 * successful login stores the identity, starts push and opens the car-meeting page.
 */
package com.garlerel.zjjk.face;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.amap.api.navi.R;
import com.iflytek.cloud.FaceRequest;
import com.iflytek.cloud.RequestListener;
import com.iflytek.cloud.SpeechError;
import com.garlerel.umeng.UmengSDK;
import com.garlerel.zjjk.activity.Act_Base;
import com.garlerel.zjjk.activity.Act_MeetCar;
import com.garlerel.zjjk.face.util.FaceUtil;
import com.garlerel.zjjk.network.RequestHttp;
import com.garlerel.zjjk.push.PushUtil;
import com.garlerel.zjjk.util.AnimShakeUtil;
import com.garlerel.zjjk.util.FileProvider7;
import com.garlerel.zjjk.util.Logger;
import com.garlerel.zjjk.util.SPRequestUtil;
import com.garlerel.zjjk.util.SPTransitionUtil;
import com.garlerel.zjjk.util.SPUserUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class Act_FaceLogin extends Act_Base implements View.OnClickListener {

	private Button log_btn_login;
	private ImageView log_iv_photo;
	private EditText log_et_admin;
	private EditText log_et_enterpriseId;
	/**
	 * Shown while verification runs; cancelling it also cancels the pending FaceRequest.
	 */
	private ProgressDialog mProDialog;	
	private Toast mToast;

	private final int REQUEST_PICTURE_CHOOSE = 1; // 选择照片请求值
	private final int REQUEST_CAMERA_IMAGE = 2; // 拍照
	/**
	 * Camera output target, kept between takePhoto and onActivityResult so the camera branch can
	 * find the image file.
	 */
	private File mPictureFile;
	private Bitmap mImage = null; // 照片的Bitmap格式
	/**
	 * JPEG bytes of the scaled, rotated photo; requestFaceVerify refuses to send while this is
	 * null.
	 */
	private byte[] mImageData = null; // 照片的字节流数据

	private FaceRequest mFaceRequest;
	/**
	 * Auth id for the face request, filled from the stored user id in the function id 50 success
	 * branch.
	 */
	private String mAuthid = null;
	private String enterpriseId="";
	private String admin="";
	/**
	 * Password passed to faceLogin; the function id 51 branch replaces it with the stored user
	 * password before logging in.
	 */
	private String pwd = "123";
	private String deviceToken;
	private boolean isLogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.amap_navi_lbs_activity_route);
		// The task id is logged to tell apart instances of this activity when it is relaunched.
		Logger.i("Act_FaceLogin----onCreate--" + this.toString() + ",taskId:"+this.getTaskId());
		// The HTTP callback handler is set up before the views so that requests started later have
		// a handler to report to.
		initHttpCallbackHandler();
		initView();
		initData();
		initMonitor();
	}

	private void initView() {
		log_btn_login = ((Button) findViewById(com.antong.truckmarket.R.id.log_btn_login));
		log_iv_photo = ((ImageView) findViewById(com.antong.truckmarket.R.id.log_iv_photo));
		log_et_admin = ((EditText) this.findViewById(com.antong.truckmarket.R.id.log_et_admin));
		log_et_enterpriseId = ((EditText) this
				.findViewById(com.antong.truckmarket.R.id.log_et_enterpriseId));
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		mProDialog = new ProgressDialog(this);
		mProDialog.setCancelable(true);
		mProDialog.setTitle("请稍后");
		mProDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mFaceRequest != null) {
					mFaceRequest.cancel();
				}
			}
		});
		// 初始化请求对象
		mFaceRequest = new FaceRequest(this);
	}

	/**
	 * 按钮点击监听
	 */
	private void initMonitor() {
		log_btn_login.setOnClickListener(this);
	}

	private void initData() {
		// Only pre-fills fields; the values are read again from the EditTexts in
		// checkInputContentIsValid.
		setLastEnterpriseId();
	}

	/**
	 * Fills the account field from preferences, or focuses it when nothing is stored; returns
	 * whether a value was found.
	 */
	private boolean setLastUserName() {
		boolean ret;
		String userName = SPUserUtil.getUserName();
		if (!userName.isEmpty()) {
			log_et_admin.setText(userName);
			ret = true;
		} else {
			log_et_admin.requestFocus();
			ret = false;
		}

		return ret;
	}

	/**
	 * The stored user name is only restored when an enterprise id is stored too, so a missing
	 * enterprise id leaves the account field empty. The local enterpriseId shadows the field of
	 * the same name, so the field is not set here.
	 */
	private boolean setLastEnterpriseId() {
		boolean ret;
		String enterpriseId = SPUserUtil.getEnterpriseId();
		if (!enterpriseId.isEmpty()) {
			log_et_enterpriseId.setText(enterpriseId);
			setLastUserName();
			ret = true;
		} else {
			log_et_enterpriseId.requestFocus();
			ret = false;
		}
		return ret;
	}

	/**
	 * 人脸验证请求监听
	 */
	private RequestListener mRequestListener = new RequestListener() {
		@Override
		public void onEvent(int eventType, Bundle params) {
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
			// The buffer is UTF-8 JSON; only replies whose "sst" is "verify" are handled, and any
			// other sst is ignored.
			try {
				String result = new String(buffer, "utf-8");
				Log.d("FaceDemo", result);
				JSONObject object = new JSONObject(result);
				String sst = object.optString("sst");
				if ("verify".equals(sst)) {
					verify(object);
				}
			}	catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}	catch (JSONException e) {
				showTip("验证失败");
			}
		}

		@Override
		public void onCompleted(SpeechError error) {
			// Dismisses on every completion, success or error, so the dialog never stays up after
			// the SDK finishes.
			if (mProDialog != null) {
				mProDialog.dismiss();
			}
			if (error != null) {
				switch (error.getErrorCode()) {
				case 10121:
					showTip("authid已经被注册，请更换后再试");
					break;
				default:
					showTip(error.getPlainDescription(true));
					break;
				}
			}
		}
	};

	/**
	 * 解析人脸验证结果，验证通过则登录
	 */
	private void verify(JSONObject obj) throws JSONException {
		// Login only starts when ret is 0, rst is "success" and verf is true. A reply with ret 0,
		// rst "success" and verf false shows "not passed" instead of "failed".
		int ret = obj.getInt("ret");
		if (ret != 0) {
			showTip("验证失败");
		} else {
			if ("success".equals(obj.get("rst"))) {
				if (obj.getBoolean("verf")) {
					requestLogin();
				} else {
					showTip("验证不通过");
				}
			} else {
				showTip("验证失败");
			}
		}
	}

	private boolean checkInputContentIsValid() {
		boolean ret = false;
		// Besides validating, this refreshes the fields admin, enterpriseId and deviceToken, which
		// requestLogin and loginSucceed read later. It must therefore run before those requests.
		deviceToken = UmengSDK.getInstance().getDeviceToken();
		enterpriseId = log_et_enterpriseId.getText().toString();
		if (TextUtils.isEmpty(enterpriseId)) {
			showTip("企业编号不能为空!");
			AnimShakeUtil.shake(log_et_enterpriseId);
		} else {
			admin = log_et_admin.getText().toString();
			if (TextUtils.isEmpty(admin)) {
				showTip("账号不能为空!");
				AnimShakeUtil.shake(log_et_admin);
			} else
				ret = true;
		}
		return ret;
	}

	/**
	 * 处理点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case com.antong.truckmarket.R.id.log_btn_login: {
			 // Login always starts with a new photo; typed fields are only checked once the
			 // cropped image is ready.
			 takePhoto();
		}
			break;
		default:
			break;
		}
	}

	/**
	 * 拍照
	 */
	private void takePhoto() {
		// The file name uses whole seconds, e.g. picture1700000000.jpg, so two shots within the
		// same second reuse one path.
		mPictureFile = new File(Environment.getExternalStorageDirectory(),
				"picture"+ System.currentTimeMillis() / 1000 + ".jpg");
		Intent mIntent = new Intent();
		mIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		mIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				FileProvider7.getUriForFile(this, mPictureFile));
		mIntent.putExtra("orientation", 0);
		startActivityForResult(mIntent, REQUEST_CAMERA_IMAGE);
	}

	/**
	 * 上传照片进行人脸验证
	 */
	private void requestFaceVerify() {
		// Needs both mImageData and mAuthid set first, which the crop result and the id 50
		// callback provide.
		if (null != mImageData) {
			mFaceRequest.setParameter("auth_id", mAuthid);
			mFaceRequest.setParameter("sst", "verify");
			mFaceRequest.sendRequest(mImageData, mRequestListener);
		} else {
			showTip("请先拍照后再登录");
		}
	}

	@Override
	public void onRequestStarted(int functionId) {
		switch (functionId) {
		// Function id 50 is the same id whose success reads the user id, so the dialog covers both
		// the id lookup and the following face check.
		case 50:
			mProDialog.setMessage("验证中...");
			mProDialog.show();
			break;
		default:
			break;
		}
	}

	@Override
	public void onFinishedErrored(int functionId, String tip) {
		if (mProDialog != null) {
			mProDialog.dismiss();
		}
	}

	@Override
	public void onFinishedSucceed(int functionId, Object object) {// 针对各个功能做出相应的处理
		switch (functionId) {
		case 50:
			// The user id is read from preferences rather than from the callback object, so it
			// relies on the request having stored it already.
			mAuthid = SPUserUtil.getUserId(); // 拿到返回的Userid
			if (mAuthid == null || mAuthid.equals("")) {
				showTip("获取用户信息失败!");
			} else
				requestFaceVerify();
			// Each handled case passes on to the base class's success handling after its own step;
			// unknown ids skip the base call.
			super.onFinishedSucceed(functionId, object);
			break;
		case 51:
			pwd = SPUserUtil.getUserPwd(); // 拿到返回的pwd
			requestLogin();
			super.onFinishedSucceed(functionId, object);
			break;
		case 2:
			loginSucceed();
			super.onFinishedSucceed(functionId, object);
			break;
		default:
			break;
		}
	}

	private void requestLogin() {
		// The argument order (account, password, "1", enterprise id, device token, "1") must match
		// RequestHttp.faceLogin.
		RequestHttp.faceLogin(defaultCallbackHandler, admin, pwd,"1",enterpriseId,deviceToken,"1");
	}

	private void loginSucceed() {
		// Tag example: enterprise "E1" and account "bob" give "E1_bob". If the stored tag differs,
		// cached transition and request preferences belonging to the previous user are cleared
		// before the new identity is saved.
		String newUserTag = enterpriseId + "_" + admin;
		if (!SPUserUtil.getUserTag().equals(newUserTag)) {
			SPTransitionUtil.clear();
			SPRequestUtil.clear();
		}
		SPUserUtil.setEnterpriseId(enterpriseId);
		SPUserUtil.setUserName(admin);
		// Push is started after the enterprise id and user name are saved, and it reads the tag
		// back from SPUserUtil.
		startPush();
		if (mProDialog != null) {
			mProDialog.dismiss();
		}
		showTip("通过验证，欢迎回来！");

		intentToMeetCar();
	}

	private void intentToMeetCar() {
		intent2Page(Act_FaceLogin.this, Act_MeetCar.class);
	}
	
	private void startPush() {
		PushUtil.startPush(SPUserUtil.getUserTag(), SPUserUtil.getPassword(), 1, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			String imagePath = null;
			if (requestCode == REQUEST_PICTURE_CHOOSE) { // 选择照片上传
				// A file: URI already carries the path. Otherwise the MediaStore DATA column is
				// queried to turn the content URI into a file path.
				if ("file".equals(data.getData().getScheme())) {
					imagePath = data.getData().getPath();
				} else {
					String[] proj = { MediaStore.Images.Media.DATA };
					// 查询所选图片的路径
					Cursor cursor = getContentResolver()
							.query(data.getData(), proj, null, null, null);
					// 将光标移至开头
					cursor.moveToFirst();
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					// 根据索引值获取图片路径
					imagePath = cursor.getString(column_index);
					cursor.close();
				}
				FaceUtil.cropPicture(this,
						FileProvider7.getUriForFile(this, new File(imagePath)));

			} else if (requestCode == REQUEST_CAMERA_IMAGE) { // 拍照上传
				if (null == mPictureFile) {
					showTip("拍照失败，请重试");
					return;
				}

				// The camera result intent is not read; the photo is taken from the file passed as
				// EXTRA_OUTPUT.
				imagePath = mPictureFile.getAbsolutePath();
				updateGallery(imagePath); // 该照片加入到系统媒体库中
				FaceUtil.cropPicture(this,
						FileProvider7.getUriForFile(this, new File(imagePath)));

			} else if (requestCode == FaceUtil.REQUEST_CROP_IMAGE) { // 调用裁剪照片后返回照片处理
				// When the crop returns a bitmap in "data" it is saved first, so the FaceUtil
				// image path then points at the cropped image.
				Bitmap bmp = data.getParcelableExtra("data");
				if (bmp != null) {
					FaceUtil.saveBitmapToFile(this, bmp); // 保存裁剪后的图片
				}
				imagePath = FaceUtil.getImagePath(this);
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// The first decode reads only the dimensions and returns no bitmap.
				opt.inJustDecodeBounds = true;
				mImage = BitmapFactory.decodeFile(imagePath, opt);
				// 按比例缩小照片
				opt.inSampleSize = (int) Math.max(1, Math.ceil(Math.max(
						opt.outWidth / 1024f, opt.outHeight / 1024f)));
				opt.inJustDecodeBounds = false;
				// Decodes with a sample size so the longer side ends near 1024 px or less. For
				// example, 3000x4000 gives ceil(4000/1024)=4, which decodes to 750x1000. A 800x600
				// image gives ceil(0.78)=1, so it keeps full size.
				mImage = BitmapFactory.decodeFile(imagePath, opt);

				if (mImage == null) {
					showTip("图片信息无法正常获取！");
					return;
				}
				// 读取照片旋转角度
				int degree = FaceUtil.readPictureDegree(imagePath);
				if (degree != 0) {
					mImage = FaceUtil.rotateImage(degree, mImage);
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				mImage.compress(Bitmap.CompressFormat.JPEG, 80, baos);
				mImageData = baos.toByteArray();
				// 显示图片
				log_iv_photo.setImageBitmap(mImage);

				// With valid inputs the chain continues through the user-id request; otherwise the
				// photo is shown but nothing is sent.
				if (checkInputContentIsValid()&&mImageData != null)
					/* 获取用户id作为authId*/
					RequestHttp.getUserId(defaultCallbackHandler, admin, enterpriseId);
			}
		}
	}

	/**
	 * 将该照片加入到系统媒体库中
	 */
	private void updateGallery(String filename) {
		// The completion listener is empty; the scan only makes the photo visible in the gallery
		// and the login flow does not wait for it.
		MediaScannerConnection.scanFile(this, new String[] { filename }, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
					}
				});
	}

	@Override
	public void finish() {
		// Dismissing here keeps a showing dialog from outliving the activity when it finishes, for
		// example after moving to the next page.
		if (mProDialog != null) {
			mProDialog.dismiss();
		}
		super.finish();
	}

	/**
	 * Toast消息提示
	 */
	private void showTip(String tip) {
		// One Toast instance is reused, so a new tip replaces the text of the current one rather
		// than queueing another.
		mToast.setText(tip);
		mToast.show();
	}

}
