package com.renlenix.wallet.util;

import android.util.Log;

import com.renlenix.wallet.BuildConfig;

/**
 * Logging over android.util.Log. Debug and info lines are only written in debug builds.
 */
public class LogUtil {

	public static void d(final String tag, final String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static void i(final String tag, final String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(tag, msg);
		}
	}

	public static void w(final String tag, final String msg) {
		Log.w(tag, msg);
	}

	public static void e(final String tag, final String msg, final Throwable throwable) {
		Log.e(tag, msg, throwable);
	}
}
