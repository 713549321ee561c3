/*
 * Saves an uncaught exception's trace and its direct cause to a private file, then passes the
 * exception on to the handler that was the process default when the reporter was built. In a debug
 * build the saved trace is read back at once, sent as a feedback email and the file is deleted.
 * The context is held only weakly, so once it has been collected the reporter just passes the
 * exception on.
 */
package com.zalrevio;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

class CrashReporter implements Thread.UncaughtExceptionHandler
{
	private WeakReference<Context> contextRef;
	/**
	 * Taken in the constructor; both exit paths of uncaughtException end by passing the exception
	 * to it, so the normal crash handling still runs.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	private boolean reportLastError = false;
	private boolean crashing = false;

	CrashReporter(Context context)
	{
		contextRef = new WeakReference<>(context);
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	private void sendStoredTrace(boolean report)
	{
		// Lines are joined again with "\n". A missing or unreadable file leaves the trace empty,
		// and the email is still sent.
		String stackTrace = "";
		Context context = contextRef.get();
		if(context == null)
			return;
		try(BufferedReader reader =
			new BufferedReader(new InputStreamReader(context.openFileInput("stack.trace"))))
		{
			String line;
			while((line = reader.readLine()) != null)
				stackTrace = stackTrace + line + "\n";
		}
		catch(IOException e)
		{}

		final String appName = context.getString(StringIds.appName);
		WallpaperUtils.sendFeedbackEmail(context, appName,
									 context.getString(StringIds.crashReportIntro) + " "+ appName + ": \n\n" + stackTrace + "\n",
									 null,
									 report ? "log-zalrevio-last-error.txt" : null);

		// Deleting after sending stops the same stored trace from being mailed again by a later
		// call.
		context.deleteFile("stack.trace");
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable)
	{
		Context context = contextRef.get();
		if(context == null)
		{
			defaultHandler.uncaughtException(thread, throwable);
			return;
		}
		StackTraceElement[] arr = throwable.getStackTrace();
		// The report holds the throwable's toString, then each stack frame indented by four
		// spaces, then only the immediate cause with its frames, not that cause's own cause.
		String report = throwable.toString() + "\n\n";
		report += "--------- Stack trace ---------\n\n";
		int i = 0;
		for(int len = arr.length; i < len; i++)
		{
			report += "    " + arr[i].toString() + "\n";
		}
		report += "-------------------------------\n\n";
		report += "--------- Cause ---------\n\n";
		Throwable cause = throwable.getCause();
		if(cause != null)
		{
			report += cause.toString() + "\n\n";
			arr = cause.getStackTrace();
			i = 0;
			for(int len = arr.length; i < len; i++)
			{
				report += "    " + arr[i].toString() + "\n";
			}
		}
		report += "-------------------------------\n\n";
		try
		{
			// MODE_PRIVATE replaces any earlier stack.trace, so only the latest crash is kept.
			// Write errors are swallowed so that the default handler is still reached.
			FileOutputStream fos = context.openFileOutput("stack.trace", Context.MODE_PRIVATE);
			fos.write(report.getBytes());
			fos.close();
		}
		catch(IOException e)
		{}
		// A debug build mails the trace right away in the crashing process.
		if(context.getResources().getBoolean(BooleanResourceIds.debugBuild))
			sendStoredTrace(reportLastError);
		defaultHandler.uncaughtException(thread, throwable);
	}
}
