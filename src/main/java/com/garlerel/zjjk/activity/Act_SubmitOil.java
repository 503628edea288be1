/*
 * Collects one refuelling record for the current truck and driver, sends it with a dashboard
 * photo, and offers to keep it locally if the send fails. Setup runs in a fixed order: views are
 * bound, then listeners and the cache sync manager are attached, then initData fills defaults and
 * starts a location search whose chosen address becomes the gas station. The photo flow sets
 * bTakePhoto and photoFile, and submitAddOil requires both before it builds the Oil object. A user
 * submit first tries to upload older cached oil requests, and their completion callback calls
 * submitAddOil again without that check, so the current record is sent after them. The base-class
 * request callbacks then either store the record and close with an update result, or show a dialog
 * that caches the request, photo path and record for a later retry.
 */
package com.garlerel.zjjk.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.garlerel.zjjk.bean.Oil;
import com.garlerel.zjjk.bean.RequestCache;
import com.garlerel.zjjk.db.OilTable;
import com.garlerel.zjjk.db.RequestCacheTable;
import com.garlerel.zjjk.network.RequestHttp;
import com.garlerel.zjjk.network.SyncRequestCacheManager;
import com.garlerel.zjjk.util.AMapPoiSearchUtils;
import com.garlerel.zjjk.util.ActRequestCode;
import com.garlerel.zjjk.util.AnimShakeUtil;
import com.garlerel.zjjk.util.CacheUtils;
import com.garlerel.zjjk.util.CustomDialogUtil;
import com.garlerel.zjjk.util.FilePathUtil;
import com.garlerel.zjjk.util.FileProvider7;
import com.garlerel.zjjk.util.ImageCompressUtil;
import com.garlerel.zjjk.util.SPTransitionUtil;
import com.garlerel.zjjk.util.SPUserUtil;
import com.garlerel.zjjk.util.ToastUtil;
import com.garlerel.zjjk.view.QueRenDialog;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/****
 * 
 * 添加加油记录
 */
public class Act_SubmitOil extends Act_Base {

	private Button leftBtn;
	private Dialog selectOilTypeDialog;
	private Button gasTypeBtn;
	private TextView oilTxt;
	private EditText gasStationET, distanceET, lcountET, priceET;
	private TextView totalAmount_et;
	private Button submitBtn;
	private LinearLayout locationLL;
	private ImageView cameraIV;

	/**
	 * True only after a camera capture has been compressed into photoFile; it gates submission and
	 * switches a tap on the image from camera to preview.
	 */
	private boolean bTakePhoto;
	/**
	 * Created in initMonitor, which runs before any submit click can reach submitAddOil.
	 */
	private SyncRequestCacheManager syncRequestCacheManager;
	/**
	 * Camera output target; any old capture is deleted before each new one, and the file is
	 * deleted in onDestroy.
	 */
	private File tempFile; 
	
	private String locationAddress;
	/**
	 * Guards location taps; it is cleared when an address is picked or when location fails.
	 */
	private boolean isLocating ;

	/**
	 * Index 0 is the default shown by initData, and a picker list position maps directly to an
	 * entry of this array.
	 */
	private String[] gasTypesArr = new String[]{"90#汽油","93#汽油","97#汽油","5#柴油","0#柴油","-10#柴油","-20#柴油","-35#柴油","-50#柴油"};
	private QueRenDialog saveDialog;
	/**
	 * Set once the request has been cached; onDestroy then keeps photoFile because the cache row
	 * stores its path.
	 */
	private boolean isRequestCached;

	/**
	 * Built by submitAddOil and reused by both the success path and the cache path, and each
	 * writes it to OilTable.
	 */
	private Oil oil;  // 加油对象
	/**
	 * Holds what RequestHttp.addOil returned for the last send, so a failed send can be cached
	 * with the same parameters.
	 */
	private String requestParams;
	/**
	 * Compressed copy of the capture, or the file returned by the preview screen; this is the file
	 * uploaded and cached.
	 */
	private File photoFile;
	
