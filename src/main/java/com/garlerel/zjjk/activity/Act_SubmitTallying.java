/*
 * Runs the tallying screen for one job: it collects container and seal numbers, a location, before
 * and after photos, up to eight extra photos and a list of tallying details, and submits them in a
 * chained sequence of requests. Every edit is written straight to TallyingTable under the job id,
 * so an unfinished tallying is restored when the screen reopens. Submission is driven by the
 * request callbacks: each detail's cargo photos are uploaded one at a time and the detail is
 * added, then the after photo and extra photos are uploaded and the tallying itself is added. If a
 * request fails, the user can cache the whole set of requests in RequestCacheTable and leave the
 * screen.
 */
package com.garlerel.zjjk.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.antong.truckmarket.R;
import com.garlerel.eventbus.EventBus;
import com.garlerel.zjjk.adapter.PicGridViewAdapter;
import com.garlerel.zjjk.adapter.SimpleTextAdapter;
import com.garlerel.zjjk.adapter.TallyingDetailAdapter;
import com.garlerel.zjjk.bean.AddressPVModel;
import com.garlerel.zjjk.bean.Job;
import com.garlerel.zjjk.bean.RequestCache;
import com.garlerel.zjjk.bean.Tallying;
import com.garlerel.zjjk.bean.TallyingDetail;
import com.garlerel.zjjk.db.RequestCacheTable;
import com.garlerel.zjjk.db.TallyingTable;
import com.garlerel.zjjk.network.ActionConfig;
import com.garlerel.zjjk.network.RequestHttp;
import com.garlerel.zjjk.util.AMapPoiSearchUtils;
import com.garlerel.zjjk.util.ActRequestCode;
import com.garlerel.zjjk.util.AnimShakeUtil;
import com.garlerel.zjjk.util.CacheUtils;
import com.garlerel.zjjk.util.CustomDialogUtil;
import com.garlerel.zjjk.util.DisplayUtil;
import com.garlerel.zjjk.util.EditTextInputLowerToUpper;
import com.garlerel.zjjk.util.FilePathUtil;
import com.garlerel.zjjk.util.FileProvider7;
import com.garlerel.zjjk.util.ImageCompressUtil;
import com.garlerel.zjjk.util.ToastUtil;
import com.garlerel.zjjk.video.Act_Video;
import com.garlerel.zjjk.view.QueRenDialog;
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Expects a serializable Job under the "job" extra; without it the screen shows an error toast and
 * finishes before any view or data is set up.
 */
public class Act_SubmitTallying extends Act_Base {
	private ImageView beforeTallyingIv;
	private ImageView afterTallyingIv;
	private Button submitBtn;
	private Button videoBtn;
	private ListView tallyingDetailLv;
	private AMapPoiSearchUtils poiSearchUtils;
	private EditText locationET;
	private EditText containerNoEt;
	private EditText sealNo1Et;
	private EditText sealNo2Et;
	private LinearLayout scanSealNo1LL;
	private LinearLayout scanSealNo2LL;
	private Button addTallyingDetailBtn;

	private TallyingDetailAdapter tallyingDetailAdapter;
	/**
	 * Backing list of the detail adapter; it is refilled from tallying.tallyingDetails by
	 * updateDetailList, so the adapter keeps the same list instance.
	 */
	private ArrayList<TallyingDetail> detailList;
	/**
	 * Associate flags of the details already sent in the current submission; its size is the index
	 * of the next detail to send and it also becomes the detail id list of the final tallying
	 * request.
	 */
	private ArrayList<String> tallyingDetailIds;
	/**
	 * File ids returned by uploads, cleared before each detail and before the tallying's own
	 * photos, so its size is the index of the next photo to upload.
	 */
	private ArrayList<String> uploadedFileIds;
	/**
	 * Tells the upload-success handler whether the returned file id belongs to a detail's cargo
	 * photos or to the tallying's own photos.
	 */
	private boolean isUploadTallyingDetailPic;
	private TallyingDetail curUploadTallyingDetail;

	private Tallying tallying;
	/**
	 * Set once the before photo exists, from the stored record or from a fresh capture; tapping
	 * the image then opens a preview instead of the camera.
	 */
	private boolean isTakePhoBef;
	private boolean isTakePhoAft;
	private File beforeTallyPicFile;
	private File afterTallyPicFile;

	private boolean isScanSealNo1;

	private String locationAddress;
	private double longitude;
	private double latitude;

