/*
 * Lets the user confirm a job's container number and photograph the container before submitting.
 * It reads a Job from the launching intent and requires a front photo; a side photo is optional.
 * With a side photo, submitting takes two requests: request 18 uploads the side photo, and its
 * success handler passes the returned id into request 10, which sends the numbers and the front
 * photo. When a request errors, times out or gets a server error, a dialog may offer to store
 * request 10 in the cache table and then take the success path. Photo files are deleted on destroy
 * unless the request was cached, because the cache refers to them by path.
 */
package com.garlerel.zjjk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.navi.R;
import com.garlerel.eventbus.EventBus;
import com.garlerel.zjjk.bean.Job;
import com.garlerel.zjjk.bean.JobType;
import com.garlerel.zjjk.bean.RequestCache;
import com.garlerel.zjjk.bean.Tallying;
import com.garlerel.zjjk.db.RequestCacheTable;
import com.garlerel.zjjk.db.TallyingTable;
import com.garlerel.zjjk.network.ActionConfig;
import com.garlerel.zjjk.network.RequestHttp;
import com.garlerel.zjjk.util.ActRequestCode;
import com.garlerel.zjjk.util.AnimShakeUtil;
import com.garlerel.zjjk.util.CacheUtils;
import com.garlerel.zjjk.util.EditTextInputLowerToUpper;
import com.garlerel.zjjk.util.FilePathUtil;
import com.garlerel.zjjk.util.FileProvider7;
import com.garlerel.zjjk.util.ImageCompressUtil;
import com.garlerel.zjjk.util.ToastUtil;
import com.garlerel.zjjk.view.QueRenDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * 确认箱号
 * Act_ConfirmContainerNo
 */
public class Act_ConfirmContainerNo extends Act_Base {
	private Job curJob;
	/**
	 * Set once the failed request has been stored in the cache table; onDestroy reads it to keep
	 * the photo files the cached entry points to.
	 */
	private boolean isRequestCached;
	
	/**View**/
	private View viewSealNo, viewLine2;
	private Button leftBtn, rightBtn;
	
	private EditText containerNoTv, sealNoTV;
	private ImageView frontContainerIV, sideContainerIV;
	private LinearLayout submitLL;
	
	private QueRenDialog saveDialog;
	
	/**相机**/
	private final int FRONT_PIC = 0;
	private final int SIDE_PIC = 1;
	private boolean isTakeFrontPic, isTakeSidePic;
	/**
	 * Tells which photo the next camera or preview result belongs to. The click listener sets it
	 * before launching either activity, and onActivityResult and saveImageToUploadPath read it.
	 */
	private int currentOperatePic;
	/**
	 * The camera writes here for both photos; each capture is compressed into a new upload file,
	 * so the next capture can overwrite this one.
	 */
	private File tempFile;
	private File frontPicFile, sidePicFile;
	
