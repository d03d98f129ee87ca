/*
 * Base screen that stores the result of the resume-time security check in passedSecurityCheck for
 * subclasses and restarts the logout timer through the application session on each user
 * interaction. Text passed to callToastHandler travels as a Message to a Handler bound to the
 * looper of the thread that created the activity, so makeToast runs there even when another thread
 * asks for the toast.
 */
package com.renlenix.wallet.util.security;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.renlenix.wallet.WalletApplication;

/**
 * Base activity that runs the security check on resume and restarts the
 * logout timer on every user interaction
 */
public abstract class SecureActivity extends Activity {

    protected boolean passedSecurityCheck;
    private Handler toastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String toastMsg = (String) msg.obj;
            makeToast(toastMsg);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        passedSecurityCheck = SecurityLifecycleUtils.onResumeSecurityCheck(this);
    }

    @Override
    public void onUserInteraction() {
        WalletApplication.session.updateLogoutHandler(this);
    }

    protected void callToastHandler(String msg) {
        Message toastMessage = toastHandler.obtainMessage();
        toastMessage.obj = msg;
        toastHandler.sendMessage(toastMessage);
    }

    protected void makeToast(String toastMsg) {
        Toast toast = Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT);
        // Places the toast at the top edge, shifted 150 pixels down.
        toast.setGravity(Gravity.TOP, 0, 150);
        toast.show();
    }
}
