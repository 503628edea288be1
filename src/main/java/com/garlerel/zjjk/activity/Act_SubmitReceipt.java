/*
 * Collects a signed-receipt submission for one job: a required waybill photo, up to two receipt
 * photos, a receipt number, a sign time and an optional verification code. Submitting checks the
 * form first. It then uploads the waybill photo, then each receipt photo one at a time; each
 * upload response goes back through uploadOrSubmit, until every id is collected and
 * submitSignReceipt sends them all. The shared state is picFileList, which ends in a null
 * add-button placeholder, fileIds, which holds ids for the leading photos already uploaded, and
 * wuliuFileId. If an upload or the submit fails, the user may cache the request with its file
 * paths and leave as if it succeeded, and onDestroy then keeps the photo files it would otherwise
 * delete.
 */
package com.garlerel.zjjk.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.antong.truckmarket.R;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garlerel.eventbus.EventBus;
import com.garlerel.eventbus.Subscriber;
import com.garlerel.zjjk.adapter.PicGridViewAdapter;
import com.garlerel.zjjk.adapter.SimpleTextAdapter;
import com.garlerel.zjjk.bean.Job;
import com.garlerel.zjjk.bean.RequestCache;
import com.garlerel.zjjk.db.RequestCacheTable;
import com.garlerel.zjjk.network.ActionConfig;
import com.garlerel.zjjk.network.RequestHttp;
import com.garlerel.zjjk.util.ActRequestCode;
import com.garlerel.zjjk.util.AnimShakeUtil;
import com.garlerel.zjjk.util.CacheUtils;
import com.garlerel.zjjk.util.CustomDialogUtil;
import com.garlerel.zjjk.util.DataUtil;
import com.garlerel.zjjk.util.DateUtil;
import com.garlerel.zjjk.util.EditTextInputLowerToUpper;
import com.garlerel.zjjk.util.FilePathUtil;
import com.garlerel.zjjk.util.FileProvider7;
import com.garlerel.zjjk.util.ImageCompressUtil;
import com.garlerel.zjjk.util.Logger;
import com.garlerel.zjjk.util.ToastUtil;
import com.garlerel.zjjk.view.QueRenDialog;
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 提交签收回单
 */
public class Act_SubmitReceipt extends Act_Base {
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private LinearLayout submitLL;
	private LinearLayout signatrueLL;
	private LinearLayout receiptBarcodeLL;
	private TextView receiptTypeTV;
	private TextView validateSignCodeTV;
	private LinearLayout receiptTypeLL;
	private EditText receiptNoET;
	private EditText verificationCodeET;
	private ImageView wuliuIV;
	private ImageView receiptBarcodeIV;
	private GridView picGV;
	private TextView receipttimeTV;

	/**
	 * 货物运单照片文件
	 */
	private File wuliuFile;
	/**
	 * 货物运单照片上传后返回的文件ID
	 */
	private String wuliuFileId;

	/**
	 * 回单照片文件列表
	 */
	private List<File> picFileList;

	/**
	 * Index of the grid cell last tapped or long-pressed; the delete dialog and the preview result
	 * read it later to know which photo to remove or replace.
	 */
	private int currPicPosition;
	/**
	 * Ids returned for receipt photos in upload order, so fileIds.get(i) belongs to
	 * picFileList.get(i) and its size is the count of leading photos already uploaded.
	 */
	private ArrayList<String> fileIds;
	/**
	 * Read from the "job" intent extra; its jobId, billNo and containerNo feed every request this
	 * screen sends.
	 */
	private Job curJob;
	/**
	 * Single camera output target reused for every shot; each result is compressed into a new
	 * upload file, so this one can be overwritten.
	 */
	private File tempFile;
	/**
	 * Latest compressed copy from the camera or the signature screen, set just before it is
	 * inserted into picFileList.
	 */
	private File currPhotoFile;
	private QueRenDialog deleteDialog;
	private PicGridViewAdapter picGVAdapter;
	private Dialog selectReceiptTypeDialog;
	private String[] receiptTypesArr;
	private File signatrueFile;