	private PicGridViewAdapter picGVAdapter;
	private GridView picGV;
	/**
	 * Extra photos followed by one trailing null entry that the grid shows as the add cell; the
	 * real photo count is always the size minus one.
	 */
	private List<File> extraPicFileList;
	private final int MAX_PICS_COUNT = 8;
	/**
	 * Grid position of the photo being previewed or deleted, set on each click and long click so
	 * the dialog and preview result act on that entry.
	 */
	private int currPicPosition;
	private int curDeleteDetailPosition;
	private QueRenDialog deleteDialog;
	private QueRenDialog deletePicDialog;
	/**
	 * Single camera output file reused by every capture; each result is copied out of it by
	 * saveImageToUploadPath, and it is deleted in onDestroy.
	 */
	private File tempFile;
	private File currPhotoFile;
	/**
	 * Position of the detail being edited, or -1 when a new detail is being added; read when the
	 * detail screen returns.
	 */
	private int curTallyingDetailPosition;
	/**
	 * Which photo the camera or preview result belongs to: 1 for the before photo, 2 for the after
	 * photo, 3 for an extra photo.
	 */
	private int currentOperatePic;
	private String jobId;
	private Job curJob;

	private QueRenDialog saveDialog;
	/**
	 * Set when a failed submission was cached, so notifyUpdateTallying keeps the local record and
	 * photo files the cached requests still point to.
	 */
	private boolean isRequestCached;
	private boolean isLocating;
	private List<AddressPVModel> locationList = new ArrayList<AddressPVModel>();

	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_submit_tallying);

		curJob = (Job) getIntent().getSerializableExtra("job");
		if (curJob == null) {
			ToastUtil.showToast("数据出错", Toast.LENGTH_LONG);
			finish();
		} else {
			jobId = curJob.jobId;

			// The callback handler, views and listeners are set up before initData, because
			// initData fills the views and uses the handler-driven location search.
			initHttpCallbackHandler();
			initView();
			initMonitor();
			initData();
		}
	}

	private void initView() {
		((TextView) getView(R.id.title_tv)).setText("理货");
		getView(R.id.right_btn).setVisibility(View.GONE);
		submitBtn = (Button) getView(R.id.submitBtn);
		beforeTallyingIv = (ImageView) getView(R.id.beforeTallyIV);
		afterTallyingIv = (ImageView) getView(R.id.afterTallyIV);
		tallyingDetailLv = (ListView) getView(R.id.tallying_detail_listview);
		tallyingDetailLv.setEmptyView(getView(R.id.emptyView));
		videoBtn = (Button) findViewById(R.id.videoBtn);

		locationET = (EditText) getView(R.id.locationET);
		locationET.setEnabled(false);
		containerNoEt = (EditText) getView(R.id.containerNoEt);
		sealNo1Et = (EditText) getView(R.id.sealNo1Et);
		sealNo2Et = (EditText) getView(R.id.sealNo2Et);
		scanSealNo1LL = (LinearLayout) getView(R.id.scanSealNo1LL);
		scanSealNo2LL = (LinearLayout) getView(R.id.scanSealNo2LL);
		addTallyingDetailBtn = (Button) getView(R.id.addTallyingDetailBtn);
		picGV = (GridView) findViewById(R.id.picGV);
		picGV.setOnItemClickListener(new PicItemClickListener());
		picGV.setOnItemLongClickListener(new PicItemLongClickListener());
		setEditInputMethod();
	}

	private void setEditInputMethod() {
		// A transformation method only changes how the text is displayed, so
		// validateSubmitTallying still upper-cases the typed values itself.
		EditTextInputLowerToUpper lowerToUpper = new EditTextInputLowerToUpper();
		containerNoEt.setTransformationMethod(lowerToUpper);
		sealNo1Et.setTransformationMethod(lowerToUpper);
		sealNo2Et.setTransformationMethod(lowerToUpper);
	}

	private void initMonitor() {
		ClickListener listenner = new ClickListener();
		Button leftBtn = (Button) getView(R.id.left_btn);
		leftBtn.setOnClickListener(listenner);
		submitBtn.setOnClickListener(listenner);
		beforeTallyingIv.setOnClickListener(listenner);
		afterTallyingIv.setOnClickListener(listenner);
		addTallyingDetailBtn.setOnClickListener(listenner);
		scanSealNo1LL.setOnClickListener(listenner);
		scanSealNo2LL.setOnClickListener(listenner);
		videoBtn.setOnClickListener(listenner);
		getView(R.id.locationLL).setOnClickListener(listenner);

		MyItemClick myItemClick = new MyItemClick();
		MyItemLongClick myItemLongClick = new MyItemLongClick();
		tallyingDetailLv.setOnItemClickListener(myItemClick);
		tallyingDetailLv.setOnItemLongClickListener(myItemLongClick);
	}

	/**
	 * The lists must be created before initTallying, and initTallying must run before the adapter
	 * is built because updateDetailList reads the tallying it loads.
	 */
	private void initData() {
		uploadedFileIds = new ArrayList<String>();
		tallyingDetailIds = new ArrayList<String>();
		detailList = new ArrayList<TallyingDetail>();

		// 取本地数据
		initTallying();

		tallyingDetailAdapter = new TallyingDetailAdapter(this, detailList);
		tallyingDetailLv.setAdapter(tallyingDetailAdapter);
		updateDetailList();
		getMyLocation();
	}

	/**
	 * Reuses one AMapPoiSearchUtils instance across retries; its results arrive in PoiCallback,
	 * which closes the loading dialog on success or error.
	 */
	private void getMyLocation() {
		showLoadingDialog("正在定位");

		if (poiSearchUtils == null) {
			poiSearchUtils = new AMapPoiSearchUtils(this, new PoiCallback());
		}
		poiSearchUtils.poiSearch();
	}

	/**
	 * Fallback used on search error or when the suggestions dialog is cancelled; the record then
	 * holds the failure text and 0.0 for both coordinates when it is submitted.
	 */
	private void processLocationFailed() {
		locationET.setText("定位失败");
		locationAddress = "定位失败";
		longitude = 0.0;
		latitude = 0.0;
		isLocating = false;
	}

	private class PoiCallback implements AMapPoiSearchUtils.OnPoiCallback {

		@Override
		public void onSuccess(String[] addressesArr, List<AddressPVModel> locationList) {
			dismissLoadingDialog();
			showLocationSuggesstionsDialog(locationList);
		}

		@Override
		public void onLocation(AddressPVModel item) {
			// Only stores the coordinates; the address is taken separately when the user picks a
			// suggestion.
			longitude = item.longitude;
			latitude = item.latitude;
		}

		@Override
		public void onError(String message) {
			dismissLoadingDialog();
			processLocationFailed();
		}
	}

	private void showLocationSuggesstionsDialog(List<AddressPVModel> poiInfos) {
		// Outside touches cannot close the dialog, so it ends either by picking an address or by
		// cancelling, and cancelling counts as a failed location.
		final Dialog dialog = CustomDialogUtil.getSimpleTextLVDialog(this, "选择所在位置");
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				processLocationFailed();
			}
		});
		ListView lv = (ListView) dialog.findViewById(R.id.simpleTextLV);

		// The addresses are copied into an array in list order, so a clicked position maps
		// straight to the address shown in that row.
		final String[] addressesArr = new String[poiInfos.size()];
		for (int i = 0; i < poiInfos.size(); i++) {
			addressesArr[i] = poiInfos.get(i).address;
		}
		lv.setAdapter(new SimpleTextAdapter(this, addressesArr));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				locationET.setTextColor(getResources().getColor(R.color.black_3d3d3d));
				locationET.setText(addressesArr[position]);
				locationAddress = addressesArr[position];
				// Submitting is enabled again once a real address has been chosen.
				submitBtn.setEnabled(true);
				isLocating = false;
			}
		});

		// Any exception from show is printed and swallowed, so a dialog that cannot be displayed
		// does not end the activity.
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 初始化理货信息
	private void initTallying() {
		// Loads the saved tallying for this job, or creates and inserts an empty one so every
		// later TallyingTable.update has a row to change.
		tallying = TallyingTable.query(jobId);
		if (tallying == null) {
			tallying = new Tallying(jobId);
			TallyingTable.insert(tallying);
		}
		try {
			// A failure to build the temp path finishes the screen through noSDCardExist and skips
			// restoring the fields.
			tempFile = new File(FilePathUtil.getTempImageFilePath());
		} catch (Exception e) {
			e.printStackTrace();
			noSDCardExist();
			return;
		}

		locationET.setText(tallying.tallyAddress);
		// Stored values take priority; when the stored container or first seal number is empty or
		// the literal "null", the job's own value is shown instead.
		if (!isEmpty(tallying.containerNo)) {
			containerNoEt.setText(tallying.containerNo);
		} else {
			containerNoEt.setText(curJob.containerNo);
		}

		if (!isEmpty(tallying.sealNo1)) {
			sealNo1Et.setText(tallying.sealNo1);
		} else {
			sealNo1Et.setText(curJob.sealNo);
		}
		sealNo2Et.setText(tallying.sealNo2);

		// Restoring a saved photo path also restores the taken flag, so validation and the
		// preview-or-capture choice behave as they did before leaving.
		if (!TextUtils.isEmpty(tallying.beforeTallyPic)) {
			isTakePhoBef = true;
			beforeTallyPicFile = new File(tallying.beforeTallyPic);
			beforeTallyingIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			beforeTallyingIv.setImageURI(FileProvider7.getUriForFile(this, beforeTallyPicFile));
		}

		if (!TextUtils.isEmpty(tallying.afterTallyPic)) {
			isTakePhoAft = true;
			afterTallyPicFile = new File(tallying.afterTallyPic);
			afterTallyingIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			afterTallyingIv.setImageURI(FileProvider7.getUriForFile(this, afterTallyPicFile));
		}
		// 理货现场照片
		initPicGV();
	}

	/**
	 * Treats the text "null" like an empty string, covering values that were stored as that
	 * literal.
	 */
	public boolean isEmpty(String text) {
		return TextUtils.isEmpty(text) || "null".equals(text);
	}

	/**
	 * Saved paths are inserted at index i ahead of the null add entry, so for two saved paths the
	 * list ends as [p0, p1, null].
	 */
	private void initPicGV() {
		extraPicFileList = new ArrayList<File>();
		extraPicFileList.add(null);
		if (tallying.extraPicPaths != null) {
			for (int i = 0; i < tallying.extraPicPaths.size(); i++) {
				String itemFilePath = tallying.extraPicPaths.get(i);
				File itemFile = new File(itemFilePath);
				extraPicFileList.add(i, itemFile);
			}
		}
		picGVAdapter = new PicGridViewAdapter(this, extraPicFileList);
		picGV.setAdapter(picGVAdapter);

	}

	/**
	 * When the stored detail list is null it is replaced with an empty list, so later add, set and
	 * remove calls on tallying.tallyingDetails have a list to work on.
	 */
	public void updateDetailList() {
		detailList.clear();
		if (tallying.tallyingDetails != null) {
			detailList.addAll(tallying.tallyingDetails);
		} else {
			tallying.tallyingDetails = new ArrayList<TallyingDetail>();
		}
		tallyingDetailAdapter.notifyDataSetChanged();
		// 重新计算ListView的高度
		DisplayUtil.measureLVHeight(tallyingDetailLv);
	}

	private void noSDCardExist() {
		ToastUtil.showToast(getResources().getString(com.amap.api.navi.R.string.amap_navi_search_input_text_size), Toast.LENGTH_LONG);
		finish();
	}

	/** 理货现场照片总数减去增加图标 **/
	private int getPicsRealCount() {
		return extraPicFileList.size() - 1;
	}

	private void showDeleteDialog() {
		if (deletePicDialog == null) {
			deletePicDialog = new QueRenDialog(this);
			deletePicDialog.setTitleText("删除提示");
			deletePicDialog.setContentText("确定删除该照片？");
			deletePicDialog.setButtonFuntion(new QueRenDialog.QuerenInterface() {

				@Override
				public void button2function() {
					deletePicDialog.dismiss();
				}

				@Override
				public void button1function() {
					deletePicDialog.dismiss();
					// Removes the entry at the long-clicked position and deletes its file, then
					// rewrites the stored paths from the shortened list.
					File file = extraPicFileList.remove(currPicPosition);
					file.delete();
					updateTallyingExtraPics();
				}
			});
		}
		if (!deletePicDialog.isShowing()) {
			deletePicDialog.show();
		}
	}

	private void startPreview(File photoFile) {
		Intent intent = new Intent(this, Act_ImagePreview.class);
		intent.putExtra("photoFile", photoFile);
		startActivityForResult(intent, ActRequestCode.IMG_PREVIEW);
	}

	/**
	 * Deletes any old capture first, so the result handler never reads a leftover photo; the
	 * camera writes to tempFile through a content URI from FileProvider7.
	 */
	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (tempFile.exists() && tempFile.isFile()) {
			tempFile.delete();
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider7.getUriForFile(this, tempFile));
		startActivityForResult(intent, ActRequestCode.CAMERA);
	}

	/**
	 * Checks the fields in order (container number, first seal, before photo, after photo), shakes
	 * the first missing one and stops there; the second seal number is optional. Only when all
	 * pass are the trimmed, upper-cased values and the current location written into the record
	 * and saved; for example " abcu1234567 " is stored as "ABCU1234567".
	 */
	public boolean validateSubmitTallying() {
		boolean result = false;
		String containerNoStr = containerNoEt.getText().toString().trim().toUpperCase(Locale.SIMPLIFIED_CHINESE);
		if (TextUtils.isEmpty(containerNoStr)) {
			containerNoEt.requestFocus();
			AnimShakeUtil.shake(containerNoEt);
		} else {
			String sealNo1Str = sealNo1Et.getText().toString().trim().toUpperCase(Locale.SIMPLIFIED_CHINESE);
			if (TextUtils.isEmpty(sealNo1Str)) {
				AnimShakeUtil.shake(sealNo1Et);
			} else {
				String sealNo2Str = sealNo2Et.getText().toString().trim().toUpperCase(Locale.SIMPLIFIED_CHINESE);
				if (!isTakePhoBef) {
					AnimShakeUtil.shake(beforeTallyingIv);
				} else if (!isTakePhoAft) {
					AnimShakeUtil.shake(afterTallyingIv);
				} else {
					tallying.tallyAddress = locationAddress;
					tallying.tallyLatitude = latitude;
					tallying.tallyLongitude = longitude;

					tallying.containerNo = containerNoStr;
					tallying.sealNo1 = sealNo1Str;
					tallying.sealNo2 = sealNo2Str;
					TallyingTable.update(tallying);

					result = true;
				}
			}
		}
		return result;
	}

	private void preSubmitTallying() {
		if (validateSubmitTallying()) {
			// Clearing the sent detail ids restarts the chain at the first detail, also when a
			// previous attempt stopped part way.
			tallyingDetailIds.clear();
			submitTallyingDetailIfNeed();
		}
	}

	/**
	 * Called once per detail, each time the previous detail request succeeds. The detail's flag is
	 * added before its requests start, so for two details the progress text reads [1/2] while the
	 * first is sent; once every detail is sent, the tallying's photos are uploaded.
	 */
	private void submitTallyingDetailIfNeed() {
		if (tallyingDetailIds.size() < detailList.size()) {
			int currentSubmitDetailIndex = tallyingDetailIds.size();
			TallyingDetail item = detailList.get(currentSubmitDetailIndex);
			curUploadTallyingDetail = item;
			tallyingDetailIds.add(item.associateFlag);
			uploadedFileIds.clear();
			submitTallyingDetailOrPics(item);
		} else {
			uploadedFileIds.clear();
			submitTallyingOrPics();
		}
	}

	private void submitTallyingDetailOrPics(TallyingDetail item) {
		// Uploads the cargo photos one per request in list order; each returned id re-enters this
		// method, and when ids exist for all photos the detail is added with them.
		if (uploadedFileIds.size() < item.cargoPics.size()) {
			int position = uploadedFileIds.size();
			File cargoFile = new File(item.cargoPics.get(position));
			submitTallyingDetailPic(cargoFile);
		} else {
			RequestHttp.addTallyingDetail(defaultCallbackHandler, item, uploadedFileIds);
		}
	}

	private void submitTallyingDetailPic(File cargoPicFile) {
		isUploadTallyingDetailPic = true;
		RequestHttp.uploadFile(defaultCallbackHandler, ActionConfig.Action.ADD_TALLYING_DETAIL.getName(), cargoPicFile);
	}

	/**
	 * The photo count is the after photo plus the extra photos; the before photo goes as a file
	 * argument of addTallying instead. With extras [f1, f2, null] the count is 3 and uploads go
	 * after photo, f1, f2 in that order.
	 */
	private void submitTallyingOrPics() {
		int tallyingPicsSize = getPicsRealCount() + 1;
		if (uploadedFileIds.size() < tallyingPicsSize) {
			isUploadTallyingDetailPic = false;
			int position = uploadedFileIds.size();
			File uploadFile;
			if (position == 0) {
				uploadFile = afterTallyPicFile;

			} else {
				uploadFile = extraPicFileList.get(position - 1);
			}
			RequestHttp.uploadFile(defaultCallbackHandler, ActionConfig.Action.ADD_TALLYING.getName(), uploadFile);
		} else {
			RequestHttp.addTallying(defaultCallbackHandler, tallying.jobId, tallying.containerNo, tallying.sealNo1, tallying.sealNo2, tallying.tallyAddress, tallying.tallyLatitude,
					tallying.tallyLongitude, beforeTallyPicFile, uploadedFileIds, tallyingDetailIds);
		}
	}

	@Override
	public void onRequestStarted(int functionId) {
		// The submit button stays disabled while any request runs and is enabled again in
		// onRequestAbsolutelyCompleted.
		submitBtn.setEnabled(false);
		if (functionId == 29) {
			int submittingNum = tallyingDetailIds.size();
			showLoadingDialog("正在提交理货清单[" + submittingNum + "/" + detailList.size() + "]");
		} else if (functionId == 28) {
			showLoadingDialog("正在提交理货操作");
		}
	}

	@Override
	public void onRequestAbsolutelyCompleted(int functionId) {
		submitBtn.setEnabled(true);
	}

	@Override
	public void onFinishedSucceed(int what, Object msgObj) {
		// Success of 29 advances to the next detail, 28 ends the whole submission, and 18 carries
		// a file id that continues whichever upload chain the flag names.
		switch (what) {
		case 29:
			submitTallyingDetailIfNeed();
			break;
		case 28:
			ToastUtil.showToast("理货成功！", Toast.LENGTH_SHORT);
			notifyUpdateTallying();
			break;
		case 18:
			String fileId = (String) msgObj;
			uploadedFileIds.add(fileId);
			if (isUploadTallyingDetailPic) {
				submitTallyingDetailOrPics(curUploadTallyingDetail);
			} else {
				submitTallyingOrPics();
			}
			break;
		default:
			break;
		}
	}

	private void notifyUpdateTallying() {
		// Local data is removed only after a direct submission; after caching, the cached requests
		// still reference these photo files.
		if (!isRequestCached) {
			TallyingTable.delete(jobId);
			FilePathUtil.deleteFile(beforeTallyPicFile);
			FilePathUtil.deleteFile(afterTallyPicFile);
			deleteTallyingExtraPics();
			for (int i = 0; i < detailList.size(); i++) {
				deleteTallyingDetailCargoPics(detailList.get(i).cargoPics);
			}
		}
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * The bound excludes the trailing null add entry.
	 */
	private void deleteTallyingExtraPics() {
		for (int i = 0; i < getPicsRealCount(); i++) {
			FilePathUtil.deleteFile(extraPicFileList.get(i));
		}
	}

	private void deleteTallyingDetailCargoPics(ArrayList<String> cargoPics) {
		if (cargoPics != null) {
			for (int picPathIndex = 0; picPathIndex < cargoPics.size(); picPathIndex++) {
				FilePathUtil.deleteFile(cargoPics.get(picPathIndex));
			}
		}
	}

	protected void onRequestErrored(int functionId) {
		super.onRequestErrored(functionId);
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

	/**
	 * The dialog is offered only when CacheUtils.needCache() allows it; otherwise the failure just
	 * ends the chain and the user can press submit again.
	 */
	private void showSaveDialog() {
		if (CacheUtils.needCache()) {
			if (saveDialog == null) {
				saveDialog = new QueRenDialog(this);
				saveDialog.setTitleText("失败提示");
				saveDialog.setContentText("提交失败！是否要继续完成该操作，稍候再提交？");
				saveDialog.setButtonFuntion(new QueRenDialog.QuerenInterface() {

					@Override
					public void button2function() {
						saveDialog.dismiss();
					}

					@Override
					public void button1function() {
						saveDialog.dismiss();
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
	 * Queues one detail request per detail with its cargo photo paths, then one tallying request
	 * holding the before photo path and the after photo followed by the extra photos, matching the
	 * upload order of a direct submission. It then finishes through the same success path and
	 * posts an event so job request caches refresh.
	 */
	private void addFailedRequest() {
		this.isRequestCached = true;
		ArrayList<String> associateFlagList = new ArrayList<String>();
		for (int i = 0; i < tallying.tallyingDetails.size(); i++) {
			TallyingDetail item = tallying.tallyingDetails.get(i);
			String[] cargoPics = new String[item.cargoPics.size()];
			item.cargoPics.toArray(cargoPics);
			RequestCacheTable.add(new RequestCache(29, RequestHttp.getAddTallyingDetailParams(item, null), null, cargoPics));
			associateFlagList.add(item.associateFlag);
		}

		String requestParams = RequestHttp.getTallyingParams(tallying.jobId, tallying.containerNo, tallying.sealNo1, tallying.sealNo2, tallying.tallyAddress, tallying.tallyLatitude,
				tallying.tallyLongitude, null, associateFlagList);
		String requestFilePath = beforeTallyPicFile.getAbsolutePath();
		String[] files = new String[getPicsRealCount() + 1];
		for (int i = 0; i < files.length; i++) {
			if (i == 0) {
				files[i] = afterTallyPicFile.getAbsolutePath();
			} else {
				int extraPicIndex = i - 1;
				files[i] = extraPicFileList.get(extraPicIndex).getAbsolutePath();
			}
		}
		RequestCacheTable.add(new RequestCache(28, requestParams, requestFilePath, files));
		onFinishedSucceed(28, null);
		notifyUpdateJobRequestCaches();
	}

	private void notifyUpdateJobRequestCaches() {
		EventBus.getDefault().post(true, "UPDATE_JOB_REQUEST_CACHE");
	}

	private void openZxingAct() {
		Intent openCameraIntent = new Intent(this, CaptureActivity.class);
		startActivityForResult(openCameraIntent, ActRequestCode.SCAN_CODE);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled; a cancelled camera or preview leaves the record
		// unchanged, and the base class always receives the result.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ActRequestCode.SUBMIT_TALLYING_DETAIL: {
				if (data != null && data.getSerializableExtra(TallyingDetail.class.getSimpleName()) != null) {
					TallyingDetail tallyingDetail = (TallyingDetail) data.getSerializableExtra(TallyingDetail.class.getSimpleName());
					// A non-negative position replaces the edited detail; -1 puts the new detail
					// at the top of the list.
					if (curTallyingDetailPosition >= 0) {
						tallying.tallyingDetails.set(curTallyingDetailPosition, tallyingDetail);
					} else {
						tallying.tallyingDetails.add(0, tallyingDetail);
					}
					TallyingTable.update(tallying);
					updateDetailList();
				}
				break;
			}
			case ActRequestCode.CAMERA: {
				// The capture is first copied out of tempFile into the upload folder, which sets
				// the file field that the branch below then shows and stores.
				saveImageToUploadPath();
				if (currentOperatePic == 1) {
					isTakePhoBef = true;
					beforeTallyingIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					beforeTallyingIv.setImageURI(Uri.fromFile(beforeTallyPicFile));
					tallying.beforeTallyPic = beforeTallyPicFile.getAbsolutePath();
					TallyingTable.update(tallying);
				} else if (currentOperatePic == 2) {
					isTakePhoAft = true;
					afterTallyingIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					afterTallyingIv.setImageURI(FileProvider7.getUriForFile(this, afterTallyPicFile));
					tallying.afterTallyPic = afterTallyPicFile.getAbsolutePath();
					TallyingTable.update(tallying);
				} else {
					// A new extra photo is inserted at the front, so the null add entry stays
					// last.
					extraPicFileList.add(0, currPhotoFile);
					updateTallyingExtraPics();
				}
				break;
			}
			case ActRequestCode.IMG_PREVIEW: {
				if (data != null && data.getSerializableExtra("newPhoto") != null) {
					if (currentOperatePic == 1) {
						beforeTallyPicFile = (File) data.getSerializableExtra("newPhoto");
						beforeTallyingIv.setImageURI(Uri.fromFile(beforeTallyPicFile));
						tallying.beforeTallyPic = beforeTallyPicFile.getAbsolutePath();
						TallyingTable.update(tallying);
					} else if (currentOperatePic == 2) {
						afterTallyPicFile = (File) data.getSerializableExtra("newPhoto");
						afterTallyingIv.setImageURI(Uri.fromFile(afterTallyPicFile));
						tallying.afterTallyPic = afterTallyPicFile.getAbsolutePath();
						TallyingTable.update(tallying);
					} else {
						// The preview returned a replacement photo, which takes the previewed
						// entry's place.
						extraPicFileList.set(currPicPosition, (File) data.getSerializableExtra("newPhoto"));
						updateTallyingExtraPics();
					}
				}
				break;
			}
			case ActRequestCode.SCAN_CODE: {
				if (data != null) {
					String sealNo = data.getStringExtra("result");
					// The flag set by whichever scan area was clicked decides which seal field
					// receives the result, and the cursor is placed after the scanned text.
					if (isScanSealNo1) {
						sealNo1Et.setText(sealNo);
						sealNo1Et.setSelection(sealNo.length());
					} else {
						sealNo2Et.setText(sealNo);
						sealNo2Et.setSelection(sealNo.length());
					}
				}
				break;
			}
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Rebuilds the stored path list from the file list minus the add entry, refreshes the grid and
	 * saves, so the record always matches what the grid shows.
	 */
	private void updateTallyingExtraPics() {
		ArrayList<String> extraPicPaths = new ArrayList<String>();
		for (int i = 0; i < getPicsRealCount(); i++) {
			extraPicPaths.add(i, extraPicFileList.get(i).getAbsolutePath());
		}
		tallying.extraPicPaths = extraPicPaths;
		picGVAdapter.notifyDataSetChanged();
		TallyingTable.update(tallying);
	}

	/**
	 * Each copy gets a millisecond timestamp name in the upload folder; if that folder cannot be
	 * resolved the screen finishes without copying.
	 */
	private void saveImageToUploadPath() {
		String toPath;
		try {
			toPath = FilePathUtil.getUploadPath() + System.currentTimeMillis() + ".jpeg";
		} catch (Exception e) {
			noSDCardExist();
			return;
		}
		if (currentOperatePic == 1) {
			beforeTallyPicFile = ImageCompressUtil.compressAndCopyImageFile(tempFile.getAbsolutePath(), toPath, 80);
		} else if (currentOperatePic == 2) {
			afterTallyPicFile = ImageCompressUtil.compressAndCopyImageFile(tempFile.getAbsolutePath(), toPath, 80);
		} else {
			currPhotoFile = ImageCompressUtil.compressAndCopyImageFile(tempFile.getAbsolutePath(), toPath, 80);
		}
	}

	/**
	 * A position of -1 opens an empty detail screen; any other position passes that detail for
	 * editing.
	 */
	private void intent2TallyingDetailAct(int position) {
		curTallyingDetailPosition = position;
		Intent intent = new Intent(this, Act_TallyingDetail.class);
		if (curTallyingDetailPosition >= 0) {
			intent.putExtra(TallyingDetail.class.getSimpleName(), detailList.get(position));
		}
		startActivityForResult(intent, ActRequestCode.SUBMIT_TALLYING_DETAIL);
	}

	private class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.submitBtn:
				preSubmitTallying();
				break;
			case R.id.beforeTallyIV:
				currentOperatePic = 1;
				if (isTakePhoBef) {
					startPreview(beforeTallyPicFile);
				} else {
					takePhoto();
				}
				break;
			case R.id.afterTallyIV:
				currentOperatePic = 2;
				if (isTakePhoAft) {
					startPreview(afterTallyPicFile);
				} else {
					takePhoto();
				}
				break;
			case R.id.addTallyingDetailBtn:
				intent2TallyingDetailAct(-1);
				break;
			case R.id.left_btn:
				finish();
				break;
			case R.id.scanSealNo1LL: {
				isScanSealNo1 = true;
				openZxingAct();
				break;
			}
			case R.id.scanSealNo2LL: {
				isScanSealNo1 = false;
				openZxingAct();
				break;
			}
			case R.id.videoBtn: {
				// Opens the video screen; the false argument is passed through to intent2Page as
				// given.
				intent2Page(Act_SubmitTallying.this, Act_Video.class, false);
				break;
			}
			case R.id.locationLL:
				// The guard skips a new search while isLocating is set.
				if (!isLocating) {
					getMyLocation();
				}
				break;
			default:
				break;
			}
		}
	}

	class MyItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			intent2TallyingDetailAct(position);
		}
	}

	class MyItemLongClick implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
			// 对话框只创建一次，删除位置需每次更新
			curDeleteDetailPosition = position;
			if (deleteDialog == null) {
				deleteDialog = new QueRenDialog(Act_SubmitTallying.this);
				deleteDialog.setTitleText("删除提示");
				deleteDialog.setContentText("删除货物信息？");
				deleteDialog.setButtonFuntion(new QueRenDialog.QuerenInterface() {

					@Override
					public void button2function() {
						deleteDialog.dismiss();
					}

					@Override
					public void button1function() {
						deleteDialog.dismiss();
						// The stored list is changed first; detailList still holds the old copy
						// until updateDetailList, so its entry at the same position is the removed
						// detail whose cargo photos are then deleted.
						tallying.tallyingDetails.remove(curDeleteDetailPosition);
						TallyingTable.update(tallying);
						deleteTallyingDetailCargoPics(detailList.get(curDeleteDetailPosition).cargoPics);
						updateDetailList();
						ToastUtil.showToast("删除成功", Toast.LENGTH_LONG);
					}
				});
			}
			if (!deleteDialog.isShowing()) {
				deleteDialog.show();
			}
			return true;
		}
	}

	private class PicItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			currPicPosition = position;
			// The last position is the add cell, and its index equals the real photo count; with
			// eight photos it is 8, equal to MAX_PICS_COUNT, so a toast is shown instead of the
			// camera.
			int lastPosition = extraPicFileList.size() - 1;
			if (position == lastPosition) {
				if (lastPosition == MAX_PICS_COUNT) {
					ToastUtil.showToast("最多只能拍摄" + MAX_PICS_COUNT + "张照片", Toast.LENGTH_SHORT);
				} else {
					currentOperatePic = 3;
					takePhoto();
				}
			} else {
				currentOperatePic = 3;
				startPreview(extraPicFileList.get(position));
			}
		}
	}

	private class PicItemLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			currPicPosition = position;
			// Long-clicking the add cell does nothing, since its position equals the real photo
			// count.
			if (position < getPicsRealCount()) {
				showDeleteDialog();
			}
			return true;
		}
	}

	protected void onDestroy() {
		// Only the shared camera file is deleted here; saved photos stay on disk for the stored
		// record.
		FilePathUtil.deleteFile(tempFile);
		super.onDestroy();
		if (poiSearchUtils != null) {
			poiSearchUtils.destroyLocation();
		}
	}
}
