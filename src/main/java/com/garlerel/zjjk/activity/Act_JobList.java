/*
 * Shows the jobs of one truck order passed in the launching intent and moves that order through
 * its steps from a single bottom button. changeSubmitBtnContent picks the button's text from the
 * order status and, when the order has exactly one job, from that job's status and type.
 * submitClick dispatches on the same text, either to a RequestHttp call or to a follow-up screen
 * whose OK result advances the job status. Each success updates the shared truckOrder, writes it
 * to TruckOrderTable, redraws the list and button, and posts the order under the UPDATE_MY_TASK
 * tag. Arrival first runs a location search and address pick, and a failed request 9 can be cached
 * for a later resubmit.
 */
package com.garlerel.zjjk.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.navi.R;
import com.garlerel.eventbus.EventBus;
import com.garlerel.eventbus.Subscriber;
import com.garlerel.zjjk.adapter.JobAdapterNew;
import com.garlerel.zjjk.adapter.SimpleTextAdapter;
import com.garlerel.zjjk.bean.AddressPVModel;
import com.garlerel.zjjk.bean.Job;
import com.garlerel.zjjk.bean.JobStatus;
import com.garlerel.zjjk.bean.JobType;
import com.garlerel.zjjk.bean.RequestCache;
import com.garlerel.zjjk.bean.TruckOrder;
import com.garlerel.zjjk.bean.TruckOrderStatus;
import com.garlerel.zjjk.db.RequestCacheTable;
import com.garlerel.zjjk.db.TruckOrderTable;
import com.garlerel.zjjk.network.RequestHttp;
import com.garlerel.zjjk.util.AMapPoiSearchUtils;
import com.garlerel.zjjk.util.ActRequestCode;
import com.garlerel.zjjk.util.AnimShakeUtil;
import com.garlerel.zjjk.util.CacheUtils;
import com.garlerel.zjjk.util.CustomDialogUtil;
import com.garlerel.zjjk.util.SPRequestUtil;
import com.garlerel.zjjk.util.ToastUtil;
import com.garlerel.zjjk.view.QueRenDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的任务单的运单集合详情页
 */
public class Act_JobList extends Act_Base {

	/**
	 * Set in onCreate and cleared in onDestroy only while it still refers to this activity, so an
	 * older instance's teardown does not unset a newer one.
	 */
	public static Act_JobList instance = null;

