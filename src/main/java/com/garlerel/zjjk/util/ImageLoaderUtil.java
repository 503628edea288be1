/*
 * Configures the Universal Image Loader singleton and uses it to show user head images fetched
 * over HTTP. initImageLoader must run first: it sets up the disk cache directory and memory
 * limits, then reads the server address and port from an asset properties file into static fields.
 * getHeadImg checks its input, picks display options by corner radius and hands ImageLoader a URL
 * built by getHeadDownloadUrl. The two public display methods differ only in how they supply the
 * file name and radius.
 */
package com.garlerel.zjjk.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.amap.api.navi.R;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

public class ImageLoaderUtil {

	/**
	 * If FilePathUtil.getPersonIconPath() throws, a long toast is shown and the method returns
	 * before ImageLoader is initialised or loadProperty runs, so serverIP stays null and webPort
	 * stays 0.
	 */
	public static void initImageLoader(Context context) {

		File cacheDir;
		try {
			cacheDir = new File(FilePathUtil.getPersonIconPath());
		} catch (Exception e) {
			ToastUtil.showToast(context.getResources().getString(R.string.amap_navi_search_input_text_size), Toast.LENGTH_LONG);
			e.printStackTrace();
			return;
		}
		
		// The memory cache limit is 2 * 1024 * 1024 = 2,097,152 bytes and the disk size setting is
		// 50 * 1024 * 1024 = 52,428,800 bytes. Three loader threads run at NORM_PRIORITY - 2 = 3,
		// and LIFO order serves the most recently requested image first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.memoryCacheExtraOptions(480, 800)
				.diskCacheExtraOptions(480, 800, null)
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024)
				.diskCacheSize(50 * 1024 * 1024)
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.diskCacheFileCount(100)
				.diskCache(new UnlimitedDiscCache(cacheDir))
				.imageDownloader(
						new BaseImageDownloader(context, 5 * 1000, 30 * 1000))
				// connectTimeout (5 s), readTimeout (30 s)超时时间
				.writeDebugLogs()
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);

		loadProperty(context);
	}

	/**
	 * These are filled by loadProperty and read by getHeadDownloadUrl; until then they hold null
	 * and 0.
	 */
	private static String serverIP;
	private static int webPort;

	/**
	 * 加载属性
	 */
	private static void loadProperty(Context context) {

		InputStream inputStream = null;
		try {

			// A missing asset or a read error lands in the outer catch, is printed, and leaves
			// both fields unchanged.
			inputStream = context.getAssets().open("handlerConfig.properties");
			Properties pro = new Properties();
			pro.load(inputStream);

			Enumeration<?> propertyNames = pro.propertyNames();
			while (propertyNames.hasMoreElements()) {

				String name = (String) propertyNames.nextElement();
				// Keys match case-insensitively. Properties enumeration order is unspecified, so
				// the log line below may print ip=null if webPort is met before serverAddress.
				if ("serverAddress".equalsIgnoreCase(name)) {
					// ip
					serverIP = pro.getProperty(name);
				} else if ("webPort".equalsIgnoreCase(name)) {

					// port
					try {
						// A non-numeric port is caught here, which keeps the previous webPort (0
						// on first load), and the loop goes on with the remaining keys.
						webPort = Integer.parseInt(pro.getProperty(name));
						Logger.i("wrstest", "ImageLoader:ip=" + serverIP + ","
								+ "port=" + webPort);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
					inputStream = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 类似于圆形头像的显示方式
	 * 
	 * @return
	 */
	public static DisplayImageOptions getCircleOptions() {
		// With a 90-pixel radius, an image 180 pixels square or smaller is drawn as a circle,
		// while larger ones only get rounded corners.
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.amap_navi_default_navi_notification_roadclosure_normal) // 设置图片在下载期间显示的图片
		.showImageForEmptyUri(R.drawable.amap_navi_default_navi_notification_roadclosure_normal)// 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.amap_navi_default_navi_notification_roadclosure_normal) // 设置图片加载/解码过程中错误时候显示的图片
		.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
		.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.resetViewBeforeLoading(true) // 设置图片在下载前是否重置，复位
		.displayer(new FadeInBitmapDisplayer(100)).displayer(
						new RoundedBitmapDisplayer(90)) // 设置成圆角图片
				.build(); // 构建完成
		return options;
	}

	/**
	 * 通用的option
	 * 
	 * @param loadingImageRes
	 *            正在加载中的图片
	 * @param emptyUriImageRes
	 *            空URI对应的图片
	 * @param failImgRes
	 *            加载失败時显示的图片
	 * @return
	 */
	public static DisplayImageOptions getCommonOptions(int loadingImageRes,
			int emptyUriImageRes, int failImgRes) {
		// The three placeholders are drawable resource IDs. No rounding is applied, only a 100 ms
		// fade-in.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(loadingImageRes)
				// 设置图片在下载期间显示的图片
				.showImageForEmptyUri(emptyUriImageRes)
				// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(failImgRes)
				// 设置图片加载/解码过程中错误时候显示的图片
				.cacheInMemory(true)
				// 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true)
				// 设置下载的图片是否缓存在SD卡中
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.resetViewBeforeLoading(true)
				// 设置图片在下载前是否重置，复位
				.displayer(new FadeInBitmapDisplayer(100)) // 淡入显示
				.build(); // 构建完成
		return options;
	}

	public static DisplayImageOptions getRoundedOptions(int roundedPixels) {
		// No loading image is set, so with resetViewBeforeLoading the view is blank while the
		// download runs. The radius is the caller's value in pixels.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.amap_navi_default_navi_notification_roadclosure_normal)
				// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.amap_navi_default_navi_notification_roadclosure_normal)
				// 设置图片加载/解码过程中错误时候显示的图片
				.cacheInMemory(true)
				// 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true)
				// 设置下载的图片是否缓存在SD卡中
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.resetViewBeforeLoading(true)
				// 设置图片在下载前是否重置，复位
				.displayer(new FadeInBitmapDisplayer(100)) // 淡入显示
				.displayer(new RoundedBitmapDisplayer(roundedPixels)) // 设置成圆角图片
				.build(); // 构建完成
		return options;
	}

	/**
	 * 得到图片下载路径
	 * 
	 * @param userId
	 * @param fileName
	 * @return
	 */
	public static String getHeadDownloadUrl(int userId, String fileName) {

		// fileName is appended without URL encoding. For example, userId 42 and fileName "42_1000"
		// end the URL with &freindUserID=42&fileName=42_1000. If properties were never loaded,
		// Java string concatenation renders the host as null and the port as 0.
		String url = "http://" + serverIP
				+ ":"
				+ webPort
				+ "/servlet/getfreindphoto?userID=&fileType=1"
				+ "&freindUserID="
				+ userId
				+ "&fileName=" + fileName;

		return url;
	}

	/**
	 * 获取头像
	 * 
	 * @param userId
	 * @param fileName
	 * @param iv
	 * @param roundedPixels
	 *            0--没有圆角; 90--圆形头像；其它为圆角
	 */
	private static void getHeadImg(int userId, String fileName, ImageView iv,
			int roundedPixels) {

		if (iv == null) {
			Logger.i("wrstest", "ImageLoaderUtil:iv is null");
			return;
		}

		// A userId of 0, an empty name or the literal text "null" shows the default drawable at
		// once, with no network request.
		if ((userId == 0) || (TextUtils.isEmpty(fileName))
				|| ("null".equals(fileName))) {
			iv.setImageResource(R.drawable.amap_navi_default_navi_notification_roadclosure_normal);
			Logger.i("wrstest", "ImageLoaderUtil:userId or fileName is illegal");
			return;
		}

		DisplayImageOptions options = null;
		// 0 gives square corners, exactly 90 gives the circle options, and any other value,
		// negatives included, gives a custom radius. For example, 10 leads to
		// getRoundedOptions(10).
		if (roundedPixels == 0) {
			// 没有圆角
			options = getCommonOptions(R.drawable.amap_navi_default_navi_notification_roadclosure_normal,// 正在加载中的图片
					R.drawable.amap_navi_default_navi_notification_roadclosure_normal,// 空URI对应的图片
					R.drawable.amap_navi_default_navi_notification_roadclosure_normal);// 加载失败時显示的图片

		} else if (roundedPixels == 90) {
			// 圆形
			options = getCircleOptions();
		} else {
			// 其它为圆角
			options = getRoundedOptions(roundedPixels);
		}

		String uri = getHeadDownloadUrl(userId, fileName);
		
		ImageLoader.getInstance().displayImage(uri, iv, options);

	}

	/**
	 * 获取其它用户的头像
	 * 
	 * @param userId
	 *            用户id
	 * @param lastUpdateTime
	 *            最近修改时间
	 * @param iv
	 *            显示的imageview
	 * @param roundedPixels
	 *            圆角值
	 */
	public static void displayRoundedHeadImg(int userId, long lastUpdateTime,
			ImageView iv, int roundedPixels) {
		
		// The name is never empty: userId 42 and lastUpdateTime 1000 give "42_1000", so only
		// userId 0 triggers the default image. A new update time changes the URL and therefore the
		// cache entry.
		String fileName = userId + "_" + lastUpdateTime;
		getHeadImg(userId, fileName, iv, roundedPixels);
	}

	/**
	 * 获取其它用户的头像
	 * 
	 * @param userId
	 *            用户id
	 * @param fileName
	 *            用户的头像名
	 * @param iv
	 *            显示的imageview
	 */
	public static void displayCircleHeadImg(int userId, String fileName,
			ImageView iv) {
		getHeadImg(userId, fileName, iv, 90);
	}
}
