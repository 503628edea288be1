/*
 * Shows one job of a truck order as a detail screen and drives the driver's next step for it. The
 * host hands in the order and job through setJobData before onCreateView. onCreateView then binds
 * the views, wires the listeners, and fills the text from the job. It also picks which action
 * buttons show, and what they say, from the job's status and type. A click first uploads any
 * cached requests. It then opens a sub-activity whose RESULT_OK advances the status, or locates
 * the device, lets the user pick an address and sends a RequestHttp call. Each status change is
 * written into the order, saved through TruckOrderTable and announced over EventBus.
 */
package com.garlerel.zjjk.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.antong.truckmarket.R;
import com.garlerel.eventbus.EventBus;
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
import com.garlerel.zjjk.network.SyncRequestCacheManager;
import com.garlerel.zjjk.util.ActRequestCode;
import com.garlerel.zjjk.util.AMapPoiSearchUtils;
import com.garlerel.zjjk.util.CacheUtils;
import com.garlerel.zjjk.util.CustomDialogUtil;
import com.garlerel.zjjk.util.DateUtil;
import com.garlerel.zjjk.util.Logger;
import com.garlerel.zjjk.util.SPRequestUtil;
import com.garlerel.zjjk.util.ToastUtil;
import com.garlerel.zjjk.view.QueRenDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Relies on members inherited from Frag_Base or above: defaultCallbackHandler, the loading-dialog
 * helpers, and the request lifecycle hooks that are overridden below.
 */
public class Frag_TaskDetailOld extends Frag_Base {

    private View rootView;
    /**
     * Cast in onCreateView, so the hosting activity must be a FragmentAct_TaskDetail or inflation
     * fails with ClassCastException.
     */
    private FragmentAct_TaskDetail parentAct;

    /**
     * Both fields are set only by setJobData and are read from initData onward. A null job is
     * reported and closes the host. truckOrder is dereferenced without a check, so it must be
     * non-null whenever job is.
     */
    private Job job;
    private TruckOrder truckOrder;

    private TextView jobCode, billNo, containerNo,
    containerType, containerSize,
            jobType, containerDescription, deliveryDescription,
            destinationDescription, plateNum, goodsName, goodsType,
            goodsWeight, goodsCount, contactMan, contactPhone, remark, trailerNum,
            isTallyingTv;
    private Button stopBtn, submitBtn, estimateTimeBtn;

    private LinearLayout btnContainerLL;
    private RelativeLayout btnGenerateBarcodeRL,reservationcodeRL;

    /**
     * Resolved in initData before setTaskContent runs, because getDescriptionHtmlStr embeds it in
     * every description line.
     */
    private int darkBlueColor;   // 深蓝,蓝色提示描述

    private QueRenDialog saveDialog;
    /**
     * Holds the parameter string returned by the most recent RequestHttp call that assigns it.
     * addFailedRequest saves it under the failing request id, so it must belong to that same
     * request.
     */
    private String requestParams;

    private AMapPoiSearchUtils poiSearchUtils;
    /**
     * Coordinates come from PoiCallback.onLocation and the address from the picker dialog.
     * processLocationFailed resets them to the failure text and 0/0. An empty address is the only
     * case that blocks submitThrowTrailer.
     */
    private String locationAddress = "";
    private double longitude, latitude;
    private List<AddressPVModel> locationList = new ArrayList<AddressPVModel>();

    /**
     * Records which action asked for a location, so the asynchronous location callbacks know which
     * request to send afterwards.
     */
    private LocationBelong locationBelong;   // 位置所属的操作

    /**
     * Kept as a field because the action for the click may run later, in
     * JobRequestCachesCallback.onFinish, after cached requests finish uploading.
     */
    private int clickViewId;

