/*
 * Shows the driver's task screen: it hosts the task pager fragment, shows a banner counting cached
 * task operations not yet submitted, and lets the driver take a job by typing or scanning an order
 * number. Both ways of taking a job end in RequestHttp.receiveJobByBarcode, whose progress comes
 * back through callbackHandler; on success the pager fragment returns to its first page and
 * refreshes. The banner is recounted from RequestCacheTable at start, after each sync, and when a
 * true event arrives on the UPDATE_JOB_REQUEST_CACHE tag. Taking a job or syncing needs a
 * non-empty stored transition id.
 */
package com.garlerel.zjjk.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.antong.truckmarket.R;
import com.garlerel.eventbus.EventBus;
import com.garlerel.eventbus.Subscriber;
import com.garlerel.sortnetwork.android4task.UiHandler;
import com.garlerel.zjjk.db.RequestCacheTable;
import com.garlerel.zjjk.network.RequestHttp;
import com.garlerel.zjjk.network.SyncRequestCacheManager;
import com.garlerel.zjjk.util.ActRequestCode;
import com.garlerel.zjjk.util.DisplayUtil;
import com.garlerel.zjjk.util.SPTransitionUtil;
import com.garlerel.zjjk.util.SPUserUtil;
import com.garlerel.zjjk.util.ToastUtil;
import com.zxing.activity.CaptureActivity;

/**
 * 个人任务界面
 */
public class FragmentAct_MyTask extends FragmentAct_Base {
	private FragmentManager fm;
	private Button leftBtn;
	/** 1.MyTask的viewpager容器frag */
	private Frag_MyTaskVP myTaskVPFrag;

	private InputMethodManager inputMethodManager;
	private LinearLayout warningLL;
	private TextView warningTV;
	/**
	 * Built once in onCreate and reused on every tap of the right title button.
	 */
	private Dialog dialog;
	/**
	 * Tag under which the pager fragment is stored, so displayTaskFrag can find an instance the
	 * fragment manager already holds.
	 */
	private final String TAG_MY_TASK_VP = "tag_my_task_vp";

