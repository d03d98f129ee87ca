/*
 * List-screen counterpart of SecureActivity with the same behaviour: onResume stores the security
 * check result in passedSecurityCheck, each user interaction restarts the session logout timer,
 * and callToastHandler posts text as a Message whose handler shows it through makeToast.
 */
package com.renlenix.wallet.util.security;

import android.app.ListActivity;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.renlenix.wallet.WalletApplication;

public class SecureListActivity extends ListActivity {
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
        // obtainMessage returns a pooled Message already targeted at toastHandler, so sendMessage
        // delivers it to handleMessage above.
        Message toastMessage = toastHandler.obtainMessage();
        toastMessage.obj = msg;
        toastHandler.sendMessage(toastMessage);
    }

    protected void makeToast(String toastMsg) {
        Toast toast = Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0, 150);
        toast.show();
    }
}
