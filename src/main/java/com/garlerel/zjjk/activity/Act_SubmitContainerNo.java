/*
 * Collects a container-number report for the job passed in the intent: container number, one or
 * two seal numbers, container state, damage text, a picked location and one or two photos, and
 * submits them over HTTP. Startup reads the job, prepares a camera temp file and starts a POI
 * location search. Its callback stores the coordinates and lets the user pick an address. Photos
 * are shot into the temp file and compressed into the upload directory. On submit, a side photo is
 * uploaded first and its returned file id goes into the report request, which carries the front
 * photo itself; a failed request can instead be stored in the request cache, which runs the same
 * success path and keeps the photo files on destroy.
 */
package com.garlerel.zjjk.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.navi.R;
import com.garlerel.eventbus.EventBus;
import com.garlerel.zjjk.adapter.SimpleTextAdapter;
import com.garlerel.zjjk.bean.AddressPVModel;
import com.garlerel.zjjk.bean.Job;
import com.garlerel.zjjk.bean.RequestCache;
import com.garlerel.zjjk.bean.Tallying;
import com.garlerel.zjjk.db.RequestCacheTable;
import com.garlerel.zjjk.db.TallyingTable;
import com.garlerel.zjjk.network.ActionConfig;
import com.garlerel.zjjk.network.RequestHttp;
import com.garlerel.zjjk.util.AMapPoiSearchUtils;
import com.garlerel.zjjk.util.ActRequestCode;
import com.garlerel.zjjk.util.AnimShakeUtil;
import com.garlerel.zjjk.util.CacheUtils;
import com.garlerel.zjjk.util.CustomDialogUtil;
import com.garlerel.zjjk.util.EditTextInputLowerToUpper;
import com.garlerel.zjjk.util.FilePathUtil;
import com.garlerel.zjjk.util.FileProvider7;
import com.garlerel.zjjk.util.ImageCompressUtil;
import com.garlerel.zjjk.util.ToastUtil;
import com.garlerel.zjjk.view.QueRenDialog;
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Act_SubmitContainerNo extends Act_Base {

	private Button leftBtn, rightBtn;
	private ImageView frontContainerIV, sideContainerIV;
	private EditText containerPlaceET, containerNoET, sealNoET, sealNo2ET,
			damageET;
	private LinearLayout submitLL, locationLL, containerStateLL,
			scanSealNo1LL, scanSealNo2LL;

	/**
	 * Compressed copies in the upload directory, set by saveImageToUploadPath or replaced by the
	 * preview result; they stay null until a photo is taken, and onDestroy deletes them unless the
	 * request was cached.
	 */
	private File frontPicFile, sidePicFile;
	private TextView containerStateTV;

	/**
	 * 当前操作的图片类型
	 */
	private int currentOperatePic;
	/**
	 * Values for currentOperatePic, which tells the camera and preview results which of the two
	 * photo slots to update.
	 */
	private final int FRONT_PIC = 0, SIDE_PIC = 1;

	/**
	 * 当前job
	 */
	private Job curJob;

	/**
	 * Fixed camera output target, reused for every shot: takePhoto deletes any old copy first, and
	 * saveImageToUploadPath compresses it into a new upload file.
	 */
	private File tempFile;

	/**
	 * 是否拍摄正面照片
	 */
	private boolean isTakeFrontPic;

	/**
	 * 是否拍摄侧面照片
	 */
	private boolean isTakeSidePic;

	private String[] containerStateArr;
	private Dialog selectContainerStateDialog;

	/**
	 * 箱号
	 */
	private String containerNo;
	/**
	 * 封条号
	 */
	private String sealNo, sealNo2;

	/**
	 * 是否已保存（缓存）请求
	 */
	private boolean isRequestCached;

	/**
	 * 定位地址
	 */
	public String locationAddress;

	/**
	 * Receives the location search results: the fix fills longitude and latitude, and the
	 * suggestion list or an error decides how the place field is filled.
	 */
	private class PoiCallback implements AMapPoiSearchUtils.OnPoiCallback {

		@Override
		public void onSuccess(String[] arr, List<AddressPVModel> list) {
			dismissLoadingDialog();
			showLocationSuggesstionsDialog(list);
		}

		@Override
		public void onError(String error) {
			dismissLoadingDialog();
			processLocationFailed();
		}

		/**
		 * The fix's coordinates are kept for the request; the address comes from the suggestion
		 * list.
		 */
		@Override
		public void onLocation(AddressPVModel location) {
			longitude = location.longitude;
			latitude = location.latitude;
		}

	}

	/**
	 * Both stay 0 until onLocation runs or are reset to 0 on failure, and are sent as strings by
	 * concatenation, e.g. 120.15 + "" gives "120.15".
	 */
	private double longitude, latitude;

	private List<AddressPVModel> locationList = new ArrayList<>();
	private AMapPoiSearchUtils poiSearchUtils;
	private boolean isLocating;
	private QueRenDialog saveDialog;
	/**
	 * Chooses which seal field the scan result fills: true for the first seal field, false for the
	 * second.
	 */
	private boolean isScanSealNo1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navi_alert_layout);
		// The HTTP handler is set up before views and listeners, and initData runs last because it
		// may finish the activity or start a location search that shows dialogs.
		initHttpCallbackHandler();
		initView();
		initMonitor();
		initData();
	}

	private void initView() {
		leftBtn = (Button) findViewById(com.antong.truckmarket.R.id.left_btn);
		rightBtn = (Button) findViewById(com.antong.truckmarket.R.id.right_btn);
		rightBtn.setVisibility(View.GONE);
		((TextView) findViewById(com.antong.truckmarket.R.id.title_tv)).setText("报箱号");
		frontContainerIV = (ImageView) findViewById(com.antong.truckmarket.R.id.frontContainerIV);
		sideContainerIV = (ImageView) findViewById(com.antong.truckmarket.R.id.sideContainerIV);
		containerPlaceET = (EditText) findViewById(com.antong.truckmarket.R.id.containerPlaceET);
		// Disabled so the place can only come from the location suggestion list, not from typing.
		containerPlaceET.setEnabled(false);
		containerNoET = (EditText) findViewById(com.antong.truckmarket.R.id.containerNoET);
		sealNoET = (EditText) findViewById(com.antong.truckmarket.R.id.sealNoET);
		sealNo2ET= (EditText) findViewById(com.antong.truckmarket.R.id.sealNo2ET);
		submitLL = (LinearLayout) findViewById(com.antong.truckmarket.R.id.submitLL);
		locationLL = (LinearLayout) findViewById(com.antong.truckmarket.R.id.locationLL);
		containerStateLL = (LinearLayout) findViewById(com.antong.truckmarket.R.id.containerStateLL);
		containerStateTV = (TextView) findViewById(com.antong.truckmarket.R.id.containerStateTV);
		damageET = (EditText) findViewById(com.antong.truckmarket.R.id.damageET);
		scanSealNo1LL = (LinearLayout) findViewById(com.antong.truckmarket.R.id.scanSealNo1LL);
		scanSealNo2LL = (LinearLayout) findViewById(com.antong.truckmarket.R.id.scanSealNo2LL);

		// Transformation methods change only the displayed text, so the stored text may stay
		// lowercase; submitContainerNo and addFailedRequest uppercase it themselves.
		setEditInputMethod();
	}

	private void initMonitor() {
		ClickListener clickListener = new ClickListener();
		leftBtn.setOnClickListener(clickListener);
		locationLL.setOnClickListener(clickListener);
		submitLL.setOnClickListener(clickListener);
		frontContainerIV.setOnClickListener(clickListener);
		sideContainerIV.setOnClickListener(clickListener);
		containerStateLL.setOnClickListener(clickListener);
		scanSealNo1LL.setOnClickListener(clickListener);
		scanSealNo2LL.setOnClickListener(clickListener);

		// Checks the container number when the field loses focus and clears it if the format is
		// wrong.
		containerNoET.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String containerNo = containerNoET.getText().toString()
							.trim();
					// Accepts four letters then seven digits, or seven digits alone: "ABCU1234567"
					// and "1234567" pass, "ABC1234567" fails. An empty field also fails, so
					// leaving it empty shows the error toast.
					boolean patternMatch = containerNo
							.matches("[A-Za-z]{4}[\\d]{7}|[\\d]{7}");
					if (!patternMatch) {
						containerNoET.setText("");
						ToastUtil.showToast("箱号输入信息有误", Toast.LENGTH_SHORT);
					}
				}
			}
		});
	}

	private void setEditInputMethod() {
		EditTextInputLowerToUpper lowerToUpper = new EditTextInputLowerToUpper();
		containerNoET.setTransformationMethod(lowerToUpper);
		sealNoET.setTransformationMethod(lowerToUpper);
		sealNo2ET.setTransformationMethod(lowerToUpper);
	}

	private void initData() {
		// Without a job there is nothing to report against, so the activity closes at once.
		curJob = (Job) getIntent().getSerializableExtra("job");
		if (curJob == null) {
			ToastUtil.showToast("数据出错", Toast.LENGTH_LONG);
			finish();
		} else {
			// The temp path is created before anything else because photo capture depends on it;
			// if no path can be built the activity closes and no location search starts.
			try {
				// 创建缓存文件
				tempFile = new File(FilePathUtil.getTempImageFilePath());
			} catch (Exception e) {
				// 没有SD卡
				e.printStackTrace();
				noSDCardExist();
				return;
			}
			initContainerStateArrs();
			getMyLocation();
		}
	}

	private void initContainerStateArrs() {
		containerStateArr = new String[] { "完好", "轻度残损", "重度残损" };
	}

	private void noSDCardExist() {
		ToastUtil.showToast(
				getResources().getString(R.string.amap_navi_search_input_text_size),
				Toast.LENGTH_LONG);
		finish();
	}

	private class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case com.antong.truckmarket.R.id.frontContainerIV:
				currentOperatePic = FRONT_PIC;
				// A slot that already holds a photo opens the preview instead of the camera, so
				// retaking goes through the preview screen.
				if (isTakeFrontPic) {
					startPreview(frontPicFile);
				} else {
					takePhoto();
				}
				break;

			case com.antong.truckmarket.R.id.sideContainerIV:
				currentOperatePic = SIDE_PIC;
				if (isTakeSidePic) {
					startPreview(sidePicFile);
				} else {
					takePhoto();
				}
				break;

			case com.antong.truckmarket.R.id.submitLL:
				preSubmitContainer();
				break;

			case com.antong.truckmarket.R.id.locationLL:
				// Only starts a new search when isLocating is false.
				if (!isLocating) {
					getMyLocation();
				}
				break;

			case com.antong.truckmarket.R.id.containerStateLL:
				showContainerStateDialog();
				break;

			case com.antong.truckmarket.R.id.scanSealNo1LL:
				isScanSealNo1 = true;
				openZxingAct();
				break;

			case com.antong.truckmarket.R.id.scanSealNo2LL:
				isScanSealNo1 = false;
				openZxingAct();
				break;

			case com.antong.truckmarket.R.id.left_btn:
				finish();
				break;
			}
		}
	}

	private void openZxingAct() {
		Intent openCameraIntent = new Intent(this, CaptureActivity.class);
		startActivityForResult(openCameraIntent, ActRequestCode.SCAN_CODE);
	}

	private void showContainerStateDialog() {
		// The dialog is built once and then reused; picking an item writes the state text that
		// preSubmitContainer later requires to be non-empty.
		if (selectContainerStateDialog == null) {
			selectContainerStateDialog = CustomDialogUtil
					.getSimpleTextLVDialog(this, "选择回单类型");
			ListView lv = (ListView) selectContainerStateDialog
					.findViewById(com.antong.truckmarket.R.id.simpleTextLV);
			SimpleTextAdapter adapter = new SimpleTextAdapter(this,
					containerStateArr);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					containerStateTV.setText(containerStateArr[position]);
					selectContainerStateDialog.dismiss();
				}
			});
		}
		// Exceptions thrown by show are printed and ignored.
		if (!selectContainerStateDialog.isShowing()) {
			try {
				selectContainerStateDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void startPreview(File photoFile) {
		Intent intent = new Intent(this, Act_ImagePreview.class);
		intent.putExtra("photoFile", photoFile);
		startActivityForResult(intent, ActRequestCode.IMG_PREVIEW);
	}

	/**
	 * 在提交集装箱信息之前的一系列操作
	 */
	private void preSubmitContainer() {
		// Checks run in a fixed order: state, container number, first seal number, front photo.
		// Only the first missing item is shaken, and the second seal number and the side photo are
		// optional.
		String containerNo = containerNoET.getText().toString().trim();
		String sealNo = sealNoET.getText().toString().trim();
		String containerState = containerStateTV.getText().toString().trim();

		// When a side photo exists it is uploaded first; onFinishedSucceed then receives its file
		// id and calls submitContainerNo with it. Otherwise the report is submitted at once with a
		// null id list.
		if (containerState.length() == 0) {
			AnimShakeUtil.shake(containerStateLL);
		} else if (containerNo.length() == 0) {
			containerNoET.requestFocus();
			AnimShakeUtil.shake(containerNoET);
		} else if (sealNo.length() == 0) {
			sealNoET.requestFocus();
			AnimShakeUtil.shake(sealNoET);
		} else if (!isTakeFrontPic) {
			AnimShakeUtil.shake(frontContainerIV);
			ToastUtil.showToast("请拍摄正面照片", Toast.LENGTH_SHORT);
		} else if (isTakeSidePic) {
			// 先上传侧面照片
			RequestHttp.uploadFile(defaultCallbackHandler,
					ActionConfig.Action.SUBMIT_CONTAINER_NO.getName(),
					sidePicFile);
		} else {
			// 提交
			submitContainerNo(null);
		}
	}

	/**
	 * 
	 * @param fileIds
	 *            已上传文件Id
	 */
	private void submitContainerNo(ArrayList<String> fileIds) {
		// Values are kept in fields because saveTallyingInfo reads them after the request
		// succeeds.
		containerNo = containerNoET.getText().toString().trim()
				.toUpperCase(Locale.SIMPLIFIED_CHINESE);
		sealNo = sealNoET.getText().toString().trim().toUpperCase(Locale.SIMPLIFIED_CHINESE);
		sealNo2= sealNo2ET.getText().toString().trim().toUpperCase(Locale.SIMPLIFIED_CHINESE);
		String containerPlace = containerPlaceET.getText().toString().trim();
		String containerState = containerStateTV.getText().toString().trim();
		String brokenDescription = damageET.getText().toString().trim();

		// The front photo travels with this request as a file, while the side photo is referenced
		// only through the file ids returned by the earlier upload.
		RequestHttp.submitContainerNo(defaultCallbackHandler, curJob.jobId,
				containerState, brokenDescription, containerNo, sealNo, sealNo2,
				longitude + "", latitude + "", containerPlace, "bxh",
				frontPicFile, fileIds);
	}

	@Override
	public void onRequestStarted(int functionId) {
		// Blocks another submit while any request runs; onRequestAbsolutelyCompleted enables it
		// again.
		submitLL.setEnabled(false);
		// Requests with functionId 18 show their own loading text; all other ids use the base
		// class behaviour.
		if (functionId == 18) {
			showLoadingDialog("图片上传中");
		} else {
			super.onRequestStarted(functionId);
		}
	}

	@Override
	public void onRequestAbsolutelyCompleted(int functionId) {
		submitLL.setEnabled(true);
	}

	@Override
	public void onFinishedSucceed(int what, Object msgObj) {
		switch (what) {
		// msgObj is cast to a String file id, and that one id becomes the list passed to the
		// report request.
		case 18:
			String fileId = (String) msgObj;
			ArrayList<String> fileIds = new ArrayList<>();
			fileIds.add(fileId);
			submitContainerNo(fileIds);
			break;

		case 10:

			// Only jobs whose isTallying is 1 also get a local tallying record of the submitted
			// numbers and location.
			if (curJob.isTallying == 1) {
				saveTallyingInfo();
			}

			showToastAndDismissLoadingDialog("报箱成功！");
			notifyUpdateJob();
			break;
		}
	}

	private void saveTallyingInfo() {
		Tallying tallying = new Tallying(curJob.jobId, null, null, containerNo,
				sealNo, sealNo2,locationAddress, latitude, longitude, null, null);
		TallyingTable.insert(tallying);
	}

	private void notifyUpdateJob() {
		// RESULT_OK tells the calling screen to update the job before this screen closes.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onRequestErrored(int functionId) {
		super.onRequestErrored(functionId);
		// Each failure path, whether error, timeout or server error, ends by offering to cache the
		// request.
		showSaveDialog();
	}

	@Override
	protected void onRequestTimeOuted(int functionId) {
		super.onRequestTimeOuted(functionId);
		showSaveDialog();
	}

	@Override
	protected void onFinishedServerErrored(int functionId, String reason) {
		super.onFinishedErrored(functionId, reason);
		showSaveDialog();
	}

	private void showSaveDialog() {
		// The offer only appears when CacheUtils.needCache() is true; otherwise the failure is
		// left to the base class handling.
		if (CacheUtils.needCache()) {
			if (saveDialog == null) {
				saveDialog = new QueRenDialog(this);
				saveDialog.setTitleText("失败提示");
				saveDialog.setContentText("提交失败！是否要继续完成该操作，稍候再提交？");
				saveDialog
						.setButtonFuntion(new QueRenDialog.QuerenInterface() {

							@Override
							public void button2function() {
								saveDialog.dismiss();
							}

							@Override
							public void button1function() {
								saveDialog.dismiss();
								// The first button caches the request, while the second button
								// only closes the dialog.
								addFailedRequest();
							}
						});
			}
			if (!saveDialog.isShowing()) {
				try {
					saveDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 添加到网络请求缓存
	 */
	private void addFailedRequest() {
		// Reads the form again, since the cached request must be rebuilt from the current inputs,
		// not from the request that failed.
		containerNo = containerNoET.getText().toString().trim().toUpperCase(Locale.SIMPLIFIED_CHINESE);
		sealNo = sealNoET.getText().toString().trim().toUpperCase(Locale.SIMPLIFIED_CHINESE);
		sealNo2= sealNo2ET.getText().toString().trim().toUpperCase(Locale.SIMPLIFIED_CHINESE);
		String containerPlace = containerPlaceET.getText().toString().trim();
		String containerState = containerStateTV.getText().toString().trim();
		String brokenDescription = damageET.getText().toString().trim();

		// No file ids are passed here because the side photo was never uploaded; its path is
		// stored separately in the cache entry.
		String requestParams = RequestHttp.getSubmitContainerParams(
				curJob.jobId, containerState, brokenDescription, containerNo,
				sealNo, sealNo2, longitude + "", latitude + "", containerPlace, "bxh",
				null);

		String requestFilePath = frontPicFile.getAbsolutePath();

		// A null array marks a report that has no side photo.
		String[] filePaths = sidePicFile == null ? null : new String[] { sidePicFile
				.getAbsolutePath() };
		RequestCache requestCache = new RequestCache(
				10, requestParams,
				requestFilePath, filePaths);
		RequestCacheTable.add(requestCache);
		// Set before the success path runs, so onDestroy keeps the photo files that the cached
		// request still points to.
		isRequestCached = true;
		// Treats the cached report as a success: it saves the tallying record if needed, shows the
		// success toast and finishes with RESULT_OK.
		onFinishedSucceed(10, null);

		notifyUpdateJobRequestCaches();
	}

	private void notifyUpdateJobRequestCaches() {
		// Tells subscribers of the UPDATE_JOB_REQUEST_CACHE tag that the job's cached requests
		// have changed.
		EventBus.getDefault().post(true, "UPDATE_JOB_REQUEST_CACHE");
	}

	/**
	 * 获取我现在的位置
	 */
	private void getMyLocation() {
		showLoadingDialog("正在定位");
		// The search helper is created once and reused for later location requests; onDestroy
		// releases it.
		if (poiSearchUtils == null) {
			poiSearchUtils = new AMapPoiSearchUtils(this,
					new PoiCallback());
		}
		poiSearchUtils.poiSearch();
	}

	private void processLocationFailed() {
		containerPlaceET.setText("定位失败");
		locationAddress = "定位失败";
		// Coordinates are cleared so that a failed fix is sent as 0,0 and not as an earlier
		// position.
		longitude = 0;
		latitude = 0;
		isLocating = false;
	}

	/**
	 * 展示地点建议列表Dialog
	 * 
	 * @param poiInfos
	 *            地点列表
	 */
	private void showLocationSuggesstionsDialog(List<AddressPVModel> poiInfos) {
		final Dialog dialog = CustomDialogUtil.getSimpleTextLVDialog(this,
				"选择所在位置");
		// Touching outside does not dismiss the list, and cancelling it counts as a failed
		// location.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				processLocationFailed();
			}
		});
		ListView lv = (ListView) dialog.findViewById(com.antong.truckmarket.R.id.simpleTextLV);
		// Only the address text of each suggestion is shown; the coordinates come from onLocation,
		// not from the chosen item.
		final String[] addressArr = new String[poiInfos.size()];
		for (int i = 0; i < poiInfos.size(); i++) {
			addressArr[i] = poiInfos.get(i).address;
		}
		SimpleTextAdapter adapter = new SimpleTextAdapter(this, addressArr);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				dialog.dismiss();
				containerPlaceET.setTextColor(getResources().getColor(
						com.antong.truckmarket.R.color.black_3d3d3d));
				containerPlaceET.setText(addressArr[position]);
				locationAddress = addressArr[position];
				// The submit button is enabled again once an address is chosen.
				submitLL.setEnabled(true);
				isLocating = false;
			}
		});
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 拍照
	 */
	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Removes any previous shot so that the camera writes a fresh file.
		if (tempFile.exists() && tempFile.isFile()) {
			tempFile.delete();
		}
		// The camera app writes to the temp file through a content URI, so no image data comes
		// back in the result intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider7.getUriForFile(this, tempFile));
		startActivityForResult(intent, ActRequestCode.CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results change nothing, but the base class is still called for every
		// result.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// 拍照
			case ActRequestCode.CAMERA:
				// 使用新的图片路径
				saveImageToUploadPath();

				// 提前显示
				if (currentOperatePic == FRONT_PIC) {
					// The flag is set and the image shown from frontPicFile, which
					// saveImageToUploadPath has just assigned.
					isTakeFrontPic = true;
					frontContainerIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
					frontContainerIV.setImageURI(FileProvider7.getUriForFile(this, frontPicFile));
				} else {
					isTakeSidePic = true;
					sideContainerIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
					sideContainerIV.setImageURI(FileProvider7.getUriForFile(this, sidePicFile));
				}
				break;

			// 图片预览返回
			case ActRequestCode.IMG_PREVIEW:
				// The preview may return a replacement file under "newPhoto"; if it returns none,
				// the current photo is kept.
				if (data != null
						&& data.getSerializableExtra("newPhoto") != null) {
					if (currentOperatePic == FRONT_PIC) {
						frontPicFile = (File) data
								.getSerializableExtra("newPhoto");
						frontContainerIV.setImageURI(FileProvider7.getUriForFile(this, frontPicFile));
					} else {
						sidePicFile = (File) data
								.getSerializableExtra("newPhoto");
						sideContainerIV.setImageURI(FileProvider7.getUriForFile(this, sidePicFile));
					}
				}
				break;

			// 扫码返回
			case ActRequestCode.SCAN_CODE:
				if (data != null) {
					String sealNo = data.getStringExtra("result");
					// The scanned text replaces the chosen seal field, and the cursor moves to its
					// end.
					if (isScanSealNo1) {
						sealNoET.setText(sealNo);
						sealNoET.setSelection(sealNo.length());
					}else {
						sealNo2ET.setText(sealNo);
						sealNo2ET.setSelection(sealNo.length());
					}
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 保存图片到上传路径
	 */
	private void saveImageToUploadPath() {
		String toPath;
		try {
			// A timestamp name keeps each compressed copy separate from earlier ones; if no upload
			// path can be built the activity closes.
			toPath = FilePathUtil.getUploadPath() + System.currentTimeMillis()
					+ ".jpeg";
		} catch (Exception e) {
			// 没有SD卡
			noSDCardExist();
			return;
		}

		// currentOperatePic picks the slot: the temp shot is compressed into toPath with the
		// argument 80, and the resulting file becomes that slot's photo.
		if (currentOperatePic == FRONT_PIC) {
			frontPicFile = ImageCompressUtil.compressAndCopyImageFile(
					tempFile.getAbsolutePath(), toPath, 80);
		} else {
			sidePicFile = ImageCompressUtil.compressAndCopyImageFile(
					tempFile.getAbsolutePath(), toPath, 80);
		}
	}

	@Override
	protected void onDestroy() {
		// The temp shot is always deleted, while the compressed photos are kept only when a cached
		// request still refers to them.
		FilePathUtil.deleteFile(tempFile);

		if (!isRequestCached) {
			FilePathUtil.deleteFile(frontPicFile);
			FilePathUtil.deleteFile(sidePicFile);
		}

		super.onDestroy();
		// The location helper is released only if a search was ever started.
		if (poiSearchUtils != null) {
			poiSearchUtils.destroyLocation();
		}
	}

}
