/*
 * Shows the jobs of one truck order passed in through the launching Intent and lets the driver
 * accept, reject or dispatch that order. Button clicks send requests through RequestHttp with the
 * shared defaultCallbackHandler, and the base class's callbacks then land in onFinishedSucceed.
 * That method maps the request id to a new TruckOrderStatus, stores the order in TruckOrderTable
 * and announces the change over EventBus. When request 9, whose success path reports a dispatch,
 * errors, times out or is refused by the server, the user may cache it in RequestCacheTable and
 * carry on as if it had succeeded. The activity also subscribes to "UPDATE_MY_TASK" so that an
 * order changed elsewhere replaces the one on screen.
 */
package com.garlerel.zjjk.activity;

import android.app.Dialog;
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
import com.garlerel.zjjk.bean.Job;
import com.garlerel.zjjk.bean.RequestCache;
import com.garlerel.zjjk.bean.TruckOrder;
import com.garlerel.zjjk.bean.TruckOrderStatus;
import com.garlerel.zjjk.db.RequestCacheTable;
import com.garlerel.zjjk.db.TruckOrderTable;
import com.garlerel.zjjk.network.RequestHttp;
import com.garlerel.zjjk.util.AnimShakeUtil;
import com.garlerel.zjjk.util.CacheUtils;
import com.garlerel.zjjk.util.CustomDialogUtil;
import com.garlerel.zjjk.util.SPRequestUtil;
import com.garlerel.zjjk.util.ToastUtil;
import com.garlerel.zjjk.view.QueRenDialog;

import java.util.ArrayList;

public class Act_JobListOld extends Act_Base {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so
     * destroying an older instance never clears a newer one.
     */
    public static Act_JobListOld instance;
    /**
     * The same list object is handed to the adapter, so receiveUpdateMyJob refills it in place and
     * the adapter sees the new items.
     */
    private ArrayList<Job> jobList;
    private JobAdapterNew jobAdapter;
    private ListView jobLV;

