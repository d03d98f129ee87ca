package com.renlenix.wallet;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app in Robolectric as Android does: the launcher activity is resolved from the
 * manifest and started after WalletApplication, then the texts on screen are printed. Run with
 * mvn -q test -Dtest=Start (it is not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// The host's part: the raw sounds are playable media.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));

		final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0).get(0);
		final Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name)
				.asSubclass(Activity.class);
		final Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

		System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView());
	}

	private static void print(final View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println((view.isClickable() ? "[" + ((TextView) view).getText() + "]"
					: ((TextView) view).getText()));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
