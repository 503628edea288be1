/*
 * Lists fuel records for the current truck and flags add-fuel requests that are cached locally but
 * not yet submitted. onCreate builds the views, wires the click listener and the
 * SyncRequestCacheManager, loads data, and then registers with EventBus. The list reloads from
 * OilTable when Act_SubmitOil returns with an update flag. The banner count comes from
 * RequestCacheTable. Tapping the banner starts an upload, and its callback posts the
 * UPDATE_OIL_REQUEST_CACHE event, which refreshes the banner count through
 * receiveOilRequestCachesChanged.
 */
package com.garlerel.zjjk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.navi.R;
import com.garlerel.eventbus.EventBus;
import com.garlerel.eventbus.Subscriber;
import com.garlerel.zjjk.adapter.GasOlineAdapter;
import com.garlerel.zjjk.bean.Oil;
import com.garlerel.zjjk.db.OilTable;
import com.garlerel.zjjk.db.RequestCacheTable;
import com.garlerel.zjjk.network.SyncRequestCacheManager;
import com.garlerel.zjjk.util.ActRequestCode;
import com.garlerel.zjjk.util.Logger;
import com.garlerel.zjjk.util.SPTransitionUtil;
import com.garlerel.zjjk.util.SPUserUtil;

import java.util.ArrayList;
import java.util.List;

public class Act_Gasoline extends Act_Base{
    
    private Button leftBtn;
    private Button rightBtn;

    private TextView oilTxt;
    private ListView oilLV;
    
    private GasOlineAdapter oilAdapter;
    private List<Oil> oilList;
    
    private LinearLayout warningLL;
    private TextView warningTV;
    