    private TruckOrder truckOrder;
    private LinearLayout btnContainerLL;
    private Button rejectBtn;
    private Button submitBtn;
    private Dialog inputReasonDialog;
    /**
     * Filled only by dispatchTruckAndSendMessage, so a cached failed request carries the
     * parameters of the latest dispatch.
     */
    private String requestParams;
    private QueRenDialog saveDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amap_navi_lbs_naviguide_item_group);
        instance = this;
        // The callback handler must exist before anything can send a request, and initView must
        // run before initMonitor and initData because both use the views it looks up.
        initHttpCallbackHandler();
        initView();
        initMonitor();
        initData();
        // Registration also happens when initData has already called finish() for a missing order;
        // onDestroy unregisters in either case.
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
        // The extra key is the simple class name, the same key used when this order is passed on
        // to FragmentAct_TaskDetail.
        truckOrder = (TruckOrder) getIntent().getSerializableExtra(
                TruckOrder.class.getSimpleName());
        if (truckOrder == null) {
            ToastUtil.showToast("数据异常，请重试！", Toast.LENGTH_LONG);
            finish();
        } else {
            // A null job list becomes an empty list so the adapter and the later clear/addAll
            // never see null.
            jobList = truckOrder.jobList==null?new ArrayList<Job>():truckOrder.jobList;
            jobAdapter = new JobAdapterNew(this, jobList);
            jobLV.setAdapter(jobAdapter);
            changeSubmitBtnContent();
        }
    }

    /**
     * ASSIGNED keeps both buttons and labels submit as accept; ACCEPT_CONFIRM labels it as
     * dispatch and hides reject; any other status hides the whole button row, so after a reject or
     * dispatch no action is left.
     */
    private void changeSubmitBtnContent() {
        TruckOrderStatus status = TruckOrderStatus.fromValue(truckOrder.status);
        switch (status) {
            case ASSIGNED:
                submitBtn.setText("接单");
                break;
            case ACCEPT_CONFIRM:
                submitBtn.setText("发车");
                rejectBtn.setVisibility(View.GONE);
                break;

            default:
                btnContainerLL.setVisibility(View.GONE);
                break;
        }
    }

    private void rejectOrder() {
        try {
            // The dialog and its OK listener are built once and reused on later reject clicks.
            if (inputReasonDialog == null) {
                inputReasonDialog = CustomDialogUtil.getInputTwoBtnDialog(this, "拒绝接单？", "请输入拒绝理由");
                final Button btn = (Button) inputReasonDialog.findViewById(com.antong.truckmarket.R.id.ok);
                final EditText editText = (EditText) inputReasonDialog.findViewById(com.antong.truckmarket.R.id.dialog_input_et);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String reason = editText.getText().toString().trim();
                        // A reason that is empty after trimming only shakes the field and leaves
                        // the dialog open.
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
        RequestHttp.rejectTruckOrder(defaultCallbackHandler, truckOrder.mainJobId, returnReason);
    }

    private void submitClick() {
        // Every status other than ASSIGNED dispatches; since the row is visible only for ASSIGNED
        // and ACCEPT_CONFIRM, that means ACCEPT_CONFIRM.
        TruckOrderStatus status = TruckOrderStatus.fromValue(truckOrder.status);
        if (status == TruckOrderStatus.ASSIGNED) {
            acceptOrder();
        } else {
            dispatchTruckAndSendMessage();
        }
    }

    private void acceptOrder() {
        RequestHttp.acceptConfirm(defaultCallbackHandler, truckOrder.mainJobId);
    }

    private void dispatchTruckAndSendMessage() {
        // Two requests go out back to back, and only the dispatch call's parameters are kept for a
        // possible cache entry.
        requestParams = RequestHttp.dispatchCar(defaultCallbackHandler, truckOrder.mainJobId);
        RequestHttp.sendDeliveryMessage(defaultCallbackHandler, truckOrder.mainJobId);
    }

    @Override
    protected void onRequestStarted(int functionId) {
        // request 34 runs without the default loading handling
        if (functionId != 34) {
            super.onRequestStarted(functionId);
        }
    }

    @Override
    protected void onFinishedDataExpired(int functionId, String reason) {
        super.onFinishedDataExpired(functionId, reason);
        // Every locally stored truck order is dropped and the stored last query time is zeroed, so
        // no cached order outlives the expired data.
        TruckOrderTable.deleteAll();

        SPRequestUtil.setMyJobLastQueryTime(0);
    }

    @Override
    protected void onRequestErrored(int functionId) {
        super.onRequestErrored(functionId);
        // Only request 9 offers the save-for-later dialog; other failures get just the base class
        // handling.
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
    protected void onFinishedServerErrored(int functionId, String reason) {
        super.onFinishedServerErrored(functionId, reason);
        if (functionId == 9) {
            showSaveDialog(functionId);
        }
    }

    private void showSaveDialog(final int requestId) {
        // When CacheUtils.needCache() is false nothing is shown and the failure stays with the
        // base class handling.
        if (CacheUtils.needCache()) {
            // The dialog is built once, so its callback keeps the requestId of the first call;
            // every caller here passes 9.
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

    // caches the failed request for a later retry and treats it as done locally
    private void addFailedRequest(int requestId) {
        RequestCache requestCache =
                new RequestCache(
                        requestId,
                        requestParams,
                        null,
                        null);
        RequestCacheTable.add(requestCache);

        // Running the success path with a null payload sets DISPATCH_CAR, stores the order and
        // opens the detail page as a real success would.
        onFinishedSucceed(requestId, null);

        // Posts true under this tag so subscribers elsewhere can reload the request cache.
        notifyUpdateJobRequestCaches();
    }

    private void notifyUpdateJobRequestCaches() {
        EventBus.getDefault().post(true, "UPDATE_JOB_REQUEST_CACHE");
    }

    @Override
    protected void onFinishedSucceed(int what, Object msgObj) {
        // Ids 25 and 27 set a status and fall through to the shared toast and update below; 9 does
        // the same itself, then opens the first job and returns early; any other id returns with
        // no change. msgObj is not read.
        String successStr = "";
        TruckOrderStatus status = null;
        switch (what) {
            case 25:
                successStr = "接受成功！";
                status = TruckOrderStatus.ACCEPT_CONFIRM;
                break;
            case 27:
                successStr = "拒绝成功！";
                status = TruckOrderStatus.REJECT;
                break;
            case 9:
                successStr = "发车成功！";
                status = TruckOrderStatus.DISPATCH_CAR;
                showToastAndDismissLoadingDialog(successStr);

                updateTruckOrder(status);

                // With an empty job list the dispatch still updates the order but opens no detail
                // page.
                if (jobList != null && jobList.size() > 0) {
                    Job jobItem = jobList.get(0);
                    Intent intent = new Intent(this, FragmentAct_TaskDetail.class);
                    intent.putExtra(TruckOrder.class.getSimpleName(), truckOrder);
                    intent.putExtra(Job.class.getSimpleName(), jobItem);
                    startActivity(intent);
                }
                return;
            default:
                // the delivery message (34), sent with the dispatch, changes no status
                return;
        }
        showToastAndDismissLoadingDialog(successStr);

        updateTruckOrder(status);
    }

    /**
     * The new status is applied to the in-memory order first; REJECT then deletes its row and
     * refreshes the history list, while any other status rewrites the row.
     */
    private void updateTruckOrder(TruckOrderStatus status) {
        truckOrder.status = status.getValue();
        truckOrder.onStatusChanged();
        if(status == TruckOrderStatus.REJECT) {
            TruckOrderTable.deleteById(truckOrder.mainJobId);
            notifyUpdateMyFinishTruckOrder();
        } else {
            TruckOrderTable.update(truckOrder);
        }
        refreshTruckOrderUi();

        // This activity also receives the post, but it carries the same reference as
        // this.truckOrder, so receiveUpdateMyJob skips reloading here.
        notifyUpdateMyTruckOrder();
    }

    private void refreshTruckOrderUi() {
        jobAdapter.notifyDataSetChanged();
        changeSubmitBtnContent();
    }

    private void notifyUpdateMyTruckOrder() {
        EventBus.getDefault().post(truckOrder, "UPDATE_MY_TASK");
    }

    private void notifyUpdateMyFinishTruckOrder() {
        EventBus.getDefault().post(true, "UPDATE_HISTORY_TASK");
    }

    @Subscriber(tag = "UPDATE_MY_TASK")
    private void receiveUpdateMyJob(TruckOrder truckOrder) {
        // Reference comparison: only a different object, even one for the same order, replaces the
        // displayed order.
        if(this.truckOrder != truckOrder) {
            this.truckOrder = truckOrder;
            // Clearing and refilling keeps the list instance the adapter was built on.
            jobList.clear();
            jobList.addAll(truckOrder.jobList);
            refreshTruckOrderUi();
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes jobList directly because the adapter was built on that list.
            Job jobItem = jobList.get(position);
            Intent intent = new Intent(Act_JobListOld.this, FragmentAct_TaskDetail.class);
            intent.putExtra(TruckOrder.class.getSimpleName(), truckOrder);
            intent.putExtra(Job.class.getSimpleName(), jobItem);
            startActivity(intent);
        }
    }

    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case com.antong.truckmarket.R.id.left_btn:
                    finish();
                    break;
                case com.antong.truckmarket.R.id.rejectBtn:
                    rejectOrder();
                    break;
                case com.antong.truckmarket.R.id.submitBtn:
                    submitClick();
                    break;
            }
        }
    }


    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