	private TimePickerView pvTime;

	private QueRenDialog saveDialog;

	/**
	 * Set once a failed submission is cached, so that onDestroy keeps the photo files the cached
	 * request points to.
	 */
	private boolean isRequestCached;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_submit_receipt);
		// The callback handler must exist before initData, which passes defaultCallbackHandler to
		// the barcode request.
		initHttpCallbackHandler();
		initView();
		initMonitor();
		initData();
		initTimePicker();
	}

	private void initView() {
		findViewById(R.id.right_btn).setVisibility(View.GONE);

		TextView titleTV = (TextView) findViewById(R.id.title_tv);
		wuliuIV = (ImageView) findViewById(R.id.wuliuIV);
		titleTV.setText("签收回单");
		receiptNoET = (EditText) findViewById(R.id.receiptNoET);
		EditTextInputLowerToUpper lowerToUpper = new EditTextInputLowerToUpper();
		receiptNoET.setTransformationMethod(lowerToUpper);
		verificationCodeET = (EditText) findViewById(R.id.verificationCodeET);
		submitLL = (LinearLayout) findViewById(R.id.submitLL);
		signatrueLL = (LinearLayout) findViewById(R.id.signatrueLL);
		// The signed image does not come back through onActivityResult; it arrives in
		// getSignaturePicPath through the SIGNATURE_PIC_PATH subscriber.
		signatrueLL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Act_SubmitReceipt.this, Act_Signature.class);
				startActivity(intent);
			}
		});
		receiptTypeLL = (LinearLayout) findViewById(R.id.receiptTypeLL);
		receiptTypeTV = (TextView) findViewById(R.id.receiptTypeTV);
		receipttimeTV = (TextView) findViewById(R.id.receipttimeTV);
		receiptTypeTV.setText("物流回单");
		receiptBarcodeLL = (LinearLayout) findViewById(R.id.receiptBarcodeLL);
		receiptBarcodeIV = (ImageView) findViewById(R.id.receiptBarcodeIV);
		picGV = (GridView) findViewById(R.id.picGV);
		validateSignCodeTV = (TextView) findViewById(R.id.validateSignCodeTV);
		validateSignCodeTV.setOnClickListener(new View.OnClickListener() {
			// 校验验证码
			@Override
			public void onClick(View v) {
				if (verificationCodeET.getEditableText().toString().isEmpty()) {
					ToastUtil.showToast("请输入验证码", Toast.LENGTH_LONG);
				} else {
					// The result lands in onFinishedSucceed case 33; a failure of this request
					// does not offer the save dialog.
					RequestHttp.validateSignCode(defaultCallbackHandler,
							curJob.billNo, curJob.containerNo,
							verificationCodeET.getEditableText().toString());
				}
			}
		});

		// Defaults the sign time to now, so preSubmit's non-empty check passes unless the user
		// clears it.
		receipttimeTV.setText(DateUtil.convertDate2Str(new Date(),
				DateUtil.PATTERN_3));
		findViewById(R.id.receipttimeLL).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						pvTime.show();
					}
				});
	}

	private void initTimePicker() {
		Calendar startDate = Calendar.getInstance();
		// The picker range runs from the assignTime extra up to now, preselected at now; without
		// the extra both ends are the current moment, so only that minute can be picked.
		long time = getIntent().getLongExtra("assignTime",
				System.currentTimeMillis());
		startDate.setTimeInMillis(time);
		Calendar endDate = Calendar.getInstance();

		pvTime = new TimePickerBuilder(this, new OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Date date, View v) {// 选中事件回调
				receipttimeTV.setText(DateUtil.convertDate2Str(date,
						DateUtil.PATTERN_3));
			}
		}).setTimeSelectChangeListener(new OnTimeSelectChangeListener() {

			@Override
			public void onTimeSelectChanged(Date date) {
				Log.i("pvTime", "onTimeSelectChanged");
			}
		})
				// 显示年月日时分，不显示秒
				.setType(new boolean[] { true, true, true, true, true, false })
				.isDialog(true).setRangDate(startDate, endDate).setDate(endDate)
				.build();

		Dialog mDialog = pvTime.getDialog();
		if (mDialog != null) {

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

			params.leftMargin = 0;
			params.rightMargin = 0;
			pvTime.getDialogContainerLayout().setLayoutParams(params);

			Window dialogWindow = mDialog.getWindow();
			if (dialogWindow != null) {
				dialogWindow.setWindowAnimations(com.amap.api.navi.R.style.amap_navi_broadcast_model_mute); // 修改动画样式
				dialogWindow.setGravity(Gravity.BOTTOM); // 改成Bottom,底部显示
			}
		}

	}

	private void initData() {
		// A missing job finishes the screen before picFileList is created, which is why onDestroy
		// checks it for null.
		curJob = (Job) getIntent().getSerializableExtra("job");
		if (curJob == null) {
			ToastUtil.showToast("数据出错", Toast.LENGTH_LONG);
			finish();
		} else {
			try {
				// Any failure to build the temp path is treated as storage being unavailable, and
				// the screen closes before the grid or barcode request is set up.
				tempFile = new File(FilePathUtil.getTempImageFilePath());
			} catch (Exception e) {
				e.printStackTrace();
				noSDCardExist();
				return;
			}

			initReceiptTypes();
			initPicGV();
			// A non-empty barcode in the response fills receiptNoET (case 32); an empty one shows
			// a toast.
			RequestHttp.getReceiptBarcode(defaultCallbackHandler, curJob.jobId); // 向服务器请求回单条码
		}
	}

	private void initPicGV() {
		picFileList = new ArrayList<File>();
		fileIds = new ArrayList<String>();
		// The list always ends with a null placeholder for the add button, so the real photo count
		// is size() - 1 and new photos are inserted just before it to keep it last.
		picFileList.add(null);
		picGVAdapter = new PicGridViewAdapter(this, picFileList);
		picGV.setAdapter(picGVAdapter);
	}

	private void initReceiptTypes() {
		// Positions in this array match the rows of the type selection dialog.
		receiptTypesArr = new String[] { "客户回单", "物流回单" };
	}

	/**
	 * SD卡读写不可用
	 */
	private void noSDCardExist() {
		ToastUtil.showToast(
				getResources().getString(
						com.amap.api.navi.R.string.amap_navi_search_input_text_size),
				Toast.LENGTH_LONG);
		finish();
	}

	private void initMonitor() {
		ClickListener clickListener = new ClickListener();
		findViewById(R.id.left_btn).setOnClickListener(clickListener);
		submitLL.setOnClickListener(clickListener);
		receiptTypeLL.setOnClickListener(clickListener);
		wuliuIV.setOnClickListener(clickListener);
		wuliuIV.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Long press acts only when a waybill photo exists; clearing both the file and its
				// id makes preSubmit demand a new photo and upload it again.
				if (wuliuFile != null) {
					final QueRenDialog dialog = new QueRenDialog(
							Act_SubmitReceipt.this);
					dialog.setTitleText("删除提示");
					dialog.setContentText("确定删除该照片？");
					dialog.setButtonFuntion(new QueRenDialog.QuerenInterface() {

						@Override
						public void button1function() {
							dialog.dismiss();
							wuliuFile = null;
							wuliuFileId = null;
							wuliuIV.setImageResource(com.amap.api.navi.R.drawable.amap_navi_prefer_setting_btn_on);
						}

						@Override
						public void button2function() {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
				// Returning true consumes the long press, so the click listener does not also open
				// the camera or preview.
				return true;
			}
		});
		picGV.setOnItemClickListener(new PicItemClickListener());
		picGV.setOnItemLongClickListener(new PicItemLongClickListener());
	}

	/**
	 * 显示删除对话框
	 */
	private void showDeleteDialog() {
		// Built once and reused; the confirm handler reads currPicPosition when it runs, so it
		// acts on the most recently long-pressed cell.
		if (deleteDialog == null) {
			deleteDialog = new QueRenDialog(this);
			deleteDialog.setTitleText("删除提示");
			deleteDialog.setContentText("确定删除该照片？");
			deleteDialog.setButtonFuntion(new QueRenDialog.QuerenInterface() {

				@Override
				public void button1function() {
					deleteDialog.dismiss();
					// Removing shifts later photos left. The matching id goes only if that photo
					// was uploaded: with photos [a,b,null] and fileIds [ida], deleting b (1 < 1 is
					// false) keeps [ida], while deleting a empties fileIds so b uploads next.
					File file = picFileList.remove(currPicPosition);
					file.delete();
					if (currPicPosition < fileIds.size()) {
						fileIds.remove(currPicPosition);
					}
					picGVAdapter.notifyDataSetChanged();
				}

				@Override
				public void button2function() {
					deleteDialog.dismiss();
				}
			});
		}
		if (!deleteDialog.isShowing())
			deleteDialog.show();
	}

	/**
	 * 显示回单类型选择对话框
	 */
	private void showSelectReceiptTypeDialog() {
		// The dialog, its list and adapter are built on first use and kept for later calls.
		if (selectReceiptTypeDialog == null) {
			selectReceiptTypeDialog = CustomDialogUtil
					.getSimpleTextLVDialog(this, "选择回单类型");

			ListView lv = (ListView) selectReceiptTypeDialog
					.findViewById(R.id.simpleTextLV);
			SimpleTextAdapter adapter = new SimpleTextAdapter(this,
					receiptTypesArr);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Picking a different type deletes the temp file and every receipt photo file
					// and resets the list to the placeholder alone; picking the current type keeps
					// the photos.
					if (!receiptTypesArr[position].equals(receiptTypeTV
							.getText().toString())) {
						FilePathUtil.deleteFile(tempFile);// 删除当前临时使用的图片文件
						// Stopping at the real count keeps the null placeholder out of deleteFile.
						for (int i = 0; i < getPicsRealCount(); i++) {
							FilePathUtil.deleteFile(picFileList.get(i));
						}
						picFileList.clear();
						picFileList.add(null);
						picGVAdapter.notifyDataSetChanged();
					}
					receiptTypeTV.setText(receiptTypesArr[position]);

					selectReceiptTypeDialog.dismiss();
				}
			});
		}

		if (!selectReceiptTypeDialog.isShowing()) {
			try {
				selectReceiptTypeDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void openZxingAct() {
		Intent openCameraIntent = new Intent(this, CaptureActivity.class);
		// The scanned text comes back in the SCAN_CODE case of onActivityResult and fills the
		// receipt number.
		startActivityForResult(openCameraIntent, ActRequestCode.SCAN_CODE);
	}

	/**
	 * 获取真实的图片数量（列表末尾为添加按钮占位）
	 */
	private int getPicsRealCount() {
		// The trailing placeholder is not a photo, so [a,b,null] gives 2.
		return picFileList.size() - 1;
	}

	/**
	 * 在发送上传图片和提交回单信息请求之前，先检查一遍提交的信息是否有效
	 */
	private void preSubmit() {
		// Checks run in order: time, number, waybill photo; the first missing one shakes its field
		// and stops the submit without any request.
		String receiptNo = receiptNoET.getText().toString().trim();
		String receiptTime = receipttimeTV.getText().toString().trim();
		if (TextUtils.isEmpty(receiptTime)) {
			ToastUtil.showToast("请选择客户签收时间", Toast.LENGTH_SHORT);
			AnimShakeUtil.shake(receipttimeTV);
		} else if (TextUtils.isEmpty(receiptNo)) {
			ToastUtil.showToast("请选择签收单号", Toast.LENGTH_SHORT);
			AnimShakeUtil.shake(receiptNoET);
		} else if (wuliuFile == null) {
			ToastUtil.showToast("请拍摄安通回单照片", Toast.LENGTH_SHORT);
			AnimShakeUtil.shake(wuliuIV);
		} else if (TextUtils.isEmpty(wuliuFileId)) {
			// 先提交货单照片
			RequestHttp.uploadFile(defaultCallbackHandler,
					ActionConfig.Action.SUBMIT_SIGN.getName(), wuliuFile);
		} else {
			// The waybill photo kept its id from an earlier attempt, so the receipt photos go on.
			uploadOrSubmit();
		}
	}

	/**
	 * 根据上传文件数量进行上传文件或者提交回单信息
	 */
	private void uploadOrSubmit() {
		// Called again after each upload success. With two photos: 0 ids uploads photo 0, 1 id
		// uploads photo 1, and 2 ids equals the count, so the receipt is submitted.
		if (getPicsRealCount() == 0) { // 没有上传的图片，直接提交回单信息
			submitSignReceipt();
		} else {
			if (fileIds.size() == getPicsRealCount()) {
				// 图片全部上传完毕，现在需要通知服务器，已经上传完图片了
				submitSignReceipt();
			} else {
				// 继续上传
				uploadFile();
			}
		}
	}

	/**
	 * 提交回单信息
	 */
	private void submitSignReceipt() {
		// The waybill id goes first, then receipt ids in grid order.
		ArrayList<String> uploadFileIds = new ArrayList<String>();
		uploadFileIds.add(wuliuFileId);
		uploadFileIds.addAll(fileIds);

		for (int i = 0; i < uploadFileIds.size(); i++) {
			Logger.i("确认" + i + "：" + uploadFileIds.get(i));
		}

		String receiptNo = receiptNoET.getText().toString().trim();
		String receiptType = "物流回单";
		String receiptTime = receipttimeTV.getText().toString().trim();
		String verificationCode = verificationCodeET.getText().toString()
				.trim();
		RequestHttp.submitSign(defaultCallbackHandler, curJob.jobId,
				receiptTime, receiptNo, receiptType, verificationCode,
				uploadFileIds);
	}

	/**
	 * 上传文件
	 */
	private void uploadFile() {
		// Ids fill from the front in list order, so the next photo to upload sits at index
		// fileIds.size().
		int position = fileIds.size();
		RequestHttp.uploadFile(defaultCallbackHandler,
				ActionConfig.Action.SUBMIT_SIGN.getName(), picFileList.get(position));
	}

	@Override
	public void onRequestStarted(int functionId) {
		// Submit stays disabled while any request runs and is re-enabled in
		// onRequestAbsolutelyCompleted; the grid click listener checks this flag to block edits
		// mid-upload.
		submitLL.setEnabled(false);
		if (functionId == 32) { // 请求回单条码
			showLoadingDialog("正在请求回单条码");
		} else if (functionId == 33) { // 校验验证码
			showLoadingDialog("正在校验验证码");
		} else if (functionId == 18) { // 上传照片
			// Shows the photo now uploading as ids so far plus one, e.g. the second of two reads
			// [2/2].
			int uploadingNum = fileIds.size() + 1;
			Logger.i("正在上传文件：" + uploadingNum + "/" + getPicsRealCount());
			showLoadingDialog("照片上传中[" + uploadingNum + "/" + getPicsRealCount()
					+ "]");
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
		case 12: // 提交签收
			// Also reached from addFailedRequest with a null object, so a cached submission ends
			// the same way: toast, RESULT_OK and finish.
			showToastAndDismissLoadingDialog("签收成功！");
			notifyUpdateJob();
			break;

		case 18: // 上传照片
			String fileId = (String) msgObj;
			// An empty wuliuFileId marks this response as the waybill photo, which preSubmit
			// uploads first while it has no id; every later response belongs to the next receipt
			// photo in list order.
			if (TextUtils.isEmpty(wuliuFileId)) {
				wuliuFileId = fileId;
				uploadOrSubmit();
			} else {
				fileIds.add(fileId);
				uploadOrSubmit();
			}
			Logger.i("返回：" + fileId);
			break;

		case 32: // 请求回单条码
			// A null or empty code falls through to the "no number" toast; a non-empty one fills
			// the field and breaks early.
			if (msgObj != null) {
				String code = (String) msgObj;
				if (!DataUtil.isEmpty(code)) {
					dismissLoadingDialog();
					receiptNoET.setText(code);
					break;
				}
			}
			showToastAndDismissLoadingDialog("没有签收单号");
			break;

		case 33: // 校验验证码
			showToastAndDismissLoadingDialog("校验正确！");
			break;
		}
	}

	private void notifyUpdateJob() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onRequestErrored(int functionId) {
		super.onRequestErrored(functionId);
		// Barcode (32) and validation (33) failures get only the base handling; upload and submit
		// failures also offer to cache the request.
		if (functionId != 32
				&& functionId != 33) {
			showSaveDialog();
		}
	}

	@Override
	protected void onRequestTimeOuted(int functionId) {
		super.onRequestTimeOuted(functionId);
		if (functionId != 32
				&& functionId != 33) {
			showSaveDialog();
		}
	}

	@Override
	protected void onFinishedServerErrored(int functionId, String reason) {
		super.onFinishedErrored(functionId, reason);
		if (functionId != 32
				&& functionId != 33) {
			showSaveDialog();
		}
	}

	/**
	 * 如果需要缓存的话，就显示保存缓存对话框
	 */
	private void showSaveDialog() {
		// When caching is not needed, nothing beyond the base error handling happens; the dialog
		// is built once and reused.
		if (CacheUtils.needCache()) {
			if (saveDialog == null) {
				saveDialog = new QueRenDialog(this);
				saveDialog.setTitleText("失败提示");
				saveDialog.setContentText("提交失败！是否要继续完成该操作，稍候再提交？");
				saveDialog.setButtonFuntion(new QueRenDialog.QuerenInterface() {

					@Override
					public void button1function() {
						saveDialog.dismiss();
						addFailedRequest();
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

	/**
	 * 将失败的请求添加进缓存列表
	 */
	private void addFailedRequest() {
		// Unlike submitSignReceipt, this reads the type label currently chosen in the dialog.
		String receiptNo = receiptNoET.getText().toString().trim();
		String receiptType = receiptTypeTV.getText().toString().trim();
		String receiptTime = receipttimeTV.getText().toString().trim();
		String verificationCode = verificationCodeET.getText().toString()
				.trim();
		String requestParams = RequestHttp.getSubmitSignParams(curJob.jobId,
				receiptNo, receiptTime, receiptType, verificationCode, null);
		// Waybill path at index 0, then receipt photos in grid order, so two photos give 3
		// entries; no file ids are kept, so every file is sent again later.
		String[] files = new String[getPicsRealCount() + 1];
		files[0] = wuliuFile.getAbsolutePath();
		for (int i = 0; i < getPicsRealCount(); i++) {
			files[i + 1] = picFileList.get(i).getAbsolutePath();
		}
		RequestCache requestCache = new RequestCache(12,
				requestParams, null, files);
		RequestCacheTable.add(requestCache);
		// Set before finishing so onDestroy keeps the files the cache refers to.
		isRequestCached = true;
		onFinishedSucceed(12, null);
		// Lets subscribers to UPDATE_JOB_REQUEST_CACHE know a new cached request exists.
		notifyUpdateJobRequestCaches();
	}

	private void notifyUpdateJobRequestCaches() {
		EventBus.getDefault().post(true, "UPDATE_JOB_REQUEST_CACHE");
	}

	@Subscriber(tag = "SIGNATURE_PIC_PATH")
	private void getSignaturePicPath(String signaturePicPath) {
		try {
			// A compressed copy of the signature is inserted as a receipt photo just before the
			// placeholder; any failure closes the screen as if storage were missing.
			signatrueFile = new File(signaturePicPath);
			saveSigntrueToUploadPath();
			picFileList.add(getPicsRealCount(), currPhotoFile);
			picGVAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
			noSDCardExist();
		}
	}

	private class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// One listener serves the back button, submit, type row and waybill image, switching
			// on the view id.
			switch (v.getId()) {
			case R.id.submitLL:
				preSubmit();
				break;

			case R.id.ll_receiptNo:
				RequestHttp.getReceiptBarcode(defaultCallbackHandler,
						curJob.jobId);
				break;
			case R.id.wuliuIV:
				// With no waybill photo yet, a tap opens the camera (CAMERA2); once one exists, a
				// tap opens its preview (IMG_PREVIEW2) instead.
				if (wuliuFile == null) {
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The old temp file is removed so the camera writes a fresh image to the same
					// path.
					if (tempFile.exists() && tempFile.isFile())
						tempFile.delete();
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							FileProvider7.getUriForFile(Act_SubmitReceipt.this,tempFile));
					startActivityForResult(intent, ActRequestCode.CAMERA2);
				} else {
					Intent intent = new Intent(Act_SubmitReceipt.this,
							Act_ImagePreview.class);
					intent.putExtra("photoFile", wuliuFile);
					startActivityForResult(intent, ActRequestCode.IMG_PREVIEW2);
				}
				break;

			case R.id.left_btn:
				Act_SubmitReceipt.this.finish();
				break;
			}
		}

	}

	private class PicItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Edits are blocked while a request is in flight, since removing or replacing photos
			// would shift the indices that fileIds and uploadFile rely on.
			if (!submitLL.isEnabled()) {
				ToastUtil.showToast("数据提交中，请等待响应后再操作",
						Toast.LENGTH_LONG);
			} else {
				currPicPosition = position;
				int lastPosition = picFileList.size() - 1;
				if (position == lastPosition) {
					// Placeholder at index 2 means two real photos exist, e.g. [a,b,null], so no
					// more can be added.
					if (lastPosition == 2) {
						ToastUtil.showToast("客户回单最多只能拍摄2张照片", Toast.LENGTH_SHORT);
					} else {
						takePhoto();
					}
				} else {
					Intent intent = new Intent(Act_SubmitReceipt.this,
							Act_ImagePreview.class);
					intent.putExtra("photoFile",
							picFileList.get(position));
					startActivityForResult(intent, ActRequestCode.IMG_PREVIEW);
				}
			}
		}
	}

	private class PicItemLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			currPicPosition = position;
			// Long-pressing the placeholder does nothing but is still consumed.
			if (position < getPicsRealCount()) {
				showDeleteDialog();
			}
			return true;
		}
	}

	/**
	 * 拍照
	 */
	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (tempFile.exists() && tempFile.isFile())
			tempFile.delete();
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				FileProvider7.getUriForFile(this,tempFile));
		// The result comes back in the CAMERA case, which compresses tempFile and adds it to the
		// grid.
		startActivityForResult(intent, ActRequestCode.CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ActRequestCode.CAMERA:
			// A cancelled shot adds nothing.
			if (resultCode == RESULT_OK) {
				saveImageToUploadPath();
				// Inserting at the real count keeps the placeholder last: [a,null] with new b
				// becomes [a,b,null].
				picFileList.add(getPicsRealCount(), currPhotoFile);
				picGVAdapter.notifyDataSetChanged();
			}
			break;

		case ActRequestCode.IMG_PREVIEW:
			if (resultCode == RESULT_OK) {
				if (data != null
						&& data.getSerializableExtra("newPhoto") != null) {
					currPhotoFile = (File) data
							.getSerializableExtra("newPhoto");
					// The preview page may return a replacement file, which takes the tapped
					// photo's place; the ids from that index on are dropped, so it and the photos
					// after it are uploaded again.
					picFileList.set(currPicPosition, currPhotoFile);
					if (currPicPosition < fileIds.size()) {
						// E.g. fileIds [i0,i1] with photo 0 replaced clears both, so both photos
						// upload again on the next submit.
						fileIds.subList(currPicPosition, fileIds.size()).clear();
					}
					picGVAdapter.notifyDataSetChanged();
				}
			}
			break;

		case ActRequestCode.SCAN_CODE:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					String receiptNo = data.getStringExtra("result");
					receiptNoET.setText(receiptNo);
				}
			}
			break;
            
		case ActRequestCode.CAMERA2:
			if(resultCode == RESULT_OK){
				String toPath;
				try {
					// The compressed copy goes to the upload folder under a timestamp name at
					// quality 80, and the view shows a bitmap sampled down by 4.
					toPath = FilePathUtil.getUploadPath() + System.currentTimeMillis() + ".jpeg";
				} catch (Exception e) {
					noSDCardExist();
					return;
				}
				wuliuFile = ImageCompressUtil.compressAndCopyImageFile(tempFile.getAbsolutePath(), toPath, 80);
				wuliuIV.setImageBitmap(ImageCompressUtil.getCompressBitmapBySampleSize(wuliuFile.getAbsolutePath(), 4));
			}
			break;

		case ActRequestCode.IMG_PREVIEW2:
			if (resultCode == RESULT_OK) {
				if (data != null
						&& data.getSerializableExtra("newPhoto") != null) {
					wuliuFile = (File) data.getSerializableExtra("newPhoto");
					// Clearing the id makes preSubmit upload the replacement before the receipt
					// photos.
					wuliuFileId = null;
					wuliuIV.setImageBitmap(ImageCompressUtil.getCompressBitmapBySampleSize(wuliuFile.getAbsolutePath(), 4));
				}
			}
			break;
		}
	}

	/**
	 * 保存签字图片
	 */
	private void saveSigntrueToUploadPath() {
		String toPath;
		try {
			// Same timestamped upload path and quality 80 as camera shots, so the signature
			// uploads like any other receipt photo.
			toPath = FilePathUtil.getUploadPath() + System.currentTimeMillis() + ".jpeg";
		} catch (Exception e) {
			noSDCardExist();
			return;
		}
		currPhotoFile = ImageCompressUtil.compressAndCopyImageFile(
				signatrueFile.getAbsolutePath(), toPath, 80);
	}
	
	

	/**
	 * 将拍摄的图片复制到上传图片文件夹，并压缩图片
	 */
	private void saveImageToUploadPath() {
		String toPath;
		try {
			toPath = FilePathUtil.getUploadPath() + System.currentTimeMillis() + ".jpeg";
		} catch (Exception e) {
			noSDCardExist();
			return;
		}
		currPhotoFile = ImageCompressUtil.compressAndCopyImageFile(
				tempFile.getAbsolutePath(), toPath, 80);
	}

	@Override
	protected void onDestroy() {
		// The temp file is always deleted; the upload copies are deleted only when no cached
		// request still needs them.
		FilePathUtil.deleteFile(tempFile);// 删除当前临时使用的图片文件
		if (!isRequestCached && picFileList != null) {
			for (int i = 0; i < getPicsRealCount(); i++) {
				FilePathUtil.deleteFile(picFileList.get(i));
			}
			picFileList.clear();
			FilePathUtil.deleteFile(wuliuFile);// 删除货物运单照片
		}
		EventBus.getDefault().unregister(this);
		
		super.onDestroy();
	}
}
