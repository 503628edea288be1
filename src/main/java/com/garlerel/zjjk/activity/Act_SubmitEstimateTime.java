/*
 * Collects a start time and an estimated duration for the job passed in the intent, and submits
 * them for loading or unloading. initData sets the labels by job type and fills the start field
 * with today's time. Tapping that field opens a bottom date picker, and the chosen date overwrites
 * the field. An input filter caps the duration at 99.9 with one decimal. Tapping the submit area
 * checks both fields and sends them through RequestHttp. onRequestStarted disables that area until
 * the request completes, and a success result closes the page.
 */
package com.garlerel.zjjk.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.navi.R;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.garlerel.zjjk.bean.Job;
import com.garlerel.zjjk.bean.JobType;
import com.garlerel.zjjk.network.RequestHttp;
import com.garlerel.zjjk.util.AnimShakeUtil;
import com.garlerel.zjjk.util.DateUtil;

import java.util.Date;

/**
 * 提交预计装卸货时间页面
 */
public class Act_SubmitEstimateTime extends Act_Base{

	private Button leftBtn;
	private Job curJob;
	private TextView estimateStartTimeET;
	private EditText estimateTimeET;
	private LinearLayout subEstimateLL;
	private TimePickerView pvTime;
	private String startTime;
	private String estimateTime;
	private TextView titleTV;
	private TextView estimateStartTimeTV,estimateTimeTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ae_navigation_footer_portrait);
		this.initHttpCallbackHandler();
		// initView must run before initData and initMonitor, which use the views it finds. The
		// picker is built last, since it is only shown from a click.
		this.initView();
		this.initData();
		this.initMonitor();
		this.initTimePicker();
	}

	private void initView() {
		this.leftBtn = (Button)this.findViewById(com.antong.truckmarket.R.id.left_btn);
		findViewById(com.antong.truckmarket.R.id.right_btn).setVisibility(View.GONE);

		this.titleTV = (TextView)this.findViewById(com.antong.truckmarket.R.id.title_tv);
		this.estimateStartTimeTV = (TextView)this.findViewById(com.antong.truckmarket.R.id.estimateStartTimeTV);
		this.estimateTimeTV = (TextView)this.findViewById(com.antong.truckmarket.R.id.estimateTimeTV);
		this.estimateStartTimeET = (TextView)this.findViewById(com.antong.truckmarket.R.id.estimateStartTimeET);
		this.estimateTimeET = (EditText)this.findViewById(com.antong.truckmarket.R.id.estimateTimeET);
		this.subEstimateLL = (LinearLayout)this.findViewById(com.antong.truckmarket.R.id.subEstimateLL);
	}

	private void initData() {
		// The job is read without a null check, and its jobType and jobId are used below, so the
		// intent must carry it.
		this.curJob = (Job)this.getIntent().getSerializableExtra("job");

		boolean isPickGoogs=false;
		// Any job type other than PICK_GOODS gets the unloading labels.
		if (curJob.jobType==JobType.PICK_GOODS.value) {
			isPickGoogs=true;
		}

		if(isPickGoogs){
			this.titleTV.setText("预计装货时间");
            this.estimateStartTimeTV.setText("装货开始时间:");
            this.estimateTimeTV.setText("预计装货时间:");

			
		}
		else{
			this.titleTV.setText("预计卸货时间");
            this.estimateStartTimeTV.setText("卸货开始时间:");
            this.estimateTimeTV.setText("预计卸货时间:");

			
		}

        //设置输入为数字类型
        this.estimateTimeET.setInputType(InputType.TYPE_CLASS_NUMBER| InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Setting the array replaces any existing filters, so lengthFilter alone limits the text.
        this.estimateTimeET.setFilters(new InputFilter[]{lengthFilter});
        
        // Filling the field here means a submit without opening the picker still sends a time.
        this.estimateStartTimeET.setText(DateUtil.getTodayTime(DateUtil.PATTERN_3));
	}
	
	private void initMonitor() {
		MyClickListener onClickListener = new MyClickListener();
		this.leftBtn.setOnClickListener(onClickListener);
		this.estimateStartTimeET.setOnClickListener(onClickListener);
		this.subEstimateLL.setOnClickListener(onClickListener);
	}
	
	@Override
    public void onRequestStarted(int functionId) {
        // Disabling the submit area blocks a second submission until the request finishes.
        this.subEstimateLL.setEnabled(false);
    }

    @Override
    public void onRequestAbsolutelyCompleted(int functionId) {
        this.subEstimateLL.setEnabled(true);
    }
    
	@Override
	public void onFinishedSucceed(int what, Object msgObj) {
		// Only result code 30 is handled; any other code leaves the page open.
		switch(what) {
			case 30:
				this.showToastAndDismissLoadingDialog("提交成功！");
				this.finish();
				break;
		}
	}
	
	private class MyClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case com.antong.truckmarket.R.id.left_btn:
					finish();
					break;
				case com.antong.truckmarket.R.id.subEstimateLL:
					submitEstimateTime();
					break;
				case com.antong.truckmarket.R.id.estimateStartTimeET:
					// pvTime is built in onCreate, so it exists by the time a click arrives.
					pvTime.show();
					break;
			}
		}
	}

    private static final int DECIMAL_DIGITS = 1;//小数点后的位数 
    /**
     * 限制输入不超过99.9，且小数点后最多一位
     */
    private InputFilter lengthFilter = new InputFilter(){
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // An empty source is a deletion, and returning null accepts it unchanged.
            if (source.equals("")) {
                return null;
            }else if(dest.length()>0){
                try {
                    // The new text is treated as appended to the end of dest. For example, dest
                    // "12" plus "3" gives 123, which is above 99.9, so returning "" drops the
                    // keystroke. Text that does not parse, such as "1..", is also rejected.
                    double result = Double.parseDouble(dest.toString() + source);
                    if (result > 99.9) {
                        return "";
                    }
                } catch (NumberFormatException e) {
                    return "";
                }
            }else if(dest.length()==0 && source.equals(".")){
                // A leading dot is replaced, so "." typed into an empty field becomes "0.".
                return "0.";
            }
            String dVal = dest.toString();
            // split drops trailing empty parts, so "9." has one part and still accepts a digit.
            // "9.5" has a one-character fraction, so any further input is rejected.
            String[] splitArray = dVal.split("\\.");
            if (splitArray.length > 1) {
                String dotValue = splitArray[1];
                if (dotValue.length() == DECIMAL_DIGITS) {
                    return "";
                }
            }
            return null;
        }
    };
    
    private void submitEstimateTime() {
    	this.startTime = this.estimateStartTimeET.getText().toString().trim();
    	// The value is converted before validation, but startMillis is only sent once both checks
    	// pass.
    	long startMillis = DateUtil.convertStrTime2Long(this.startTime, DateUtil.PATTERN_3);
    	this.estimateTime = this.estimateTimeET.getText().toString().trim();

    	// An empty field shakes and stops the submission, and the start field is checked first.
    	if(TextUtils.isEmpty(this.startTime)){
    		AnimShakeUtil.shake(estimateStartTimeET);
    		return;
    	}
    	else if(estimateTime.length()<=0){
    		AnimShakeUtil.shake(estimateTimeET);
    		return;
    	}
        // The start time is sent as a millisecond string and the duration as the typed text.
        RequestHttp.submitEstimateTime(defaultCallbackHandler, curJob.jobId, startMillis+"", estimateTime);
    }

    private void initTimePicker() {
		// 时间选择器
		pvTime = new TimePickerBuilder(this, new OnTimeSelectListener(){
			@Override
			public void onTimeSelect(Date date, View v) {//选中事件回调
				// The chosen date is written in the same pattern that submitEstimateTime parses.
				estimateStartTimeET.setText(DateUtil.convertDate2Str(date, DateUtil.PATTERN_3));
			}
		})
		.setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
			@Override
			public void onTimeSelectChanged(Date date) {
				Log.i("pvTime", "onTimeSelectChanged");
			}
		})
		.setType(new boolean[]{true,true,true,false, false, false})
		.isDialog(true)
		.build();

		Dialog mDialog = pvTime.getDialog();	
		// The dialog is restyled only if the builder created one.
		if (mDialog != null) {

			// A full-width, bottom-aligned container with zero side margins makes the picker sit
			// as a sheet along the bottom edge.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM);

			params.leftMargin = 0;
			params.rightMargin = 0;
			pvTime.getDialogContainerLayout().setLayoutParams(params);

			Window dialogWindow = mDialog.getWindow();
			if (dialogWindow != null) {
				dialogWindow.setWindowAnimations(R.style.amap_navi_broadcast_model_mute);//修改动画样式
				dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
			}
		}
	}

	
}
