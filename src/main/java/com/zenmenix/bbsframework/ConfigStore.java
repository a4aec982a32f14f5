/*
 * Keeps app settings as key/value pairs in a properties file named config inside the app's private
 * config directory. It also tracks a counter, a last-request time in seconds, and a limit and an
 * interval used for pacing. Each getValue and setValue reloads the whole file, and setValue writes
 * all of it back, so every change costs a full read and write. initInstance creates the instance
 * once, and getInstance returns null until then.
 */
package com.zenmenix.bbsframework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

@SuppressLint("NewApi")
public class ConfigStore
{
	private static ConfigStore instance;
	public Context context;
	
	// 计数
	public int counter = 0;
	// 最后请求时间
	public long lastTime = 0;
	
	// 限制次数
	private int limit = 0;
	
	// 限制间隔
	private int interval = 0;
	
	/**
	 * Images default to an images folder at the root of external storage, with a trailing
	 * separator.
	 */
	public static final String imageDirectory = Environment.getExternalStorageDirectory() + File.separator + "images" + File.separator;
	
	public static ConfigStore getInstance()
	{
		return instance;
	}
	
	public static ConfigStore initInstance(Context context)
	{
		if (instance == null)
		{
			instance = new ConfigStore();
			// The context is stored only when the instance is first created; later calls keep that
			// first context.
			instance.context = context;
			
		}
		return instance;
	}
	
	private void saveProperties(Properties properties)
	{
		
		String filename = "config";
		
		FileOutputStream outputStream = null;
		
		try
		{
			File dir = this.context.getDir("config", Context.MODE_PRIVATE);
			File file = new File(dir, filename);
			outputStream = new FileOutputStream(file);
			
			// store rewrites the whole file with every key, replacing the earlier contents,
			// because the stream is not opened in append mode.
			properties.store(outputStream, null);
			outputStream.flush();
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			try
			{
				outputStream.close();
			} catch (Exception e2)
			{
			}
		}
	}
	
	/**
	 * 通过key读取值
	 *
	 * @param key
	 * @return
	 */
	public String getValue(String key)
	{
		Properties props = loadProperties();
		if (props != null)
		{
			return props.getProperty(key);
		}
		
		return null;
	}
	
	/**
	 * 设置值到key，存储到properties文件
	 *
	 * @param key
	 * @param value
	 */
	public void setValue(String key, String value)
	{
		Properties properties = loadProperties();
		properties.setProperty(key, value);
		saveProperties(properties);
	}
	
	public Properties loadProperties()
	{
		// A missing or unreadable file is swallowed and yields an empty Properties, so getValue
		// returns null and setValue starts a fresh file holding only that key.
		Properties properties = new Properties();
		FileInputStream inputStream = null;
		try
		{
			File dir = this.context.getDir("config", Context.MODE_PRIVATE);
			inputStream = new FileInputStream(dir.getPath() + File.separator + "config");
			properties.load(inputStream);
		} catch (Exception e)
		{
		} finally
		{
			try
			{
				inputStream.close();
			} catch (Exception e2)
			{
				
			}
		}
		
		return properties;
	}
	
	public ConfigStore()
	{
	
	}
	
	public int getLastIndex() {
		// With a limit of 3 the last index is 2; a limit of 0 or less gives 0.
		return (getLimit()>0?(getLimit() - 1):0);
	}
	
	public int getLimit()
	{
		return limit;
	}
	
	public int getInterval()
	{
		return interval;
	}
	
	public boolean isAtLastIndex()
	{
		return (getLastIndex() == counter);
	}
	
	public boolean isExhausted()
	{
		// With the default limit of 0 the counter counts as exhausted from the start, since 0 <=
		// 0.
		return (getLimit() <= counter);
	}
	
	public void increment()
	{
		++counter;
	}
	
	/**
	 * After an interstitial was shown: the counter starts again from 0 and the time is recorded.
	 */
	public void resetAdCounter()
	{
		counter = 0;
		recordTime();
	}
	
	public void recordTime()
	{
		lastTime = System.currentTimeMillis() / 1000;
	}
	
	public boolean isIntervalElapsed()
	{
		// A lastTime of 0 means nothing was recorded yet, so the first check always passes. The
		// interval is counted in seconds, as recordTime stores the time.
		return (lastTime == 0 || (System.currentTimeMillis() / 1000 - lastTime) >= this.getInterval());
	}
	
}
