package com.renlenix.wallet.util.security;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.renlenix.wallet.WalletApplication;
import com.renlenix.wallet.activities.SetupComplete;
import com.renlenix.wallet.activities.Unlock;

import java.util.List;

/**
 * The checks secure screens run when they come to the front.
 */
public class SecurityLifecycleUtils {

    /**
     * Passes before setup, when there is nothing to protect yet, and while logged in, when the
     * logout timer restarts for this screen. Otherwise the user is sent to Unlock.
     *
     * @return whether the screen may show its content
     */
    public static boolean onResumeSecurityCheck(Activity activity) {
        boolean isSetup = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(
                SetupComplete.PREFERENCE_IS_SETUP, false);
        if (!isSetup) {
            return true;
        }
        if (WalletApplication.session.isLoggedIn()) {
            WalletApplication.session.updateLogoutHandler(activity);
            return true;
        }
        Intent unlock = new Intent(activity, Unlock.class);
        unlock.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(unlock);
        return false;
    }

    /**
     * True when the task at the front belongs to another application.
     */
    public static boolean isApplicationBroughtToBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            return !topActivity.getPackageName().equals(context.getPackageName());
        }
        return false;
    }
}
