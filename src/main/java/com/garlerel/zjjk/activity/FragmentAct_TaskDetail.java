/*
 * Shows the details of one job taken from the launching intent's TruckOrder and Job extras, with
 * one Frag_TaskDetail page per job in a ViewPager. A job whose isDouble is 1 gets a second page
 * for its related job from the same order; otherwise the tab bar is hidden. Two listeners keep the
 * tab radio buttons, the pager and a sliding underline in step. The right title button opens an
 * AMap driving route to a point chosen from the job's type and status, and is hidden once the job
 * has finished.
 */
package com.garlerel.zjjk.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Poi;
import com.amap.api.navi.AmapNaviPage;
import com.amap.api.navi.AmapNaviParams;
import com.amap.api.navi.AmapNaviType;
import com.antong.truckmarket.R;
import com.garlerel.zjjk.adapter.ViewPagerAdapter;
import com.garlerel.zjjk.bean.Job;
import com.garlerel.zjjk.bean.JobStatus;
import com.garlerel.zjjk.bean.JobType;
import com.garlerel.zjjk.bean.TruckOrder;
import com.garlerel.zjjk.util.DisplayUtil;
import com.garlerel.zjjk.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务详情界面
 */
public class FragmentAct_TaskDetail extends FragmentAct_Base {
	/**
	 * Two pages set both the underline width and the pager's offscreen limit.
	 */
	private final int PAGE_SIZE = 2;
	private ImageView underlineIV;
	private Button leftBtn, rightBtn;
	private LinearLayout navigationLL;
	private ViewPager mViewPager;
	private RadioGroup pageRgp;
	private RadioButton page1Rbtn, page2Rbtn;
	private ViewPagerAdapter pageAdapter;
	private Job curJob = null;
	private TruckOrder truckOrder = null;

	private List<Fragment> fragmentList;

