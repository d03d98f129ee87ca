/*
 * Links the wallet to a Dropbox account during setup and decides what to do with any wallet
 * already stored there. onCreate calls login, which either reuses an access token pair saved in
 * default preferences or starts Dropbox authentication; onResume completes a returning
 * authentication, saves the pair and joins the same path. A worker thread then fetches the remote
 * wallet into existingWallet and posts an outcome code to finishHandler, which acts on the UI
 * thread. A found wallet leads through a chain of dialogs: keep it after a password check and a
 * local save, or overwrite it from this device; every cancel or negative button finishes the
 * activity.
 */
package com.renlenix.wallet.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlenix.wallet.R;
import com.renlenix.wallet.client.DropboxManager;
import com.renlenix.wallet.pojo.Wallet;
import com.renlenix.wallet.util.BackgroundUtils;
import com.renlenix.wallet.util.LogUtil;
import com.renlenix.wallet.util.security.CryptoException;
import com.renlenix.wallet.util.security.CryptoFactory;
import com.renlenix.wallet.util.security.ICrypto;
import com.renlenix.wallet.util.security.SecureActivity;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;

import java.io.UnsupportedEncodingException;

/**
 * Activity to handle existing dropbox account when setting up the wallet
 * 
 */
// setIconAttribute (API 11) is only called after checking the API version
@SuppressLint("NewApi")
public class ExistingDropboxAccount extends SecureActivity {
    protected static final String TAG = ExistingDropboxAccount.class.getSimpleName();

    /**
     * Outcome codes posted by the fetch thread and dispatched by finishHandler; only SUCCESSFUL
     * continues setup, the other three show a toast and close the activity.
     */
    protected static final int SUCCESSFUL = 10;
    protected static final int NOT_AUTHENTICATED = 11;
    protected static final int NETWORK_ERROR = 12;
    protected static final int EPIC_FAIL = 13;

    /**
     * Ids passed to showDialog and built in onCreateDialog.
     */
    protected static final int DIALOG_WALLET_FOUND = 1;
    protected static final int DIALOG_DROPBOX_OVERWRITE = 2;
    protected static final int DIALOG_LOCAL_OVERWRITE = 3;
    protected static final int DIALOG_DROPBOX_WALLET_PASSWORD = 4;

    protected DropboxManager dropboxManager;
    /**
     * Wallet fetched from Dropbox; it stays null when the fetch gets a 404, which handleSuccess
     * treats as no existing wallet. It is written on the fetch thread and read on the UI thread
     * only after the SUCCESSFUL message arrives.
     */
    protected Wallet existingWallet = null;
    /**
     * Trimmed text from the password dialog, set when the user confirms it and later passed to
     * Wallet.save by saveWallet.
     */
    protected String password;
    
