/*
 * Screen where a driver accepts or returns a truck. It reads the truck id, plate and last mileage
 * from the launching intent, runs a POI location search and lets the driver pick an address from
 * the suggestions. The submit area first opens the camera. Once a photo comes back, it is
 * compressed into the upload directory and the same area then sends the request. Whether
 * SPTransitionUtil holds a non-empty transition id decides the title, the mileage label and which
 * request is sent. A successful response updates the stored transition state and the car table,
 * then finishes with RESULT_OK.
 */
package com.garlerel.zjjk.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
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
import com.garlerel.zjjk.adapter.SimpleTextAdapter;
import com.garlerel.zjjk.bean.AddressPVModel;
import com.garlerel.zjjk.db.CarTable;
import com.garlerel.zjjk.network.RequestHttp;
import com.garlerel.zjjk.util.AMapPoiSearchUtils;
import com.garlerel.zjjk.util.ActRequestCode;
import com.garlerel.zjjk.util.CustomDialogUtil;
import com.garlerel.zjjk.util.FilePathUtil;
import com.garlerel.zjjk.util.FileProvider7;
import com.garlerel.zjjk.util.ImageCompressUtil;
import com.garlerel.zjjk.util.Logger;
import com.garlerel.zjjk.util.SPRequestUtil;
import com.garlerel.zjjk.util.SPTransitionUtil;
import com.garlerel.zjjk.util.SPUserUtil;
import com.garlerel.zjjk.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 交车、接车
 */
