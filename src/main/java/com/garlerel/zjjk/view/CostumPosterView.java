/*
 * Shows banner pages, each an image loaded by Glide with a title and text, plus optional indicator
 * dots, and turns them automatically. setData builds one page and one dot per AdvertwareModel,
 * hands the pages to a ViewPager through CostumPageAdapter and starts a roll thread. That thread
 * steps the shared index mAtomicInteger and posts it to handler, which sets the pager's item on
 * the thread that built the view. PageChangeListener writes the selected page back into the index
 * and repaints the dots. Touches clear flagForThread to pause rolling, and the rollThread field
 * tells each loop whether it is still current.
 */
package com.garlerel.zjjk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.antong.truckmarket.R;
import com.bumptech.glide.Glide;
import com.garlerel.zjjk.bean.AdvertwareModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class CostumPosterView extends RelativeLayout implements View.OnTouchListener{
	private Context context;
	/**
	 * Gets a page index, either from a page's click listener or from a short tap seen by onTouch.
	 */
	private MyPosterOnClick listener;
	// 图片轮播组件
	private ViewPager mViewPager;
	// 轮播图片的数据
	private List<AdvertwareModel> imgUrlList;
	// 图片标题正文的容器
	private List<View> viewPagerGroup;
	// 滚动图片点的容器
	private ViewGroup showPointLayout;
	// 图片滚动当前图片下标
	private AtomicInteger mAtomicInteger = new AtomicInteger(0);
	// 滚动图片点
	private List<ImageView> pointViews;
	// 是否进行滚动的线程
	private volatile boolean flagForThread = true;
	// 手指按下的开始时间
	private long timebefore;
	// 手指离开的时间
	private long timeafter;
	// 判断时间戳
	private long time = 300;
	// 是否移动
	private boolean isMove;
	//判断是否需要View的下面的小圆点
	private boolean isPointOut = true;
	//是否需要滚动
	private volatile boolean isRun = true;
	// 正在滚动的线程，分离时置空
	private volatile Thread rollThread;
	//滚动的间隔时间 默认2秒
	private int sleepTime = 2;
	/**
	 * Inflates the layout into this view and finds the pager and the dot container; nothing rolls
	 * until setData, because the thread is started there.
	 */
	public CostumPosterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.posterview_main, this, true);
		mViewPager = (ViewPager) findViewById(R.id.posterview);
		showPointLayout = (ViewGroup) findViewById(R.id.showPointLayout);
		pointViews = new ArrayList<>();
		viewPagerGroup = new ArrayList<>();
	}
	/**
	 * A null list is ignored and the current pages are kept. Each non-null call rebuilds the dots
	 * and pages and starts a roll thread in place of the last one.
	 */
	public void setData(List<AdvertwareModel> list, boolean isPointOut, boolean isRun, MyPosterOnClick myPosterOnClick) {
		if (list != null){
			this.isPointOut = isPointOut;
			this.isRun = isRun;
			listener = myPosterOnClick;
			imgUrlList = list;
			//清空原有数据
			showPointLayout.removeAllViews();
			// Sizes are in pixels: each dot is 20 by 20 with 5 on its left and right, so three
			// dots take 90 pixels in a row.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20,20);
			params.setMargins(5, 0, 5, 0);
			// Both lists are cleared so that indexes in pointViews and viewPagerGroup stay equal
			// to positions in imgUrlList.
			pointViews.clear();
			viewPagerGroup.clear();
			if (showPointLayout != null){
				showPointLayout.setVisibility(isPointOut ? VISIBLE : GONE);
			}
			for (int i = 0; i < imgUrlList.size(); i++) {
				//生成圆点
				if (isPointOut){
					ImageView pointImageView = new ImageView(context);
					if (i == 0) {
						// The first dot starts with the drawable that onPageSelected uses for the
						// selected page, because page 0 is shown first.
						pointImageView.setImageResource(com.amap.api.navi.R.drawable.cruise_around_right);
					} else {
						pointImageView.setImageResource(com.amap.api.navi.R.drawable.amap_navi_custtexture_grayred);
					}
					pointViews.add(pointImageView);
					pointImageView.setLayoutParams(params);
					showPointLayout.addView(pointImageView);
				}
				//生成ViewPager的子View
				View view = View.inflate(context, R.layout.poster_imageview, null);
				ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
				TextView txt_title = (TextView) view.findViewById(R.id.txt_title);
				TextView txt_content = (TextView) view.findViewById(R.id.txt_content);
				if (listener != null){
					// The index is copied for each page, so each click reports its own position;
					// for example, the third page reports 2.
					final int position = i;
					view.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.onMyclick(position);
						}
					});
					view.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							// Consumes long presses, so a long press does not also end in a click.
							return true;
						}
					});
				}
				//加载View图片
				AdvertwareModel imgInfo = imgUrlList.get(i);
				// The same drawable is shown while loading and when loading fails.
				Glide.with(context).load(imgInfo.imgUrl).placeholder(com.amap.api.navi.R.drawable.amap_navi_vector3d_arrow_in).error(com.amap.api.navi.R.drawable.amap_navi_vector3d_arrow_in).into(imageView);
				txt_title.setText(imgInfo.title);
				txt_content.setText(imgInfo.content);
				viewPagerGroup.add(view);
			}
			//组装ViewPager
			mViewPager.setOnPageChangeListener(new PageChangeListener());
			mViewPager.setAdapter(new CostumPageAdapter());
			//开始滚动
			startPageRoll();
		}
	}

	/**
	 * Pauses rolling while a finger is down or moving and resumes it on release. A press shorter
	 * than time (300 ms) without any move counts as a tap on the current page, and returning false
	 * leaves the event unconsumed.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				flagForThread = false;
				isMove = false;
				timebefore = System.currentTimeMillis();
				timeafter = System.currentTimeMillis();
				break;
			case MotionEvent.ACTION_MOVE:
				flagForThread = false;
				isMove = true;
				break;
			case MotionEvent.ACTION_UP:
				flagForThread = true;
				timeafter = System.currentTimeMillis();
				// For example, a 120 ms press with no ACTION_MOVE calls onMyclick with the current
				// item, while a 350 ms press or any move does not.
				if (timeafter - timebefore < time && !isMove) {
					listener.onMyclick(mViewPager.getCurrentItem());
				}
				break;
		}
		return false;
	}

	class CostumPageAdapter extends PagerAdapter {
		/**
		 * Pages are the views themselves, so identity is enough to match them.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		@Override
		public int getCount() {
			// Zero before the first setData, so the pager shows nothing.
			return viewPagerGroup != null ? viewPagerGroup.size() : 0;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The page itself: after a new setData the list holds the new pages.
			container.removeView((View) object);
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages are built once in setData and only attached and detached here, never inflated
			// again.
			container.addView(viewPagerGroup.get(position));
			return viewPagerGroup.get(position);
		}
	}
	// 页面切换时更新当前下标和圆点
	class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		/**
		 * Keeps the roll thread's index in step with the page really shown, whether it was reached
		 * by rolling or by a swipe; dots are repainted only when isPointOut is set.
		 */
		@Override
		public void onPageSelected(int position) {
			mAtomicInteger.set(mViewPager.getCurrentItem());
			if (isPointOut && pointViews != null){
				for (int i = 0; i < pointViews.size(); i++) {
					// The dot at position gets the selected drawable and all others get the plain
					// one.
					if (i == position) {
						pointViews.get(i).setImageResource(com.amap.api.navi.R.drawable.cruise_around_right);
					} else {
						pointViews.get(i).setImageResource(com.amap.api.navi.R.drawable.amap_navi_custtexture_grayred);
					}
				}
			}
			else {
				return ;
			}
		}
	}
	/**
	 * Created on the thread that builds the view, so setCurrentItem runs there and never on the
	 * roll thread; arg1 carries the page index.
	 */
	@SuppressLint("HandlerLeak") private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mViewPager.setCurrentItem(msg.arg1);
		}
	};
	 /**
	 * 开始进行轮播
	 */
	private void startPageRoll() {
		// Each step posts the current index and then moves it by one, forward until the last page
		// and then backward until page 0, so pages swing back and forth instead of wrapping.
		rollThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// isAdd is local, so each new roll thread starts by moving forward again.
				boolean isAdd = true;
				// Runs until isRun is false, which only setData can set, or until a newer roll thread
				// takes its place or the view is detached.
				while (isRun && rollThread == Thread.currentThread()) {
					// Nothing is posted while a touch has paused rolling.
					if (flagForThread == true) {
						Message msg = handler.obtainMessage();
						if (isAdd == true) {
							// Reaching the last index turns the direction around after this step;
							// the else branch below does the same at 0.
							if (mAtomicInteger.get() == viewPagerGroup.size() - 1) {
								isAdd = false;
								msg.arg1 = mAtomicInteger.getAndIncrement();
							} else {
								msg.arg1 = mAtomicInteger.getAndIncrement();
							}
						} else {
							if (mAtomicInteger.get() == 0) {
								isAdd = true;
								msg.arg1 = mAtomicInteger.getAndDecrement();
							} else {
								msg.arg1 = mAtomicInteger.getAndDecrement();
							}
						}
						handler.sendMessage(msg);
						try {
							// sleepTime is in seconds, so the default 2 gives 2000 ms between
							// steps.
							Thread.sleep(sleepTime * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		// Started on every setData call; an older thread ends at its next check because rollThread
		// no longer names it.
		rollThread.start();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Rolls again when the view comes back after a detach.
		if (rollThread == null && imgUrlList != null) {
			startPageRoll();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Clearing the field ends the running loop at its next check, which can be up to one sleep
		// later; onAttachedToWindow starts a new thread when the view returns.
		rollThread = null;
		super.onDetachedFromWindow();
	}

}
