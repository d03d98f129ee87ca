package com.renlenix.wallet;

import android.app.Application;
import android.webkit.WebView;

import com.renlenix.wallet.util.TopExceptionHandler;
import com.renlenix.wallet.util.security.Session;

public class WalletApplication extends Application {
	
	/** User agent string is used in WebViews for this app. */
	private static String userAgent = "android_wallet";
	
	/** The session. There is exactly one session object, shared throughout the application. */
	public static Session session;
	
	/** Method which returns the HTTP user agent string. */
	public static String getUserAgent() {
		return userAgent;
	}

	/** Flag whether the pro version of CITC wallet is installed. */
	public static boolean hasProVersion = false;
		
	@Override
	public void onCreate() {
		// Installed first in onCreate so that exceptions thrown while building the WebView or the
		// session below also reach TopExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
		
		// The use of web view here is a hack, but that's how you get the user agent string from the web view
		WebView webView = new WebView(this.getApplicationContext());
		userAgent = webView.getSettings().getUserAgentString();
		// WalletApplication.session stays null until this line runs, so nothing may read it before
		// Application.onCreate.
		session = new Session(this);
	}
	
    @Override
    public void onTerminate() {
    }
}