public class Act_SubmitCar extends Act_Base {
	private EditText trans_place_et, trans_mileage_et;
	private ImageView trans_mileage_iv, trans_submit_Img;
	private TextView lastMileageTV, describeTV, titleTV, transSubmitTV;
	private LinearLayout transSubmitLL, locationLL;
	private Button leftBtn;
	/**
	 * Set true only when the camera returns RESULT_OK, and reset before each camera launch; it
	 * gates both submitting and opening the preview.
	 */
	private boolean bTakePhoto;
	/**
	 * tempFile is where the camera writes the raw shot; photoFile is the compressed copy that gets
	 * uploaded, or a replacement returned by the preview screen.
	 */
	private File tempFile, photoFile;
	private String truckId, plateNum;
	/**
	 * Kept in a field so onFinishedSucceed can store the submitted mileage once the asynchronous
	 * response arrives.
	 */
	private String meetMileage = "";
	private String meetPlace = "";
	private List<AddressPVModel> locationList = new ArrayList<AddressPVModel>();
	public String locationAddress;
	private AMapPoiSearchUtils poiSearchUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.i("Act_SubmitCar  onCreate ");
		setContentView(R.layout.amap_navi_status_bar_container);
		initHttpCallbackHandler();
		// initView must run before initData and initMonitor, since both use the views it looks up.
		initView();
		initData();
		initMonitor();
	}

	private void initView() {
		leftBtn = (Button) this.findViewById(com.antong.truckmarket.R.id.left_btn);
		this.findViewById(com.antong.truckmarket.R.id.right_btn).setVisibility(View.GONE);
		titleTV = (TextView) this.findViewById(com.antong.truckmarket.R.id.title_tv);
		// 地点编辑框
		trans_place_et = (EditText) this.findViewById(com.antong.truckmarket.R.id.trans_place_et);
		// The place cannot be typed; it is filled only from a picked suggestion or the failure
		// text.
		trans_place_et.setEnabled(false);
		trans_mileage_iv = (ImageView) this.findViewById(com.antong.truckmarket.R.id.trans_mileage_iv);
		// 里程编辑框
		trans_mileage_et = (EditText) this.findViewById(com.antong.truckmarket.R.id.trans_mileage_et);
		// 描述textview
		describeTV = (TextView) this.findViewById(com.antong.truckmarket.R.id.messText);
		// 提交btn
		transSubmitLL = (LinearLayout) this.findViewById(com.antong.truckmarket.R.id.trans_submit_ll);
		locationLL = (LinearLayout) this.findViewById(com.antong.truckmarket.R.id.location_ll);
		trans_submit_Img = (ImageView) this.findViewById(com.antong.truckmarket.R.id.trans_submit_Img);
		trans_submit_Img.setVisibility(View.VISIBLE);
		transSubmitTV = (TextView) this.findViewById(com.antong.truckmarket.R.id.trans_submit_Txt);
		transSubmitTV.setText("拍  照");
		lastMileageTV = (TextView) this.findViewById(com.antong.truckmarket.R.id.last_mileage_tv);
	}

	private void initData() {
		try {
			// Resolving the temp path can throw when there is no external storage; the screen then
			// closes before any extras are read.
			tempFile = new File(FilePathUtil.getTempImageFilePath());
		} catch (Exception e) {
			noSDCardExist();
			return;
		}
		Bundle b = getIntent().getExtras();
		if (b != null) {
			truckId = b.getString("truckId");
			plateNum = b.getString("plateNum");
			// getDouble yields 0.0 when the extra is missing, and String.valueOf keeps the
			// decimal, so 12345 is shown as "12345.0".
			double lastMileage = b.getDouble("meetMileage");
			showLastedMileage(String.valueOf(lastMileage));
			getMyLocation();
			String driverName = SPUserUtil.getPersonName();
			String describeContent;
			// A stored transition id means a car is already accepted, so this run of the screen
			// returns it.
			if (SPTransitionUtil.getTransitionId().length() > 0) {
				titleTV.setText("请完成交车操作");
				describeContent = "<html><body><font color=#2685c9>"+driverName+"</font>，您已接的车辆为：<font color=#2685c9>"+ plateNum+"</font></body></html>";
			} else {
				titleTV.setText("请完成接车操作");
				describeContent = "<html><body><font color=#2685c9>"+driverName+"</font>，您选择的车辆为：<font color=#2685c9>"+ plateNum+"</font></body></html>";
			}
			describeTV.setText(Html.fromHtml(describeContent));
		} else {
			ToastUtil.showToast("数据异常，请重试", Toast.LENGTH_LONG);
			finish();
		}
	}

	private void noSDCardExist() {
		ToastUtil.showToast(
				getResources().getString(R.string.amap_navi_search_input_text_size),
				Toast.LENGTH_LONG);
		this.finish();
	}

	private void getMyLocation() {
		// The loading dialog is dismissed by PoiCallback in both onSuccess and onError.
		showLoadingDialog("正在定位");
		// The search helper is created once, reused on every relocation tap and released in
		// onDestroy.
		if (poiSearchUtils == null) {
			poiSearchUtils = new AMapPoiSearchUtils(this, new PoiCallback());
		}
		poiSearchUtils.poiSearch();
	}

	private void enableSubmit(boolean yes) {
		transSubmitLL.setEnabled(true);
	}

	private void allowLocation() {
		locationLL.setEnabled(true);
	}

	private void processLocationFailed() {
		trans_place_et.setText("定位失败");
		locationAddress = "定位失败";
		allowLocation();
	}

	private void showLocationSuggesstionsDialog(List<AddressPVModel> poiInfos) {
		final Dialog dialog = CustomDialogUtil.getSimpleTextLVDialog(this, "选择所在位置");
		// Outside touches are ignored, so the dialog closes only through a pick or a cancel, and a
		// cancel is handled as a location failure.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				processLocationFailed();
			}
		});
		ListView lv = (ListView) dialog.findViewById(com.antong.truckmarket.R.id.simpleTextLV);
		// Addresses are copied into an array so the click listener can look up the chosen text by
		// list position.
		final String[] addressArr = new String[poiInfos.size()];
		for (int i = 0; i < poiInfos.size(); i++) {
			addressArr[i] = poiInfos.get(i).address;
		}
		lv.setAdapter(new SimpleTextAdapter(this, addressArr));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				trans_place_et.setTextColor(getResources().getColor(
						com.antong.truckmarket.R.color.black_3d3d3d));
				trans_place_et.setText(addressArr[position]);
				dialog.dismiss();
				enableSubmit(true);
				allowLocation();
			}
		});
		try {
			// An exception from showing the dialog is only logged, and the screen stays open.
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class PoiCallback implements AMapPoiSearchUtils.OnPoiCallback {

		@Override
		public void onLocation(AddressPVModel location) {
		}

		@Override
		public void onSuccess(String[] addresses,
				List<AddressPVModel> suggestList) {
			dismissLoadingDialog();
			// The plain addresses array is not used; the dialog builds its own from suggestList.
			showLocationSuggesstionsDialog(suggestList);
		}

		@Override
		public void onError(String errMsg) {
			dismissLoadingDialog();
			processLocationFailed();
		}

	}

	private void showLastedMileage(String lastMileage) {
		trans_mileage_et.setText(lastMileage);
		String lastMileageShow;
		// The label wording depends on the transition id, while the figure is whatever was just
		// put into the mileage field.
		if (SPTransitionUtil.getTransitionId().length() > 0) {
			lastMileageShow = "<html><body>接车时里程数为：<font color=#2685c9>"
					+ trans_mileage_et.getText().toString() + "</font></body></html>";
		} else {
			lastMileageShow = "<html><body>交车时里程数为：<font color=#2685c9>"
					+ trans_mileage_et.getText().toString() + "</font></body></html>";
		}
		lastMileageTV.setText(Html.fromHtml(lastMileageShow));

		// 设置光标到末尾
		trans_mileage_et.setSelection(trans_mileage_et.getText().toString()
				.length());
	}

	private void initMonitor() {
		BtnClick btnClick = new BtnClick();
		trans_mileage_iv.setOnClickListener(btnClick);
		transSubmitLL.setOnClickListener(btnClick);
		leftBtn.setOnClickListener(btnClick);
		locationLL.setOnClickListener(btnClick);
	}

	/**
	 * 提交接车或交车信息
	 * */
	private void submitTransition() {
		// Stored in fields so the success handler can persist the mileage the driver actually
		// sent.
		meetMileage = trans_mileage_et.getText().toString().trim();
		meetPlace = trans_place_et.getText().toString().trim();
		if (TextUtils.isEmpty(meetMileage)) {
			ToastUtil.showToast("请填写完整信息", Toast.LENGTH_SHORT);
		} else if (!bTakePhoto) {
			ToastUtil.showToast("请先对仪表盘公里数进行拍照", Toast.LENGTH_SHORT);
		} else {
			// Placeholder or failure texts are sent as an empty place rather than as an address.
			if (TextUtils.isEmpty(meetPlace) || "定位中...".equals(meetPlace)
					|| "定位失败".equals(meetPlace)) {
				meetPlace = "";
			}
			// No transition id sends an accept request; otherwise a return request carries the
			// stored id.
			if (SPTransitionUtil.getTransitionId().length() <= 0) {
				// 接车
				RequestHttp.acceptCar(this.defaultCallbackHandler, truckId,
						meetPlace, meetMileage, photoFile);
			} else {
				// 交车
				RequestHttp.returnCar(defaultCallbackHandler, truckId, meetPlace, meetMileage,
						photoFile, SPTransitionUtil.getTransitionId());
			}
		}

	}

	@Override
	public void onFinishedSucceed(int functionId, Object result) {
		switch (functionId) {
		// Request id 4 is handled as accept success: the current plate, truck and mileage are
		// stored, and the car table gets status 3.
		case 4:
			SPTransitionUtil.setCurPlateNum(plateNum);
			SPTransitionUtil.setCurTruckId(truckId);
			SPTransitionUtil.setMeetMileage(meetMileage);
			showToastAndDismissLoadingDialog("接车成功");
			transitionSuccessed(3);
			break;
		case 5:
			// The transition id is cleared before transitionSuccessed runs, so CarTable receives
			// an empty id for a return.
			SPTransitionUtil.setTransitionId("");
			SPTransitionUtil.setCurPlateNum("未接车");
			SPTransitionUtil.setCurTruckId("");
			SPTransitionUtil.setMeetMileage("");
			
			showToastAndDismissLoadingDialog("交车成功");
			transitionSuccessed(4);
			break;
		default:
			break;
		}
	}

	@Override
	public void onFinishedDataExpired(int functionId, String errMessage) {
		// Every failed request is handled here. The last car query time is reset and the screen
		// closes with an update flag so the caller can reload the car list.
		showToastAndDismissLoadingDialog("请求失败，" + errMessage);
		notifyToUpdateCars();
	}
	
	private void transitionSuccessed(int status) {
		// Updates the local car record with the driver from SPUserUtil, then deletes the uploaded
		// photo before closing.
		CarTable.updateCarWhenTransition(truckId, status,
				SPUserUtil.getDriverId(), SPUserUtil.getPersonName(),
				meetMileage, SPTransitionUtil.getTransitionId());
		if (photoFile.isFile() && photoFile.exists()) {
			photoFile.delete();
		}
		setResult(RESULT_OK);
		finish();
	}

	private void notifyToUpdateCars() {
		// Resetting the last query time to 0 discards the stored query time for the car list.
		SPRequestUtil.setCarLastQueryTime(0L);
		Intent intent = new Intent();
		intent.putExtra("update", true);
		this.setResult(RESULT_OK, intent);
		finish();
	}

	private void takePhoto() {
		try {
			// The flag stays false unless the camera returns RESULT_OK, so a cancelled shot leaves
			// the submit area in photo mode.
			bTakePhoto = false;
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes straight into tempFile through a FileProvider URI.
			intent.putExtra(MediaStore.EXTRA_OUTPUT,FileProvider7.getUriForFile(Act_SubmitCar.this, tempFile));
			startActivityForResult(intent, ActRequestCode.CAMERA);
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtil.showToast("打开相机失败", Toast.LENGTH_SHORT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ActRequestCode.CAMERA:
			// 拍照返回，保存图片
			if (resultCode == Act_Base.RESULT_OK) {
				// The flag and the submit label are updated before compression, so the next tap on
				// the submit area sends the request.
				bTakePhoto = true;
				transSubmitTV.setText("提  交");
				trans_submit_Img.setVisibility(View.GONE);
				saveImageToUploadPath();
			}
			break;
		case ActRequestCode.IMG_PREVIEW:
			// 图片预览返回
			if (resultCode == Act_Base.RESULT_OK && data != null) {
				if (data.getSerializableExtra("newPhoto") != null) {
					// The preview screen may hand back a replacement photo. It replaces photoFile
					// and the thumbnail, and bTakePhoto stays true.
					photoFile = (File) data.getSerializableExtra("newPhoto");
					trans_mileage_iv.setImageURI(FileProvider7.getUriForFile(
							Act_SubmitCar.this, photoFile));
				}
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 压缩用户拍照的原始照片，存储到照片上传目录下 */
	private void saveImageToUploadPath() {
		String toPath;
		try {
			// The file name comes from the current milliseconds, so each new shot gets its own
			// file in the upload directory.
			toPath = FilePathUtil.getUploadPath() + System.currentTimeMillis() + ".jpeg";
		} catch (Exception e) {
			noSDCardExist();
			return;
		}
		// Compresses tempFile at quality 80 into toPath; the resulting file becomes the one
		// uploaded and previewed.
		photoFile = ImageCompressUtil.compressAndCopyImageFile(
				tempFile.getAbsolutePath(), toPath, 80);
		trans_mileage_iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		trans_mileage_iv.setImageURI(FileProvider7.getUriForFile(
				Act_SubmitCar.this, photoFile));
	}

	@Override
	protected void onDestroy() {
		Logger.i("Act_SubmitCar  onDestroy ");
		// Both the raw shot and the compressed copy are removed when the screen is destroyed.
		FilePathUtil.deleteFile(tempFile);
		FilePathUtil.deleteFile(photoFile);
		super.onDestroy();
		// The location helper is released after super.onDestroy, and only if a search was ever
		// started.
		if (poiSearchUtils != null) {
			poiSearchUtils.destroyLocation();
		}

	}

	private class BtnClick implements android.view.View.OnClickListener {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case com.antong.truckmarket.R.id.trans_mileage_iv:
				// 查看本地照片
				if (bTakePhoto) {
					Intent intent = new Intent(Act_SubmitCar.this,
							Act_ImagePreview.class);
					intent.putExtra("photoFile", photoFile);
					startActivityForResult(intent, ActRequestCode.IMG_PREVIEW);
				}
				break;
			case com.antong.truckmarket.R.id.trans_submit_ll:
				// 未拍照时先拍照，否则提交信息
				if (!bTakePhoto) {
					takePhoto();
				} else {
					submitTransition();
				}
				break;
			case com.antong.truckmarket.R.id.left_btn:
				finish();
				break;
			case com.antong.truckmarket.R.id.location_ll:
				// Retrying the location shows the loading dialog again and runs a new search with
				// the existing helper.
				getMyLocation();
				break;
			default:
				break;
			}
		}
	}

}
