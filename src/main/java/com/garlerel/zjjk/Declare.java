/*
 * Sets up process-wide services once, before any activity runs, in a fixed order. It stores itself
 * and the application context in static fields, reads the developer_mode manifest flag once, and
 * uses that flag to pick the server config and switch the debug output of logging, speech and the
 * push SDK. It then initialises the preference helpers, crash handler and push SDK, and configures
 * the global image loader last. Screens reach the same object through getInstance and call
 * finishAllActivity to close every screen listening on the event bus.
 */
package com.garlerel.zjjk;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.garlerel.eventbus.EventBus;
import com.garlerel.iflymodule.IFlyUtil;
import com.garlerel.umeng.UmengSDK;
import com.garlerel.zjjk.network.RequestHttp;
import com.garlerel.zjjk.service.UmengPushIntentService;
import com.garlerel.zjjk.util.CrashHandler;
import com.garlerel.zjjk.util.Logger;
import com.garlerel.zjjk.util.ManifestConfig;
import com.garlerel.zjjk.util.SPRequestUtil;
import com.garlerel.zjjk.util.SPTransitionUtil;
import com.garlerel.zjjk.util.SPUserUtil;

public class Declare extends Application
{
	/**
	 * Stays null until onCreate assigns the application context; isDeveloperMode and the init
	 * calls read it.
	 */
	public static Context context = null;


	private static Declare instance;
	public double latitude;
	public double longitude;

	public String city;

	
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Both statics are set before anything else because isDeveloperMode and the init calls
		// below read context; moving these lines later would pass null.
		instance = this;
		context = getApplicationContext();
		
		final boolean isDeveloperMode = isDeveloperMode();
		// One flag value drives the server config, every debug switch and the push SDK init, so
		// all parts agree on the mode.
		RequestHttp.loadServerConfigFromAssets( context, isDeveloperMode);
		if( isDeveloperMode)
		{
			Logger.openDebug();
			com.garlerel.pushwork.client.Logger.openDebug();
		}
		else
		{
			Logger.closeDebug();
			com.garlerel.pushwork.client.Logger.closeDebug();
		}

		SPUserUtil.init(context);
		SPRequestUtil.init(context);
		SPTransitionUtil.init(context);

		IFlyUtil.initSpeechUtility(context, ManifestConfig.getStringMetaValue( context, "IFLYTEK_APPKEY"));
		IFlyUtil.setDebug( isDeveloperMode);

		CrashHandler.getInstance().init( context );

		UmengSDK.getInstance().init( context, isDeveloperMode, UmengPushIntentService.class);

		// The loader must be initialised before any image is requested through
		// ImageLoader.getInstance(), so it is configured here at startup.
		initImageLoader(getApplicationContext());
	}

	private boolean isDeveloperMode()
	{
		return ManifestConfig.getBooleanMetaValue( context, "developer_mode");
	}

	@SuppressLint("NewApi")
	private void initStrictMode()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectCustomSlowCalls()
					.detectNetwork()
					.penaltyLog()
					.penaltyDialog()
					.penaltyFlashScreen()
					.build());

			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectAll()
					.penaltyLog()
					.build());
        }
	}

	/**
	 * 获得实例
	 * @return
	 */
	public static Declare getInstance(){
		// Normally returns the object saved by onCreate.
		if (instance==null) {
			instance = new Declare();
		}
		return instance;
	}
	/**
	 * 关闭所有activity，包括子类activity
	 */
	public void finishAllActivity() {
		// Posts true under the FINISH_SELF tag, which every registered Act_Base subscriber handles
		// by finishing itself.
		EventBus.getDefault().post(true,"FINISH_SELF");
	}


	public static void initImageLoader(Context context) {

		// Priority works out to 5 - 2 = 3, below normal. The disk cap is 52,428,800 bytes. The
		// downloader waits 5,000 ms to connect and 30,000 ms to read. LIFO loads the most recently
		// requested image first, such as rows just scrolled into view.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()  //内存中不缓存同一图片的多种尺寸
				.diskCacheSize(50 * 1024 * 1024) // 50 Mb 磁盘缓存上限
				.threadPoolSize(5)              //线程池内加载的数量
				.imageDownloader(new BaseImageDownloader(context, 5 * 1000, 30 * 1000)) //连接超时5秒，读取超时30秒
				.tasksProcessingOrder(QueueProcessingType.LIFO) //任务处理顺序：后进先出
				.build();//开始构建
		ImageLoader.getInstance().init(config);
	}
}