    private DropboxAPI<AndroidAuthSession> dbApi;
    
    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may show toasts and dialogs and finish the activity; codes outside the switch are
     * ignored.
     */
    private Handler finishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case SUCCESSFUL:
                handleSuccess();
                break;
            case NOT_AUTHENTICATED:
                makeToast(getString(R.string.existing_dropbox_not_authenticated));
                finish();
                break;
            case NETWORK_ERROR:
                makeToast(getString(R.string.existing_dropbox_network_error));
                finish();
                break;
            case EPIC_FAIL:
                makeToast(getString(R.string.existing_dropbox_epic_fail));
                finish();
                break;
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.existing_dropbox_account);
        dropboxManager = DropboxManager.getInstance(this);
        // dbApi must be set before login, because login reads its session.
        dbApi = dropboxManager.getDropboxApi();
        
        login();
        
        BackgroundUtils.setHeaderBackground(findViewById(R.id.leather_header), findViewById(R.id.header_text), this);
        TextView headerView = (TextView) findViewById(R.id.header_text);
        headerView.setText(getString(R.string.existing_dropbox_header)); 
        headerView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dropbox, 0, 0, 0);
        headerView.setCompoundDrawablePadding(5);
    }
    
    /**
     * Uses the key and secret that onResume stores under the same two preference names. Only when
     * both are present is the pair reused and the fetch started at once; if either is missing, the
     * Dropbox authentication flow is started instead and its result is picked up in onResume.
     */
    private void login() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String key = prefs.getString("com.renlenix.wallet.PREFERENCE_APP_KEY", null);
        String secret = prefs.getString("com.renlenix.wallet.PREFERENCE_APP_SECRET", null);
        
        if (key != null && secret != null) {
            AccessTokenPair atp = new AccessTokenPair(key, secret);
            dbApi.getSession().setAccessTokenPair(atp);
            postSuccessfulTokenRetrieval();
        } else {
            dbApi.getSession().startAuthentication(this);
        }
    }
    
    private void postSuccessfulTokenRetrieval() {
        // Sync status is switched on before the fetch, whatever the fetch's outcome.
        dropboxManager.setSyncStatusOn(true);
        
        // The network fetch runs off the main thread; its result reaches the UI only through
        // finishHandler messages.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    existingWallet = dropboxManager.getWallet();
                    finishHandler.sendEmptyMessage(SUCCESSFUL);
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Unable to get wallet... unsupported encoding", e);
                    finishHandler.sendEmptyMessage(EPIC_FAIL);
                } catch (DropboxException e) {
                    Log.e(TAG, "Unable to get wallet", e);
                    
                    // An unlinked account clears the stored keys, so the next login starts
                    // authentication again instead of reusing the rejected pair.
                    if (e instanceof DropboxUnlinkedException) {
                        dropboxManager.clearKeys();
                        finishHandler.sendEmptyMessage(NOT_AUTHENTICATED);
                    } else if (e instanceof DropboxServerException) {
                        DropboxServerException dse = (DropboxServerException) e;
                        // A 404 means no wallet exists in Dropbox: SUCCESSFUL is sent with
                        // existingWallet still null, so handleSuccess goes straight to
                        // completeSetup. Any other server error code ends in EPIC_FAIL.
                        if (dse.error == DropboxServerException._404_NOT_FOUND) {
                            // Wallet not found
                            finishHandler.sendEmptyMessage(SUCCESSFUL);
                        } else {
                            finishHandler.sendEmptyMessage(EPIC_FAIL);
                        }
                    } else if (e instanceof DropboxIOException) {
                        finishHandler.sendEmptyMessage(NETWORK_ERROR);
                    }
                }
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // True after returning from the Dropbox authentication started in login.
        if (dbApi.getSession().authenticationSuccessful()) {
            try {
                // Mandatory call to complete the auth
                dbApi.getSession().finishAuthentication();

                // Store it locally in our app for later use
                AccessTokenPair tokens = dbApi.getSession().getAccessTokenPair();
                
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = prefs.edit();
                // Stored under the names login reads, so later runs of this activity skip
                // authentication.
                editor.putString("com.renlenix.wallet.PREFERENCE_APP_KEY", tokens.key);
                editor.putString("com.renlenix.wallet.PREFERENCE_APP_SECRET", tokens.secret);
                editor.commit();
                
                postSuccessfulTokenRetrieval();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Error authenticating", e);
                // A failed completion is reported like an unlinked account: toast, then finish.
                finishHandler.sendEmptyMessage(NOT_AUTHENTICATED);
            }
        }
    }
    
    /**
     * Runs on the UI thread from finishHandler. A non-null wallet asks the user what to do; null,
     * meaning nothing was found in Dropbox, finishes setup directly.
     */
    protected void handleSuccess() {
        if (existingWallet != null) { 
            showDialog(DIALOG_WALLET_FOUND);
        } else {
            completeSetup();
        }
    }
    
    /**
     * Android calls this once per id and reuses the dialog on later showDialog calls, so the code
     * here, including the listeners, runs only on first display of each id.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch(id) {
        case DIALOG_WALLET_FOUND:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getString(R.string.existing_dropbox_use_existing_wallet_title));
            builder.setMessage(getString(R.string.existing_dropbox_use_existing_wallet_text));

            // Keeping the Dropbox wallet first requires its password.
            builder.setPositiveButton(getString(R.string.existing_dropbox_use_existing_wallet_positive),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	showDialog(DIALOG_DROPBOX_WALLET_PASSWORD);
                        }
                    });

            // Neutral choice replaces the Dropbox wallet with this device's wallet after a
            // confirmation.
            builder.setNeutralButton(getString(R.string.existing_dropbox_use_existing_wallet_neutral),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showDialog(DIALOG_DROPBOX_OVERWRITE);
                        }
                    });
            
            builder.setOnCancelListener(cancelListener);
            
            builder.setNegativeButton(getString(R.string.existing_dropbox_use_existing_wallet_negative),
                    finishListener);

            dialog = builder.create();
            break;
        case DIALOG_DROPBOX_OVERWRITE:
            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);

            builder2.setTitle(getString(R.string.existing_dropbox_dropbox_overwrite_title));

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
                builder2.setIconAttribute(android.R.attr.alertDialogIcon);
            } else {
                builder2.setIcon(android.R.drawable.ic_dialog_alert);
            }
            
            builder2.setMessage(getString(R.string.existing_dropbox_dropbox_overwrite_text));

            // Only reached from DIALOG_WALLET_FOUND, so existingWallet is non-null here. Stores
            // one more than the Dropbox wallet's version under "version", e.g. Dropbox version 7
            // writes 8, then completes setup.
            builder2.setPositiveButton(getString(R.string.existing_dropbox_dropbox_overwrite_positive),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ExistingDropboxAccount.this);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("version", existingWallet.getVersion() + 1);
                            editor.commit();
                            
                            completeSetup();
                        }
                    });
            
            builder2.setOnCancelListener(cancelListener);
            
            builder2.setNegativeButton(getString(R.string.existing_dropbox_dropbox_overwrite_negative), finishListener);

            dialog = builder2.create();
            break;
        case DIALOG_LOCAL_OVERWRITE:
            AlertDialog.Builder builder3 = new AlertDialog.Builder(this);

            builder3.setTitle(getString(R.string.existing_dropbox_local_overwrite_title));
            
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
                builder3.setIconAttribute(android.R.attr.alertDialogIcon);
            } else {
                builder3.setIcon(android.R.drawable.ic_dialog_alert);
            }

            builder3.setMessage(getString(R.string.existing_dropbox_local_overwrite_text));

            builder3.setPositiveButton(getString(R.string.existing_dropbox_local_overwrite_positive),
                    new DialogInterface.OnClickListener() {
                        // Last step of keeping the Dropbox wallet; the password was already
                        // checked in DIALOG_DROPBOX_WALLET_PASSWORD.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            saveWallet();
                        }
                    });
            
            builder3.setOnCancelListener(cancelListener);
            
            builder3.setNegativeButton(getString(R.string.existing_dropbox_local_overwrite_negative),
                    finishListener);

            dialog = builder3.create();
            break;
        case DIALOG_DROPBOX_WALLET_PASSWORD:
            LinearLayout v = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dropbox_wallet_password, null);
            final EditText et = (EditText) v.findViewById(R.id.password);
            // Clears the field only when the dialog is first built.
            et.setText("");

            AlertDialog.Builder builder4 = new AlertDialog.Builder(this);

            builder4.setTitle(getString(R.string.existing_dropbox_wallet_password_title));

            builder4.setView(v);

            builder4.setPositiveButton(getString(R.string.existing_dropbox_wallet_password_positive),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Surrounding spaces are trimmed, so a password typed as " abc " is
                            // hashed and later saved as "abc".
                            password = et.getText().toString().trim();
                            
                            // The hashing scheme is chosen by the wallet's own encryption flag, so
                            // the entered password is hashed the same way as the stored hash with
                            // the stored salt.
                            ICrypto crypto = CryptoFactory.getInstance(existingWallet.isNewEncryption());
                            String salt = existingWallet.getPasswordSalt();
                            try {
								String hash = crypto.getHash(password, salt);

								// A match asks for confirmation before the local wallet is
								// overwritten; a mismatch toasts and closes the activity, giving
								// no second attempt.
								if (hash.equals(existingWallet.getHash())) {
								    showDialog(DIALOG_LOCAL_OVERWRITE);
								} else {
								    makeToast(getString(R.string.existing_dropbox_wallet_password_wrong));
								    finish();
								}
							} catch (CryptoException e) {
							    // On a crypto failure the activity stays open with only a toast.
							    LogUtil.e(TAG, "Problem validating password", e);
							    makeToast(getString(R.string.existing_dropbox_wallet_password_error));
							}
                        }
                    });

            builder4.setOnCancelListener(cancelListener);
            
            builder4.setNegativeButton(getString(R.string.existing_dropbox_wallet_password_negative), finishListener);

            dialog = builder4.create();
            break;
        }
        
        return dialog;
    }

    /**
     * finish only marks the activity to close, so the following startActivity still runs from this
     * context and SetupComplete replaces this screen.
     */
    protected void completeSetup() {
        finish();
        startActivity(new Intent(this, SetupComplete.class));
    }
    
    /**
     * Saves the Dropbox wallet locally under the confirmed password; any exception, not only
     * crypto or I/O ones, is logged and toasted and leaves the activity open so setup is not
     * completed.
     */
    protected void saveWallet() {
        try {
            existingWallet.save(password, this);
            completeSetup();
        } catch (Exception e) {
            LogUtil.e(TAG, "Problem saving wallet", e);
            makeToast(getString(R.string.existing_dropbox_unable_to_save));
        }
    }

    /**
     * Shared by every dialog's negative button: leaving any step ends the activity without
     * completing setup.
     */
    private DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {
	        finish();
	    }
	};
    
	/**
	 * Shared by every dialog so that Back ends the activity the same way as the negative buttons.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            finish();
        }
    };
}
