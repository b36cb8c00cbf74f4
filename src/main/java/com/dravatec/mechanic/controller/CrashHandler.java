/*
 * Records crashes. init installs the singleton as the process-wide default handler and keeps
 * whatever handler was there before. On an uncaught exception, writeLog appends a timestamp and
 * the stack trace to crash.log in the app's files directory, and then the earlier handler runs.
 * init must be called before any crash so that context is set.
 */
package com.dravatec.mechanic.controller;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 程序崩溃日志收集: 把时间和异常栈追加到files目录下的日志文件, 再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler
{
	private static final String LOG_NAME = "crash.log";
	private static CrashHandler instance;

	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler()
	{
	}

	public static synchronized CrashHandler getInstance()
	{
		if (instance == null)
		{
			instance = new CrashHandler();
		}
		return instance;
	}

	/** 设为默认的未捕获异常处理器 */
	public void init(Context context)
	{
		this.context = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) // 重复init时不能把自己当成原来的处理器
		{
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		writeLog(ex);
		// Handing the exception on keeps the platform's usual crash behaviour. When there was no
		// earlier handler, the method just returns after logging.
		if (defaultHandler != null)
		{
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	private void writeLog(Throwable ex)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		ex.printStackTrace(pw);
		pw.println();
		// Closing the writer flushes all text into sw before it is turned into bytes.
		pw.close();
		try
		{
			FileOutputStream out = context.openFileOutput(LOG_NAME, Context.MODE_APPEND);
			out.write(sw.toString().getBytes("UTF-8"));
			out.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