	private ListView jobLV;
	private LinearLayout btnContainerLL;
	private Button rejectBtn, submitBtn;
	private TruckOrder truckOrder;
	/**
	 * The single job the bottom button acts on. It is assigned only in changeSubmitBtnContent,
	 * when the order has exactly one job and is not assigned or closed. The container, tallying,
	 * sign, loading, finish and arrive actions all read it.
	 */
	private Job job;
	private ArrayList<Job> jobList;
	private JobAdapterNew jobAdapter;
	private Dialog inputReasonDialog;
	private QueRenDialog saveDialog;
	/**
	 * Holds the parameter string returned by the last finishJob, dispatchCar or submitArrive call.
	 * addFailedRequest stores it in the request cache, so it must be set before a failure callback
	 * arrives.
	 */
	private String requestParams;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.amap_navi_lbs_naviguide_item_group);
		instance = this;

		initHttpCallbackHandler();
		initView();
		initMonitor();
		initData();
		// Registration lets receiveUpdateMyJob get UPDATE_MY_TASK posts until onDestroy
		// unregisters it.
		EventBus.getDefault().register(this);
	}

	private void initView() {
		((TextView) findViewById(com.antong.truckmarket.R.id.title_tv)).setText("任务单");
		findViewById(com.antong.truckmarket.R.id.right_btn).setVisibility(View.GONE);

		jobLV = (ListView) findViewById(com.antong.truckmarket.R.id.job_lv);
		btnContainerLL = (LinearLayout) findViewById(com.antong.truckmarket.R.id.btnContainerLL);
		rejectBtn = (Button) findViewById(com.antong.truckmarket.R.id.rejectBtn);
		submitBtn = (Button) findViewById(com.antong.truckmarket.R.id.submitBtn);
	}

	private void initMonitor() {
		ClickListener clickListener = new ClickListener();
		findViewById(com.antong.truckmarket.R.id.left_btn).setOnClickListener(clickListener);
		rejectBtn.setOnClickListener(clickListener);
		submitBtn.setOnClickListener(clickListener);
		jobLV.setOnItemClickListener(new ItemClickListener());
	}

	private void initData() {
		// The order arrives serialized under its class simple name, the same key this screen uses
		// when it opens the detail screen.
		truckOrder = (TruckOrder) getIntent().getSerializableExtra(TruckOrder.class.getSimpleName());
		if (truckOrder != null) {
			// When truckOrder.jobList is non-null, jobList is that same list object, so the
			// isTallying change below edits the order's own jobs.
			jobList = (truckOrder.jobList == null) ? new ArrayList<Job>() : truckOrder.jobList;

			// 任务类型为 1 的运单不需要理货
			for (int i = 0; i < jobList.size(); i++) {
				Job j = jobList.get(i);
				// A PICK_GOODS job that reaches ARRIVED therefore gets the 报装箱单 button instead of
				// 理货.
				if (j.jobType == JobType.PICK_GOODS.value) {
					j.isTallying = 0;
				}
			}

			jobAdapter = new JobAdapterNew(this, jobList);
			jobLV.setAdapter(jobAdapter);
			changeSubmitBtnContent();
		} else {
			ToastUtil.showToast("数据异常，请重试！", Toast.LENGTH_LONG);
			finish();
		}
	}

	/**
	 * 换按钮文字
	 */
	private void changeSubmitBtnContent() {
		// The text set here is the exact string submitClick matches on, so both places must change
		// together.
		TruckOrderStatus status = TruckOrderStatus.fromValue(truckOrder.status);
		switch (status) {
		// Only an assigned order shows both reject and accept. 接单 acts on the whole order through
		// mainJobId, so job is not needed here.
		case ASSIGNED:
			btnContainerLL.setVisibility(View.VISIBLE);
			submitBtn.setText("接单");
			rejectBtn.setVisibility(View.VISIBLE);
			break;
		case CANCEL:
		case SUSPENDED:
		case USELESS:
		case FINISHED:
		case UNKNOWN:
		case REJECT:
			btnContainerLL.setVisibility(View.GONE);
			break;
		default:
			// Step buttons apply only to a single-job order. With zero or several jobs the bar is
			// hidden, and items still open the detail screen on tap.
			if (jobList != null && jobList.size() == 1) {
				rejectBtn.setVisibility(View.GONE);
				job = jobList.get(0);
				// Cases that hide the bar leave btnText empty, so the hidden button carries empty
				// text that matches no case in submitClick.
				String btnText = "";
				JobType curJobType = JobType.fromValue(job.jobType);
				switch (JobStatus.fromValue(job.status)) {
				case DISPATCH_CAR:
				case ACCEPT_CONFIRM:
					if (curJobType == JobType.PICK_PERSON) {
						btnContainerLL.setVisibility(View.GONE);
					} else {
						btnText = "确认箱号";
					}
					break;
				case SUBMIT_CONTAINER_NO:
					btnText = "到达";
					break;
				// Trace: a SEND_GOODS job at ARRIVED with isTallying 0 gets 签收. With isTallying 1
				// it gets 理货 first; after tallying returns OK the job becomes TALLING, and that
				// case then gives 签收.
				case ARRIVED:
					if (job.isTallying == 1) {
						btnText = "理货";
					} else {
						if (curJobType == JobType.SEND_GOODS) {
							btnText = "签收";
						} else if (curJobType == JobType.ADD_TRAILER) {
							btnContainerLL.setVisibility(View.GONE);
						} else {
							btnText = "报装箱单";
						}
					}
					break;
				case TALLING:
					if (curJobType == JobType.SEND_GOODS) {
						btnText = "签收";
					} else if (curJobType == JobType.ADD_TRAILER) {
						btnContainerLL.setVisibility(View.GONE);
					} else {
						btnText = "报装箱单";
					}
					break;
				case ADD_TRAILER:
					btnText = "返场";
					break;
				// After signing or loading, a job that allows a trailer hides the bar; otherwise
				// the next step offered is 返场.
				case SIGNED:
				case LOADED:
					if (job.trailerAllowed == 1) {
						btnContainerLL.setVisibility(View.GONE);
					} else {
						btnText = "返场";
					}
					break;
				default:
					btnContainerLL.setVisibility(View.GONE);
					break;
				}
				submitBtn.setText(btnText);
			} else {
				btnContainerLL.setVisibility(View.GONE);
			}
			break;
		}
	}

	/**
	 * Bridges the location search to the arrive request. onLocation stores coordinates, onSuccess
	 * offers nearby addresses to pick from, and onError still submits arrival with zeroed
	 * coordinates.
	 */
	private class PoiCallback implements AMapPoiSearchUtils.OnPoiCallback {

		@Override
		public void onSuccess(String[] addressList, List<AddressPVModel> poiInfos) {
			dismissLoadingDialog();
			showLocationSuggesstionsDialog(poiInfos);
		}

		@Override
		public void onLocation(AddressPVModel poiInfo) {
			longitude = poiInfo.longitude;
			latitude = poiInfo.latitude;
		}

		@Override
		public void onError(String error) {
			dismissLoadingDialog();
			processLocationFailed("定位失败");
			// Arrival is sent even when location fails. It carries 0.0 for both coordinates and
			// the failure text as the address.
			submitArrive();
		}
	}

	private class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case com.antong.truckmarket.R.id.rejectBtn:
				rejectOrder();
				break;
			case com.antong.truckmarket.R.id.submitBtn:
				submitClick();
				break;
			case com.antong.truckmarket.R.id.left_btn:
				finish();
				break;
			}
		}
	}

	private void rejectOrder() {
		try {
			// The dialog and its OK listener are built once and reused on later reject taps.
			if (inputReasonDialog == null) {
				inputReasonDialog = CustomDialogUtil.getInputTwoBtnDialog(this, "拒绝接单？", "请输入拒绝理由");
				Button btn = (Button) inputReasonDialog.findViewById(com.antong.truckmarket.R.id.ok);
				final EditText editText = (EditText) inputReasonDialog.findViewById(com.antong.truckmarket.R.id.dialog_input_et);

				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String reason = editText.getText().toString().trim();
						// An empty or blank reason shakes the field and keeps the dialog open
						// instead of sending.
						if (reason.length() > 0) {
							submitRejectTruckOrder(reason);
							inputReasonDialog.dismiss();
						} else {
							AnimShakeUtil.shake(editText);
						}
					}
				});
			}
			if (!inputReasonDialog.isShowing()) {
				inputReasonDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void submitRejectTruckOrder(String returnReason) {
		// The outcome comes back through defaultCallbackHandler in the request callbacks below;
		// nothing local changes until then.
		RequestHttp.rejectTruckOrder(defaultCallbackHandler, truckOrder.mainJobId, returnReason);
	}

	private class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Each item opens the detail screen with the whole order plus the tapped job, under
			// the same simple-name keys this screen reads.
			Job jobItem = jobList.get(position);

			Intent intent = new Intent(Act_JobList.this, FragmentAct_TaskDetail.class);
			intent.putExtra(TruckOrder.class.getSimpleName(), truckOrder);
			intent.putExtra(Job.class.getSimpleName(), jobItem);
			startActivity(intent);
		}
	}

	/**
	 * 底部按钮点击事件
	 */
	private void submitClick() {
		// Dispatch is by the visible label, so any label from changeSubmitBtnContent that is
		// missing here makes the tap do nothing.
		String submitText = submitBtn.getText().toString();
		switch (submitText) {
		case "接单":
			acceptOrder();
			break;
		case "到达":
			locateForArrive();
			break;
		case "确认箱号":
			confirmContainerNo();
			break;
		case "签收":
			submitSign();
			break;
		case "理货":
			submitTallying();
			break;
		case "报装箱单":
			loadedGoods();
			break;
		case "返场":
			submitFinish();
			break;
		case "发车":
			dispatchTruckAndSendMessage();
			break;
		}
	}

	private void confirmContainerNo() {
		Intent intent = new Intent(this, Act_ConfirmContainerNo.class);
		intent.putExtra("job", job);
		// Each follow-up screen is started for a result, and onActivityResult maps its request
		// code to the job's next status.
		startActivityForResult(intent, ActRequestCode.SUBMIT_CONTAINER);
	}

	private void locateForArrive() {
		submitBtn.setEnabled(true);
		getMyLocation();
	}

	private void submitTallying() {
		Intent intent = new Intent(this, Act_SubmitTallying.class);
		intent.putExtra("job", job);
		startActivityForResult(intent, ActRequestCode.SUBMIT_TALLYING);
	}

	private void submitSign() {
		Intent intent = new Intent(this, Act_SubmitReceipt.class);
		intent.putExtra("job", job);
		intent.putExtra("assignTime", truckOrder.assignTime);
		startActivityForResult(intent, ActRequestCode.SIGN_RECEIPT);
	}

	private void loadedGoods() {
		Intent intent = new Intent(this, Act_SubmitPickingList.class);
		intent.putExtra("job", job);
		intent.putExtra("assignTime", truckOrder.assignTime);
		startActivityForResult(intent, ActRequestCode.SUBMIT_PICKING_LIST);
	}

	private void submitFinish() {
		// Stored in requestParams so that a failure can be cached by addFailedRequest.
		requestParams = RequestHttp.finishJob(defaultCallbackHandler, job.jobId);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A follow-up screen that is canceled or fails leaves the job status and cache untouched.
		if (resultCode == Activity.RESULT_OK) {
			JobStatus jobStatus = null;
			switch (requestCode) {
			case ActRequestCode.SUBMIT_TALLYING: // 理货
				jobStatus = JobStatus.TALLING;
				break;
			case ActRequestCode.SUBMIT_CONTAINER: // 确认箱号
				jobStatus = JobStatus.SUBMIT_CONTAINER_NO;
				break;
			case ActRequestCode.SUBMIT_PICKING_LIST: // 报装箱单
				jobStatus = JobStatus.LOADED;
				break;
			case ActRequestCode.SIGN_RECEIPT: // 签收
				jobStatus = JobStatus.SIGNED;
				break;
			}

			// Order matters: the status is written and stored before the UI reads it, and then the
			// order is posted. This screen's own receiver ignores the post because it is the same
			// object.
			updateStatus(jobStatus);
			refreshTruckOrderUi();
			EventBus.getDefault().post(truckOrder, "UPDATE_MY_TASK");
		}
	}

	/**
	 * Changes the shared job, passes it to truckOrder.updateJobStatus, then persists the whole
	 * order in TruckOrderTable.
	 */
	private void updateStatus(JobStatus jobStatus) {
		job.status = jobStatus.getValue();
		truckOrder.updateJobStatus(job);
		TruckOrderTable.update(truckOrder);
	}

	/**
	 * 接单
	 */
	private void acceptOrder() {
		RequestHttp.acceptConfirm(defaultCallbackHandler, truckOrder.mainJobId);
	}

	private void dispatchTruckAndSendMessage() {
		// Only the dispatchCar parameters are kept for caching; the delivery message request is
		// sent alongside without them.
		requestParams = RequestHttp.dispatchCar(defaultCallbackHandler, truckOrder.mainJobId);
		RequestHttp.sendDeliveryMessage(defaultCallbackHandler, truckOrder.mainJobId);
	}

	@Override
	protected void onRequestStarted(int functionId) {
		// Requests with function id 34 skip the base class start handling; all others use it.
		if (functionId != 34) {
			super.onRequestStarted(functionId);
		}
	}

	@Override
	protected void onFinishedDataExpired(int functionId, String resMsg) {
		super.onFinishedDataExpired(functionId, resMsg);

		// When the data is reported expired, every locally stored order is removed and the saved
		// last query time is reset to 0.
		TruckOrderTable.deleteAll();
		SPRequestUtil.setMyJobLastQueryTime(0L);
	}

	@Override
	protected void onRequestErrored(int functionId) {
		super.onRequestErrored(functionId);
		// Only function id 9 offers to save the failed request for later, here and in the timeout
		// and server-error callbacks; other ids get just the base handling.
		if (functionId == 9) {
			showSaveDialog(functionId);
		}
	}

	@Override
	protected void onRequestTimeOuted(int functionId) {
		super.onRequestTimeOuted(functionId);
		if (functionId == 9) {
			showSaveDialog(functionId);
		}
	}

	@Override
	protected void onFinishedServerErrored(int functionId, String resMsg) {
		super.onFinishedServerErrored(functionId, resMsg);
		if (functionId == 9) {
			showSaveDialog(functionId);
		}
	}

	/**
	 * 是否要允许网络数据缓存到本地
	 *
	 * @param requestId
	 */
	private void showSaveDialog(final int requestId) {
		// Nothing is offered unless CacheUtils.needCache() allows caching.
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
						// Confirming stores the request and then treats it as succeeded, so the
						// screen moves on as if the server had accepted it.
						saveDialog.dismiss();
						addFailedRequest(requestId);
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

	private void addFailedRequest(int requestId) {
		// Built from requestParams, which holds the parameters of the most recent request that set
		// it.
		RequestCache requestCache = new RequestCache(requestId, requestParams, null, null);
		RequestCacheTable.add(requestCache);
		// Reusing the success path applies the same local status change, toast and navigation as a
		// real success.
		onFinishedSucceed(requestId, null);
		notifyUpdateJobRequestCaches();
	}

	/**
	 * 通知刷新待提交的请求缓存
	 */
	private void notifyUpdateJobRequestCaches() {
		EventBus.getDefault().post(true, "UPDATE_JOB_REQUEST_CACHE");
	}

	@Override
	protected void onFinishedSucceed(int functionId, Object resMsg) {
		String toast = "";
		TruckOrderStatus status = null;
		switch (functionId) {
		// Function id 9 updates the order, then returns early and opens the detail screen for the
		// first job; an empty list skips only the navigation.
		case 9:
			toast = "发车成功！";
			status = TruckOrderStatus.DISPATCH_CAR;
			showToastAndDismissLoadingDialog(toast);
			updateTruckOrder(status);
			if (jobList != null && jobList.size() > 0) {
				Job jobItem = jobList.get(0);
				Intent intent = new Intent(this, FragmentAct_TaskDetail.class);
				intent.putExtra(TruckOrder.class.getSimpleName(), truckOrder);
				intent.putExtra(Job.class.getSimpleName(), jobItem);
				startActivity(intent);
			}
			return;
		case 13:
			toast = "任务已成功完成！";
			status = TruckOrderStatus.FINISHED;
			// The job is marked finished first, then the order status is updated below.
			updateStatus(JobStatus.FINISHED);
			break;
		case 25:
			toast = "接受成功！";
			status = TruckOrderStatus.ACCEPT_CONFIRM;
			break;
		case 11:
			toast = "到达成功！";
			// Function id 11 changes only the job, not the order status, and posts the order
			// directly instead of going through updateTruckOrder.
			updateStatus(JobStatus.ARRIVED);
			refreshTruckOrderUi();
			EventBus.getDefault().post(truckOrder, "UPDATE_MY_TASK");
			showToastAndDismissLoadingDialog(toast);
			return;
		case 27:
			toast = "拒绝成功！";
			status = TruckOrderStatus.REJECT;
			break;
		}

		showToastAndDismissLoadingDialog(toast);
		updateTruckOrder(status);
	}

	/**
	 * 修改运单状态
	 *
	 * @param status
	 */
	private void updateTruckOrder(TruckOrderStatus status) {
		truckOrder.status = status.getValue();
		truckOrder.onStatusChanged();

		// A rejected order is dropped from the table and a history refresh is posted; every other
		// status overwrites the stored row.
		if (status == TruckOrderStatus.REJECT) {
			TruckOrderTable.deleteById(truckOrder.mainJobId);
			notifyUpdateMyFinishTruckOrder();
		} else {
			TruckOrderTable.update(truckOrder);
		}

		refreshTruckOrderUi();

		notifyUpdateMyTruckOrder();
	}

	private void refreshTruckOrderUi() {
		jobAdapter.notifyDataSetChanged();
		changeSubmitBtnContent();
	}

	private void notifyUpdateMyTruckOrder() {
		EventBus.getDefault().post(truckOrder, "UPDATE_MY_TASK");
	}

	@Subscriber(tag = "UPDATE_MY_TASK")
	private void receiveUpdateMyJob(TruckOrder truckOrder) {
		// Identity check: posts of this same object, including this screen's own, are skipped. A
		// different object replaces the order and refills the list in place, so the adapter keeps
		// its list.
		if (this.truckOrder != truckOrder) {
			this.truckOrder = truckOrder;
			jobList.clear();
			jobList.addAll(truckOrder.jobList);
			refreshTruckOrderUi();
		}
	}

	private void notifyUpdateMyFinishTruckOrder() {
		EventBus.getDefault().post(true, "UPDATE_HISTORY_TASK");
	}

	private double longitude, latitude;
	private String locationAddress = "";
	private List<AddressPVModel> locationList = new ArrayList<> ();

	/**
	 * Coordinates are sent as text, so a position that was never located goes out as 0.0.
	 */
	private void submitArrive() {
		requestParams = RequestHttp.submitArrive(defaultCallbackHandler, job.jobId, longitude + "", latitude + "",
				locationAddress);
	}

	private AMapPoiSearchUtils poiSearchUtils;
	private void getMyLocation() {
		// The loading dialog is dismissed by onSuccess, onError or processLocationFailed.
		showLoadingDialog("正在定位");

		// The search helper is created once and reused, and onDestroy releases it.
		if (poiSearchUtils == null) {
			poiSearchUtils = new AMapPoiSearchUtils(this, new PoiCallback());
		}
		poiSearchUtils.poiSearch();
	}

	private void processLocationFailed(String toast) {
		// Resets all three location fields and re-enables the button, so a later submit cannot
		// carry a stale address or position.
		locationAddress = "定位失败";
		longitude = 0;
		latitude = 0;
		submitBtn.setEnabled(true);
		showToastAndDismissLoadingDialog(toast);
	}

	private void showLocationSuggesstionsDialog(List<AddressPVModel> poiInfos) {
		final Dialog dialog = CustomDialogUtil.getSimpleTextLVDialog(this, "选择所在位置");
		// Outside taps cannot close the list. Cancelling it counts as a failed location and sends
		// no arrival.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				processLocationFailed("已为您取消请求");
			}
		});

		ListView lv = (ListView) dialog.findViewById(com.antong.truckmarket.R.id.simpleTextLV);
		// Addresses are copied in the same order as poiInfos, so a tapped position maps back to
		// its address.
		final String[] addressArr = new String[poiInfos.size()];
		for (int i = 0; i < poiInfos.size(); i++) {
			addressArr[i] = poiInfos.get(i).address;
		}
		lv.setAdapter(new SimpleTextAdapter(this, addressArr));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				// The chosen address is paired with the coordinates last stored by onLocation.
				locationAddress = addressArr[position];
				submitArrive();
			}
		});
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		// Unregistering before super.onDestroy stops UPDATE_MY_TASK deliveries to this screen; the
		// location helper is released afterwards.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
		if (poiSearchUtils != null) {
			poiSearchUtils.destroyLocation();
		}
	}
}
