/*
 * Sets up process-wide services when the app starts. onCreate installs multidex, creates the
 * ConfigStore instance with this application as its context, initialises the theme and installs
 * the crash handler as the default uncaught-exception handler. It then configures the image loader
 * and resolves the image save path. Settings are read and written through ConfigStore with every
 * exception swallowed, so a failed read gives null and a failed write does nothing.
 */
package com.zenmenix.bbsframework;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDex;

import com.zenmenix.bbsframework.util.StringUtils;
import com.zenmenix.bbsframework.image.ContextImageDownloader;
import com.zenmenix.bbsframework.data.model.ThemeManager;
import com.zenmenix.bbsframework.core.util.CacheConfig;
import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.Hashtable;

/**
 * UIApplication基类
 */
public class BBSApplication extends Application
{
	// 数据缓存
	private Hashtable<String, Object> cache = new Hashtable<String, Object>();
	/**
	 * Directory where images are saved; filled by initSavePath during onCreate, falling back to
	 * ConfigStore.imageDirectory.
	 */
	public String savePath;
	/**
	 * 初始化图像加载类
	 * 
	 * @param context
	 */
	public static void initImageLoader(Context context)
	{
		// Both branches use lowered thread priority, MD5 file names and LIFO order, so the most
		// recently requested images load first. Only the limited branch bounds the disc cache in
		// the app cache directory, at 50 MB: the loader ignores the size and file count calls
		// once a cache is given, so the cache itself carries the size.
		ImageLoaderConfiguration config;

		if (CacheConfig.useLimitedDiscCache()) 
		{
			File cacheDir = StorageUtils.getCacheDirectory(context);
			config = new ImageLoaderConfiguration.Builder(context)
					.threadPriority(Thread.NORM_PRIORITY - 1)
					.denyCacheImageMultipleSizesInMemory()
					.discCacheFileNameGenerator(new Md5FileNameGenerator())
					.imageDownloader(new ContextImageDownloader(context))
					.tasksProcessingOrder(QueueProcessingType.LIFO)
					.discCache(new TotalSizeLimitedDiscCache(cacheDir, new Md5FileNameGenerator(), 50 * 1024 * 1024)).discCacheSize(50 * 1024 * 1024) // 设置文件缓存大小为50M
					.discCacheFileCount(100)// 缓存的文件数量
					.build();
		} else
		{
			config = new ImageLoaderConfiguration.Builder(context)
					.threadPriority(Thread.NORM_PRIORITY - 1)
					.denyCacheImageMultipleSizesInMemory()
					.discCacheFileNameGenerator(new Md5FileNameGenerator())
					.imageDownloader(new ContextImageDownloader(context))
					.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		}
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Returns null both when the key is absent and when reading the config fails, since the
	 * exception is dropped.
	 */
	public String getSetting(String key)
	{
		String result = null;
		try
		{
			result = ConfigStore.initInstance(this)
					.getValue(key);
		} catch (Exception e)
		{
		}
		return result;
	}
	
	public void initSavePath()
	{
		savePath = getSetting("save_image_path");
		// A missing or empty setting is replaced by the default directory and written back, so
		// later starts read the stored value.
		if (StringUtils.isEmpty(savePath))
		{
			saveSetting("save_image_path", ConfigStore.imageDirectory);
			savePath = ConfigStore.imageDirectory;
			
		}
	}

	public void saveSetting(String key, String value)
	{
		try
		{
			ConfigStore.initInstance(this).setValue(
					key, value);
		} catch (Exception e)
		{
		}
	}

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);

		// Installing multidex here, before onCreate, lets classes from secondary dex files be
		// loaded while the application starts up.
		MultiDex.install(this);

	}

	public PackageInfo getAppPackageInfo()
	{
		PackageInfo info = null;
		try
		{
			info = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace(System.err);
		}
		// When the package lookup fails the caller gets an empty PackageInfo instead of null, so
		// versionName reads as null and versionCode as 0 rather than throwing at the call site.
		if (info == null)
			info = new PackageInfo();
		return info;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		MultiDex.install(this);
		// Creating the store first fixes its context to this application; later initInstance calls
		// return the same instance and ignore their argument.
		ConfigStore.initInstance(this);

		// 初始化主题
		ThemeManager.init(this);

		// 注册App异常崩溃处理器
		Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance());
		// The crash handler was registered just before, so it has captured the earlier default
		// handler and can pass crashes it does not report on to it.
		initImageLoader(getApplicationContext());
		
		// Runs last because it reads and writes settings through ConfigStore, which is created
		// above.
		initSavePath();
		
	}

}