	private int underlineWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_act_taskdetail);
		initView();
		initMonitor();
		initData();
		mViewPager.setCurrentItem(0);
	}

	/**
	 * 初始化viewpager控件标签
	 * 
	 */
	private void initView() {
		TextView titleTv = (TextView) findViewById(R.id.title_tv);
		titleTv.setText("任务详情");

		leftBtn = (Button) findViewById(R.id.left_btn);
		rightBtn = (Button) findViewById(R.id.right_btn);
		rightBtn.setBackgroundResource(com.amap.api.navi.R.drawable.amap_navi_sou3);
		navigationLL = (LinearLayout) findViewById(R.id.navigationLL);

		mViewPager = (ViewPager) findViewById(R.id.viewpage);
		pageRgp = (RadioGroup) findViewById(R.id.page_rgp);
		page1Rbtn = (RadioButton) findViewById(R.id.page_1_rbtn);
		page2Rbtn = (RadioButton) findViewById(R.id.page_2_rbtn);
		underlineIV = (ImageView) findViewById(R.id.underline_iv);

	}

	/**
	 * 初始化viewpager数据
	 * 
	 */
	private void initData() {
		initUnderline();
		// Both extras are keyed by their class's simple name; if either is missing, the screen
		// shows a toast and finishes before any page is built.
		truckOrder = (TruckOrder) getIntent().getSerializableExtra(TruckOrder.class.getSimpleName());
		curJob = (Job) getIntent().getSerializableExtra(Job.class.getSimpleName());
		if (truckOrder == null || curJob == null) {
			ToastUtil.showToast("数据错误", Toast.LENGTH_LONG);
			finish();
			return;
		}

		// Sets the route button for the launched job; updataJob sets it again for later changes.
		toggleRoutPlan(curJob);
		fragmentList = new ArrayList<Fragment>();

		Frag_TaskDetail curJobFrag = new Frag_TaskDetail();
		curJobFrag.setJobData(truckOrder, curJob);
		fragmentList.add(curJobFrag);

		if (curJob.isDouble == 1) {
			Frag_TaskDetail relativeJobFrag = new Frag_TaskDetail();
			// The related job comes from the order and becomes page 2.
			Job relativeJob = truckOrder.getRelativeJob(curJob);
			relativeJobFrag.setJobData(truckOrder, relativeJob);
			fragmentList.add(relativeJobFrag);
		} else {
			hideNavigation();
		}

		setVpOption();

	}


	public void updataJob(Job job) {
		toggleRoutPlan(job);
		// 同步双向子操作的界面状态与背景状态
		if (fragmentList.size() == 2) {
			// Treats the given job as the one on the current page and pushes its status to the
			// other page: current page 0 gives other page 1, and 1 gives 0.
			int otherPage = mViewPager.getCurrentItem() == 0 ? 1 : 0;
			Frag_TaskDetail relativeFrag = (Frag_TaskDetail) fragmentList.get(otherPage);
			relativeFrag.relativeJobUpdate(job.status);
		}
	}
	
	/** 联动显示导航与否 */
	private void toggleRoutPlan(Job curJob) {
		// A finished job has no route button.
		if (curJob.hasFinished()) {
			rightBtn.setVisibility(View.GONE);
		} else {
			rightBtn.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideNavigation() {
		navigationLL.setVisibility(View.GONE);
	}

	/**
	 * 设置预支载监听
	 * 
	 */
	private void setVpOption() {
		pageAdapter = new ViewPagerAdapter(getSupportFragmentManager(), fragmentList);
		mViewPager.setAdapter(pageAdapter);
		// A limit of PAGE_SIZE - 1 = 1 keeps the second page's fragment created next to the first,
		// so updataJob's update reaches a built page.
		mViewPager.setOffscreenPageLimit(PAGE_SIZE-1);
		mViewPager.setPageMargin(1);
		mViewPager.setPageMarginDrawable(android.R.drawable.divider_horizontal_bright);
	}

	/**
	 * 初始化滑动下划线
	 * 
	 */
	private void initUnderline() {
		// Each tab's underline is half the display width; for example, 1080 px gives 540 px.
		underlineWidth = DisplayUtil.getDisplayMetrics().x / PAGE_SIZE;

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) underlineIV.getLayoutParams();
		lp.width = underlineWidth;
		underlineIV.setLayoutParams(lp);
	}

	/**
	 * 活动监听
	 * 
	 */
	private void initMonitor() {
		ClickListener clickListener = new ClickListener();
		leftBtn.setOnClickListener(clickListener);
		rightBtn.setOnClickListener(clickListener);
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		pageRgp.setOnCheckedChangeListener(new RgpCheckedChangeListener());
	}

	/** 按钮点击监听 */
	private class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.left_btn:
				finish();
				break;
			case R.id.right_btn:
				showRouteActivity(curJob);
				break;

			}
		}
	}

	/**
	 * 多窗口间的导航 地图
	 * 
	 * @param jobBean
	 */
	private void showRouteActivity(Job jobBean) {
		// Each node holds {latitude, longitude}, read back as node[0] and node[1] when the end
		// point is built.
		double[] containerNode = { jobBean.containerLatitude, jobBean.containerLongitude };
		double[] destinationNode = { jobBean.destinationLatitude, jobBean.destinationLongitude };
		double[] deliveryNode = { jobBean.deliveryLatitude, jobBean.deliveryLongitude };
		String address = jobBean.containerPlace;
		double[] node = containerNode;

		// For UNKNOWN and TALLYING the container point set above stays. Add-trailer, empty-container
		// and pick-person jobs are settled in the switch; the other types by the block after it.
		JobStatus currentJobStatus = JobStatus.fromValue(jobBean.status);
		JobType jobType = JobType.fromValue(jobBean.jobType);
		switch (jobType) {
		case ADD_TRAILER:
			node = containerNode;
			address = jobBean.containerPlace;
			// For example, an add-trailer job in status ARRIVED routes to the destination, and any
			// status outside these three routes to the container point.
			if (currentJobStatus == JobStatus.ARRIVED || currentJobStatus == JobStatus.TALLING
					|| currentJobStatus == JobStatus.ADD_TRAILER) {
				node = destinationNode;
				address = jobBean.destinationPlace;
			}
			break;

		case PICK_EMPTY_CONTAINER:
			node = containerNode;
			address = jobBean.containerPlace;
			if (currentJobStatus == JobStatus.SUBMIT_CONTAINER_NO 
				 || currentJobStatus == JobStatus.ARRIVED
				 || currentJobStatus == JobStatus.TALLING) {
				node = destinationNode;
				address = jobBean.destinationPlace;
			}
			break;

		case PICK_PERSON:
			node = containerNode;
			address = jobBean.containerPlace;
			if (currentJobStatus == JobStatus.PICK_PERSON) {
				node = destinationNode;
				address = jobBean.destinationPlace;
			}
			break;

		case PICK_GOODS:
		case SEND_GOODS:
			break;

		default:
			break;

		}
		// 其他类型的任务直接导航到集装箱点
		if (jobType == JobType.PICK_GOODS || jobType == JobType.SEND_GOODS) {
			// For example, a PICK_GOODS job in SUBMIT_CONTAINER_NO routes to the delivery point,
			// one in ARRIVED, TALLING, SIGNED or LOADED to the destination, and any other status
			// to the container point.
			if (currentJobStatus == JobStatus.ARRIVED || currentJobStatus == JobStatus.TALLING) {
				node = destinationNode;
				address = jobBean.destinationPlace;

			} else if (currentJobStatus == JobStatus.SIGNED || currentJobStatus == JobStatus.LOADED) {// 签收单到达后也是导航到目的点
				node = destinationNode;
				address = jobBean.destinationPlace;

			} else if (currentJobStatus == JobStatus.SUBMIT_CONTAINER_NO) {// 通知卸货后，即上传提交了集装箱后，转为导航到交货点
				node = deliveryNode;
				address = jobBean.deliveryPlace;

			} else {
				node = containerNode;
				address = jobBean.containerPlace;
			}
		}

		// Only the end point is given, named by the chosen address; the start and the other route
		// arguments are passed as null.
		Poi end = new Poi(address, new LatLng(node[0], node[1]), "");
		AmapNaviPage.getInstance().showRouteActivity(this, new AmapNaviParams(null, null, end, AmapNaviType.DRIVER),
				null);
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) underlineIV.getLayoutParams();
			// The underline follows the drag; for example, with 540 px tabs, position 0 and offset
			// 0.5 give a left margin of 270 px.
			lp.leftMargin = (int) (underlineWidth * position + underlineWidth * positionOffset);
			underlineIV.setLayoutParams(lp);

		}

		@Override
		public void onPageSelected(int position) {
			// Checking a button fires RgpCheckedChangeListener, which then asks the pager for the
			// page it already shows.
			switch (position) {
			case 0:
				page1Rbtn.setChecked(true);
				break;
			case 1:
				page2Rbtn.setChecked(true);
				break;
			}
		}

	}

	private class RgpCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Tapping a tab moves the pager, whose onPageSelected then checks this same button.
			switch (checkedId) {
			case R.id.page_1_rbtn:
				mViewPager.setCurrentItem(0);
				break;
			case R.id.page_2_rbtn:
				mViewPager.setCurrentItem(1);
				break;

			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	

}
