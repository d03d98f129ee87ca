package com.renlenix.wallet.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;

import com.renlenix.wallet.R;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;

import org.apache.commons.io.FileUtils;

/**
 * Records the trace of an uncaught exception in a private file, then hands the exception on to
 * the handler that was installed before. The next start offers the recorded trace by e-mail.
 */
public class TopExceptionHandler implements UncaughtExceptionHandler {
	private static final String TAG = TopExceptionHandler.class.getSimpleName();

	private static final String STACK_TRACE_FILE = "stack.trace";

	private final UncaughtExceptionHandler previousHandler;
	private final Context context;

	public TopExceptionHandler(final Context context) {
		this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		this.context = context;
	}

	@Override
	public void uncaughtException(final Thread thread, final Throwable throwable) {
		final StringWriter trace = new StringWriter();
		throwable.printStackTrace(new PrintWriter(trace));
		try {
			FileUtils.writeStringToFile(context.getFileStreamPath(STACK_TRACE_FILE),
					"Version: " + getVersion(context) + "\n" + trace, "UTF-8");
		} catch (final IOException e) {
			LogUtil.e(TAG, "Unable to record the stack trace", e);
		}

		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, throwable);
		}
	}

	/**
	 * Offers a recorded trace for sending by e-mail and removes it, so it is offered once.
	 */
	public static void checkForErrorsAndEmail(final Activity activity) {
		final File file = activity.getFileStreamPath(STACK_TRACE_FILE);
		if (file.exists()) {
			try {
				final Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("message/rfc822");
				send.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " error report");
				send.putExtra(Intent.EXTRA_TEXT, FileUtils.readFileToString(file, "UTF-8"));
				activity.startActivity(Intent.createChooser(send, "Send error report"));
			} catch (final IOException e) {
				LogUtil.e(TAG, "Unable to read the stack trace", e);
			}
			file.delete();
		}
	}

	/**
	 * @return the versionName of the manifest, or an empty string if it cannot be read
	 */
	public static String getVersion(final Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (final NameNotFoundException e) {
			LogUtil.e(TAG, "Unable to get the version", e);
			return "";
		}
	}
}
