/*
 * Shows one job of a truck order on a detail screen, fills its labels from the Job and TruckOrder
 * handed in through setJobData, and turns the main button into the next step for the job's status.
 * A button click first lets SyncRequestCacheManager upload any cached failed requests. After that
 * the action either opens a follow-up activity, whose OK result advances the status, or locates
 * the device through AMapPoiSearchUtils, lets the user pick an address and sends a RequestHttp
 * call. Successful replies write the new status into the order, save it in TruckOrderTable and
 * post EventBus events. A failed reply can be cached with its requestParams and then applied
 * locally as if it had succeeded. setJobData must run before onCreateView, because initData reads
 * both job and truckOrder.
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
import android.util.Log;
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
import java.util.Date;
import java.util.List;

public class Frag_TaskDetail extends Frag_Base {
    private View rootView;
    /**
     * Label views that setTaskContent fills once per job; which of them stay visible depends on
     * the job type.
     */
    private TextView jobCode, billNo, containerNo, containerType, containerSize, jobType,
            containerDescription, deliveryDescription, destinationDescription, plateNum, txt_reservation_code,
            goodsName, goodsType, goodsWeight, goodsCount, contactMan,
            contactPhone, remark,trailerNum, isTallyingTv;
    /**
     * stopBtn opens the exception report and submitBtn runs the step that fits the status.
     * estimateTimeBtn is shown only in some ARRIVED cases, and its click goes to the fallback
     * branch of checkRequestCaches.
     */
    private Button stopBtn, submitBtn,estimateTimeBtn;

    private LinearLayout btnContainerLL;
    private RelativeLayout btnGenerateBarcodeRL;
    private RelativeLayout reservationcodeRL;
    private Job job;
    private TruckOrder truckOrder;
    private QueRenDialog saveDialog;
    private FragmentAct_TaskDetail parentAct;

    private int darkBlueColor;
    private AMapPoiSearchUtils poiSearchUtils;
    /**
     * Records which request the next location result feeds. Each locateFor* method sets it just
     * before getMyLocation, and both the address-picker dialog and PoiCallback.onError switch on
     * it.
     */
    private LocationBelong locationBelong;
    /**
     * Holds the address the user picked, or the failure text set by processLocationFailed; it is
     * sent as the address parameter of location-based requests.
     */
    private String locationAddress = "";
    private List<AddressPVModel> locationList = new ArrayList<AddressPVModel>();
    /**
     * Written by PoiCallback.onLocation and reset to 0 by processLocationFailed; requests send
     * them concatenated with "" as plain strings.
     */
    private double longitude, latitude;
    private SyncRequestCacheManager syncRequestCacheManager;
    /**
     * Id of the last clicked button, kept so JobRequestCachesCallback.onFinish can resume the same
     * action after an asynchronous cache upload.
     */
    private int clickViewId;
    /**
     * Return value of the most recent RequestHttp call that assigns it; addFailedRequest stores it
     * under the failing function id, so it must belong to the request that failed.
     */
    private String requestParams;

    private enum LocationBelong {
        PICK_PERSON, DELIVERY_PERSON, ARRIVE, THROW_TRAILER
    }

    /**
     * Maps the status to the submit label, using job type, isTallying and trailerAllowed as
     * tie-breakers. submitTaskOperate reads the label back in the ARRIVED case, so the two methods
     * must agree on the texts. Example: ARRIVED, isTallying 0 and SEND_GOODS give the label "理货"
     * plus a visible "签收" button, and that button leads to submitSign.
     */
    private void setSubmitBtnText(JobStatus taskStatus) {
        // Hidden first so that only the ARRIVED branches for SEND_GOODS and ADD_TRAILER can show
        // it again.
        estimateTimeBtn.setVisibility(View.GONE);
        String btnText = "";
        JobType curJobType = JobType.fromValue(job.jobType);
        switch (taskStatus) {
            case DISPATCH_CAR:
            case ACCEPT_CONFIRM:
                if (curJobType == JobType.PICK_PERSON) {
                    btnText = "接人";
                } else {
                    btnText = "确认箱号";
                }
                break;
            case SUBMIT_CONTAINER_NO:
                btnText = "到达";
                break;
            case ARRIVED:
                // A job flagged for tallying always gets the tallying step first, whatever its
                // type.
                if (job.isTallying == 1) {
                    btnText = "理货";
                } else {
                    if (curJobType == JobType.SEND_GOODS) {
                        btnText = "理货";
                        estimateTimeBtn.setVisibility(View.VISIBLE);
                        estimateTimeBtn.setText("签收");
                    }  else if (curJobType == JobType.ADD_TRAILER) {
                        btnText = "理货";
                        estimateTimeBtn.setVisibility(View.VISIBLE);
                        estimateTimeBtn.setText("加挂");
                    } else {
                        btnText = "报装箱单";
                    }
                }
                break;
            case SIGNED:
            case LOADED:
                // With trailerAllowed 1 the next step drops the trailer, otherwise it returns to
                // the yard; submitTaskOperate makes the same split.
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
                } else if (curJobType == JobType.ADD_TRAILER) {
                    btnText = "加挂";
                } else {
                    btnText = "报装箱单";
                }
                break;
            default:
                break;
        }
        // Statuses not listed in the switch leave the button with an empty label.
        submitBtn.setText(btnText);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The order matters: views are looked up before listeners are attached and before initData
        // writes into them.
        rootView = inflater.inflate(R.layout.frag_task_detail, container, false);
        parentAct = (FragmentAct_TaskDetail) getActivity();
        initHttpCallbackHandler();
        initView();
        initMonitor();
        initData();
        return rootView;
    }

    /**
     * Keeps the references as given; the log line reads truckOrder.assignTime, so truckOrder must
     * not be null here.
     */
    public void setJobData(TruckOrder truckOrder, Job job) {
        this.truckOrder = truckOrder;
        this.job = job;
        Log.d("TruckMarket", "指派时间："+  DateUtil.convertDate2Str(new Date(truckOrder.assignTime), DateUtil.PATTERN_3));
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
        txt_reservation_code = (TextView) rootView.findViewById(R.id.txt_reservation_code);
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
        btnGenerateBarcodeRL = (RelativeLayout) rootView.findViewById(R.id.generateBarcodeRL);
        reservationcodeRL = (RelativeLayout) rootView.findViewById(R.id.reservationcodeRL);

        // The reservation code row is hidden as soon as it is found, although initMonitor still
        // attaches its click listener.
        rootView.findViewById(R.id.reservationcodeRL).setVisibility(View.GONE);
    }

    private void initData() {
        // Only job is checked. A missing job shows a toast and closes the host activity, and
        // setTaskContent is skipped.
        if (job == null) {
            ToastUtil.showToast("数据错误", Toast.LENGTH_SHORT);
            parentAct.finish();
        } else {
            // darkBlueColor has to be set before setTaskContent, because getDescriptionHtmlStr
            // puts it into every description string.
            darkBlueColor = getResources().getColor(R.color.blue_0d345d);
            showOrHideBtnContent();
            setTaskContent(job);
        }
    }

    /**
     * The button bar stays visible only when the order is in ACCEPT_CONFIRM or DISPATCH_CAR, the
     * job is in turn and the job is unfinished. No code here sets btnContainerLL back to VISIBLE,
     * so once it is hidden it stays hidden for this view.
     */
    private void showOrHideBtnContent() {
        JobStatus taskStatus = JobStatus.fromValue(job.status);
        // An unknown status hides the buttons and never reaches setSubmitBtnText, so the label
        // keeps its layout value.
        if (taskStatus == JobStatus.UNKNOWN) {
            ToastUtil.showToast("异常任务：" + JobStatus.UNKNOWN.getStatusName(), Toast.LENGTH_LONG);
            btnContainerLL.setVisibility(View.GONE);
        } else {
            if (truckOrder.status == TruckOrderStatus.ACCEPT_CONFIRM.getValue()
                    || truckOrder.status == TruckOrderStatus.DISPATCH_CAR.getValue()) {
                // 未轮到执行的任务不可操作
                if (!truckOrder.isCurJobInTurn(job)) {
                    btnGenerateBarcodeRL.setEnabled(false);
                    reservationcodeRL.setEnabled(false);
                    btnContainerLL.setVisibility(View.GONE);
                }
            } else {
                btnContainerLL.setVisibility(View.GONE);
            }
            // A finished job also hides estimateTimeBtn; the label is recomputed only for
            // unfinished jobs.
            if (job.hasFinished()) {
                btnContainerLL.setVisibility(View.GONE);
                estimateTimeBtn.setVisibility(View.GONE);
            } else {
                setSubmitBtnText(taskStatus);
            }
        }
    }

    private void showEstimateTimeBtn(JobType jobType) {
        if (jobType == JobType.SEND_GOODS) {
            estimateTimeBtn.setVisibility(View.VISIBLE);
            estimateTimeBtn.setText("预计卸货时间");
        } else if (jobType == JobType.PICK_GOODS) {
            estimateTimeBtn.setVisibility(View.VISIBLE);
            estimateTimeBtn.setText("预计装货时间");
        }
    }

    /**
     * Builds three description lines: container, delivery and destination. Each is made from a
     * time, a time type, a place and a verb. Example: containerTime 0, containerTimeType 2, place
     * P and PICK_GOODS give "无时间要求 准时 到 P 提箱", with the time and place in dark blue.
     */
    private void setTaskContent(Job job) {
        JobType curJobType = JobType.fromValue(job.jobType);
        String time = getTimeStr(job.containerTime);
        String timeType = getTimeTypeStr(job.containerTimeType);
        String place = job.containerPlace;
        String doWhat = "";
        if (curJobType == JobType.PICK_PERSON) {
            doWhat = "接人";
        } else if (curJobType == JobType.ADD_TRAILER) {
            doWhat = "加挂";
        } else {
            doWhat = "提箱";
        }
        containerDescription.setText(Html.fromHtml(getDescriptionHtmlStr(time, timeType, place, doWhat)));
        time = getTimeStr(job.deliveryTime);
        timeType = getTimeTypeStr(job.deliveryTimeType);
        place = job.deliveryPlace;
        // The delivery line gets text only for PICK_GOODS and SEND_GOODS. It is hidden for
        // trailer, person and empty-container jobs, and any other type leaves it as laid out.
        switch (curJobType) {
            case PICK_GOODS:
                doWhat = "装货";
                deliveryDescription.setText(Html.fromHtml(getDescriptionHtmlStr(time, timeType, place, doWhat)));
                break;
            case SEND_GOODS:
                doWhat = "配送";
                deliveryDescription.setText(Html.fromHtml(getDescriptionHtmlStr(time, timeType, place, doWhat)));
                break;
            case ADD_TRAILER:
            case PICK_PERSON:
            case PICK_EMPTY_CONTAINER:
                doWhat = "";
                deliveryDescription.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        jobType.setText(curJobType.name);
        jobType.setBackgroundColor(getResources().getColor(curJobType.bgColor));

        time = getTimeStr(job.destinationTime);
        timeType = getTimeTypeStr(job.destinationTimeType);
        place = job.destinationPlace;
        // Person and empty-container jobs end with "送达" at the destination, all other types with
        // "返场".
        if (curJobType == JobType.PICK_PERSON || curJobType == JobType.PICK_EMPTY_CONTAINER) {
            doWhat = "送达";
        } else {
            doWhat = "返场";
        }
        destinationDescription.setText(Html.fromHtml(getDescriptionHtmlStr(time, timeType, place, doWhat)));

        if (job.isTallying == 1) {
            isTallyingTv.setVisibility(View.VISIBLE);
        } else {
            isTallyingTv.setVisibility(View.GONE);
        }
        // Which fields show depends on the type. PICK_GOODS shows the container number only when
        // the job is FINISHED and the order's workType is not TWOWAY; otherwise it falls into the
        // last branch, which hides the number.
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
        }else if (curJobType == JobType.SEND_GOODS) {
            trailerNum.setText("挂车车牌：" + job.trailerNumber);
            billNo.setText("提单号码：" + job.billNo);
            containerNo.setText("集装箱号：" + job.containerNo);
            containerType.setText("箱体类型：" + job.containerType);
            containerSize.setText("箱体尺寸：" + job.containerSize);
            goodsName.setText("货物名称：" + job.goodsName);
            goodsType.setText("货物类型：" + job.goodsType);
            goodsWeight.setText("货物重量：" + job.goodsWeight + " (公斤)");
            goodsCount.setText("货物数量：" + job.goodsCount + " (" + job.goodsUnit + ")");
        }   else if (JobStatus.fromValue(job.status) == JobStatus.FINISHED
                && truckOrder.workType != TruckOrder.WorkType.TWOWAY.getValue() && curJobType == JobType.PICK_GOODS) {
            trailerNum.setText("挂车车牌：" + job.trailerNumber);
            billNo.setText("提单号码：" + job.billNo);
            containerNo.setText("集装箱号：" + job.containerNo);
            containerType.setText("箱体类型：" + job.containerType);
            containerSize.setText("箱体尺寸：" + job.containerSize);
            goodsName.setText("货物名称：" + job.goodsName);
            goodsType.setText("货物类型：" + job.goodsType);
            goodsWeight.setText("货物重量：" + job.goodsWeight + " (公斤)");
            goodsCount.setText("货物数量：" + job.goodsCount + " (" + job.goodsUnit + ")");
        }else {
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
        contactPhone.setText(Html.fromHtml(getPhoneHtmlStr(job.contactPhone)));
        // An empty memo shows as a bare "备注：" instead of a null string.
        remark.setText("备注：" + (TextUtils.isEmpty(job.memo) ? "" : job.memo));
        // Tapping the phone opens the dialer with the number filled in. Any exception, such as no
        // app handling ACTION_DIAL, ends in a toast instead of a crash.
        contactPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + job.contactPhone));
                    getActivity().startActivity(intent);
                } catch (Exception e) {
                    ToastUtil.showToast("未找到拨号应用！", Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * Wraps the phone number in an HTML font tag; the colour is the integer returned by getColor,
     * written out in decimal.
     */
    private String getPhoneHtmlStr(String phone) {
        return "<html>" + "<body>" + "联系人员：" + "<font color="
                + getResources().getColor(R.color.blue_0b64a4) + ">" + phone
                + "</font>" + "</body></html>";
    }

    private String getDescriptionHtmlStr(String dateStr, String timeType,
                                         String place, String doWhat) {
        return "<html>" + "<body>" + "<font color=" + darkBlueColor
                + ">" + dateStr + " " + timeType + "</font>" + " 到  "
                + "<font color=" + darkBlueColor + ">" + place + "</font>"
                + " " + doWhat + "</body></html>";
    }

    /**
     * Time type 1 gives "提前" and 2 gives "准时"; any other value, including 0, gives "无要求".
     */
    private String getTimeTypeStr(int timeType) {
        String str;
        switch (timeType) {
            case 1:
                str = "提前";
                break;
            case 2:
                str = "准时";
                break;
            default:
                str = "无要求";
                break;
        }
        return str;
    }

    private String getTimeStr(long time) {
        // A time of 0 means no time requirement; any other value is formatted with PATTERN_3.
        return (time == 0L) ? "无时间要求" : DateUtil.convertLongTime2Str(time, DateUtil.PATTERN_3);
    }

    /**
     * The three action buttons share one ClickListener. The two barcode rows open
     * Act_GenerateBarcode with the job code, and the reservation row also passes type 1.
     */
    private void initMonitor() {
        ClickListener clickListener = new ClickListener();
        stopBtn.setOnClickListener(clickListener);
        submitBtn.setOnClickListener(clickListener);
        estimateTimeBtn.setOnClickListener(clickListener);

        btnGenerateBarcodeRL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), Act_GenerateBarcode.class);
                intent.putExtra("jobCode", job.jobCode);
                startActivity(intent);
            }
        });

        reservationcodeRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), Act_GenerateBarcode.class);
                intent.putExtra("jobCode", job.jobCode);
                intent.putExtra("type", 1);
                startActivity(intent);
            }
        });
        // The sync manager is created here and not in onCreate, since its callback reuses
        // clickViewId and the job set before the view was built.
        syncRequestCacheManager = new SyncRequestCacheManager(getContext());
        syncRequestCacheManager.setSyncCallback(new JobRequestCachesCallback());
    }

    /**
     * When the manager starts uploading cached requests, the click is put off, and
     * JobRequestCachesCallback.onFinish replays it from clickViewId. Otherwise the action runs at
     * once.
     */
    private void checkRequestCaches() {
        if (syncRequestCacheManager.startUploadJobRequestCachesIfNeed()) {
            ToastUtil.showToast("检测到您有未提交的缓存任务操作，为您提交！", Toast.LENGTH_LONG);
        } else {
            if (clickViewId == R.id.stopBtn) {
                reportException();
            } else if (clickViewId == R.id.submitBtn) {
                submitTaskOperate(JobStatus.fromValue(job.status));
            } else {
                // This branch handles estimateTimeBtn. SEND_GOODS signs, ADD_TRAILER adds the
                // trailer and every other type opens the picking list; onFinish's version of the
                // same branch handles the types differently.
                JobType curJobType = JobType.fromValue(job.jobType);
                if (curJobType == JobType.SEND_GOODS) {
                    submitSign();
                } else if (curJobType == JobType.ADD_TRAILER) {
                    submitAddTrailer();
                }
                else {
                    loadedGoods();
                }
            }
        }
    }

    private void submitEstimateTime() {
        Intent intent = new Intent(getActivity(), Act_SubmitEstimateTime.class);
        intent.putExtra("job", job);
        startActivity(intent);
    }

    /**
     * Opens the exception report without waiting for a result, so it does not change the status.
     */
    private void reportException() {
        Intent intent = new Intent(getActivity(), Act_ReportException.class);
        intent.putExtra("job", job);
        startActivity(intent);
    }

    private void submitThrowTrailer() {
        // Only an empty address blocks the request. After a failed lookup the address holds
        // "定位失败", which is not empty, so the request still goes out with coordinates 0, 0.
        if (TextUtils.isEmpty(locationAddress)) {
            Logger.d("tag", "longitude = " + longitude + ",latitude = " + latitude + "...locationAddress");
            ToastUtil.showToast("定位失败，无法甩挂", Toast.LENGTH_SHORT);
        } else {
            RequestHttp.throwTrailer(defaultCallbackHandler, job.jobId,
                    job.trailerId, longitude + "", latitude + "", locationAddress);
        }
    }

    /**
     * Needs no device fix, so it sends the request at once instead of going through getMyLocation.
     */
    private void submitAddTrailer() {//加挂的坐标取进箱点
        requestParams = RequestHttp.addTrailer(defaultCallbackHandler, job.jobId,
                job.trailerId, job.containerLongitude + "", job.containerLatitude + "", job.containerPlace);
    }

    /**
     * Mirrors the labels from setSubmitBtnText. Location-based steps wait for the address dialog,
     * activity steps wait for onActivityResult, and submitFinish sends its request straight away.
     */
    private void submitTaskOperate(JobStatus taskStatus) {
        JobType curJobType = JobType.fromValue(job.jobType);
        switch (taskStatus) {
            case DISPATCH_CAR:
            case ACCEPT_CONFIRM:
                if (curJobType == JobType.PICK_PERSON) {
                    locateForPickPerson();
                } else {
                    confirmContainerNo();
                }
                break;
            case SUBMIT_CONTAINER_NO:
                locateForArrive();
                break;
            case ARRIVED:
                // ARRIVED has two possible actions, and the label chosen by setSubmitBtnText is
                // what separates them.
                String btnText = submitBtn.getText().toString();
                if ("报装箱单".equals(btnText)) {
                    loadedGoods();
                } else {
                    submitTallying();
                }
                break;
            case SIGNED:
            case LOADED:
                if (job.trailerAllowed == 1) {
                    locateForSubmitThrowTrailer();
                } else {
                    submitFinish();
                }
                break;
            case ADD_TRAILER:
                submitFinish();
                break;
            case PICK_PERSON:
                locateForDeliveryPerson();
                break;
            case TALLING:
                if (curJobType == JobType.SEND_GOODS) {
                    submitSign();
                } else if (curJobType == JobType.ADD_TRAILER) {
                    submitAddTrailer();
                } else {
                    loadedGoods();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The order's assignTime is passed along with the job; a RESULT_OK under SUBMIT_PICKING_LIST
     * moves the job to LOADED.
     */
    private void loadedGoods() {
        Intent intent = new Intent(parentAct, Act_SubmitPickingList.class);
        intent.putExtra("job", job);
        intent.putExtra("assignTime", truckOrder.assignTime);
        startActivityForResult(intent, ActRequestCode.SUBMIT_PICKING_LIST);
    }

    /**
     * Each locateFor* method only records which request to send; the request itself is sent once
     * the user picks an address in the suggestion dialog, or after the lookup fails.
     */
    private void locateForDeliveryPerson() {
        locationBelong = LocationBelong.DELIVERY_PERSON;
        getMyLocation();
    }

    private void locateForSubmitThrowTrailer() {
        locationBelong = LocationBelong.THROW_TRAILER;
        getMyLocation();
    }

    /**
     * Like pickPerson and submitArrive, it sends the current longitude, latitude and
     * locationAddress and keeps the returned parameters in case the request fails.
     */
    private void deliveryPerson() {
        requestParams = RequestHttp.deliveryPerson(defaultCallbackHandler, job.jobId,
                longitude + "", latitude + "", locationAddress);
    }

    private void locateForPickPerson() {
        locationBelong = LocationBelong.PICK_PERSON;
        getMyLocation();
    }

    private void pickPerson() {
        requestParams = RequestHttp.pickPerson(defaultCallbackHandler, job.jobId,
                longitude + "", latitude + "", locationAddress);
    }

    private void submitContainer() {
        Intent intent = new Intent(parentAct, Act_SubmitContainerNo.class);
        intent.putExtra("job", job);
        startActivityForResult(intent, ActRequestCode.SUBMIT_CONTAINER);
    }

    /**
     * Uses the SUBMIT_CONTAINER request code, so a confirmed container number moves the job to
     * SUBMIT_CONTAINER_NO.
     */
    private void confirmContainerNo() {
        Intent intent = new Intent(parentAct, Act_ConfirmContainerNo.class);
        intent.putExtra("job", job);
        startActivityForResult(intent, ActRequestCode.SUBMIT_CONTAINER);
    }

    /**
     * A RESULT_OK under SUBMIT_TALLYING moves the job to TALLING, and the button then offers sign,
     * add trailer or picking list.
     */
    private void submitTallying() {
        Intent intent = new Intent(parentAct, Act_SubmitTallying.class);
        intent.putExtra("job", job);
        startActivityForResult(intent, ActRequestCode.SUBMIT_TALLYING);
    }

    private void locateForArrive() {
        locationBelong = LocationBelong.ARRIVE;
        getMyLocation();
    }

    private void submitArrive() {
        requestParams = RequestHttp.submitArrive(defaultCallbackHandler, job.jobId,
                longitude + "", latitude + "", locationAddress);
    }

    /**
     * A RESULT_OK under SIGN_RECEIPT moves the job to SIGNED.
     */
    private void submitSign() {
        Intent intent = new Intent(parentAct, Act_SubmitReceipt.class);
        intent.putExtra("job", job);
        intent.putExtra("assignTime", truckOrder.assignTime);
        startActivityForResult(intent, ActRequestCode.SIGN_RECEIPT);
    }

    private void submitFinish() {
        // Needs only the job id; its success path marks the job FINISHED.
        requestParams = RequestHttp.finishJob(defaultCallbackHandler, job.jobId);
    }

    @Override
    protected void onRequestStarted(int functionId) {
        // The buttons are disabled for the length of the request, so a second tap cannot send the
        // same step twice; onRequestAbsolutelyCompleted enables them again.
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
    protected void onFinishedDataExpired(int functionId, String description) {
        super.onFinishedDataExpired(functionId, description);
        // Expired data clears every cached order and resets the stored last query time to 0.
        TruckOrderTable.deleteAll();
        SPRequestUtil.setMyJobLastQueryTime(0L);
    }

    /**
     * Maps each function id to a toast and a new job status. Steps that end the job go through
     * onJobFinished, the rest through updateStatus. addFailedRequest also calls this with a null
     * object to apply a cached step locally.
     */
    @Override
    protected void onFinishedSucceed(int functionId, Object object) {
        String successStr = "";
        switch (functionId) {
            case 24:
                successStr = "送达成功！";
                onJobFinished(JobStatus.DELIVERY_PERSON);
                break;
            case 23:
                successStr = "接人成功！";
                updateStatus(JobStatus.PICK_PERSON);
                break;
            case 11:
                successStr = "到达成功！";
                updateStatus(JobStatus.ARRIVED);
                break;
            case 20:
                successStr = "甩挂成功！";
                onJobFinished(JobStatus.THROW_TRAILER);
                // The throw-trailer branch closes this screen. When the job list activity is still
                // alive, it also closes that list and opens Act_DotList; the toast and
                // notifyUpdateMyJob still run after finish.
                getActivity().finish();
                if (Act_JobList.instance != null && !Act_JobList.instance.isFinishing()) {
                    Act_JobList.instance.finish();
                    startActivity(new Intent(getContext(), Act_DotList.class));
                }
                break;
            case 26:
                successStr = "完成装货成功！";
                updateStatus(JobStatus.LOADED);
                break;
            case 19:
                successStr = "加挂成功！";
                updateStatus(JobStatus.ADD_TRAILER);
                break;
            case 13:
                successStr = "任务已成功完成！";
                onJobFinished(JobStatus.FINISHED);
                break;
            default:
                break;
        }
        showToastAndDismissLoadingDialog(successStr);
        notifyUpdateMyJob();
    }

    private void updateStatus(JobStatus statusValue) {
        // Writes the new status into the job, copies it into the order and saves the whole order
        // row; the order must already contain this job for updateJobStatus to find it.
        job.status = statusValue.getValue();
        truckOrder.updateJobStatus(job);
        TruckOrderTable.update(truckOrder);
    }

    private void notifyUpdateMyJob() {
        // Recomputes the buttons for the new status, hands the job to the host activity and posts
        // the order under "UPDATE_MY_TASK" for other screens.
        showOrHideBtnContent();
        parentAct.updataJob(job);
        EventBus.getDefault().post(truckOrder, "UPDATE_MY_TASK");
    }

    private void onJobFinished(JobStatus statusValue) {
        updateStatus(statusValue);
        // Once every job of the order is finished, the order row is deleted by its mainJobId and
        // the history list is told to refresh.
        if (truckOrder.isAllJobsFinished()) {
            TruckOrderTable.deleteById(truckOrder.mainJobId);
            notifyUpdateMyFinishJob();
        }
    }

    private void notifyUpdateMyFinishJob() {
        EventBus.getDefault().post(true, "UPDATE_HISTORY_TASK");
    }

    /**
     * 关联任务完成时的任务状态更新
     */
    public void relativeJobUpdate(int jobStatus) {
        // Applies the status of a related job unless it is SUBMIT_CONTAINER_NO, SIGNED or TALLING.
        // Unlike onFinishedSucceed, it posts no "UPDATE_MY_TASK" event.
        JobStatus status = JobStatus.fromValue(jobStatus);
        if (status != JobStatus.SUBMIT_CONTAINER_NO && status != JobStatus.SIGNED
                && status != JobStatus.TALLING) {
            updateStatus(status);
            showOrHideBtnContent();
            if (truckOrder.isAllJobsFinished()) {
                TruckOrderTable.deleteById(truckOrder.mainJobId);
                notifyUpdateMyFinishJob();
            }
        }
    }

    @Override
    protected void onRequestErrored(int functionId) {
        super.onRequestErrored(functionId);
        // Every failure path offers the save dialog, except id 20, which onFinishedSucceed handles
        // as the throw-trailer result.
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
    protected void onFinishedServerErrored(int functionId, String description) {
        super.onFinishedErrored(functionId, description);
        if (functionId != 20) {
            showSaveDialog(functionId);
        }
    }

    /**
     * Appears only when CacheUtils.needCache allows it. Only one dialog exists at a time, and its
     * first button stores the failed request. The listener keeps the requestId of the failure that
     * created it, so a later failure while it is open reuses that id.
     */
    private void showSaveDialog(final int requestId) {
        if (CacheUtils.needCache()) {
            if (saveDialog == null) {
                saveDialog = new QueRenDialog(getActivity());
                saveDialog.setTitleText("失败提示");
                saveDialog.setContentText("提交失败！是否要继续完成该操作，稍候再提交？");
                saveDialog.setButtonFuntion(new QueRenDialog.QuerenInterface() {
                    @Override
                    public void button1function() {
                        saveDialog.dismiss();
                        // Nulling the field makes the next failure build a new dialog with its own
                        // requestId.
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
                // An exception from show is only printed, so the fragment keeps running.
                try {
                    saveDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores the failed function id with the last requestParams, then runs the success path so the
     * status moves on right away, and posts a refresh of the cache list.
     */
    private void addFailedRequest(int requestId) {
        RequestCache requestCache = new RequestCache(requestId, requestParams, null, null);
        RequestCacheTable.add(requestCache);
        onFinishedSucceed(requestId, null);
        notifyUpdateJobRequestCaches();
    }

    private void notifyUpdateJobRequestCaches() {
        EventBus.getDefault().post(true, "UPDATE_JOB_REQUEST_CACHE");
    }

    /**
     * A single AMapPoiSearchUtils is created lazily and reused. The loading dialog opened here is
     * closed in PoiCallback.onSuccess or onError.
     */
    private void getMyLocation() {
        showLoadingDialog("正在定位");
        if (poiSearchUtils == null) {
            poiSearchUtils = new AMapPoiSearchUtils(getActivity(), new PoiCallback());
        }
        poiSearchUtils.poiSearch();
    }

    /**
     * Marks the location as failed, with the failure text and zero coordinates, and enables the
     * buttons again, since no request may follow to do it.
     */
    private void processLocationFailed(String message) {
        locationAddress = "定位失败";
        longitude = 0;
        latitude = 0;
        stopBtn.setEnabled(true);
        submitBtn.setEnabled(true);
        showToastAndDismissLoadingDialog(message);
    }

    /**
     * Lists the address of each suggestion. Touches outside are ignored, so only cancelling, as
     * with the back key, ends the dialog without a choice, and that is handled as a failed lookup.
     */
    private void showLocationSuggesstionsDialog(List<AddressPVModel> locationResults) {
        final Dialog dialog = CustomDialogUtil.getSimpleTextLVDialog(parentAct, "选择所在位置");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                processLocationFailed("已为您取消请求");
            }
        });
        ListView lv = (ListView) dialog.findViewById(R.id.simpleTextLV);
        // The array holds the addresses in list order, so a clicked position maps straight back to
        // its address.
        final String[] addressArr = new String[locationResults.size()];
        for (int i = 0; i < locationResults.size(); i++) {
            addressArr[i] = locationResults.get(i).address;
        }
        lv.setAdapter(new SimpleTextAdapter(parentAct, addressArr));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                // Only the address text comes from the chosen item; longitude and latitude are the
                // fix's, kept by onLocation.
                locationAddress = addressArr[position];
                // Sends the request that the last locateFor* call chose; only the throw-trailer
                // request checks the address first.
                switch (locationBelong) {
                    case PICK_PERSON:
                        pickPerson();
                        break;
                    case DELIVERY_PERSON:
                        deliveryPerson();
                        break;
                    case ARRIVE:
                        submitArrive();
                        break;
                    case THROW_TRAILER:
                        submitThrowTrailer();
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
     * Receives the location search results: onLocation stores the fix, onSuccess offers address
     * choices and onError falls back to sending with failure values.
     */
    private class PoiCallback implements AMapPoiSearchUtils.OnPoiCallback {
        @Override
        public void onSuccess(String[] addressArr, List<AddressPVModel> addressPVList) {
            dismissLoadingDialog();
            showLocationSuggesstionsDialog(addressPVList);
        }

        @Override
        public void onError(String error) {
            dismissLoadingDialog();
            processLocationFailed("定位失败");
            // After a failure the chosen request is still sent, with longitude and latitude 0 and
            // "定位失败" as the address.
            switch (locationBelong) {
                case PICK_PERSON:
                    pickPerson();
                    break;
                case DELIVERY_PERSON:
                    deliveryPerson();
                    break;
                case ARRIVE:
                    submitArrive();
                    break;
                case THROW_TRAILER:
                    submitThrowTrailer();
                default:
                    break;
            }
        }

        @Override
        public void onLocation(AddressPVModel addressPVModel) {
            longitude = addressPVModel.longitude;
            latitude = addressPVModel.latitude;
        }
    }

    /**
     * Stores which button was pressed before checking caches, because the action may run later
     * from JobRequestCachesCallback.
     */
    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            clickViewId = v.getId();
            checkRequestCaches();
        }
    }

    /**
     * Shows progress while cached requests upload and toasts the result. It then refreshes the
     * cache list and replays the pressed button's action, whether or not the upload succeeded.
     */
    private class JobRequestCachesCallback implements SyncRequestCacheManager.SyncRequestCallback {

        @Override
        public void onStart(String showMsg) {
            showLoadingDialog(showMsg);
        }

        @Override
        public void onFinish(boolean success, String showMsg) {
            if (success) {
                showToastAndDismissLoadingDialog("缓存任务操作提交成功！");
            } else {
                showToastAndDismissLoadingDialog(showMsg);
            }
            notifyUpdateJobRequestCaches();
            if (clickViewId == R.id.stopBtn) {
                reportException();
            } else if (clickViewId == R.id.submitBtn) {
                submitTaskOperate(JobStatus.fromValue(job.status));
            } else {
                // In this fallback, PICK_EMPTY_CONTAINER finishes the job and PICK_PERSON does
                // nothing, unlike the fallback in checkRequestCaches.
                JobType curJobType = JobType.fromValue(job.jobType);
                if (curJobType == JobType.SEND_GOODS) {
                    submitSign();
                } else if (curJobType == JobType.PICK_GOODS) {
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
            // Session errors from the upload are passed on with function id 0.
            onFinishedSessionErrored(0);
        }
    }

    /**
     * Only RESULT_OK counts. The request code selects the new status, for example
     * SUBMIT_PICKING_LIST gives LOADED, and then the label becomes "甩挂" or "返场" depending on
     * trailerAllowed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            JobStatus status = null;
            switch (requestCode) {
                case ActRequestCode.SUBMIT_CONTAINER:
                    status = JobStatus.SUBMIT_CONTAINER_NO;
                    break;
                case ActRequestCode.SIGN_RECEIPT:
                    status = JobStatus.SIGNED;
                    break;
                case ActRequestCode.SUBMIT_PICKING_LIST:
                    status = JobStatus.LOADED;
                    break;
                case ActRequestCode.SUBMIT_TALLYING:
                    status = JobStatus.TALLING;
                    break;
                default:
                    break;
            }
            updateStatus(status);
            notifyUpdateMyJob();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the location client when the view is torn down; it is created again lazily on
        // the next lookup.
        if (poiSearchUtils != null) {
            poiSearchUtils.destroyLocation();
        }
    }

}