    private SyncRequestCacheManager syncRequestCacheManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_task_detail, container, false);
        parentAct = (FragmentAct_TaskDetail) getActivity();
        // Order matters: the callback handler must exist before any request can fire. The views
        // must be bound before initMonitor and initData touch them. initData runs last because it
        // fills those views.
        initHttpCallbackHandler();
        initView();
        initMonitor();
        initData();
        return rootView;
    }

    /**
     * Only stores the references and does not refresh any view, so it has to be called before
     * onCreateView for the data to appear.
     */
    public void setJobData(TruckOrder truckOrder, Job job) {
        this.truckOrder = truckOrder;
        this.job = job;
    }

    private void initView() {
        jobCode = (TextView) rootView.findViewById(R.id.jobCode);
        billNo = (TextView) rootView.findViewById(R.id.billNo);
        containerNo = (TextView) rootView.findViewById(R.id.containerNo);
        containerType = (TextView) rootView.findViewById(R.id.containerType);
        containerSize = (TextView) rootView.findViewById(R.id.containerSize);
        jobType = (TextView) rootView.findViewById(R.id.jobType);
        containerDescription = (TextView) rootView.findViewById(R.id.containerDescription);
        deliveryDescription = (TextView) rootView.findViewById(R.id.deliveryDescription);
        destinationDescription = (TextView) rootView.findViewById(R.id.destinationDescription);
        plateNum = (TextView) rootView.findViewById(R.id.plateNum);
        goodsName = (TextView) rootView.findViewById(R.id.goodsName);
        goodsType = (TextView) rootView.findViewById(R.id.goodsType);
        goodsWeight = (TextView) rootView.findViewById(R.id.goodsWeight);
        goodsCount = (TextView) rootView.findViewById(R.id.goodsCount);
        contactMan = (TextView) rootView.findViewById(R.id.contactMan);
        contactPhone = (TextView) rootView.findViewById(R.id.contactPhone);
        remark = (TextView) rootView.findViewById(R.id.remark);
        trailerNum = (TextView) rootView.findViewById(R.id.trailerNum);
        isTallyingTv = (TextView) rootView.findViewById(R.id.isTallyingTv);

        stopBtn = (Button) rootView.findViewById(R.id.stopBtn);
        submitBtn = (Button) rootView.findViewById(R.id.submitBtn);
        estimateTimeBtn = (Button) rootView.findViewById(R.id.estimateTimeBtn);

        btnContainerLL = (LinearLayout) rootView.findViewById(R.id.btnContainerLL);
        btnGenerateBarcodeRL =(RelativeLayout)rootView.findViewById(R.id.generateBarcodeRL);
        reservationcodeRL =(RelativeLayout)rootView.findViewById(R.id.reservationcodeRL);
        // The reservation-code row starts hidden. Later code only enables or disables it and never
        // makes it visible.
        rootView.findViewById(R.id.reservationcodeRL).setVisibility(View.GONE);
    }

    private void initData() {
        // With no job the host is closed with a "data error" toast. The inflated view is still
        // returned, with its fields unfilled.
        if (job == null) {
            ToastUtil.showToast("数据错误", Toast.LENGTH_SHORT);
            parentAct.finish();
        } else {
            // Must precede setTaskContent, since the description HTML reads darkBlueColor.
            darkBlueColor = getResources().getColor(R.color.blue_0d345d);
            showOrHideBtnContent();
            setTaskContent(job);
        }
    }

    /**
     * Runs at start and again after every status change. No branch sets the button row back to
     * VISIBLE, so once hidden it stays hidden for this view.
     */
    private void showOrHideBtnContent() {
        JobStatus status = JobStatus.fromValue(job.status);
        if (status == JobStatus.UNKNOWN) {
            ToastUtil.showToast("异常任务：" + JobStatus.UNKNOWN.getStatusName(), Toast.LENGTH_LONG);
            btnContainerLL.setVisibility(View.GONE);
        } else {
            // Buttons are offered only while the order is in the dispatch state. A job that is not
            // the order's current one also loses its barcode and reservation rows.
            if (truckOrder.status != TruckOrderStatus.DISPATCH_CAR.getValue()){
                btnContainerLL.setVisibility(View.GONE);
            } else if (!truckOrder.isCurJobInTurn(job)) {
                btnGenerateBarcodeRL.setEnabled(false);
                reservationcodeRL.setEnabled(false);
                btnContainerLL.setVisibility(View.GONE);
            }
            // setSubmitBtnText still runs when the row was hidden just above, so the label stays
            // correct even if the row is not shown.
            if (job.hasFinished()) {
                btnContainerLL.setVisibility(View.GONE);
                estimateTimeBtn.setVisibility(View.GONE);
            } else {
                setSubmitBtnText(status);
            }
        }
    }

    /**
     * 设置执行按钮的文本
     *
     * @param jobStatus
     */
    private void setSubmitBtnText(JobStatus jobStatus) {
        // The third button is hidden first; only the non-tallying ARRIVED branch shows it again.
        // Example: an ARRIVED PICK_GOODS job with isTallying 0 gets "理货" on the submit button and
        // "完成装货" (finish loading) on the third button.
        estimateTimeBtn.setVisibility(View.GONE);
        String btnText = "";
        JobType curJobType = JobType.fromValue(job.jobType);
        int curWorkType = truckOrder.workType;

        switch (jobStatus) {
            case DISPATCH_CAR:
                // For a TWOWAY order, a PICK_GOODS job in dispatch goes straight to "到达" (arrive)
                // instead of reporting a container number. submitTaskOperate makes the same
                // choice.
                if (curJobType == JobType.ADD_TRAILER || (TruckOrder.WorkType.TWOWAY.getValue() == curWorkType && curJobType == JobType.PICK_GOODS)) {
                    btnText = "到达";
                } else if (curJobType == JobType.PICK_PERSON) {
                    btnText = "接人";
                } else if (curJobType == JobType.SEND_GOODS) {
                    btnText = "确认箱号";
                } else {
                    btnText = "报箱号";
                }
                break;
            case SUBMIT_CONTAINER_NO:   // 提交箱号后需要到达
                btnText = "到达";
                break;
            case ARRIVED:
                // Both branches label the submit button "理货" (tally). The difference is that
                // non-tallying jobs also get a third button that jumps to the type's finishing
                // step. checkRequestCaches dispatches that button with the same type chain.
                if (job.isTallying == 1) {
                    btnText = "理货";
                } else {
                    btnText = "理货";
                    estimateTimeBtn.setVisibility(View.VISIBLE);
                    if (curJobType == JobType.SEND_GOODS) {
                        estimateTimeBtn.setText("签收");
                    } else if (curJobType == JobType.PICK_GOODS) {
                        estimateTimeBtn.setText("完成装货");
                    } else if (curJobType == JobType.ADD_TRAILER) {
                        estimateTimeBtn.setText("加挂");
                    } else if (curJobType == JobType.PICK_EMPTY_CONTAINER) {
                        estimateTimeBtn.setText("完成");
                    }
                }
                break;
            case SIGNED:
            case LOADED:
                // trailerAllowed 1 offers "甩挂" (drop trailer), which leads to a located request.
                // Any other value offers "返场" (return), which finishes the job.
                if (job.trailerAllowed == 1) {
                    btnText = "甩挂";
                } else {
                    btnText = "返场";
                }
                break;
            case ADD_TRAILER:
                btnText = "返场";
                break;
            case PICK_PERSON:
                btnText = "送达";
                break;
            case TALLING:
                if (curJobType == JobType.SEND_GOODS) {
                    btnText = "签收";
                } else if (curJobType == JobType.PICK_GOODS) {
                    btnText = "完成装货";
                } else if (curJobType == JobType.ADD_TRAILER) {
                    btnText = "加挂";
                } else if (curJobType == JobType.PICK_EMPTY_CONTAINER) {
                    btnText = "完成";
                }
                break;
            // Statuses not listed leave the submit label empty.
            default:
                break;
        }
        submitBtn.setText(btnText);
    }

    private void showEstimateTimeBtn(JobType curJobType) {
        if (curJobType == JobType.SEND_GOODS) {    // 发货
            estimateTimeBtn.setVisibility(View.VISIBLE);
            estimateTimeBtn.setText("预计卸货时间");
        } else if (curJobType == JobType.PICK_GOODS) {   // 提货
            estimateTimeBtn.setVisibility(View.VISIBLE);
            estimateTimeBtn.setText("预计装货时间");
        }
    }

    /**
     * Builds three description lines (pickup, delivery, destination) with getDescriptionHtmlStr.
     * It then chooses which detail rows to show by job type. Example: containerTime 0,
     * containerTimeType 2 and a PICK_GOODS job give "无时间要求 准时 到 <place> 提箱".
     */
    private void setTaskContent(Job job) {
        JobType curJobType = JobType.fromValue(job.jobType);
        String containerDateStr = getTimeStr(job.containerTime);
        String containerTimeType = getTimeTypeStr(job.containerTimeType);
        String containerPlace = job.containerPlace;
        String containerStr;
        if (curJobType == JobType.PICK_PERSON) {
            containerStr = "接人";
        } else if (curJobType == JobType.ADD_TRAILER) {
            containerStr = "加挂";
        } else {
            containerStr = "提箱";
        }
        containerDescription.setText(Html
                .fromHtml(getDescriptionHtmlStr(containerDateStr, containerTimeType, containerPlace, containerStr)));

        String deliveryDateStr = getTimeStr(job.deliveryTime);
        String deliveryTimeType = getTimeTypeStr(job.deliveryTimeType);
        String deliveryPlace = job.deliveryPlace;
        // Types not listed here keep the delivery line unchanged from the layout.
        switch (curJobType) {
            case PICK_GOODS:  // 提货
                deliveryDescription.setText(Html.fromHtml(getDescriptionHtmlStr(deliveryDateStr, deliveryTimeType, deliveryPlace, "装货")));
                break;
            case SEND_GOODS:  // 发货
                deliveryDescription.setText(Html.fromHtml(getDescriptionHtmlStr(deliveryDateStr, deliveryTimeType, deliveryPlace, "配送")));
                break;
            case ADD_TRAILER:
            case PICK_PERSON: // 接人
            case PICK_EMPTY_CONTAINER:
                deliveryDescription.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        jobType.setText(curJobType.name);
        // bgColor is a color resource id, resolved here to an actual color.
        jobType.setBackgroundColor(getResources().getColor(curJobType.bgColor));
        String destinationDateStr = getTimeStr(job.destinationTime);
        String destinationTimeType = getTimeTypeStr(job.destinationTimeType);
        String destinationPlace = job.destinationPlace;
        String destinationType;
        if (curJobType == JobType.PICK_PERSON || curJobType == JobType.PICK_EMPTY_CONTAINER) {
            destinationType = "送达";
        } else {
            destinationType = "返场";
        }
        destinationDescription.setText(Html.fromHtml(getDescriptionHtmlStr(destinationDateStr, destinationTimeType, destinationPlace, destinationType)));
        if (job.isTallying == 1) {
            isTallyingTv.setVisibility(View.VISIBLE);
        } else {
            isTallyingTv.setVisibility(View.GONE);
        }
        // Runs once per view. Rows are only hidden or given text here, so the layout's default
        // visibility applies to every row a branch does not touch.
        if (curJobType == JobType.PICK_EMPTY_CONTAINER) {
            trailerNum.setText("挂车车牌：" + job.trailerNumber);
            billNo.setVisibility(View.GONE);
            containerNo.setVisibility(View.GONE);
            containerType.setText("箱体类型：" + job.containerType);
            containerSize.setText("箱体尺寸：" + job.containerSize);
            goodsName.setVisibility(View.GONE);
            goodsType.setVisibility(View.GONE);
            goodsWeight.setVisibility(View.GONE);
            goodsCount.setVisibility(View.GONE);
        } else if (curJobType == JobType.PICK_PERSON) {
            trailerNum.setVisibility(View.GONE);
            billNo.setVisibility(View.GONE);
            containerNo.setVisibility(View.GONE);
            containerType.setVisibility(View.GONE);
            containerSize.setVisibility(View.GONE);
            goodsName.setVisibility(View.GONE);
            goodsType.setVisibility(View.GONE);
            goodsWeight.setVisibility(View.GONE);
            goodsCount.setText("人员数量：" + job.goodsCount + " (人)");
        } else if (curJobType == JobType.ADD_TRAILER) {
            trailerNum.setText("挂车车牌：" + job.trailerNumber);
            billNo.setText("提单号码：" + job.billNo);
            containerNo.setText("集装箱号：" + job.containerNo);
            containerType.setVisibility(View.GONE);
            containerSize.setVisibility(View.GONE);
            goodsName.setVisibility(View.GONE);
            goodsType.setVisibility(View.GONE);
            goodsWeight.setVisibility(View.GONE);
            goodsCount.setVisibility(View.GONE);
        } else if (curJobType == JobType.SEND_GOODS) {
            trailerNum.setText("挂车车牌：" + job.trailerNumber);
            billNo.setText("提单号码：" + job.billNo);
            containerNo.setText("集装箱号：" + job.containerNo);
            containerType.setText("箱体类型：" + job.containerType);
            containerSize.setText("箱体尺寸：" + job.containerSize);
            goodsName.setText("货物名称：" + job.goodsName);
            goodsType.setText("货物类型：" + job.goodsType);
            goodsWeight.setText("货物重量：" + job.goodsWeight + " (公斤)");
            goodsCount.setText("货物数量：" + job.goodsCount + " (" + job.goodsUnit + ")");
        }else if (JobStatus.fromValue(job.status)==JobStatus.FINISHED && truckOrder.workType != TruckOrder.WorkType.TWOWAY.getValue() && curJobType == JobType.PICK_GOODS){
            trailerNum.setText("挂车车牌：" + job.trailerNumber);
            billNo.setText("提单号码：" + job.billNo);
            containerNo.setText("集装箱号：" + job.containerNo);
            containerType.setText("箱体类型：" + job.containerType);
            containerSize.setText("箱体尺寸：" + job.containerSize);
            goodsName.setText("货物名称：" + job.goodsName);
            goodsType.setText("货物类型：" + job.goodsType);
            goodsWeight.setText("货物重量：" + job.goodsWeight + " (公斤)");
            goodsCount.setText("货物数量：" + job.goodsCount + " (" + job.goodsUnit + ")");
        } else {
            trailerNum.setText("挂车车牌：" + job.trailerNumber);
            billNo.setText("提单号码：" + job.billNo);
            containerNo.setVisibility(View.GONE);
            containerType.setText("箱体类型：" + job.containerType);
            containerSize.setText("箱体尺寸：" + job.containerSize);
            goodsName.setText("货物名称：" + job.goodsName);
            goodsType.setText("货物类型：" + job.goodsType);
            goodsWeight.setText("货物重量：" + job.goodsWeight + " (公斤)");
            goodsCount.setText("货物数量：" + job.goodsCount + " (" + job.goodsUnit + ")");
        }
        plateNum.setText("执行车辆：" + truckOrder.plateNum);
        jobCode.setText("任务单号：" + job.jobCode);
        contactMan.setText("联系人员：" + job.contactMan);
        // The number is shown in colored HTML, and tapping it opens the dialer with the number
        // prefilled.
        contactPhone.setText(Html.fromHtml(getPhoneHtmlStr(job.contactPhone)));
        remark.setText("备注：" + (TextUtils.isEmpty(job.memo) ? "" : job.memo));
        contactPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only fills in the dialer and places no call. If no app handles the
                // intent, startActivity throws and the toast reports that no dialer app was found.
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + job.contactPhone));
                    getActivity().startActivity(intent);
                } catch (Exception e) {
                    ToastUtil.showToast("未找到拨号应用！", Toast.LENGTH_SHORT);
                }
            }
        });
    }

    private String getPhoneHtmlStr(String phone) {
        // Wraps the phone number in a font tag colored from blue_0b64a4, after the contact label.
        return "<html><body>联系人员：<font color="
                + getResources().getColor(R.color.blue_0b64a4)
                + ">" + phone +
                "</font></body></html>";
    }

    private String getDescriptionHtmlStr(String date, String timeType, String place, String doWhat) {
        // Produces "<colored date and time type> 到 <colored place> <action>". Example: date
        // "无时间要求", type "准时", place P and action "返场" give "无时间要求 准时 到 P 返场".
        return "<html><body><font color=" + darkBlueColor + ">" + date + " " + timeType + "</font> 到  <font color=" + darkBlueColor + ">"
                + place + "</font> " + doWhat + "</body></html>";
    }

    /**
     * Maps 1 to "提前" (in advance) and 2 to "准时" (on time). Any other value, including 0, becomes
     * "无要求" (no requirement).
     */
    private String getTimeTypeStr(int timeType) {
        String typeStr;
        switch (timeType) {
            case 1:
                typeStr = "提前";
                break;
            case 2:
                typeStr = "准时";
                break;
            default:
                typeStr = "无要求";
                break;
        }
        return typeStr;
    }

    private String getTimeStr(long time) {
        // Zero means no time was set and shows "无时间要求". Any other value is formatted with
        // DateUtil.PATTERN_3.
        return time == 0 ? "无时间要求" : DateUtil.convertLongTime2Str(time, DateUtil.PATTERN_3);
    }

    /**
     * The stop, submit and third buttons share one listener that routes through
     * checkRequestCaches. Both barcode rows open Act_GenerateBarcode for this jobCode, and the
     * reservation row adds type 1.
     */
    private void initMonitor() {
        ClickListener clickListener = new ClickListener();
        stopBtn.setOnClickListener(clickListener);
        submitBtn.setOnClickListener(clickListener);
        estimateTimeBtn.setOnClickListener(clickListener);
        btnGenerateBarcodeRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Frag_TaskDetailOld.this.getActivity(), Act_GenerateBarcode.class);
                intent.putExtra("jobCode", job.jobCode);
                startActivity(intent);
            }
        });
        reservationcodeRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //预约码
                Intent intent = new Intent(Frag_TaskDetailOld.this.getActivity(), Act_GenerateBarcode.class);
                intent.putExtra("jobCode", job.jobCode);
                intent.putExtra("type", 1);
                startActivity(intent);
            }
        });

        // Created here, so checkRequestCaches and the deferred dispatch in
        // JobRequestCachesCallback depend on initMonitor having run.
        syncRequestCacheManager = new SyncRequestCacheManager(getContext());
        syncRequestCacheManager.setSyncCallback(new JobRequestCachesCallback());
    }

    /**
     * If cached requests exist, uploading starts and the clicked action waits until
     * JobRequestCachesCallback.onFinish, which repeats the same dispatch. This keeps queued
     * operations ahead of the new one. Otherwise the action runs at once.
     */
    private void checkRequestCaches() {
        if (syncRequestCacheManager.startUploadJobRequestCachesIfNeed()) {
            ToastUtil.showToast("检测到您有未提交的缓存任务操作，为您提交！", Toast.LENGTH_LONG);
        } else {
            if (clickViewId == R.id.stopBtn) {   // 停止
                reportException();
            } else if (clickViewId == R.id.submitBtn) {  // 中间的提交按钮
                submitTaskOperate(JobStatus.fromValue(job.status));
            } else { // 第三个按钮
                JobType curJobType = JobType.fromValue(job.jobType);
                if (curJobType == JobType.SEND_GOODS) {   // 签收
                    submitSign();
                } else if (curJobType == JobType.PICK_GOODS) {   // 完成装货
                    loadedGoods();
                } else if (curJobType == JobType.ADD_TRAILER) {
                    submitAddTrailer();
                } else if (curJobType == JobType.PICK_EMPTY_CONTAINER) {
                    submitFinish();
                }
            }
        }
    }

    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The id is saved before the check because the action may be dispatched later from the
            // sync callback.
            clickViewId = v.getId();
            checkRequestCaches();
        }
    }

    /**
     * Changes the job in place, copies it into the order, and saves the whole order. Nothing on
     * screen is refreshed; callers follow with notifyUpdateMyJob or showOrHideBtnContent.
     */
    private void updataJobStatus(JobStatus status) {
        this.job.status = status.getValue();
        truckOrder.updateJobStatus(job);
        TruckOrderTable.update(truckOrder);

    }

    /**
     * Pairs with setSubmitBtnText: each label there names the action chosen here for the same
     * status and type, so the two must change together. Some actions first find a location, some
     * open a sub-activity for a result, and the rest send a request at once. Statuses not listed
     * do nothing.
     */
    private void submitTaskOperate(JobStatus taskStatus) {
        JobType curJobType = JobType.fromValue(this.job.jobType);
        int curWorkType = this.truckOrder.workType;
        switch (taskStatus) {
            case DISPATCH_CAR:
                if (curJobType == JobType.PICK_PERSON)
                {
                    locateForPickPerson();
                } else if (curJobType == JobType.ADD_TRAILER || (curWorkType == TruckOrder.WorkType.TWOWAY.getValue() && curJobType == JobType.PICK_GOODS)) {  //加挂或者接货
                    locateForArrive();
                } else if (curJobType == JobType.SEND_GOODS) {  //   确认箱号
                    confirmContainerNo();
                } else {
                    submitContainer();
                }
                break;
            case SUBMIT_CONTAINER_NO:
                locateForArrive();
                break;
            case ARRIVED:
                submitTallying();
                break;
            case TALLING:
                if (curJobType == JobType.SEND_GOODS) {
                    submitSign();
                } else if (curJobType == JobType.PICK_GOODS) {
                    loadedGoods();
                } else if (curJobType == JobType.ADD_TRAILER) {
                    submitAddTrailer();
                } else if (curJobType == JobType.PICK_EMPTY_CONTAINER) {
                    submitFinish();
                }
                break;
            case SIGNED:
            case LOADED:
                // Uses the same trailerAllowed rule as the label: 1 locates and then drops the
                // trailer, otherwise the job is finished.
                if (job.trailerAllowed == 1) {
                    locateForSubmitThrowTrailer();
                } else {
                    submitFinish();
                }
                break;
            case ADD_TRAILER:
                submitFinish();
                break;
            case PICK_PERSON:  //送达
                locateForDeliveryPerson();
                break;
        }
    }

    private void submitEstimateTime() {
        Intent intent = new Intent(getActivity(), Act_SubmitEstimateTime.class);
        intent.putExtra("job", this.job);
        startActivity(intent);
    }

    private void reportException() {
        Intent intent = new Intent(getActivity(), Act_ReportException.class);
        intent.putExtra("job", this.job);
        startActivity(intent);
    }

    private void submitThrowTrailer() {
        // After processLocationFailed the address holds the non-empty failure text, so this check
        // passes and the request is sent with 0 and 0 as coordinates.
        if (TextUtils.isEmpty(locationAddress)) {
            Logger.d("tag", "longitude = " + longitude + ",latitude = " + latitude + "...locationAddress");
            ToastUtil.showToast("定位失败，无法甩挂", Toast.LENGTH_SHORT);
            return;
        }
        // The returned parameters are not stored in requestParams, unlike the other request
        // senders.
        RequestHttp.throwTrailer(defaultCallbackHandler, job.jobId, job.trailerId, longitude + "", latitude + "", locationAddress);
    }

    private void submitAddTrailer() {
        // 经纬度使用运输单的提箱点的经纬度
        requestParams = RequestHttp.addTrailer(defaultCallbackHandler, job.jobId, job.trailerId,
                job.containerLongitude + "", job.containerLatitude + "", job.containerPlace);
    }

    /**
     * 完成装货
     */
    private void loadedGoods() {
        // Needs no location; only the job id is sent.
        requestParams = RequestHttp.loadedGoods(defaultCallbackHandler, this.job.jobId);
    }

    /**
     * 点击送达后定位
     */
    private void locateForDeliveryPerson() {
        // locationBelong is set before locating because the asynchronous callbacks read it to
        // choose the request. The same holds for the other locateFor methods.
        locationBelong = LocationBelong.DELIVERY_PERSON;
        getMyLocation();
    }

    /**
     * 点击甩挂后定位
     */
    private void locateForSubmitThrowTrailer() {
        locationBelong = LocationBelong.THROW_TRAILER;
        getMyLocation();
    }

    /**
     * 送达
     */
    private void deliveryPerson() {
        // Called only after a location attempt, either from the picker or from
        // PoiCallback.onError, so it sends whatever coordinates and address that attempt left
        // behind.
        requestParams = RequestHttp.deliveryPerson(defaultCallbackHandler, this.job.jobId, longitude + "", latitude + "", locationAddress);
    }

    /**
     * 点击接人后定位
     */
    private void locateForPickPerson() {
        locationBelong = LocationBelong.PICK_PERSON;
        getMyLocation();
    }

    /**
     * 接人
     */
    private void pickPerson() {
        // Like deliveryPerson, this runs only after a location attempt.
        requestParams = RequestHttp.pickPerson(defaultCallbackHandler, this.job.jobId, longitude + "", latitude + "", locationAddress);
    }

    //提交装箱单
    private void submitContainer() {
        Intent intent = new Intent(parentAct, Act_SubmitContainerNo.class);
        intent.putExtra("job", this.job);
        // Both container screens use SUBMIT_CONTAINER, so either one's RESULT_OK advances the job
        // to SUBMIT_CONTAINER_NO in onActivityResult.
        startActivityForResult(intent, ActRequestCode.SUBMIT_CONTAINER);
    }

    //确认箱号
    private void confirmContainerNo() {
        Intent intent = new Intent(parentAct, Act_ConfirmContainerNo.class);
        intent.putExtra("job", this.job);
        startActivityForResult(intent, ActRequestCode.SUBMIT_CONTAINER);
    }

    //理货
    private void submitTallying() {
        Intent intent = new Intent(parentAct, Act_SubmitTallying.class);
        intent.putExtra("job", this.job);
        // A RESULT_OK from this screen advances the job to TALLING.
        startActivityForResult(intent, ActRequestCode.SUBMIT_TALLYING);
    }

    /**
     * 点击到达后定位
     */
    private void locateForArrive() {
        this.locationBelong = LocationBelong.ARRIVE;
        getMyLocation();
    }

    /**
     * 提交任务已到达
     */
    private void submitArrive() {
        requestParams = RequestHttp.submitArrive(defaultCallbackHandler, this.job.jobId, longitude + "", latitude + "", locationAddress);
    }

    //签收
    private void submitSign() {
        Intent intent = new Intent(parentAct, Act_SubmitReceipt.class);
        intent.putExtra("job", this.job);
        // A RESULT_OK from this screen advances the job to SIGNED.
        startActivityForResult(intent, ActRequestCode.SIGN_RECEIPT);
    }

    // 完成任务
    private void submitFinish() {
        // Sends only the job id. Whether the whole order is done is decided later, in
        // onJobFinished.
        requestParams = RequestHttp.finishJob(defaultCallbackHandler, job.jobId);
    }

    @Override
    protected void onRequestStarted(int functionId) {
        // Stop and submit stay disabled while a request runs. They are enabled again by
        // onRequestAbsolutelyCompleted or processLocationFailed.
        showLoadingDialog("正在提交");
        stopBtn.setEnabled(false);
        submitBtn.setEnabled(false);
    }

    @Override
    protected void onRequestAbsolutelyCompleted(int functionId) {
        stopBtn.setEnabled(true);
        submitBtn.setEnabled(true);
    }

    @Override
    protected void onFinishedDataExpired(int functionId, String reason) {
        super.onFinishedDataExpired(functionId, reason);
        // Drops every stored truck order and resets the last job query time to 0, so the next job
        // query starts from zero.
        TruckOrderTable.deleteAll();
        SPRequestUtil.setMyJobLastQueryTime(0);
    }

    @Override
    protected void onFinishedSucceed(int what, Object msgObj) {
        String successStr = "";
        switch (what) {
            case 11:
                successStr = "到达成功！";
                updataJobStatus(JobStatus.ARRIVED);
                break;
            case 13:
                successStr = "任务已成功完成！";
                onJobFinished(JobStatus.FINISHED);
                break;
            case 19:
                successStr = "加挂成功！";
                updataJobStatus(JobStatus.ADD_TRAILER);
                break;
            case 20:
                successStr = "甩挂成功！";
                onJobFinished(JobStatus.THROW_TRAILER);

                // This branch closes the host screen. If Act_JobList is still alive, it is closed
                // too and Act_DotList is opened. finish() does not stop this method, so the toast
                // and notification below still run.
                this.getActivity().finish();
                if (Act_JobList.instance != null && !Act_JobList.instance.isFinishing()) {
                    Act_JobList.instance.finish();
                    startActivity(new Intent(getContext(), Act_DotList.class));
                }
                break;
            case 23:
                successStr = "接人成功！";
                updataJobStatus(JobStatus.PICK_PERSON);
                break;
            case 24:
                successStr = "送达成功！";
                onJobFinished(JobStatus.DELIVERY_PERSON);
                break;
            case 26:
                successStr = "完成装货成功！";
                updataJobStatus(JobStatus.LOADED);
                break;

        }
        showToastAndDismissLoadingDialog(successStr);
        notifyUpdateMyJob();
    }

    // 更新当前任务状态
    private void notifyUpdateMyJob() {
        // Recomputes the buttons, passes the job to the parent activity, and posts the order on
        // "UPDATE_MY_TASK".
        showOrHideBtnContent();
        parentAct.updataJob(job);
        // 推送消息
        EventBus.getDefault().post(truckOrder, "UPDATE_MY_TASK");
    }

    /**
     * 更新状态，全部任务完成后删除运输单并通知历史任务列表
     *
     * @param status
     */
    private void onJobFinished(JobStatus status) {
        // The status is saved first so that isAllJobsFinished sees it. When it was the order's
        // last job, the order is deleted by mainJobId and the history list is told to refresh.
        updataJobStatus(status);
        if (truckOrder.isAllJobsFinished()) {
            TruckOrderTable.deleteById(truckOrder.mainJobId);
            notifyUpdateMyFinishJob();
        }
    }

    /**
     * 通知更新历史任务列表
     */
    private void notifyUpdateMyFinishJob() {
        EventBus.getDefault().post(true, "UPDATE_HISTORY_TASK");
    }

    /**
     * 更新状态
     * 1. 排除关联操作
     * 2. 更新状态，是否刷新页面
     */
    public void relativeJobUpdate(int status) {

        // Public entry that applies a raw status from outside. SUBMIT_CONTAINER_NO, SIGNED and
        // TALLING are ignored; onActivityResult applies those. Unlike notifyUpdateMyJob, this
        // neither updates the parent nor posts "UPDATE_MY_TASK".
        JobStatus taskStatus = JobStatus.fromValue(status);
        if (taskStatus != JobStatus.SUBMIT_CONTAINER_NO && taskStatus != JobStatus.SIGNED && taskStatus != JobStatus.TALLING) {
            updataJobStatus(taskStatus);
            showOrHideBtnContent();
            if (truckOrder.isAllJobsFinished()) {
                TruckOrderTable.deleteById(truckOrder.mainJobId);
                notifyUpdateMyFinishJob();
            }
        }
    }

    //处理失败
    @Override
    protected void onRequestErrored(int functionId) {
        super.onRequestErrored(functionId);
        // Failures of request id 20 never offer the save dialog. That id's success branch in
        // onFinishedSucceed closes this screen. The two timeout and server-error hooks below apply
        // the same rule.
        if (functionId != 20) {
            showSaveDialog(functionId);
        }
    }

    @Override
    protected void onRequestTimeOuted(int functionId) {
        super.onRequestTimeOuted(functionId);
        if (functionId != 20) {
            showSaveDialog(functionId);
        }
    }

    @Override
    protected void onFinishedServerErrored(int functionId, String reason) {
        super.onFinishedErrored(functionId, reason);
        if (functionId != 20) {
            showSaveDialog(functionId);
        }
    }

    private void showSaveDialog(final int requestId) {
        // The dialog appears only when CacheUtils.needCache() allows caching. An existing dialog
        // is reused rather than built again.
        if (CacheUtils.needCache()) {
            if (saveDialog == null) {
                saveDialog = new QueRenDialog(getActivity());
                saveDialog.setTitleText("失败提示");
                saveDialog.setContentText("提交失败！是否要继续完成该操作，稍候再提交？");
                saveDialog.setButtonFuntion(new QueRenDialog.QuerenInterface() {
                    @Override
                    public void button1function() {
                        // Clearing the field after dismissing lets the next failure build a fresh
                        // dialog. The first button queues the request; the second only closes.
                        saveDialog.dismiss();
                        saveDialog = null;
                        addFailedRequest(requestId);
                    }

                    @Override
                    public void button2function() {
                        saveDialog.dismiss();
                        saveDialog = null;
                    }
                });
            }
            if (!saveDialog.isShowing()) {
                // show() is guarded because it can throw once the host window is no longer valid.
                try {
                    saveDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void addFailedRequest(int requestId) {
        // The request is saved with the last requestParams. The success path then runs locally as
        // if the server had accepted it, and listeners are told the cache changed. The next click
        // uploads the queue first.
        RequestCache requestCache = new RequestCache(requestId, requestParams, null, null);
        RequestCacheTable.add(requestCache);
        onFinishedSucceed(requestId, null);
        notifyUpdateJobRequestCaches();
    }

    private void notifyUpdateJobRequestCaches() {
        EventBus.getDefault().post(true, "UPDATE_JOB_REQUEST_CACHE");
    }

    /**
     * 获取当前地址
     */
    private void getMyLocation() {
        // Shows a loading dialog. The search helper is created once and reused until onDestroyView
        // releases it. Results arrive through PoiCallback.
        showLoadingDialog("正在定位");
        if (poiSearchUtils == null) {
            poiSearchUtils = new AMapPoiSearchUtils(getActivity(), new PoiCallback());
        }
        poiSearchUtils.poiSearch();
    }

    /**
     * 定位失败
     */
    private void processLocationFailed(String toastText) {
        // Leaves the failure text and 0/0 coordinates for any request sent afterwards, and enables
        // the buttons again.
        locationAddress = "定位失败";
        longitude = 0;
        latitude = 0;
        stopBtn.setEnabled(true);
        submitBtn.setEnabled(true);
        showToastAndDismissLoadingDialog(toastText);
    }


    /**
     * 弹窗让用户选择地址
     *
     * @param poiInfos
     */
    private void showLocationSuggesstionsDialog(List<AddressPVModel> poiInfos) {
        final Dialog dialog = CustomDialogUtil.getSimpleTextLVDialog(parentAct, "选择所在位置");
        // The dialog cannot be dismissed by an outside touch. Cancelling it with back counts as a
        // location failure and sends no request.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                processLocationFailed("已为您取消请求");
            }
        });
        ListView lv = (ListView) dialog.findViewById(R.id.simpleTextLV);
        // Only the addresses go into the list. The clicked position indexes this array, so it must
        // follow the order of poiInfos.
        final String[] addressArr = new String[poiInfos.size()];
        for (int i = 0; i < poiInfos.size(); i++) {
            addressArr[i] = poiInfos.get(i).address;
        }
        lv.setAdapter(new SimpleTextAdapter(parentAct, addressArr));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                dialog.dismiss();
                // Only the address comes from the chosen item; longitude and latitude are the
                // fix's, kept by onLocation.
                locationAddress = addressArr[position];
                // Sends the pending action with the chosen address. A locationBelong outside the
                // enum's cases sends nothing.
                switch (locationBelong) {
                    case PICK_PERSON: // 接人
                        pickPerson();
                        break;
                    case DELIVERY_PERSON: // 送达
                        deliveryPerson();
                        break;
                    case ARRIVE: // 到达
                        submitArrive();
                        break;
                    case THROW_TRAILER: // 甩挂
                        submitThrowTrailer();
                        break;
                    default:
                        break;
                }
            }
        });
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Names the action waiting on a location result.
     */
    private enum LocationBelong {
        PICK_PERSON, DELIVERY_PERSON, ARRIVE, THROW_TRAILER,
    }

    private class PoiCallback implements AMapPoiSearchUtils.OnPoiCallback {

        @Override
        public void onSuccess(String[] addressArray,
                              List<AddressPVModel> locationList) {
            // Only the model list is used; addressArray is ignored.
            dismissLoadingDialog();
            showLocationSuggesstionsDialog(locationList);
        }

        @Override
        public void onError(String msg) {
            dismissLoadingDialog();
            // A failed search still sends the pending action, with the failure text as address and
            // 0/0 as coordinates.
            processLocationFailed("定位失败");
            switch (locationBelong) {
                case PICK_PERSON: // 接人
                    pickPerson();
                    break;
                case DELIVERY_PERSON: // 送达
                    deliveryPerson();
                    break;
                case ARRIVE: // 到达
                    submitArrive();
                    break;
                case THROW_TRAILER: // 甩挂
                    submitThrowTrailer();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onLocation(AddressPVModel model) {
            // Only the coordinates are kept. The address comes later, from the user's pick.
            longitude = model.longitude;
            latitude = model.latitude;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK advances the job. The request code chooses the new status, which is saved
        // and then announced.
        if (resultCode == Activity.RESULT_OK) {
            JobStatus jobStatus = null;
            switch (requestCode) {
                case ActRequestCode.SUBMIT_CONTAINER:
                    jobStatus = JobStatus.SUBMIT_CONTAINER_NO;
                    break;
                case ActRequestCode.SIGN_RECEIPT:
                    jobStatus = JobStatus.SIGNED;
                    break;
                case ActRequestCode.SUBMIT_TALLYING:
                    jobStatus = JobStatus.TALLING;
                    break;
                default:
                    break;
            }
            updataJobStatus(jobStatus);
            notifyUpdateMyJob();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the location helper when the view goes, since getMyLocation created it lazily.
        if (poiSearchUtils != null) {
            poiSearchUtils.destroyLocation();
        }
    }

    /**
     * Reports progress of the cached-request upload. When the upload finishes, it runs the click
     * that checkRequestCaches deferred.
     */
    private class JobRequestCachesCallback implements SyncRequestCacheManager.SyncRequestCallback {

        @Override
        public void onStart(String msg) {
            showLoadingDialog(msg);
        }

        @Override
        public void onFinish(boolean isSynchronizedAll, String msg) {
            // The deferred click runs whether or not every cached request synchronized; the
            // message shown is all that differs.
            if (isSynchronizedAll) {
                showToastAndDismissLoadingDialog("缓存任务操作提交成功！");
            } else {
                showToastAndDismissLoadingDialog(msg);
            }
            notifyUpdateJobRequestCaches();
            // Duplicates the dispatch in checkRequestCaches, so both copies must be changed
            // together.
            if (clickViewId == R.id.stopBtn) {   // 停止
                reportException();
            } else if (clickViewId == R.id.submitBtn) {  // 中间的提交按钮
                submitTaskOperate(JobStatus.fromValue(job.status));
            } else { // 第三个按钮
                JobType curJobType = JobType.fromValue(job.jobType);
                if (curJobType == JobType.SEND_GOODS) {   // 签收
                    submitSign();
                } else if (curJobType == JobType.PICK_GOODS) {   // 完成装货
                    loadedGoods();
                } else if (curJobType == JobType.ADD_TRAILER) {
                    submitAddTrailer();
                } else if (curJobType == JobType.PICK_EMPTY_CONTAINER) {
                    submitFinish();
                }
            }
        }

        @Override
        public void onSessionError() {
            // A session error during sync is passed to the inherited handler with request id 0.
            onFinishedSessionErrored(0);
        }
    }
}