    private SyncRequestCacheManager syncRequestCacheManager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amap_navi_lbs_foridden_tip_pop);
        
        Logger.i("GasolineActivity  加油记录页面   onCreateView");
        
        // initMonitor attaches listeners to views found by initView, and initData fills oilTxt and
        // oilLV. These three calls therefore have to keep this order.
        initView();
        initMonitor();
        initData();
        
        // Pairs with the unregister in onDestroy. The tagged subscriber below only receives posts
        // between these two calls.
        EventBus.getDefault().register(this);
    }

    private void initView() {
        leftBtn = (Button) findViewById(com.antong.truckmarket.R.id.left_btn);
        rightBtn = (Button) findViewById(com.antong.truckmarket.R.id.right_btn);
        
        TextView titleTV = (TextView) findViewById(com.antong.truckmarket.R.id.title_tv);
        titleTV.setText("加油记录");
        
        rightBtn.setText("");
        rightBtn.setBackgroundResource(R.drawable.amap_navi_sou19);
        
        oilLV = (ListView) findViewById(com.antong.truckmarket.R.id.list_oil_record);
        View emptyView = findViewById(com.antong.truckmarket.R.id.emptyView);
        oilLV.setEmptyView(emptyView);
        
        oilTxt = (TextView) findViewById(com.antong.truckmarket.R.id.oilTxt);
        
        warningLL = (LinearLayout) findViewById(com.antong.truckmarket.R.id.warningLL);
        warningTV = (TextView) findViewById(com.antong.truckmarket.R.id.warningTV);
        
        // Stays hidden until updateAddOilRequestCaches finds cached requests.
        warningLL.setVisibility(View.GONE);
    }
    
    private void initMonitor() {
        ClickListener clickListener = new ClickListener();
        
        leftBtn.setOnClickListener(clickListener);
        rightBtn.setOnClickListener(clickListener);
        warningLL.setOnClickListener(clickListener);
        
        // Created before any click can reach uploadUnSubmitOilRecords, which calls into it without
        // a null check.
        syncRequestCacheManager = new SyncRequestCacheManager(this);
        syncRequestCacheManager.setSyncCallback(new OilRequestCachesCallback());
    }
    
    private void initData() {
        
        String strName = SPUserUtil.getPersonName();
        String strPlateNum = SPTransitionUtil.getCurPlateNum();
        
        oilTxt.setText("当前司机 : " + strName + "·"+strPlateNum);
        // The adapter holds this same list instance, which updateData clears and refills in place.
        oilList = new ArrayList<Oil>();
        
        oilAdapter = new GasOlineAdapter(this);
        oilAdapter.setData(oilList);
        oilLV.setAdapter(oilAdapter);
        
        String transitionId = SPTransitionUtil.getTransitionId();
        
        // With an empty transition id the list is not loaded and the add button is hidden.
        if(transitionId.length() > 0) {
            updateData();
            rightBtn.setVisibility(View.VISIBLE);
        } else {
            rightBtn.setVisibility(View.GONE);
        }
        
        // The banner check runs whether or not there is a transition, because the count call takes
        // no truck or transition argument.
        updateAddOilRequestCaches();
    }
    
    private void updateAddOilRequestCaches() {
        // For example, a count of 3 shows the banner with 3 in its text, while 0 hides it.
        int requestCachesCount = RequestCacheTable.getAddOilRequestCachesCount();
        
        if(requestCachesCount > 0) {
            warningLL.setVisibility(View.VISIBLE);
            warningTV.setText("您有"+requestCachesCount+"条加油记录未提交，点击提交");
        } else {
            warningLL.setVisibility(View.GONE);
        }
    }
    
    /**
     * Called by EventBus for posts with this tag. The boolean payload is ignored, and the count is
     * simply read again.
     */
    @Subscriber(tag = "UPDATE_OIL_REQUEST_CACHE")
    private void receiveOilRequestCachesChanged(boolean isRefresh) {
        updateAddOilRequestCaches();
    }
    
    private void notifyOilRequestCachesChanged() {
        // Goes through EventBus instead of calling updateAddOilRequestCaches directly, so this
        // activity's banner refreshes through receiveOilRequestCachesChanged.
        EventBus.getDefault().post(true, "UPDATE_OIL_REQUEST_CACHE");
    }
    
    private void uploadUnSubmitOilRecords() {
        // When this returns true, the banner is disabled until OilRequestCachesCallback.onFinish
        // enables it again. When it returns false, the banner stays enabled and only its count is
        // read again.
        boolean needUpload = syncRequestCacheManager.startUploadOilRequestCachesIfNeed();
        
        if(needUpload) {
            warningLL.setEnabled(false);
        } else {
            updateAddOilRequestCaches();
        }
    }

    private void updateData() {
       
        // The existing list is reused when present, so the adapter keeps pointing at the same
        // instance.
        if(oilList != null) {
            oilList.clear();
        } else {
            oilList = new ArrayList<Oil>();
        }
        
        // Records are read for the truck id current at call time, so a truck change shows up on
        // the next reload.
        oilList.addAll(OilTable.getOils(SPTransitionUtil.getCurTruckId()));
        oilAdapter.setData(oilList);
        oilAdapter.notifyDataSetChanged();
    }
    
    public void intent2AddOilAct() {
        Intent intent = new Intent(this, Act_SubmitOil.class);
        startActivityForResult(intent, ActRequestCode.GASOLINE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Logger.i("GasolineActivity  onActivityResult");
        
        switch (requestCode) {
        case ActRequestCode.GASOLINE:
            // The list reloads only for RESULT_OK with update set and gotoTransitions unset. Any
            // other result leaves the list as it is.
            if (resultCode == RESULT_OK) {
                if (data != null)
                {
                    if(!data.getBooleanExtra("gotoTransitions", false))
                    {
                        if (data.getBooleanExtra("update", false)) {
                            updateData();
                        }
                    }
                }
            }
            
            break;

        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One listener routes the back button, the add button and the banner by view id.
     */
    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case com.antong.truckmarket.R.id.left_btn:
                finish();
                break;

            case com.antong.truckmarket.R.id.right_btn:
                intent2AddOilAct();
                break;
                
            case com.antong.truckmarket.R.id.warningLL:
                uploadUnSubmitOilRecords();
                break;

            default:
                break;
            }
        }
        
    }
    
    private class OilRequestCachesCallback implements SyncRequestCacheManager.SyncRequestCallback{

        @Override
        public void onStart(String msg) {
            // Opens the loading dialog that onFinish dismisses.
            showLoadingDialog(msg);
        }

        @Override
        public void onFinish(boolean finished, String msg) {
            // Success shows a fixed message, and failure shows the manager's message. Both paths
            // then post the cache event and enable the banner again.
            if(finished) {
                showToastAndDismissLoadingDialog("缓存加油操作提交成功！");
            } else {
                showToastAndDismissLoadingDialog(msg);
            }
            
            notifyOilRequestCachesChanged();
            warningLL.setEnabled(true);
        }

        @Override
        public void onSessionError() {
            // Session errors are passed to the Act_Base handler with the argument 0.
            onFinishedSessionErrored(0);
        }
       
    }
    
    @Override
    public void onDestroy() {
        // The loading dialog is dismissed before the activity is torn down. Unregistering stops
        // further tagged posts from reaching this instance.
        dismissLoadingDialog();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
