/*
 * Collects an exception report for one job and sends it: the user picks a location from nearby
 * places, picks a reason and a type from fixed lists, enters a delay, takes up to eight photos and
 * may attach one MP3 voice note. On submit the photos are uploaded one at a time. Each success
 * appends a server file id and starts the next upload, and once the id count equals the photo
 * count a single report request carries the ids, the recording and the form values. picFileList,
 * fileIds and currPicPosition are shared by the grid listeners, the camera and preview results and
 * the upload chain, and every edit to the photo list trims fileIds so ids stay paired with photos
 * by index. A failed request can instead be cached for later sending, and onDestroy keeps the
 * photo and recording files only in that case.
 */
package com.garlerel.zjjk.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.navi.R;
import com.buihha.audiorecorder.Mp3Recorder;
import com.garlerel.eventbus.EventBus;
import com.garlerel.zjjk.adapter.PicGridViewAdapter;
import com.garlerel.zjjk.adapter.SimpleTextAdapter;
import com.garlerel.zjjk.bean.AddressPVModel;
import com.garlerel.zjjk.bean.Job;
import com.garlerel.zjjk.bean.RequestCache;
import com.garlerel.zjjk.db.RequestCacheTable;
import com.garlerel.zjjk.network.ActionConfig;
import com.garlerel.zjjk.network.RequestHttp;
import com.garlerel.zjjk.util.ActRequestCode;
import com.garlerel.zjjk.util.AMapPoiSearchUtils;
import com.garlerel.zjjk.util.AnimShakeUtil;
import com.garlerel.zjjk.util.CacheUtils;
import com.garlerel.zjjk.util.CustomDialogUtil;
import com.garlerel.zjjk.util.FilePathUtil;
import com.garlerel.zjjk.util.FileProvider7;
import com.garlerel.zjjk.util.ImageCompressUtil;
import com.garlerel.zjjk.util.Logger;
import com.garlerel.zjjk.util.ToastUtil;
import com.garlerel.zjjk.video.Act_Video;
import com.garlerel.zjjk.view.NoneScrollGridView;
import com.garlerel.zjjk.view.QueRenDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 异常上报
 */
public class Act_ReportException extends Act_Base{
	
	/**录音状态*/
	private enum RecordState{
		/**
		 * States of the voice note: INIT has no usable file, RECORDING is capturing, IDLE holds a
		 * finished file that can be played, and PLAYING returns to IDLE when playback stops or
		 * completes.
		 */
		INIT, RECORDING, IDLE, PLAYING
	}
	
	/**
	 * Limit on real photos; the add-photo item is not counted, so the grid holds at most nine
	 * entries.
	 */
	private final int MAX_PICS_COUNT = 8;
	
	private CheckBox workingCB;
	private EditText locationET;
	private EditText delayET;
	private EditText inputDescriptionET;
	private Button recordBtn;
	private Button videoBtn;
	
	private TextView exceptionReasonTV;
	private TextView exceptionTypeTV;
	private LinearLayout submitLL;
	
	private QueRenDialog deleteDialog;
	private QueRenDialog saveDialog;
	
	private Job curJob;
	
	private NoneScrollGridView picGV;
	private PicGridViewAdapter picGVAdapter;
	
	private String[] reasonArr;
	private String[] typeArr;
	
	private AMapPoiSearchUtils poiSearchUtils;
	
	private double longitude;
	private double latitude;
	private String locationAddress;
	
	private boolean isLocating;
	
	private boolean isRequestCached;
	
	/**
	 * Photos in display order, always ending with a null entry that the adapter shows as the
	 * add-photo item, so the real count is size minus one.
	 */
	private List<File> picFileList;
	
	private File tempFile;
	/**
	 * Set to the compressed copy of the last camera shot, or to the file returned by the preview
	 * screen.
	 */
	private File currPhotoFile;
	/**
	 * Grid position last clicked or long-clicked; the delete dialog and the preview result both
	 * act on this index.
	 */
	private int currPicPosition;
	
	/**文件服务器返回的文件id*/
	private ArrayList<String> fileIds;
	
	private Dialog recordDialog;
	private Dialog exceptionReasonOrTypeDialog;
	private TextView dialog_title;
	private Chronometer recordChronometer;
	private LinearLayout playLl;
	private TextView tipTv;
	private Button okBtn;
	private Button cancelBtn;
	
	
	private MediaPlayer mediaPlayer;
	
