/*
 * Handles uncaught exceptions by building a text report from the app version, the Android release
 * and device model, and the exception's message and stack trace, then logging it on a new thread.
 * When there is no exception, or no activity on the ActivityStack, the crash goes to whichever
 * handler was the default when this object was constructed.
 */
package com.zenmenix.bbsframework;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Log;

/**
 * 系统全局异常捕获类
 */
public class CrashHandler extends Exception implements
		Thread.UncaughtExceptionHandler
{
	// 系统默认的UncaughtException处理类
	private Thread.UncaughtExceptionHandler defaultHandler;

	// 私有化构造方法
	private CrashHandler()
	{
		// 获取系统默认的UncaughtException处理器
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	// 获取CrashHandler实例
	public static CrashHandler getInstance()
	{
		// Each call builds a new handler, which captures whatever default handler is set at that
		// moment.
		return new CrashHandler();
	}

	// 构造错误报告
	private String buildErrorReport(Context context, Throwable ex)
	{
		// Casts the application context to BBSApplication; getAppPackageInfo never returns null,
		// so its fields can be read directly.
		PackageInfo pInfo = ((BBSApplication) context.getApplicationContext())
				.getAppPackageInfo();
		StringBuffer sb = new StringBuffer();
		sb.append("Version: " + pInfo.versionName + "("
				+ pInfo.versionCode + ")" + "\n");
		sb.append("Android: " + android.os.Build.VERSION.RELEASE + "("
				+ android.os.Build.MODEL + ")" + "\n");
		sb.append("Exception: " + ex.getMessage() + "\n");
		StackTraceElement[] elements = ex.getStackTrace();
		for (int i = 0; i < elements.length; i++)
		{
			sb.append(elements[i].toString() + "\n");
		}
		return sb.toString();
	}

	// 自定义错误处理,构建错误报告并输出到日志
	private boolean handleException(Throwable ex)
	{
		if (ex == null)
		{
			return false;
		}
		final Activity context = ActivityStack.getInstance().getTopActivity();
		if (context == null)
		{
			return false;
		}

		final String report = buildErrorReport(context, ex);// 构建错误报告
		new Thread()
		{
			public void run()
			{
				Looper.prepare();
				Log.e("BBSAppException--handleException:", report);
				Looper.loop();
			}
		}.start();
		// Returning true means the default handler is not called for this crash.
		return true;

	}

	// 捕获异常
	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		// 未处理的异常交给系统默认的异常处理器来处理
		if (!handleException(ex))
		{
			if (defaultHandler != null)
			{
				defaultHandler.uncaughtException(thread, ex);
			}
		}
	}
}