	/**请求**/
	private String containerNo, sealNo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.amap_navi_api_trafficbar);
		initHttpCallbackHandler();
		
		initView();
		initMonitor();
		initData();
	}
	
	/**
	 * 初始化view
	 * 
	 */
	private void initView(){
		viewSealNo =findViewById(com.antong.truckmarket.R.id.view_sealNo);
		viewLine2=findViewById(com.antong.truckmarket.R.id.view_line2);
		leftBtn = (Button) findViewById(com.antong.truckmarket.R.id.left_btn);
		rightBtn = (Button) findViewById(com.antong.truckmarket.R.id.right_btn);
		rightBtn.setVisibility(View.GONE);
		((TextView)findViewById(com.antong.truckmarket.R.id.title_tv)).setText("确认箱号");
		
		containerNoTv = (EditText) getView(com.antong.truckmarket.R.id.containerNoTv);
		sealNoTV = (EditText) getView(com.antong.truckmarket.R.id.sealNoTV);
		frontContainerIV = (ImageView) getView(com.antong.truckmarket.R.id.frontContainerIV);
		sideContainerIV = (ImageView) getView(com.antong.truckmarket.R.id.sideContainerIV);
		submitLL = (LinearLayout) getView(com.antong.truckmarket.R.id.submitLL);
	}
	
	/**
	 * 初始化控件监听器
	 * 
	 */
	private void initMonitor(){
		ClickListener clickListener = new ClickListener();
		leftBtn.setOnClickListener(clickListener);
		submitLL.setOnClickListener(clickListener);
		frontContainerIV.setOnClickListener(clickListener);
		sideContainerIV.setOnClickListener(clickListener);
		EditTextInputLowerToUpper lowerToUpper = new EditTextInputLowerToUpper();
		containerNoTv.setTransformationMethod(lowerToUpper);
		sealNoTV.setTransformationMethod(lowerToUpper);
	}
	
	/**
	 * 初始化需要展示的数据
	 * 
	 */
	private void initData() {
		// finish() does not end this method, so the else branch is what stops the field reads
		// below from running on a null job.
		curJob = (Job) getIntent().getSerializableExtra("job");
		if(curJob==null){
			ToastUtil.showToast("数据出错", Toast.LENGTH_LONG);
			finish();
		}else{
			// For send-goods jobs, the container and seal numbers come from the job and are
			// locked. Other jobs let the user type a container number of at most 7 characters and
			// hide the seal row. For those jobs the disabled seal field holds placeholder dashes,
			// and preSubmitContainer reads them as the seal number.
			if(curJob.jobType == JobType.SEND_GOODS.value){
				containerNoTv.setHint("请输入集装箱号");
				containerNoTv.setText(curJob.containerNo);
				sealNoTV.setText(TextUtils.isEmpty(curJob.sealNo)?"":curJob.sealNo);
				containerNoTv.setEnabled(false);
				sealNoTV.setEnabled(false);
			}else{
				containerNoTv.setText(TextUtils.isEmpty(curJob.containerNo)?"":curJob.containerNo);
				containerNoTv.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
				viewSealNo.setVisibility(View.GONE);
				viewLine2.setVisibility(View.GONE);
				sealNoTV.setText("- - - - - - - - - - - - -");
				sealNoTV.setEnabled(false);
			}
			// If no temp image path can be obtained, the screen closes, because takePhoto writes
			// the camera output to tempFile.
			try {
				tempFile = new File(FilePathUtil.getTempImageFilePath());
			} catch (Exception e) {
				e.printStackTrace();
				noSDCardExist();
			}
		}
	}
	
	/**
	 * 没有正确的SD卡，直接退出当前界面
	 * 
	 */
	private void noSDCardExist(){
		ToastUtil.showToast(getResources().getString(R.string.amap_navi_search_input_text_size), Toast.LENGTH_LONG);
		finish();
	}
	
	private void startPreview(File photoFile){
		Intent intent = new Intent(this, Act_ImagePreview.class);
		intent.putExtra("photoFile", photoFile);
		startActivityForResult(intent, ActRequestCode.IMG_PREVIEW);
	}
	
	/**
	 * 预提交检测
	 * 
	 */
	private void preSubmitContainer(){
		containerNo = containerNoTv.getText().toString().trim();
		sealNo = sealNoTV.getText().toString().trim();
		// Checks run in order: the container number first (required only for jobs that are not
		// send-goods, since send-goods values are prefilled), then the front photo; the side photo
		// is optional.
		if(curJob.jobType != JobType.SEND_GOODS.value && TextUtils.isEmpty(containerNo)){
			AnimShakeUtil.shake(containerNoTv);
			ToastUtil.showToast("请输入集装箱号", Toast.LENGTH_SHORT);
		}else if(!isTakeFrontPic){
			AnimShakeUtil.shake(frontContainerIV);
			ToastUtil.showToast("请拍摄正面照片", Toast.LENGTH_SHORT);
		}else{
			if(isTakeSidePic){
				// The upload runs as request 18, and onFinishedSucceed then calls
				// submitContainerNo with the returned id, so the submit starts only after the
				// upload succeeds.
				RequestHttp.uploadFile(defaultCallbackHandler, ActionConfig.Action.SUBMIT_CONTAINER_NO.getName(), sidePicFile);
			}else{
				submitContainerNo(null);
			}
		}
	}
	
	/**
	 * 提交箱号信息
	 * @param fileIds
	 * 
	 */
	private void submitContainerNo(ArrayList<String> fileIds){
		// Business type is "qrxh" for send-goods jobs and "bxh" otherwise; addFailedRequest uses
		// the same rule so a cached request matches a direct one.
		String businessType = curJob.jobType == JobType.SEND_GOODS.value ? "qrxh" :"bxh";
		RequestHttp.submitContainerNo(defaultCallbackHandler, curJob.jobId, null, null, containerNo, sealNo , null, null, null, null, businessType, frontPicFile, fileIds);
	}
	
	/**
	 * 请求开始执行
	 * 
	 */
	@Override
	public void onRequestStarted(int RequestFunctionId){
		// Disabled at the start of each request and enabled again in onRequestAbsolutelyCompleted,
		// so repeated taps can't start a second submit while one is running.
		submitLL.setEnabled(false);
		// 18: 图片上传
		if (RequestFunctionId == 18) {
			// The photo upload gets its own loading message; every other request id falls back to
			// the base class handling.
			showLoadingDialog("图片上传中");
		}else{
			super.onRequestStarted(RequestFunctionId);
		}
	}
	
	/**
	 * 请求绝对执行完毕
	 * 
	 */
	@Override
	public void onRequestAbsolutelyCompleted(int RequestFunctionId) {
		submitLL.setEnabled(true);
	}

	@Override
	public void onFinishedSucceed(int RequestFunctionId, Object obj) {
		switch (RequestFunctionId) {
		case 10: // 确认箱号
			// For tallying jobs, a tallying row keyed by job id is stored locally before the
			// screen closes.
			if(curJob.isTallying==1){ //理货业务
				saveTallyingInfo();
			}
			showToastAndDismissLoadingDialog("确认箱号成功！");
			notifyUpdateJob();
			break;
		case 18: // 图片上传
			// The upload result is cast to the file id string and wrapped in a one-element list
			// for the fileIds argument.
			String fileId = (String) obj;
			ArrayList<String> fileIds = new ArrayList<String>();
			fileIds.add(fileId);
			
			submitContainerNo(fileIds);
			break;
		}
	}
	
	/**
	 * 保存理货单信息
	 * 
	 */
	private void saveTallyingInfo(){
		TallyingTable.insert(new Tallying(curJob.jobId));
	}
	
	/**
	 * 更新当前job
	 * 
	 */
	private void notifyUpdateJob(){
		// RESULT_OK tells the caller that the job changed; the screen then closes.
		setResult(Act_Base.RESULT_OK);
		finish();
	}
	
	/**
	 * 请求遇到错误
	 * 
	 */
	@Override
	protected void onRequestErrored(int requestFunctionId){
		super.onRequestErrored(requestFunctionId);
		showSaveDialog();
	}
	
	/**
	 * 请求超时
	 * 
	 */
	@Override
	protected void onRequestTimeOuted(int requestFunctionId){
		super.onRequestTimeOuted(requestFunctionId);
		showSaveDialog();
	}
	
	/**
	 * 请求解析结果错误
	 * 
	 */
	@Override
	protected void onFinishedServerErrored(int requestFunctionId, String msg){
		super.onFinishedErrored(requestFunctionId, msg);
		showSaveDialog();
	}

	/**
	 * 
	 * 显示保存对话框
	 * 
	 */
	private void showSaveDialog(){
		// The retry-later dialog appears only when CacheUtils.needCache() is true; otherwise a
		// failure gets just the base class handling.
		if(CacheUtils.needCache()){
			// Built once and reused; the isShowing check keeps several failures in a row from
			// stacking dialogs.
			if(saveDialog==null){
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
			if(!saveDialog.isShowing()){
				// Any exception thrown while showing the dialog is printed and ignored.
				try {
					saveDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 
	 * 添加失败的任务
	 * 
	 */
	private void addFailedRequest(){
		String businessType = curJob.jobType == JobType.SEND_GOODS.value ? "qrxh" :"bxh";
		// Cached under request id 10, with params built without file ids. The front photo path is
		// stored next to the optional side photo path as a one-element array.
		RequestCache requestCache = new RequestCache(10, 
				RequestHttp.getSubmitContainerParams(curJob.jobId, null, null, containerNo, sealNo, null, null, null, null, businessType, null),
				frontPicFile.getAbsolutePath() ,sidePicFile == null ? null : new String[]{sidePicFile.getAbsolutePath()});
		RequestCacheTable.add(requestCache);
		isRequestCached = true;
		// Reuses the success handler for request 10, so the tallying row, toast, result code and
		// finish happen as if the submit had gone through.
		onFinishedSucceed(10, null);
		notifyUpdateJobRequestCaches();
	}
	
	
	/**
	 * 
	 * 更新订单请求列表
	 * 
	 */
	private void notifyUpdateJobRequestCaches(){
		// Posts true under this tag so subscribers to it can refresh their cached-request lists.
		EventBus.getDefault().post(true, "UPDATE_JOB_REQUEST_CACHE");
	}
	
	/**
	 * 创建文件并调用相机
	 * 
	 */
	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Removes the previous capture from the shared temp path before the camera writes to it.
		if(tempFile.exists() && tempFile.isFile()){
			tempFile.delete();
		}
		// EXTRA_OUTPUT makes the camera write the full image to tempFile, reached through the URI
		// from FileProvider7, instead of returning a thumbnail in the result intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider7.getUriForFile(this, tempFile));
		startActivityForResult(intent, ActRequestCode.CAMERA);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case ActRequestCode.CAMERA:
				// Compresses first, so frontPicFile or sidePicFile is set before the image view
				// loads it.
				saveImageToUploadPath();
				if(currentOperatePic == FRONT_PIC){
					isTakeFrontPic = true;
					frontContainerIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
					frontContainerIV.setImageURI(FileProvider7.getUriForFile(this, frontPicFile));
				}else{
					isTakeSidePic = true;
					sideContainerIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
					sideContainerIV.setImageURI(FileProvider7.getUriForFile(this, sidePicFile));
				}
				break;
			case ActRequestCode.IMG_PREVIEW:
				// The preview may return a replacement file under "newPhoto", which replaces the
				// current photo's file; without it the photo stays as it was.
				if(data!=null && data.getSerializableExtra("newPhoto")!=null){
					if(currentOperatePic == FRONT_PIC){
						frontPicFile = (File) data.getSerializableExtra("newPhoto");
						frontContainerIV.setImageURI(FileProvider7.getUriForFile(this, frontPicFile));
					}else{
						sidePicFile = (File) data.getSerializableExtra("newPhoto");
						sideContainerIV.setImageURI(FileProvider7.getUriForFile(this, sidePicFile));
					}
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 保存图片到自己指定的路径
	 * 
	 */
	private void saveImageToUploadPath(){
		String uploadImagePath;
		try {
			// Named after the current time in milliseconds, so each capture gets its own file in
			// the upload folder.
			uploadImagePath = FilePathUtil.getUploadPath() + System.currentTimeMillis() + ".jpeg";
		} catch (Exception e) {
			noSDCardExist();
			return;
		}
		if(currentOperatePic == FRONT_PIC){
			frontPicFile = ImageCompressUtil.compressAndCopyImageFile(tempFile.getAbsolutePath(), uploadImagePath, 80);
		}else{
			sidePicFile = ImageCompressUtil.compressAndCopyImageFile(tempFile.getAbsolutePath(), uploadImagePath, 80);
		}
	}

	@Override
	protected void onDestroy() {
		// The temp capture is always deleted.
		FilePathUtil.deleteFile(tempFile);
		if(!isRequestCached){ //只有当数据没有缓存起来，才在本界面删除本次上传的图片
			FilePathUtil.deleteFile(frontPicFile);
			FilePathUtil.deleteFile(sidePicFile);
		}
		super.onDestroy();
	}
	
	
	/**
	 * clickListener
	 * 
	 */
	private class ClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			switch (v.getId()) {
			case com.antong.truckmarket.R.id.frontContainerIV:
				currentOperatePic = FRONT_PIC;
				// Tapping a photo that has already been taken opens the preview instead of the
				// camera.
				if(isTakeFrontPic){
					startPreview(frontPicFile);
				}else{
					takePhoto();
				}
				break;
			case com.antong.truckmarket.R.id.sideContainerIV:
				currentOperatePic = SIDE_PIC;
				if(isTakeSidePic){
					startPreview(sidePicFile);
				}else{
					takePhoto();
				}
				break;
			case com.antong.truckmarket.R.id.submitLL:
				preSubmitContainer();
				break;
			case com.antong.truckmarket.R.id.left_btn:
				finish();
				break;
			}
		}
	}
}