	private AMapPoiSearchUtils poiSearchUtils;  // 高德获取地址信息
	private List<AddressPVModel> locationList = new ArrayList<AddressPVModel>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toast_view);
		this.initHttpCallbackHandler();
		initView();
		initMonitor();
		initData();
	}

	private void initView() {
		leftBtn = (Button) this.findViewById(com.antong.truckmarket.R.id.left_btn);
		TextView title = (TextView) this.findViewById(com.antong.truckmarket.R.id.title_tv);
		title.setText("添加加油记录");
		this.findViewById(com.antong.truckmarket.R.id.right_btn).setVisibility(View.GONE);
		oilTxt = (TextView) this.findViewById(com.antong.truckmarket.R.id.oilTxt);
		gasStationET = (EditText) this.findViewById(com.antong.truckmarket.R.id.gas_station_et);
		gasStationET.setEnabled(false);
		distanceET = (EditText) this.findViewById(com.antong.truckmarket.R.id.distance_et);
		gasTypeBtn = (Button) this.findViewById(com.antong.truckmarket.R.id.gastypeBtn);
		lcountET = (EditText) this.findViewById(com.antong.truckmarket.R.id.lcount_et);
		priceET = (EditText) this.findViewById(com.antong.truckmarket.R.id.price_et);
		totalAmount_et = (TextView) this.findViewById(com.antong.truckmarket.R.id.totalAmount_et);

		cameraIV = (ImageView) this.findViewById(com.antong.truckmarket.R.id.cameraIV);
		submitBtn = (Button) this.findViewById(com.antong.truckmarket.R.id.submit_btn);
		locationLL = (LinearLayout) this.findViewById(com.antong.truckmarket.R.id.location_ll);
	}

	private void initData() {
		// If the temp image path cannot be built, the screen closes through noSDCardExist and the
		// rest of setup, including the location search, is skipped.
		try {
			// 创建临时文件，下面照相机拍摄后图片文件缓存于tempFile
			tempFile = new File(FilePathUtil.getTempImageFilePath());
		} catch (Exception e) {
			e.printStackTrace();
			this.noSDCardExist();
			return;
		}
		String strName = SPUserUtil.getPersonName();
		String strPlateNum = SPTransitionUtil.getCurPlateNum();
		oilTxt.setText("当前司机 : " + strName+ "·" + strPlateNum);
		gasTypeBtn.setText(gasTypesArr[0]);
		this.setLastMileage();
		
		// 获取定位地址信息
		getMyLocation();
	}

	/**
	 * Shows a long toast and finishes the activity; used when an image path cannot be created.
	 */
	private void noSDCardExist() {
		ToastUtil.showToast(getResources().getString(R.string.amap_navi_search_input_text_size),Toast.LENGTH_LONG);
		this.finish();
	}

	private void setLastMileage(){
		String oilmileage = SPTransitionUtil.getMeetMileage();
		distanceET.setText(oilmileage);
		// Puts the cursor after the prefilled mileage so editing starts from the end.
		distanceET.setSelection(oilmileage.length());
	}
	
	private void initMonitor() {
		BtnClickListener btnClickListener = new BtnClickListener();
		submitBtn.setOnClickListener(btnClickListener);
		leftBtn.setOnClickListener(btnClickListener);
		cameraIV.setOnClickListener(btnClickListener);

		gasTypeBtn.setOnClickListener(btnClickListener);
		
		locationLL.setOnClickListener(btnClickListener);
		
		priceET.addTextChangedListener(new priceTxtChange());

		lcountET.addTextChangedListener(new lcountETTxtChange());
		
		syncRequestCacheManager = new SyncRequestCacheManager(this);
		syncRequestCacheManager.setSyncCallback(new OilRequestCachesCallback());
	}

	/***
	 * 点击获取定位信息
	 */
	private void getMyLocation() {
		// The loading dialog opened here is dismissed by PoiCallback on success or error; the
		// search helper is created once and reused on later location taps.
		this.showLoadingDialog("正在定位");
		if (poiSearchUtils == null) {
			poiSearchUtils = new AMapPoiSearchUtils(Act_SubmitOil.this, new PoiCallback());
		}
		poiSearchUtils.poiSearch();
	}
	
	/**
	 * Writes a fixed failure text into the station field and locationAddress, and frees isLocating
	 * so the location row can be tapped again.
	 */
	private void processLocationFailed() {
		gasStationET.setText("定位失败");
		locationAddress = "定位失败";
		isLocating = false;
	}
	
	private void showLocationSuggesstionsDialog(List<AddressPVModel> poiInfos) {
		final Dialog dialog = CustomDialogUtil.getSimpleTextLVDialog(this, "选择所在位置");
		// Outside taps are ignored, so the dialog closes only by picking an address or by
		// cancelling, and a cancel is handled as a failed location.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Act_SubmitOil.this.processLocationFailed();
			}
		});
		
		ListView lv = (ListView) dialog.findViewById(com.antong.truckmarket.R.id.simpleTextLV);
		// Addresses are copied in list order, so a clicked position maps straight back to the
		// matching entry.
		final String[] addressArr = new String[poiInfos.size()];
		for (int i = 0; i < poiInfos.size(); i++) {
			addressArr[i] = poiInfos.get(i).address;
		}
		lv.setAdapter(new SimpleTextAdapter(this, addressArr));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The picked address replaces the station text in a dark color, and submit is
				// enabled again.
				gasStationET.setTextColor(getResources().getColor(com.antong.truckmarket.R.color.black_3d3d3d));
				gasStationET.setText(addressArr[position]);
				submitBtn.setEnabled(true);
				dialog.dismiss();
				isLocating = false;
			}
		});
		
		// Any exception from show() is only logged, and the screen stays open without the list.
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showSelectOilTypeDialog() {
		// The picker is built once and cached; later taps only show it again when it is not
		// already visible.
		if (selectOilTypeDialog == null) {
			selectOilTypeDialog = CustomDialogUtil.getSimpleTextLVDialog(this, "选择油类型");
			ListView gasTypeSelectList = (ListView) selectOilTypeDialog
					.findViewById(com.antong.truckmarket.R.id.simpleTextLV);
			SimpleTextAdapter gastypeadapter = new SimpleTextAdapter(this,
					gasTypesArr);
			gasTypeSelectList.setAdapter(gastypeadapter);
			gasTypeSelectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					gasTypeBtn.setText(gasTypesArr[position]);
					selectOilTypeDialog.dismiss();
				}
			});
		}
		if (!selectOilTypeDialog.isShowing()) {
			try {
				selectOilTypeDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// checkCache 是否检查是否有请求缓存
	private void submitAddOil(boolean checkCache) {
		// Checks run in a fixed order (all fields filled, photo taken, mileage not negative), and
		// only the first failing check shows its message.
		String strGasStation = gasStationET.getText().toString().trim();
		String strDistance = distanceET.getText().toString().trim();
		String strGasType = gasTypeBtn.getText().toString().trim();
		String strLcount = lcountET.getText().toString().trim();
		String strPrice = priceET.getText().toString().trim();
		
		// distance stays 0 when the text does not parse; an empty mileage is already rejected by
		// the completeness check.
		double distance = 0;
		try {
			distance = Double.parseDouble(strDistance);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		if (TextUtils.isEmpty(strGasStation) 
				|| TextUtils.isEmpty(strDistance) 
				|| TextUtils.isEmpty(strGasType)
				|| TextUtils.isEmpty(strLcount)
				|| TextUtils.isEmpty(strPrice)) {
			ToastUtil.showToast("信息未填完整", Toast.LENGTH_SHORT);
		} 
		else if (!bTakePhoto) {  // 必须要拍照才能提交
			AnimShakeUtil.shake(cameraIV);
			ToastUtil.showToast("请对仪表盘公里数进行拍照", Toast.LENGTH_SHORT);
		} else if (distance < 0) {
			ToastUtil.showToast("里程数不能小于0km", Toast.LENGTH_SHORT);
			AnimShakeUtil.shake(distanceET);
		} else {
			// The record is built only after validation; addDate is the submit time in
			// milliseconds, and truck and driver come from stored preferences.
			oil = new Oil();
			oil.truckId = SPTransitionUtil.getCurTruckId();
			oil.addDate = System.currentTimeMillis();
			oil.gasStation = strGasStation;
			oil.distance = distance;
			oil.gasType = strGasType;
			oil.gasLitre = Double.parseDouble(strLcount);
			oil.price = Double.parseDouble(strPrice);
			oil.driverId = SPUserUtil.getDriverId();
			oil.driverName = SPUserUtil.getPersonName();
			
			// With checkCache true and a cache upload started, this record waits;
			// OilRequestCachesCallback.onFinish then calls back with false whatever the upload
			// result, and false skips this check so the callback cannot start another upload.
			if (checkCache && syncRequestCacheManager.startUploadOilRequestCachesIfNeed()) {
				ToastUtil.showToast("检测到您有未提交的缓存加油操作，为您提交！", Toast.LENGTH_LONG);
			} else {
				// The returned parameters are kept so addFailedRequest can store this same
				// request.
				this.requestParams = RequestHttp.addOil(defaultCallbackHandler, oil, photoFile);
			}
		}
	}

	@Override
	public void onRequestStarted(int functionId) {
		super.onRequestStarted(functionId);
		// Submit stays disabled while a request runs and is enabled again in
		// onRequestAbsolutelyCompleted.
		this.submitBtn.setEnabled(false);
	}
	
	@Override
	public void onRequestAbsolutelyCompleted(int functionId) {
		this.submitBtn.setEnabled(true);
	}
	
	@Override
	public void onFinishedSucceed(int what, Object msgObj) {
		// On success the record is also saved locally, then the screen finishes with an update
		// result.
		this.showToastAndDismissLoadingDialog("新增加油记录成功！");
		OilTable.addOil(oil);
		this.notifyGasolineUpdate();
	}
	
	@Override
	protected void onFinishedDataExpired(int functionId, String reason) {
		super.onFinishedDataExpired(functionId, reason);
		// After the base class handles expired data, the screen closes and the caller receives
		// gotoTransitions set to true.
		notifyUpdateTransition();
	}
	
	private void notifyUpdateTransition() {
		Intent data = new Intent();
		data.putExtra("gotoTransitions", true);
		this.setResult(RESULT_OK, data);
		finish();
	}
	
	@Override
	protected void onRequestErrored(int functionId) {
		super.onRequestErrored(functionId);
		// Network errors, timeouts and server errors all lead to the same offer to cache the
		// request.
		this.showSaveDialog();
	}

	@Override
	protected void onRequestTimeOuted(int functionId) {
		super.onRequestTimeOuted(functionId);
		this.showSaveDialog();
	}

	@Override
	protected void onFinishedServerErrored(int functionId, String reason) {
		super.onFinishedErrored(functionId, reason);
		this.showSaveDialog();			
	}
	
	/***
	 * 显示保存缓存对话框
	 */
	private void showSaveDialog() {
		// The dialog appears only when CacheUtils.needCache() allows caching; otherwise nothing
		// more happens here.
		if (CacheUtils.needCache()) {
			// Built once; the first button caches the request, and the second only closes the
			// dialog and leaves the form as it is.
			if (saveDialog == null) {
				saveDialog = new QueRenDialog(this);
				saveDialog.setTitleText("失败提示");
				saveDialog.setContentText("提交失败！是否要继续完成该操作，稍候再提交？");
				saveDialog.setButtonFuntion(new QueRenDialog.QuerenInterface() {
					@Override
					public void button1function() {
						saveDialog.dismiss();
						Act_SubmitOil.this.addFailedRequest();
					}
					
					@Override
					public void button2function() {
						saveDialog.dismiss();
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

	private void addFailedRequest() {
		// The cache row keeps the saved request parameters and the photo path, which is why
		// isRequestCached is set next.
		RequestCache requestCache = new RequestCache(6, requestParams, photoFile.getAbsolutePath(), null);
		RequestCacheTable.add(requestCache);
		isRequestCached = true;
		// The record is stored locally as if it had been sent, then the caller is told through the
		// result and cache listeners are told through EventBus.
		OilTable.addOil(oil);
		ToastUtil.showToast("暂存加油记录成功！", Toast.LENGTH_SHORT);
		this.notifyGasolineUpdate();
		this.notifyOilRequestCachesChanged();
	}
	
	private void notifyOilRequestCachesChanged() {
		// Posts true on the UPDATE_OIL_REQUEST_CACHE tag; called after caching a request and after
		// each cache upload finishes.
		EventBus.getDefault().post(true, "UPDATE_OIL_REQUEST_CACHE");
	}
	
	private void notifyGasolineUpdate() {
		// Returns update set to true to the caller and closes; the success path and the cache path
		// both use it.
		Intent data = new Intent();
		data.putExtra("update", true);
		this.setResult(RESULT_OK, data);
		this.finish();
	}
	
	/***
	 * 点击拍照
	 */
	private void takePhoto() {
		// Cleared before launching the camera, so submit stays blocked until a capture is saved.
		bTakePhoto = false;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Any previous capture is removed, so the camera writes to a fresh file.
		if (tempFile.exists() && tempFile.isFile()) {
			tempFile.delete();
		}
		// The camera writes its result to tempFile through the URI built by FileProvider7.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider7.getUriForFile(this, tempFile));
		startActivityForResult(intent, ActRequestCode.CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ActRequestCode.CAMERA: // 拍照
			// A cancelled capture leaves bTakePhoto false, so submission stays blocked.
			if (resultCode == RESULT_OK) {
				try {
					// The capture is compressed into the upload folder first; bTakePhoto is set
					// only if the copy and its display both finish without an exception.
					saveImageToUploadPath();
					cameraIV.setBackgroundDrawable(Drawable.createFromPath(photoFile.getAbsolutePath())); // 修改上传的图片
					bTakePhoto = true;
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtil.showToast("加载图片出错", Toast.LENGTH_SHORT);
				}
			}
			break;
		case ActRequestCode.IMG_PREVIEW: // 预览图片后返回
			// The preview screen may hand back a replacement file under newPhoto; it becomes the
			// photo to upload, and bTakePhoto is left as it is.
			if (resultCode == RESULT_OK && data != null && data.getSerializableExtra("newPhoto") != null) {
				photoFile = (File) data.getSerializableExtra("newPhoto");
				try {
					cameraIV.setBackgroundDrawable(Drawable.createFromPath(photoFile.getAbsolutePath()));  // 修改上传的图片
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtil.showToast("加载图片出错", Toast.LENGTH_SHORT);
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 将拍照图片保存到正式路径
	 */
	private void saveImageToUploadPath() {
		String toPath;
		try {
			// The name is the current time in milliseconds plus .jpeg under the upload folder; a
			// capture at 1700 ms becomes the upload path followed by 1700.jpeg.
			toPath = FilePathUtil.getUploadPath() + System.currentTimeMillis() + ".jpeg";
		} catch (Exception e) {
			// If the folder is unavailable the activity finishes, and photoFile keeps its previous
			// value.
			this.noSDCardExist();
			return;
		}
		// Compresses the capture at quality 80 into toPath, and the returned file replaces
		// photoFile.
		photoFile = ImageCompressUtil.compressAndCopyImageFile(tempFile.getAbsolutePath(), toPath, 80);
	}
	
	@Override
	protected void onDestroy() {
		// The temp capture is always removed; the upload copy is kept only while a cache row still
		// references it.
		FilePathUtil.deleteFile(tempFile);
		if (!isRequestCached) {
			FilePathUtil.deleteFile(photoFile);
		}
		super.onDestroy();
		// Location resources are released after the base-class teardown.
		if (poiSearchUtils != null) {
			poiSearchUtils.destroyLocation();
		}
	}
	
	private class BtnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case com.antong.truckmarket.R.id.location_ll:  // 获取当前位置
				// A new search starts only when none is marked as running.
				if (!isLocating) {
					getMyLocation();
				}
				break;
			// Before a capture the image opens the camera; after one, it opens the preview screen
			// with the current photo.
			case com.antong.truckmarket.R.id.cameraIV:  // 拍照
				// 第一次拍照
				if (!bTakePhoto) {
					takePhoto();
				} else {
					Intent intent = new Intent(Act_SubmitOil.this, Act_ImagePreview.class);
					intent.putExtra("photoFile", photoFile);
					startActivityForResult(intent, ActRequestCode.IMG_PREVIEW);
				}
				break;
			case com.antong.truckmarket.R.id.gastypeBtn: // 汽油类型选择
				showSelectOilTypeDialog();
				break;
			case com.antong.truckmarket.R.id.submit_btn:  // 提交加油
				// A user submit runs with the cache check on, so pending cached records are
				// uploaded first.
				submitAddOil(true);
				break;
			case com.antong.truckmarket.R.id.left_btn:
				finish();
				break;
			default:
				break;
			}
			
		}
		
	}

	/**
	 * Both outcomes close the loading dialog opened in getMyLocation; onLocation does nothing on
	 * this screen.
	 */
	private class PoiCallback implements AMapPoiSearchUtils.OnPoiCallback {

		@Override
		public void onSuccess(String[] typeArr, List<AddressPVModel> poiInfos) {
			dismissLoadingDialog();
			showLocationSuggesstionsDialog(poiInfos);
		}

		@Override
		public void onError(String cause) {
			dismissLoadingDialog();
			processLocationFailed();
		}

		@Override
		public void onLocation(AddressPVModel addressInfo) {
			
		}
	}
	
	/**
	 * Shows the loading dialog during a cache upload, and on finish, whatever the result, notifies
	 * cache listeners and sends the current record.
	 */
	private class OilRequestCachesCallback implements SyncRequestCacheManager.SyncRequestCallback {

		@Override
		public void onStart(String message) {
			Act_SubmitOil.this.showLoadingDialog(message);
		}

		@Override
		public void onFinish(boolean success, String message) {
			if (success) {
				Act_SubmitOil.this.showToastAndDismissLoadingDialog("缓存的加油操作提交成功！");
			} else {
				Act_SubmitOil.this.showToastAndDismissLoadingDialog(message);
			}
			Act_SubmitOil.this.notifyOilRequestCachesChanged();
			Act_SubmitOil.this.submitAddOil(false); //提交当前的加油操作
		}

		@Override
		public void onSessionError() {
			// A session error during the cache upload goes to the base-class session handler with
			// function id 0.
			Act_SubmitOil.this.onFinishedSessionErrored(0);
		}
		
	}

	/**
	 * Recomputes the total on every price edit; a leading dot becomes "0.", and that setText runs
	 * this watcher again, where the text no longer starts with a dot.
	 */
	private class priceTxtChange implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String strlcount = lcountET.getText().toString().trim();
			String strPrice = priceET.getText().toString().trim();
			//判断单价首位是否为"."，若是，则设置单价首位为“0.” ----并修改EditText
			if (strPrice.startsWith(".")) {
				strPrice = "0" + strPrice;
				priceET.setText(strPrice);
				priceET.setSelection(strPrice.length());
			}
			//若加油量和单价都不为空，则计算总金额
			if(!strlcount.equals("")&&!strPrice.equals("")){
				// Both fields are parsed as floats, so 40 litres at 7.5 gives 300, shown as
				// 300.00.
				float totalAmount = Float.parseFloat(strlcount)
						* Float.parseFloat(strPrice);
				DecimalFormat df = new DecimalFormat("#.00");
				//判断总额首位是否为"."，若是，则设置总额首位为“0.” ----并设置所显示EditText
				if (df.format(totalAmount).startsWith(".")) {
					// The #.00 pattern prints no leading zero, so 0.2 litres at 0.5 formats as .10
					// and is shown as 0.10.
					totalAmount_et.setText("0" + df.format(totalAmount));
				} else {
					totalAmount_et.setText(df.format(totalAmount));
				}
			//若加油量和单价任一为空，则总金额显示为空
			}else {
				// Clearing either field blanks the total.
				totalAmount_et.setText("");
			}
		}

	}

	/**
	 * Works like priceTxtChange but for the litre field: the same leading-dot fix is applied to
	 * the litre text, and the total is computed the same way.
	 */
	private class lcountETTxtChange implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
			String strlcount = lcountET.getText().toString().trim();
			String strPrice = priceET.getText().toString().trim();
			//判断加油量首位是否为"."，若是，则设置加油量首位为“0.” ----并修改EditText
			if (strlcount.startsWith(".")) {
				strlcount = "0" + strlcount;
				lcountET.setText(strlcount);
				lcountET.setSelection(strlcount.length());
			}
			
			//若加油量和单价都不为空，则计算总金额
			if(!strPrice.equals("")&&!strlcount.equals("")){
			//计算总金额
			float totalAmount = Float.parseFloat(strlcount)
					* Float.parseFloat(strPrice);
			DecimalFormat df = new DecimalFormat("#.00");
			//判断总额首位是否为"."，若是，则设置总额首位为“0.” ----并设置所显示EditText
			if (df.format(totalAmount).startsWith(".")) {
				totalAmount_et.setText("0" + df.format(totalAmount));
			} else {
				totalAmount_et.setText(df.format(totalAmount));
			}
			
			//若加油量和单价任一为空，则总额显示为空
			}else {
				totalAmount_et.setText("");
			}
		}
	}
}