	/**
	 * Created in initMonitor with a JobRequestCachesCallback and used when the banner is tapped.
	 */
	private SyncRequestCacheManager syncRequestCacheManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_act_mytask);
		fm = getSupportFragmentManager();
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// initView must run first, because initMonitor attaches listeners to the views it looks up
		// and initData writes the banner count into warningLL and warningTV.
		initView();
		initMonitor();
		initData();
		// Lets receiveJobRequestCachesChanged get UPDATE_JOB_REQUEST_CACHE events; onDestroy
		// undoes this.
		EventBus.getDefault().register(this);

		dialog = getInputTwoBtnDialog(this);
	}

	/**
	 * 输入二个按钮的dialog
	 */
	public Dialog getInputTwoBtnDialog(Context activity) {
		final Dialog dialog = new Dialog(activity, com.amap.api.navi.R.style.amap_navi_poi_input_type_dest);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_input_two_btn, null);

		// The dialog is 12/13 of the display width; for example, 1080 px gives 12960 / 13 = 996 px
		// after integer division.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(DisplayUtil.getDisplayMetrics().x * 12 / 13,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setContentView(view, params);

		((TextView) dialog.findViewById(R.id.dialog_title)).setText("接单");

		final EditText dialog_input_et = (EditText) dialog.findViewById(R.id.dialog_input_et);

		dialog_input_et.setHint("请输入单号");
		String digits = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// Only ASCII letters and digits can be typed, so order numbers containing spaces or
		// symbols can only arrive through the scanner.
		dialog_input_et.setKeyListener(DigitsKeyListener.getInstance(digits));

		final ImageView img_scan = (ImageView) dialog.findViewById(R.id.img_scan);

		img_scan.setVisibility(View.VISIBLE);
		dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard();

				String text = dialog_input_et.getText().toString().trim();

				// The field is cleared before the check so the next opening starts empty; empty
				// input leaves the dialog open and shows a toast.
				dialog_input_et.setText("");

				if (!TextUtils.isEmpty(text)) {
					RequestHttp.receiveJobByBarcode(callbackHandler, text);
					dialog.dismiss();
				} else {
					ToastUtil.showToast("请输入单号", Toast.LENGTH_SHORT);
				}

			}
		});

		dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				dialog_input_et.setText("");
			}
		});

		img_scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The scanned code comes back through onActivityResult with
				// ActRequestCode.SCAN_CODE.
				openZxingAct();
			}
		});

		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	protected void hideSoftKeyboard() {
		// Does nothing when the window's soft input is already in the hidden state; the focus
		// check avoids asking a null view for its window token.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private void initView() {
		leftBtn = (Button) findViewById(R.id.left_btn);
		TextView titleTV = (TextView) findViewById(R.id.title_tv);
		String strName = SPUserUtil.getPersonName();
		String plateNum = SPTransitionUtil.getCurPlateNum();
		titleTV.setText(strName + "·" + plateNum);

		warningLL = (LinearLayout) findViewById(R.id.warningLL);
		warningTV = (TextView) findViewById(R.id.warningTV);
		// Stays hidden until initData counts the cached operations.
		warningLL.setVisibility(View.GONE);

	}

	private void initMonitor() {
		ClickListener clickListener = new ClickListener();
		leftBtn.setOnClickListener(clickListener);
		findViewById(R.id.right_btn).setOnClickListener(clickListener);
		warningLL.setOnClickListener(clickListener);

		syncRequestCacheManager = new SyncRequestCacheManager(this);
		syncRequestCacheManager.setSyncCallback(new JobRequestCachesCallback());
	}

	private void initData() {
		displayTaskFrag();
		updateJobRequestCaches();
	}

	/**
	 * Only a true event triggers a recount, so the false this activity posts after its own sync
	 * does not loop back into another recount here.
	 */
	@Subscriber(tag = "UPDATE_JOB_REQUEST_CACHE")
	private void receiveJobRequestCachesChanged(boolean event) {
		if (event) {
			updateJobRequestCaches();
		}
	}

	private void updateJobRequestCaches() {
		int count = RequestCacheTable.getJobRequestCachesCount();

		// With 3 cached operations the banner shows the count 3; a count of 0 hides it.
		if (count > 0) {
			warningLL.setVisibility(View.VISIBLE);
			warningTV.setText("您有" + count + "条任务操作未提交，点击提交");
		} else {// 当该用户的没有异常操作缓存时，就隐藏异常界面
			warningLL.setVisibility(View.GONE);
		}
	}

	/**
	 * 打开Zxing扫描
	 * 
	 */
	private void openZxingAct() {
		Intent openCameraIntent = new Intent(this, CaptureActivity.class);
		/**
		 * 扫描启动子Activity
		 */
		startActivityForResult(openCameraIntent, ActRequestCode.SCAN_CODE);

	}

	/**
	 * 接受扫描返回的数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as leaving the scanner without scanning, send
		// nothing; super is called in every case.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ActRequestCode.SCAN_CODE:
				if (data != null) {
					/**
					 * 读取扫描数据
					 */
					final String barcode = data.getStringExtra("result");

					// Unlike the dialog, an empty scan is dropped without a toast.
					if (!TextUtils.isEmpty(barcode)) {
						RequestHttp.receiveJobByBarcode(callbackHandler, barcode);
					}
				}
				break;

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 按钮点击监听 */
	private class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.left_btn:
				finish();
				break;
			case R.id.warningLL:
				// Uploading the cache, like taking a job, needs a non-empty transition id.
				if (SPTransitionUtil.getTransitionId().length() > 0) {
					uploadJobRequestCaches();
				} else {
					ToastUtil.showToast("请先接车", Toast.LENGTH_SHORT);
				}
				
				break;

			case R.id.right_btn:

				if (SPTransitionUtil.getTransitionId().length() > 0) {
					dialog.show();
				} else {
					ToastUtil.showToast("请先接车", Toast.LENGTH_SHORT);
				}
				break;

			}

		}
	}

	private void uploadJobRequestCaches() {
		// If the manager starts an upload, the banner is disabled until onFinish re-enables it, so
		// a second tap cannot start another upload; otherwise the count is refreshed so the banner
		// matches the table.
		if (syncRequestCacheManager.startUploadJobRequestCachesIfNeed()) {
			warningLL.setEnabled(false);// 开启同步时，禁掉按钮
		} else {
			updateJobRequestCaches();
		}
	}

	private class JobRequestCachesCallback implements SyncRequestCacheManager.SyncRequestCallback {

		@Override
		public void onStart(String info) {
			showLoadingDialog(info);
		}

		@Override
		public void onFinish(boolean isSuccess, String info) {
			if (isSuccess) {
				showToastAndDismissLoadingDialog("缓存任务操作提交成功！");
			} else {
				showToastAndDismissLoadingDialog(info);
			}
			// Recounting after both success and failure keeps the banner in step with the table.
			updateJobRequestCaches();

			warningLL.setEnabled(true);// 同步结束后，放开按钮

			notifyUpdateJobRequestCaches();
		}

		@Override
		public void onSessionError() {
			onFinishedSessionErrored(0);
		}
	}

	/** 跟新任务操作的异常缓存 */
	private void notifyUpdateJobRequestCaches() {
		EventBus.getDefault().post(false, "UPDATE_JOB_REQUEST_CACHE");
	}

	UiHandler callbackHandler = new UiHandler() {

		@Override
		public void receiverMessage(Message msg) {
			// arg1 carries the request phase, arg2 the result code inside phase 500, what the
			// request id and obj the message text.
			switch (msg.arg1) {
			case 100:// 请求开始
				onRequestStarted(msg.what);
				break;
			case 500:// 请求结束

				switch (msg.arg2) {
				case 1:// 成功
					showToastAndDismissLoadingDialog("接单成功");
					// After a successful job pickup, the pager jumps to its first page and
					// reloads.
					myTaskVPFrag.setCurrentItemZeroAndRefresh();
					break;

				case -3:// 数据过期
					// Concatenating with "" turns a null obj into the text "null" rather than
					// throwing.
					onFinishedDataExpired(msg.what, msg.obj + "");
					break;

				case -1:// 失败
					showToastAndDismissLoadingDialog(msg.obj + "");
					break;

				case -5:// 服务器错误
					onFinishedServerErrored(msg.what, msg.obj + "");
					break;

				case -2:// 会话错误
					onFinishedSessionErrored(msg.what);
					break;

				case -100:// 解析错误
					onFinishedParseErrored(msg.what);
					break;

				default:
					showToastAndDismissLoadingDialog(null);
					break;
				}
				// Runs after every result branch, including default; phases 600 and 700 also call
				// it, so only phase 100 skips it.
				onRequestAbsolutelyCompleted(msg.what);
				break;

			case 600:// 请求超时
				onRequestTimeOuted(msg.what);
				onRequestAbsolutelyCompleted(msg.what);
				break;

			case 700:// 请求出错
				onRequestErrored(msg.what);
				onRequestAbsolutelyCompleted(msg.what);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 1.显示MyTask的viewpager容器frag
	 */
	private void displayTaskFrag() {
		FragmentTransaction tranx = fm.beginTransaction();
		// Reuses a fragment the manager already holds under the tag, for example after the
		// activity is recreated, rather than adding a second one; replace then places it in
		// myTaskFragRL.
		myTaskVPFrag = (Frag_MyTaskVP) fm.findFragmentByTag(TAG_MY_TASK_VP);
		if (myTaskVPFrag == null) {
			myTaskVPFrag = new Frag_MyTaskVP();
		}

		tranx.replace(R.id.myTaskFragRL, myTaskVPFrag, TAG_MY_TASK_VP);
		tranx.commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate so the bus no longer delivers to this activity.
		EventBus.getDefault().unregister(this);

	}

}
