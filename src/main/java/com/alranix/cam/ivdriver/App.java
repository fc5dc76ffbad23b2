/*
 * Sets up process-wide state when the application starts: it configures the shared image loader
 * with memory and disk caches under the app cache directory, and schedules the repeating
 * keep-alive alarm. It also offers static helpers that read and write a Wi-Fi name, a password and
 * a first-launch flag in one private preferences file named "Config". Each getter falls back to a
 * built-in default when its key is absent. Setters use commit, so each write finishes before the
 * setter returns.
 */
package com.alranix.cam.ivdriver;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.android.common.service.KeepAliveService;
import com.alranix.cars.iveco_cam.R;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class App extends Application {

	/**
	 * Keys in the "Config" preferences file; each setter and its matching getter must use the same
	 * key, or reads will only ever see the default.
	 */
	private static final String SSID = "ssid";
	private static final String PWD = "pwd";
	private static final String FIRST_OPENED = "first_opened";
	public static final String UID = "ivdriver";
	
	/**
	 * Values returned by getSSID and getPWD until setSSID or setPWD has stored something.
	 */
	private static final String SSID_DEFAULT = "Rear Wifi Camera";
	private static final String PWDD_DEFAULT = "12345678";
	
	@Override
	public void onCreate() {
		super.onCreate();
		initImageLoader(this);
		// A delay of 0 makes the first alarm fire at once; later firings follow the interval set
		// inside KeepAliveService.
		KeepAliveService.startWorkingService(this, 0);
	}
	
	/**
	 * Must run before any display call on ImageLoader.getInstance(), because the singleton cannot
	 * load images until init has been given a configuration.
	 */
	private void initImageLoader(Context context) {
		File cacheDir = StorageUtils.getCacheDirectory(context);
		// Both an empty URI and a failed load fall back to the app icon drawable, and loaded
		// images are kept in memory and on disk.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
	        .showImageForEmptyUri(R.drawable.app)
	        .showImageOnFail(R.drawable.app)
	        .cacheInMemory(true)
	        .cacheOnDisk(true)
	        .build();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		        .memoryCacheExtraOptions(480, 800)
		        .denyCacheImageMultipleSizesInMemory()
		        .diskCacheExtraOptions(480, 800, null)
		        .threadPriority(Thread.NORM_PRIORITY - 2)
		        .tasksProcessingOrder(QueueProcessingType.FIFO)
		        .denyCacheImageMultipleSizesInMemory()
		        .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
		        .memoryCacheSize(2 * 1024 * 1024)
		        .memoryCacheSizePercentage(13)
		        .diskCache(new UnlimitedDiskCache(cacheDir))
		        .diskCacheSize(50 * 1024 * 1024)
		        .diskCacheFileCount(100)
		        .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
		        .imageDownloader(new BaseImageDownloader(context))
		        .imageDecoder(new BaseImageDecoder(true))
		        .defaultDisplayImageOptions(defaultOptions)
		        .writeDebugLogs()
		        .build();
		ImageLoader.getInstance().init(config);
	}
	
	public static boolean isSSIDValid(Context context) {
		boolean res = true;
		String ssid = NetUtils.getCurWifiSSID(context);
		if (ssid != null 
				&& (!ssid.contains("Mr-Parking"))
				&& (!ssid.contains("SENONCAM"))
				&& (!ssid.contains("V-Car"))
				&& ssid.contains("BOYOCAM")) {
			res = true;
		}
		return res;
	}
	
	/**
	 * Toast requires a thread with a Looper, so callers are expected to be on the main thread.
	 */
	public static void showToast(Context ctx, String content) {
		Toast.makeText(ctx, content, Toast.LENGTH_SHORT).show();
	}
	
	public static void setSSID(Context c, String ssid) {
		SharedPreferences sp = c.getSharedPreferences("Config", Context.MODE_PRIVATE);
		// commit writes synchronously and blocks the caller until the value is saved, unlike
		// apply.
		sp.edit().putString(SSID, ssid).commit();
	}
	
	public static String getSSID(Context c) {
		SharedPreferences sp = c.getSharedPreferences("Config", Context.MODE_PRIVATE);
		return sp.getString(SSID, SSID_DEFAULT);
	}
	
	public static void setPWD(Context c, String pwd) {
		SharedPreferences sp = c.getSharedPreferences("Config", Context.MODE_PRIVATE);
		sp.edit().putString(PWD, pwd).commit();
	}
	
	public static String getPWD(Context c) {
		SharedPreferences sp = c.getSharedPreferences("Config", Context.MODE_PRIVATE);
		return sp.getString(PWD, PWDD_DEFAULT);
	}
	
	public static void setFirstOpened(Context c, boolean value) {
		SharedPreferences sp = c.getSharedPreferences("Config", Context.MODE_PRIVATE);
		sp.edit().putBoolean(FIRST_OPENED, value).commit();
	}
	
	/**
	 * Defaults to true, so a fresh install reports first opened until setFirstOpened(c, false) has
	 * been stored.
	 */
	public static boolean isFirstOpened(Context c) {
		SharedPreferences sp = c.getSharedPreferences("Config", Context.MODE_PRIVATE);
		return sp.getBoolean(FIRST_OPENED, true);
	}
}