	private RecordState recordState;
	
	private Mp3Recorder mp3Recorder;
	private File recordFile;
	
	/**
	 * Length of the finished recording in milliseconds, reset to 0 whenever the state returns to
	 * INIT.
	 */
	private long recordingTime = 0;
	
	private List<AddressPVModel> locationList = new ArrayList<AddressPVModel>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.amap_navi_navi_sdk_multi_route_bubble_layout);
		// The callback handler is set up before any request is made, because the upload and report
		// calls pass defaultCallbackHandler.
		initHttpCallbackHandler();
		initView();
		initMonitor();
		// Runs last because it may finish the screen and it starts the location search, which
		// shows dialogs over the views set up above.
		initData();
	}
	
	private void initView(){
		findViewById(com.antong.truckmarket.R.id.right_btn).setVisibility(View.GONE);
		((TextView)findViewById(com.antong.truckmarket.R.id.title_tv)).setText("异常上报");
		
		workingCB = (CheckBox) findViewById(com.antong.truckmarket.R.id.workingCB);
		
		locationET = (EditText)findViewById(com.antong.truckmarket.R.id.locationET);
		// The address can't be typed; it is only filled from the location suggestion list or set
		// to the failure text.
		locationET.setEnabled(false);
		delayET = (EditText)findViewById(com.antong.truckmarket.R.id.delayET);
		recordBtn = (Button)findViewById(com.antong.truckmarket.R.id.recordBtn);
		videoBtn = (Button)findViewById(com.antong.truckmarket.R.id.videoBtn);
		inputDescriptionET = (EditText)findViewById(com.antong.truckmarket.R.id.inputDescriptionET);
		exceptionReasonTV = (TextView)findViewById(com.antong.truckmarket.R.id.exceptionReasonTV);
		exceptionTypeTV = (TextView)findViewById(com.antong.truckmarket.R.id.exceptionTypeTV);
		submitLL = (LinearLayout)findViewById(com.antong.truckmarket.R.id.submitLL);
		picGV = (NoneScrollGridView)findViewById(com.antong.truckmarket.R.id.picGV);
	}
	
	private void initMonitor(){
		ClickListener clickListener = new ClickListener();
		findViewById(com.antong.truckmarket.R.id.left_btn).setOnClickListener(clickListener);
		findViewById(com.antong.truckmarket.R.id.locationLL).setOnClickListener(clickListener);
		findViewById(com.antong.truckmarket.R.id.exceptionReasonLL).setOnClickListener(clickListener);
		findViewById(com.antong.truckmarket.R.id.exceptionTypeLL).setOnClickListener(clickListener);
		
		submitLL.setOnClickListener(clickListener);
		
		picGV.setOnItemClickListener(new PicItemClickListener());
		picGV.setOnItemLongClickListener(new PicItemLongClickListener());
		
		recordBtn.setOnClickListener(clickListener);
		videoBtn.setOnClickListener(clickListener);
	}
	
	/**
	 * Reads the job passed in the intent and prepares the temp photo file, the choice lists, the
	 * photo grid and the first location search; a missing job or an unusable storage path ends the
	 * screen.
	 */
	private void initData(){
		curJob = (Job) getIntent().getSerializableExtra("job");
		if(curJob == null){
			ToastUtil.showToast("数据出错", Toast.LENGTH_LONG);
			finish();
		}else{
			try {
				tempFile = new File(FilePathUtil.getTempImageFilePath());
			} catch (Exception e) {
				e.printStackTrace();
				noSDCardExist();
				return;
			}
			initExceptionReasonsAndTypes();
			initPicGV();
			getMyLocation();
		}
	}
	
	/** 初始化添加图片的gridview，并添加列表 */
	private void initPicGV(){
		picFileList = new ArrayList<File>();
		fileIds = new ArrayList<String>();
		//最后一个表示添加图片的item
		picFileList.add(null);
		picGVAdapter = new PicGridViewAdapter(this, picFileList);
		picGV.setAdapter(picGVAdapter);
	}
	
	private void initExceptionReasonsAndTypes(){
		reasonArr = new String[]{"交通拥堵", "交通事故", "车辆违章", "车辆故障", "箱体残损", "货物残损", "其它"};
		typeArr = new String[]{"提柜异常", "装货/送货异常", "车辆异常", "签收异常", "理货异常"};
	}
	
	private void noSDCardExist(){
		ToastUtil.showToast(getResources().getString(R.string.amap_navi_search_input_text_size), Toast.LENGTH_LONG); 
		finish();
	}
	
	/** 显示删除照片弹框 */
	private void showDeleteDialog(){
		if(deleteDialog == null){
			deleteDialog = new QueRenDialog(this);
			deleteDialog.setTitleText("删除提示");
			deleteDialog.setContentText("确定删除该照片？");
			deleteDialog.setButtonFuntion(new QueRenDialog.QuerenInterface(){
				@Override
				public void button1function() {
					deleteDialog.dismiss();
					File file = picFileList.remove(currPicPosition);
					file.delete();
					if(currPicPosition < fileIds.size()){
						//删除对应fileId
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
		if(!deleteDialog.isShowing()){
			deleteDialog.show();
		}
	}
	
	/**
	 * Returns the recorder UI to INIT, so it needs the dialog views that showRecordDialog creates.
	 */
	private void deleteRecordFile(){
		FilePathUtil.deleteFile(recordFile);
		updateRecordState(RecordState.INIT);
	}
	
	/** 显示录音弹框*/
	private void showRecordDialog(){
		if(recordDialog == null){
			recordDialog = CustomDialogUtil.getTwoBtnTimeDialog(this);
			
			dialog_title = (TextView)recordDialog.findViewById(com.antong.truckmarket.R.id.dialog_title);
			dialog_title.setText("补充说明-录音文件");

			recordChronometer = (Chronometer) recordDialog.findViewById(com.antong.truckmarket.R.id.chronometer);
			playLl = (LinearLayout) recordDialog.findViewById(com.antong.truckmarket.R.id.playLl);
			tipTv = (TextView) recordDialog.findViewById(com.antong.truckmarket.R.id.tipTv);
			
			okBtn = (Button)recordDialog .findViewById(com.antong.truckmarket.R.id.ok);
			cancelBtn = (Button)recordDialog .findViewById(com.antong.truckmarket.R.id.cancel);
			
			DialogBtnClickListener myClickListener = new DialogBtnClickListener();
			okBtn.setOnClickListener(myClickListener);
			cancelBtn.setOnClickListener(myClickListener);
			playLl.setOnClickListener(myClickListener);
			
			updateRecordState(RecordState.INIT);
		}
		if(!recordDialog.isShowing()){
			try {
				recordDialog.show();
				if(recordState == RecordState.INIT){
					startRecord();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**开始录音*/
	private void startRecord(){
		if(mp3Recorder == null){
			mp3Recorder = new Mp3Recorder();
		}
		//开始录音
		try {
			// The state is set first so the chronometer base is taken just before the recorder
			// starts; on any failure the partial file is deleted and the state goes back to INIT.
			updateRecordState(RecordState.RECORDING);
			recordFile = File.createTempFile("record_", ".mp3", FilePathUtil.getRecorderPath());
			mp3Recorder.startRecording(recordFile);
		}catch (Exception e) {
			e.printStackTrace();
			ToastUtil.showToast("录音出错，请重试", Toast.LENGTH_LONG);
			deleteRecordFile();
		}
	}
	
	/** 停止录音*/
	private void stopRecord(){
		
		//停止录音
		try {
			mp3Recorder.stopRecording();
			recordChronometer.stop();
			// Elapsed time since the base set on RECORDING; for example a base of 1000 ms and a
			// stop at 16000 ms gives 15000.
			recordingTime = SystemClock.elapsedRealtime() - recordChronometer.getBase();
			updateRecordState(RecordState.IDLE);
		} catch (IOException e) {
			e.printStackTrace();
			ToastUtil.showToast("录音出错，请重试", Toast.LENGTH_LONG);
			deleteRecordFile();
		}
	}
	
	/**播放录音*/
	private void startPlayingRecord(){
		if(mediaPlayer == null){
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					stopPlayingRecord();
				}
			});
		}
		mediaPlayer.reset();
		// Playback goes to the voice-call audio stream.
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		try {
			mediaPlayer.setDataSource(recordFile.getAbsolutePath());
			mediaPlayer.prepare();
			mediaPlayer.start();
			updateRecordState(RecordState.PLAYING);
		} catch (IOException e) {
			e.printStackTrace();
			ToastUtil.showToast("播放录音出错，请重试", Toast.LENGTH_LONG);
			stopPlayingRecord();
		}
	}
	
	/**停止播放录音*/
	private void stopPlayingRecord(){
		mediaPlayer.stop();
		updateRecordState(RecordState.IDLE);
	}
	
	/**
	 * Records the state and updates the dialog texts, the play area and the record button label to
	 * match.
	 */
	private void updateRecordState(RecordState recordState){
		this.recordState = recordState;
		switch (recordState) {
		case INIT:
			tipTv.setText("初始化录音");
			okBtn.setText("保存");
			cancelBtn.setText("取消");
			recordingTime = 0;
			recordBtn.setText("开始录音");
			// Nothing to play yet, so the play area is disabled until a recording exists.
			playLl.setEnabled(false);
			break;

		case RECORDING:
			recordChronometer.setBase(SystemClock.elapsedRealtime());
			recordChronometer.start();
			tipTv.setText("正在录音");
			playLl.setEnabled(false);
			break;
			
		case IDLE:
			tipTv.setText("点击播放");
			okBtn.setText("完成");
			cancelBtn.setText("删除");
			playLl.setEnabled(true);
			break;
		case PLAYING:
			tipTv.setText("点击停止");
			playLl.setEnabled(true);
			break;
		}
	}
	
	/** 异常原因或类型的选择弹框
	 * 
	 * @param title */
	private void showExceptionReasonOrTypeDialog(final String title, final String[] arr){
		exceptionReasonOrTypeDialog = CustomDialogUtil.getSimpleTextLVDialog(this, title);
		ListView lv = (ListView)exceptionReasonOrTypeDialog.findViewById(com.antong.truckmarket.R.id.simpleTextLV);
		SimpleTextAdapter adapter = new SimpleTextAdapter(this, arr);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(title.equals("异常原因")){
					exceptionReasonTV.setText(arr[position]);
				}else{
					exceptionTypeTV.setText(arr[position]);
				}
				exceptionReasonOrTypeDialog.dismiss();
			}
		});
		
		if(!exceptionReasonOrTypeDialog.isShowing()){
			try {
				exceptionReasonOrTypeDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/** 获得实际拍摄的照片的数量
	 * 
	 * @return */
	private int getPicsRealCount(){
		// Excludes the trailing null add-photo entry; for example two photos plus the add item
		// gives 3 - 1 = 2.
		return picFileList.size() - 1;
	}
	
	/**
	 * 提交报告
	 */
	private void preSubmit(){
		String exceptionType = exceptionTypeTV.getText().toString().trim();
		if(exceptionType.length() == 0){
			AnimShakeUtil.shake(exceptionTypeTV);
		}else{
			String exceptionReason = exceptionReasonTV.getText().toString().trim();
			if(exceptionReason.length() == 0){
				AnimShakeUtil.shake(exceptionReasonTV);
			}else{
				String delayTime = delayET.getText().toString().trim();
				if(delayTime.length() == 0){
					delayET.requestFocus();
					AnimShakeUtil.shake(delayET);
				}else{
					if(getPicsRealCount() < 1){
						ToastUtil.showToast("请至少拍摄一张照片", Toast.LENGTH_SHORT);
						AnimShakeUtil.shake(picGV);
					}else{
						uploadOrSubmit();
					}
				}
			}
		}
	}
	
	/** 上传或者提交异常上报
	 * 
	 */
	private void uploadOrSubmit(){
		//照片已全部上传则提交，否则继续上传下一张
		if(fileIds.size() == getPicsRealCount()){
			reportException();
		}else{
			uploadFile();
		}
	}
	
	/** 最终提交异常上报信息
	 * 
	 */
	private void reportException(){
		String exceptionReason = exceptionReasonTV.getText().toString().trim();
		String exceptionType = exceptionTypeTV.getText().toString().trim();
		String delayTimeStr = delayET.getText().toString().trim();
		String inputDescription = inputDescriptionET.getText().toString().trim();
		int delayTime = 0;
		try {
			// Text that is not an integer or is too large for an int leaves the delay at 0.
			delayTime = Integer.parseInt(delayTimeStr);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		int isWorking = workingCB.isChecked() ? 1 : 0;
		
		RequestHttp.reportException(defaultCallbackHandler, curJob.jobId, locationAddress, latitude, longitude, exceptionReason, exceptionType, delayTime, inputDescription, isWorking, recordFile, fileIds);
	}
	
	/**上传文件*/
	private void uploadFile(){
		// The next photo to send is the one just past the uploaded prefix, so its index equals the
		// id count.
		int position = fileIds.size();
		RequestHttp.uploadFile(defaultCallbackHandler, ActionConfig.Action.REPORT_EXCEPTION.getName(), picFileList.get(position));
	}
	
	/** 定位 */
	private void getMyLocation(){
		showLoadingDialog("正在定位");
		if(poiSearchUtils == null){
			poiSearchUtils = new AMapPoiSearchUtils(this, new PoiCallback());
		}
		poiSearchUtils.poiSearch();
	}
	
	/** 定位失败
	 * 
	 */
	private void processLocationFailed(){
		locationET.setText("定位失败");
		locationAddress = "定位失败";
		longitude = 0;
		latitude = 0;
		isLocating = false;
	}
	
	/**
	 * Coordinates come from onLocation while the address comes from the user's pick in the
	 * suggestion list; an error falls back to the failed state.
	 */
	private class PoiCallback implements AMapPoiSearchUtils.OnPoiCallback{

		@Override
		public void onSuccess(String[] address,
				List<AddressPVModel> poiInfoList) {
			dismissLoadingDialog();
			showLocationSuggesstionsDialog(poiInfoList);
		}

		@Override
		public void onError(String msg) {
			dismissLoadingDialog();
			processLocationFailed();
		}

		@Override
		public void onLocation(AddressPVModel poiInfo) {
			longitude = poiInfo.longitude;
			latitude = poiInfo.latitude;
		}
	}
	
	/** 显示位置建议弹框
	 * 
	 * @param poiInfos
	 */
	private void showLocationSuggesstionsDialog(List<AddressPVModel> poiInfos){
		final Dialog dialog = CustomDialogUtil.getSimpleTextLVDialog(this, "选择所在位置");
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				processLocationFailed();
			}
		});
		ListView lv = (ListView)dialog.findViewById(com.antong.truckmarket.R.id.simpleTextLV);
		final String[] addressArr = new String[poiInfos.size()];
		for(int i = 0; i < poiInfos.size(); i++){
			addressArr[i] = poiInfos.get(i).address;
		}
		lv.setAdapter(new SimpleTextAdapter(this, addressArr));
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				locationET.setTextColor(getResources().getColor(com.antong.truckmarket.R.color.black_3d3d3d));
				locationET.setText(addressArr[position]);
				locationAddress = addressArr[position];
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
	
	@Override
	public void onRequestStarted(int functionId) {
		submitLL.setEnabled(false);
		if(functionId == 18){
			int uploadingNum = fileIds.size() + 1;
			Logger.i("正在上传文件：" + uploadingNum + "/" + getPicsRealCount());
			showLoadingDialog("照片上传中[" + uploadingNum + "/" + getPicsRealCount() + "]");
		}else{
			super.onRequestStarted(functionId);
		}
	}
	
	@Override
	public void onRequestAbsolutelyCompleted(int functionId) {
		submitLL.setEnabled(true);
	}
	
	/**
	 * A function 18 result is cast to the new file id and appended before the chain continues;
	 * function 21 ends the screen.
	 */
	@Override
	public void onFinishedSucceed(int what, Object msgObj) {
		switch (what) {
		case 18:
			String fileId = (String)msgObj;
			fileIds.add(fileId);
			uploadOrSubmit();
			break;
		case 21:
			showToastAndDismissLoadingDialog("异常上报成功！");
			finish();
			break;
		}
	}
	
	@Override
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
	 * Offered only when CacheUtils.needCache() is true; confirming stores the report for later
	 * sending, declining leaves the form open.
	 */
	private void showSaveDialog(){
		if(CacheUtils.needCache()){
			if(saveDialog == null){
				saveDialog = new QueRenDialog(this);
				saveDialog.setTitleText("失败提示");
				saveDialog.setContentText("提交失败！是否要继续完成该操作，稍候再提交？");
				saveDialog.setButtonFuntion(new QueRenDialog.QuerenInterface(){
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
				try {
					saveDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void addFailedRequest() {
		String exceptionReason = exceptionReasonTV.getText().toString().trim();
		String exceptionType = exceptionTypeTV.getText().toString().trim();
		String delayTimeStr = delayET.getText().toString().trim();
		String inputDescription = inputDescriptionET.getText().toString().trim();
		int delayTime = 0;
		try {
			delayTime = Integer.parseInt(delayTimeStr);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		int isWorking;
		if(workingCB.isChecked()){
			isWorking = 1;
		}else{
			isWorking = 0;
		}
		
		// The request parameters are built with null in place of file ids; the photo paths and
		// recording path are stored beside them in the cache entry instead.
		String requestParams = RequestHttp.getReportExceptionParams(curJob.jobId, locationAddress, latitude, longitude, exceptionReason, exceptionType, delayTime, inputDescription, isWorking, null);
		
		String[] files = new String[getPicsRealCount()];
		for(int i = 0; i < files.length; i++){
			files[i] = picFileList.get(i).getAbsolutePath();
		}
		
		// A recording is stored only if its file still exists; otherwise the entry has no
		// recording.
		String recordPath = (recordFile != null && recordFile.exists()) ? recordFile.getAbsolutePath() : null;
		
		RequestCacheTable.add(new RequestCache(21, requestParams, recordPath, files));
		// Set before finishing so onDestroy keeps the photo and recording files that the cache
		// entry points to.
		isRequestCached = true;
		
		// The cached report is handled like a successful send, which shows the success toast and
		// finishes the screen.
		onFinishedSucceed(21, null);
		notifyUpdateJobRequestCaches();
	}
	
	/**通知有新的请求缓存的更新*/
	private void notifyUpdateJobRequestCaches(){
		EventBus.getDefault().post(true, "UPDATE_JOB_REQUEST_CACHE");
	}
	
	/**
	 * The old temp file is deleted first so the camera writes a fresh image; the result comes back
	 * in onActivityResult under CAMERA.
	 */
	private void takePhoto(){
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if(tempFile.exists() && tempFile.isFile()){
			tempFile.delete();
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider7.getUriForFile(this, tempFile));
		startActivityForResult(intent, ActRequestCode.CAMERA);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ActRequestCode.CAMERA:
			if(resultCode == RESULT_OK){
				saveImageToUploadPath();
				// New shots go to the front of the list, which keeps the add-photo entry last.
				picFileList.add(0, currPhotoFile);
				// Every photo moved up one index, so the ids (kept by index) no longer match: all
				// photos are sent again.
				fileIds.clear();
				picGVAdapter.notifyDataSetChanged();
			}
			break;

		case ActRequestCode.IMG_PREVIEW:
			if(resultCode == RESULT_OK  && data != null && data.getSerializableExtra("newPhoto") != null){
				// The preview screen may hand back a replacement file, which takes the place of
				// the photo at currPicPosition.
				currPhotoFile = (File) data.getSerializableExtra("newPhoto");
				picFileList.set(currPicPosition, currPhotoFile);
				// The replaced photo's id, and those after it, are dropped, so it is sent again.
				if(currPicPosition < fileIds.size()){
					fileIds.subList(currPicPosition, fileIds.size()).clear();
				}
				picGVAdapter.notifyDataSetChanged();
			}
			break;
		}
	}
	
	/** 保存拍摄图片到上传目录 */
	private void saveImageToUploadPath() {
		String toPath;
		try {
			// The file name comes from the current time in milliseconds; a failure to get the
			// upload directory ends the screen.
			toPath = FilePathUtil.getUploadPath() + System.currentTimeMillis() + ".jpeg";
		} catch (Exception e) {
			noSDCardExist();
			return;
		}
		//将拍摄的照片压缩后保存到上传路径下
		currPhotoFile = ImageCompressUtil.compressAndCopyImageFile(tempFile.getAbsolutePath(), toPath, 80);
	}
	
	@Override
	protected void onDestroy() {
		// A recording under way is stopped, which frees the microphone.
		if(recordState == RecordState.RECORDING){
			stopRecord();
		}
		// The camera temp file is always removed; the photos and the recording are kept only when
		// a cache entry refers to them.
		FilePathUtil.deleteFile(tempFile);
		
		if(!isRequestCached){
			if(picFileList != null){
				for(int i = 0; i < getPicsRealCount(); i++){
					FilePathUtil.deleteFile(picFileList.get(i));
				}
				picFileList.clear();
			}
			//删除录音
			FilePathUtil.deleteFile(recordFile);
		}
		
		// The player exists only if playback was started at least once.
		if(mediaPlayer != null){
			mediaPlayer.release();
		}
		
		super.onDestroy();
		//销毁定位
		if(poiSearchUtils != null){
			poiSearchUtils.destroyLocation();
		}
	}
	
	/** 点击监听器
	 */
	private class ClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case com.antong.truckmarket.R.id.left_btn:
					finish();
					break;
				case com.antong.truckmarket.R.id.recordBtn:
					showRecordDialog();
					break;
				case com.antong.truckmarket.R.id.videoBtn:
					intent2Page(Act_ReportException.this, Act_Video.class, false);
					break;
				case com.antong.truckmarket.R.id.exceptionReasonLL:
					showExceptionReasonOrTypeDialog("异常原因", reasonArr);
					break;
				case com.antong.truckmarket.R.id.exceptionTypeLL:
					showExceptionReasonOrTypeDialog("异常类型", typeArr);
					break;
				case com.antong.truckmarket.R.id.locationLL:
					if(!isLocating){
						getMyLocation();
					}
					break;
				case com.antong.truckmarket.R.id.submitLL:
					preSubmit();
					break;
			}
		}
	}
	
	/**
	 * OK stops a running recording but keeps the dialog open; pressed again, it stops playback,
	 * copies the elapsed time to the record button and closes. Cancel stops whatever is running
	 * and deletes the file. The play area toggles playback.
	 */
	private class DialogBtnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case com.antong.truckmarket.R.id.ok:
				if(recordState == RecordState.RECORDING){
					stopRecord();
				}else{
					if(recordState == RecordState.PLAYING){
						stopPlayingRecord();
					}
					recordBtn.setText(recordChronometer.getText());
					recordDialog.dismiss();
				}
				
				break;
			case com.antong.truckmarket.R.id.cancel:
				if(recordState == RecordState.RECORDING){
					stopRecord();
				}else if(recordState == RecordState.PLAYING){
					stopPlayingRecord();
				}
				deleteRecordFile();
				recordDialog.dismiss();
				break;
			case com.antong.truckmarket.R.id.playLl:
				if(recordState == RecordState.PLAYING){
					stopPlayingRecord();
				}else{
					startPlayingRecord();
				}
				break;
			}
		}
	}
	
	/** 图片grideView监听器
	 */
	private class PicItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Submit is disabled while a request runs, so photo edits are refused then, which
			// keeps fileIds from changing under the upload chain.
			if(!submitLL.isEnabled()){
				ToastUtil.showToast("数据提交中，请等待响应后再操作", Toast.LENGTH_LONG);
			}else{
				currPicPosition = position;
				int lastPosition = picFileList.size() - 1;
				if(position == lastPosition){
					// Reaching the add item at index 8 means eight real photos are already in the
					// list, for example nine entries including the add item.
					if(lastPosition == MAX_PICS_COUNT){
						ToastUtil.showToast("最多只能拍摄" + MAX_PICS_COUNT + "张照片", Toast.LENGTH_SHORT);
					}else{
						takePhoto();
					}
				}else{
					Intent intent = new Intent(Act_ReportException.this, Act_ImagePreview.class);
					intent.putExtra("photoFile", picFileList.get(position));
					startActivityForResult(intent, ActRequestCode.IMG_PREVIEW);
				}
			}
		}
	}
	
	private class PicItemLongClickListener implements AdapterView.OnItemLongClickListener{

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			currPicPosition = position;
			// Long clicks on the add-photo entry are ignored; returning true consumes the event
			// either way, so no plain click follows.
			if(position < getPicsRealCount()){
				showDeleteDialog();
			}
			return true;
		}
	}
}
